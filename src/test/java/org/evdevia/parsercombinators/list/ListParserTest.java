/*
 * Checks the list parsers on a token list: "let" followed by exactly one Integer and then the end
 * of the list.
 */
package org.evdevia.parsercombinators.list;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.evdevia.parsercombinators.ParseException;
import org.evdevia.parsercombinators.Parser;
import org.evdevia.parsercombinators.ParserUtils;
import org.junit.jupiter.api.Test;

class ListParserTest {

  @Test
  void tokenListParsers() {
    final Parser<List<Object>, Integer> let = ParserUtils.discardingFirst(ListParser.single("let"),
        ParserUtils.discardingSecond(ListParser.singleInstanceOf(Integer.class), ListParser.eof()));
    assertEquals(42, ParserUtils.parseFinal(let, List.of("let", 42)));
    // The string "42" is not an Integer instance, so the parse fails.
    assertThrows(ParseException.class, () -> ParserUtils.parseFinal(let, List.of("let", "42")));
    // The extra 43 is rejected by eof.
    assertThrows(ParseException.class, () -> ParserUtils.parseFinal(let, List.of("let", 42, 43)));
  }
}
