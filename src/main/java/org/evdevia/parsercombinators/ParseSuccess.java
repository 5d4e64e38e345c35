package org.evdevia.parsercombinators;

import java.util.Optional;
import java.util.function.Function;

/**
 * The output of a successful parse, the input left over, and an error that a failed alternative
 * left behind on the way.
 */
public record ParseSuccess<I, O, E>(I rest, O output, Optional<E> altError) {

	public <R> ParseSuccess<I, R, E> mapValue(Function<? super O, ? extends R> fn) {
		return new ParseSuccess<>(rest, fn.apply(output), altError);
	}

	public <F> ParseSuccess<I, O, F> mapAltError(Function<? super E, ? extends F> fn) {
		return new ParseSuccess<>(rest, output, altError.map(fn));
	}
}
