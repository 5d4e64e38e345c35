package org.evdevia.parsercombinators;

import java.util.function.Function;

/**
 * A parser from input I to output O. Only parseSimple must be written, so a lambda is a parser.
 */
@FunctionalInterface
public interface Parser<I, O> {

	public abstract ParseResult<I, O, SimpleParseError<I>> parseSimple(I input);

	/**
	 * Like parseSimple, but the error and any alt error are fleshed out with the input and this
	 * parser.
	 */
	public default ParseResult<I, O, ParseError<I>> parse(I input) {
		return parseSimple(input).mapError(err -> err.fleshOut(input, this));
	}

	public default String stringifyParser() {
		return "<parser>";
	}

	public default <R> Parser<I, R> map(Function<O, R> fn) {
		return ParserUtils.map(this, fn);
	}
}
