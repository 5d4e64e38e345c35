/*
 * Builds parsers that read a List one element at a time, where a match succeeds with the rest of
 * the list as a subList view and a failure returns a ParserUtils.err message. single matches an
 * element equal to a given value, singleInstanceOf matches by runtime class and yields the element
 * cast to that class, and eof succeeds only on an empty list without consuming anything.
 */
package org.evdevia.parsercombinators.list;

import java.util.List;
import java.util.Objects;

import org.evdevia.parsercombinators.Parser;
import org.evdevia.parsercombinators.ParserUtils;

public final class ListParser {

  private ListParser() {
  }

  /**
   * One shared instance serves every element type, because the check only calls isEmpty and never
   * reads an element.
   */
  private static final Parser<List<?>, Void> EOF = ParserUtils.withString(
      (final List<?> l) -> l.isEmpty() ? ParserUtils.ok(l, null) : ParserUtils.err("Not at EOF"),
      () -> "EOF");

  @SuppressWarnings("unchecked")
  public static final <I> Parser<List<I>, Void> eof() {
    // The cast goes through Parser<?, ?> because Java rejects a direct cast from Parser<List<?>,
    // Void> to Parser<List<I>, Void>.
    return (Parser<List<I>, Void>) (Parser<?, ?>) EOF;
  }

  /**
   * Consumes elements by taking a view instead of copying, so [a, b, c] advanced by 1 becomes [b,
   * c].
   */
  private static final <I> List<I> advanceList(final List<I> l, final int num) {
    assert l.size() >= num;
    return l.subList(num, l.size());
  }

  /**
   * o must be non-null because equals is called on o, while list elements may be null, since
   * o.equals(null) is false.
   */
  public static final <I> Parser<List<I>, I> single(final I o) {
    Objects.requireNonNull(o);
    return ParserUtils.withString(
        (final List<I> l) -> l.isEmpty() ? ParserUtils.err("Unexpected EOF")
            : !o.equals(l.get(0)) ? ParserUtils.err("Did not match single") : ParserUtils.ok(advanceList(l, 1), o),
        () -> "single %s".formatted(o.toString()));
  }

  /**
   * The cast to S only runs after clazz.isInstance has accepted the element; arrays are described
   * by simple name because getName gives the JVM descriptor form for them.
   */
  @SuppressWarnings("unchecked")
  public static final <I, S extends I> Parser<List<I>, S> singleInstanceOf(final Class<S> clazz) {
    Objects.requireNonNull(clazz);
    return ParserUtils.withString(
        (final List<I> l) -> l.isEmpty() ? ParserUtils.err("Unexpected EOF")
            : !clazz.isInstance(l.get(0)) ? ParserUtils.err("Did not match singleInstanceOf")
                : ParserUtils.ok(advanceList(l, 1), (S) l.get(0)),
        () -> "singleInstanceOf %s.class"
            .formatted(clazz.isArray() ? clazz.getSimpleName() : clazz.getName()));
  }
}
