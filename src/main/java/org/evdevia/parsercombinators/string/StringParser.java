/*
 * Provides string parsers that convert their CharSequence input to a StringParseInput and match at
 * its current beginIndex against the shared base string. A successful match yields a window
 * advanced past the consumed text, and a failure yields an error message. withEof appends the EOF
 * check to another parser, and parseFinal runs a parser and maps its errors through the
 * FURTHER_ALONG ordering. Parser descriptions pass their literals through escapeJavaString.
 */
package org.evdevia.parsercombinators.string;

import java.util.Comparator;
import java.util.Objects;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.evdevia.parsercombinators.ParseError;
import org.evdevia.parsercombinators.ParseException;
import org.evdevia.parsercombinators.Parser;
import org.evdevia.parsercombinators.ParserUtils;

public final class StringParser {
  private StringParser() {
  }

  /**
   * The backslash is replaced first so that backslashes added by later replacements are not
   * doubled again; a tab becomes the two characters \t.
   */
  private static final String escapeJavaString(final String s) {
    return s.replace("\\", "\\\\").replace("\t", "\\t").replace("\b", "\\b").replace("\n", "\\n")
        .replace("\r", "\\r").replace("\f", "\\f").replace("\'", "\\\'").replace("\"", "\\\"");
  }

  /**
   * Accepts any CharSequence without converting it, and succeeds with the input unchanged and a
   * null output.
   */
  public static final Parser<CharSequence, Void> EOF = ParserUtils
      .withString(
          (final CharSequence c) -> c.isEmpty() ? ParserUtils.ok(c, null)
              : ParserUtils.err("Not at end of string"),
          () -> "EOF");

  /**
   * The pattern is compiled on each call, so an invalid expression throws here rather than while
   * parsing.
   */
  public static final Parser<CharSequence, MatchResult> regex(final String str) {
    return regex(Pattern.compile(str));
  }

  public static final Parser<CharSequence, MatchResult> regex(final String str, final int flags) {
    return regex(Pattern.compile(str, flags));
  }

  public static final Parser<CharSequence, MatchResult> regex(final Pattern p) {
    Objects.requireNonNull(p);
    return ParserUtils.withString((final CharSequence c) -> {
      final StringParseInput spi = StringParseInput.fromSequence(c);
      // The matcher runs over the whole base string with its region set to the window, so m.end()
      // is an absolute index and must go to withBeginIndex rather than the relative substring; a
      // window [3, 10) with a 2-character match becomes [5, 10).
      final Matcher m = p.matcher(spi.getStr());
      m.region(spi.getBeginIndex(), spi.getEndIndex());
      if (!m.lookingAt()) {
        return ParserUtils.err("Did not match regex");
      } else {
        // toMatchResult gives a snapshot whose group positions are absolute indices into the base
        // string, not offsets within the window.
        return ParserUtils.ok(spi.withBeginIndex(m.end()), m.toMatchResult());
      }
    }, () -> "regex \"%s\"".formatted(escapeJavaString(p.toString())));
  }

  public static final Parser<CharSequence, Character> single(final char c) {
    return ParserUtils.withString((final CharSequence cs) -> {
      final StringParseInput s = StringParseInput.fromSequence(cs);
      // Checking the length first returns an error on empty input instead of letting charAt throw.
      if (s.length() < 1) {
        return ParserUtils.err("Tried to match single char but we are at EOF.");
      } else if (s.charAt(0) == c) {
        return ParserUtils.ok(s.substring(1), c);
      } else {
        return ParserUtils.err("Wrong char");
      }
    }, () -> "single '%s'".formatted(escapeJavaString(String.valueOf(c))));
  }

  public static final Parser<CharSequence, Character> oneOf(final String s) {
    return ParserUtils.withString((final CharSequence cs) -> {
      final StringParseInput spi = StringParseInput.fromSequence(cs);
      if (spi.length() < 1) {
        return ParserUtils.err("Unexpected EOF.");
      } else if (s.indexOf(spi.charAt(0)) < 0) {
        return ParserUtils.err("Unexpected character");
      } else {
        return ParserUtils.ok(spi.substring(1), spi.charAt(0));
      }
    }, () -> "oneOf \"%s\"".formatted(escapeJavaString(s)));
  }

  public static final Parser<CharSequence, String> matchesString(final String s) {
    Objects.requireNonNull(s);
    return ParserUtils.withString((final CharSequence cs) -> {
      final StringParseInput spi = StringParseInput.fromSequence(cs);
      // The length check stops startsWith from matching text past endIndex: a window "ab" of "abc"
      // with s = "abc" fails. An empty s always succeeds and consumes nothing.
      if (spi.length() < s.length()) {
        return ParserUtils.err("Not enough length remaining");
      } else if (spi.getStr().startsWith(s, spi.getBeginIndex())) {
        return ParserUtils.ok(spi.substring(s.length()), s);
      } else {
        return ParserUtils.err("Did not match");
      }
    }, () -> "matchesString \"%s\"".formatted(escapeJavaString(s)));
  }

  public static final <O> Parser<CharSequence, O> withEof(final Parser<CharSequence, O> orig) {
    return ParserUtils.discardingSecond(orig, EOF);
  }

  /**
   * Plain strings are wrapped by fromSequence as windows starting at 0, so both sides must share
   * base content and end index or the comparison throws.
   */
  public static final Comparator<CharSequence> FURTHER_ALONG = Comparator
      .comparing(StringParseInput::fromSequence, StringParseInput.FURTHER_ALONG);

  public static final <O> O parseFinal(final Parser<CharSequence, O> parser, final CharSequence seq)
      throws ParseException {
    // Each error is passed to prioritise with FURTHER_ALONG, under which a larger begin index
    // counts as greater, before unwrapOutput produces the value or throws the declared
    // ParseException.
    return ParserUtils.unwrapOutput(
        parser.parse(seq).mapError((final ParseError<CharSequence> err) -> err.prioritise(FURTHER_ALONG)));
  }
}
