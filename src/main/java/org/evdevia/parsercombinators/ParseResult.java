package org.evdevia.parsercombinators;

import java.util.function.Function;

/**
 * The outcome of a parse: Ok with a ParseSuccess, or Err with an error of type E.
 */
public sealed interface ParseResult<I, O, E> {

	public record Ok<I, O, E>(ParseSuccess<I, O, E> value) implements ParseResult<I, O, E> {

		@Override
		public <R> R match(Function<? super ParseSuccess<I, O, E>, ? extends R> okFn,
				Function<? super E, ? extends R> errFn) {
			return okFn.apply(value);
		}
	}

	public record Err<I, O, E>(E error) implements ParseResult<I, O, E> {

		@Override
		public <R> R match(Function<? super ParseSuccess<I, O, E>, ? extends R> okFn,
				Function<? super E, ? extends R> errFn) {
			return errFn.apply(error);
		}
	}

	public abstract <R> R match(Function<? super ParseSuccess<I, O, E>, ? extends R> okFn,
			Function<? super E, ? extends R> errFn);

	public default <R> ParseResult<I, R, E> mapValue(Function<? super O, ? extends R> fn) {
		return match(ok -> new Ok<>(ok.mapValue(fn)), err -> new Err<>(err));
	}

	/**
	 * Maps the error of an Err and the alt error of an Ok alike, so no error of the old type is
	 * left behind.
	 */
	public default <F> ParseResult<I, O, F> mapError(Function<? super E, ? extends F> fn) {
		return match(ok -> new Ok<>(ok.mapAltError(fn)), err -> new Err<>(fn.apply(err)));
	}
}
