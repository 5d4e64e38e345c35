/*
 * Tests the StringParser primitives for their output and the rest they leave, checks that parsing
 * stays within a region of a longer string, and checks that StringParser.parseFinal orders
 * failures so that the one that got furthest comes first.
 */
package org.evdevia.parsercombinators.string;

import static org.evdevia.parsercombinators.string.StringParser.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.regex.Pattern;

import org.evdevia.parsercombinators.ParseException;
import org.evdevia.parsercombinators.Parser;
import org.evdevia.parsercombinators.ParserUtils;
import org.junit.jupiter.api.Test;

class StringParserTest {

  /**
   * Parses once, checks the leftover text, and returns the output.
   */
  private static <O> O assertRest(final String rest, final Parser<CharSequence, O> parser, final CharSequence input) {
    final var success = ParserUtils.unwrapSuccess(parser.parse(input));
    assertEquals(rest, success.rest().toString());
    return success.output();
  }

  @Test
  void textPrimitivesGiveOutputAndRest() {
    assertEquals('a', assertRest("bc", single('a'), "abc"));
    assertEquals('b', assertRest("c", oneOf("xb"), "bc"));
    assertEquals("ab", assertRest("c", matchesString("ab"), "abc"));
    assertEquals("12", assertRest("a", regex("[0-9]+"), "12a").group());
    assertEquals("AB", assertRest("c", regex("ab", Pattern.CASE_INSENSITIVE), "ABc").group());
    assertEquals("aa", assertRest("b", regex(Pattern.compile("a*")), "aab").group());
    // EOF succeeds only on empty input, with a null output.
    assertNull(assertRest("", EOF, ""));
    assertThrows(ParseException.class, () -> parseFinal(EOF, "a"));
    assertEquals('a', parseFinal(withEof(single('a')), "a"));
    assertThrows(ParseException.class, () -> parseFinal(withEof(single('a')), "ab"));
  }

  @Test
  void parsersSeeOnlyTheirRegion() {
    // Positions 2 to 6 of "xxabcdyy" select "abcd".
    final var region = new StringParseInput("xxabcdyy", 2, 6);
    assertEquals("abcd", assertRest("", matchesString("abcd"), region));
    // The "y" lies outside the region, so the match fails.
    assertThrows(ParseException.class, () -> parseFinal(matchesString("abcdy"), region));
    // The regex stops at the region's end even though "y" would match [a-y].
    assertEquals("abcd", parseFinal(withEof(regex("[a-y]+")), region).group());
  }

  @Test
  void parseFinalPutsTheFurthestFailureFirst() {
    final Parser<CharSequence, String> ax = ParserUtils.and((a, x) -> "ax", single('a'), single('x'));
    final Parser<CharSequence, String> abc = ParserUtils.and((a, b, c) -> "abc", single('a'), single('b'),
        single('c'));
    assertEquals("abc", parseFinal(ParserUtils.or(ax, abc), "abc"));
    // ax fails after "a" at "bz", while abc gets further and fails at "z", so abc's failure comes
    // first even though ax was tried first.
    final var error = assertThrows(ParseException.class, () -> parseFinal(ParserUtils.or(ax, abc), "abz")).getError();
    assertEquals("z", error.getCauses().get(0).getInput().toString());
    assertEquals("bz", error.getCauses().get(1).getInput().toString());
  }

  @Test
  void furtherAlongRefusesInputsOfDifferentStrings() {
    // Positions in two different strings cannot be compared, so compare throws.
    assertThrows(RuntimeException.class, () -> FURTHER_ALONG.compare("ab", "cd"));
  }
}
