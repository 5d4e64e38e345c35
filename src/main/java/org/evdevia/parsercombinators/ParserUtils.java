/*
 * Builds parsers out of smaller ones: output mapping, constant and failing parsers, ordered
 * choice, applicative sequencing, n-ary lifting through curried function interfaces, recursion
 * through a late-bound parser, and repetition with optional separators. Each combinator returns a
 * parser made by withString, whose parse logic is a lambda and whose printed form is computed on
 * demand from its children. A success carries the remaining input and an optional altError
 * recording failures of branches that were tried and abandoned. A failure carries a
 * SimpleParseError tree whose causes and altErrors point at child errors. The unwrap helpers and
 * parseFinal turn a result into a value or a thrown ParseException.
 */
package org.evdevia.parsercombinators;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.function.Supplier;

public final class ParserUtils {

	private ParserUtils() {
	}

	// ====================================================================================================================================================================
	// Simple parsers
	// ====================================================================================================================================================================

	public static final <I, O, R> Parser<I, R> map(Parser<I, O> parser, Function<O, R> fn) {
		// Runs the parser's parseSimple and transforms only the output with fn; the rest and any
		// altError pass through, and the printed form is the inner parser's, unchanged.
		return withString(input -> parser.parseSimple(input).mapValue(fn), parser::stringifyParser);
	}

	/**
	 * Used when both branches of a two-way or fail: the two errors become sibling causes, and the
	 * merged error is marked discardable.
	 */
	private static final <I> SimpleParseError<I> mergeErrors(ParseError<I> a, ParseError<I> b) {
		return new SimpleParseError<>("Neither side of an or matcher matched", List.of(a, b), true);
	}

	public static final <I, O> Parser<I, O> pure(O value) {
		// Always succeeds without consuming anything: the rest is the same input it was given.
		return withString(input -> ok(input, value), () -> "pure");
	}

	/**
	 * One shared instance that always fails with no causes; because it never yields an output, the
	 * same object serves every input and output type through the cast in empty().
	 */
	private static final Parser<?, ?> EMPTY = withString(input -> err("Hit empty"), () -> "empty");

	@SuppressWarnings("unchecked")
	public static final <I, O> Parser<I, O> empty() {
		return (Parser<I, O>) EMPTY;
	}

	/**
	 * Pairs a parse lambda with a printer; stringifyParser calls the supplier each time, so a
	 * combinator's children are only walked when it is printed.
	 */
	public static final <I, O> Parser<I, O> withString(Parser<I, O> parser, Supplier<String> stringify) {
		return new Parser<>() {

			@Override
			public ParseResult<I, O, SimpleParseError<I>> parseSimple(I input) {
				return parser.parseSimple(input);
			}

			@Override
			public String stringifyParser() {
				return stringify.get();
			}
		};
	}

	/**
	 * Ordered choice. parser1 runs first, and if it succeeds its result wins, with any altError
	 * wrapped as a discardable cause. Only when it fails does parser2 run, on the same original
	 * input, so nothing the failed branch consumed is kept. A parser2 success records parser1's
	 * error in its altError's altErrors, not discardable. If both fail, mergeErrors holds both
	 * errors.
	 */
	public static final <I, O> Parser<I, O> or(Parser<I, O> parser1, Parser<I, O> parser2) {
		return withString(input -> parser1.parse(input).match(oka -> {
			return new ParseResult.Ok<>(oka.mapAltError(
					err -> new SimpleParseError<I>("altError in first branch of or", List.of(err), List.of(), true)));
		}, erra -> parser2.parse(input).match(okb -> {
			return new ParseResult.Ok<I, O, SimpleParseError<I>>(new ParseSuccess<>(okb.rest(), okb.output(),
					Optional.of(new SimpleParseError<I>("altError in second branch of or",
							okb.altError().stream().toList(), List.of(erra), false))));
		}, errb -> {
			return new ParseResult.Err<I, O, SimpleParseError<I>>(mergeErrors(erra, errb));
		})), () -> "(%s | %s)".formatted(parser1.stringifyParser(), parser2.stringifyParser()));
	}

	/**
	 * Folds left: or(a, b, c) becomes or(or(a, b), c), so alternatives are tried in argument
	 * order. No parsers gives the always-failing empty(), and a single parser is returned as is,
	 * without a wrapper.
	 */
	@SafeVarargs
	public static final <I, O> Parser<I, O> or(Parser<I, O>... parsers) {
		if (parsers.length == 0)
			return empty();
		if (parsers.length == 1)
			return parsers[0];

		Parser<I, O> current = or(parsers[0], parsers[1]);
		for (int i = 2; i < parsers.length; ++i) {
			current = or(current, parsers[i]);
		}
		return current;
	}

	public static final <I, O> Parser<I, Optional<O>> optional(Parser<I, O> child) {
		// When child fails, the pure branch succeeds with Optional.empty() without consuming
		// input, and child's error survives only inside the altError.
		return or(child.map(Optional::of), pure(Optional.empty()));
	}

	public static final <I, A, B, C> CurriedBiFunction<Parser<I, A>, Parser<I, B>, Parser<I, C>> liftA2(
			CurriedBiFunction<A, B, C> fn) {
		// Lifts a two-argument function on values to one on parsers; the resulting parser runs
		// parsera, then parserb on the rest it leaves, as in and.
		return (parsera, parserb) -> and(fn, parsera, parserb);
	}

	/**
	 * Sequencing core: fnParser runs on the input, valueParser runs on the rest it leaves, and the
	 * output is the parsed function applied to the parsed value. An altError from either leg is
	 * combined, with the second leg's as cause and the first's as altErrors. If the second leg
	 * fails, the first leg's altError is attached to that failure; if the first leg fails, the
	 * second never runs. Every error built here is discardable.
	 */
	public static final <I, A, B> Parser<I, B> apply(Parser<I, Function<A, B>> fnParser, Parser<I, A> valueParser) {
		return withString(input -> fnParser.parse(input).match(oka -> {
			return valueParser.parse(oka.rest()).match(okb -> {
				return new ParseResult.Ok<I, B, SimpleParseError<I>>(new ParseSuccess<>(okb.rest(),
						oka.output().apply(okb.output()),
						(oka.altError().isPresent() || okb.altError().isPresent())
								? Optional.of(new SimpleParseError<I>("Second leg of apply has failed.",
										okb.altError().stream().toList(), oka.altError().stream().toList(), true))
								: Optional.empty()));
			}, errb -> {
				return new ParseResult.Err<I, B, SimpleParseError<I>>(
						new SimpleParseError<I>("Second leg of apply has failed", List.of(errb),
								oka.altError().stream().toList(), true));
			});
		}, erra -> {
			return new ParseResult.Err<I, B, SimpleParseError<I>>(
					new SimpleParseError<I>("First leg of apply has failed", erra, true));
		}), () -> "(%s <*> %s)".formatted(fnParser.stringifyParser(), valueParser.stringifyParser()));
	}

	public static final <I, A, B> Parser<I, B> discardingFirst(Parser<I, A> parsera, Parser<I, B> parserb) {
		// Reuses apply by mapping parsera's output to a function that ignores it and returns
		// parserb's output; withString replaces apply's printed form with the *> notation.
		return withString(apply(parsera.map(a -> b -> b), parserb),
				() -> "(%s *> %s)".formatted(parsera.stringifyParser(), parserb.stringifyParser()));
	}

	public static final <I, A, B> Parser<I, A> discardingSecond(Parser<I, A> parsera, Parser<I, B> parserb) {
		// Like discardingFirst, but the mapped function returns parsera's output, so parserb must
		// still succeed and consume its part while its value is dropped.
		return withString(apply(parsera.map(a -> b -> a), parserb),
				() -> "(%s <* %s)".formatted(parsera.stringifyParser(), parserb.stringifyParser()));
	}

	public static final <I, O> Parser<I, O> delimited(Parser<I, ?> start, Parser<I, O> middle, Parser<I, ?> end) {
		// Runs start, middle and end in that order and keeps only middle's output; with bracket
		// parsers around an identifier parser, input "(x)" yields the identifier and the rest
		// after ")".
		return discardingFirst(start, discardingSecond(middle, end));
	}

	// ====================================================================================================================================================================
	// Curried function classes
	// ====================================================================================================================================================================

	@FunctionalInterface
	public interface CurriedBiFunction<A, B, C> extends Function<A, Function<B, C>> {

		/**
		 * Implementations supply this two-argument form and the inherited one-argument apply is
		 * derived from it, so a lambda (a, b) -> ... can go where apply expects a Function<A,
		 * Function<B, C>>.
		 */
		public abstract C apply(A a, B b);

		@Override
		public default Function<B, C> apply(A a) {
			return b -> this.apply(a, b);
		}
	}

	/**
	 * Each wider interface extends the next narrower one, whose last result type becomes a
	 * function of the extra argument, and overrides the narrower abstract apply to return that
	 * function. For f = (a, b, c) -> a + b + c, f.apply(1).apply(2).apply(3) passes through the
	 * two-argument form to the three-argument one and gives 6.
	 */
	@FunctionalInterface
	public interface CurriedTriFunction<A, B, C, D> extends CurriedBiFunction<A, B, Function<C, D>> {

		public abstract D apply(A a, B b, C c);

		@Override
		public default Function<C, D> apply(A a, B b) {
			return c -> this.apply(a, b, c);
		}
	}

	@FunctionalInterface
	public interface CurriedQuadFunction<A, B, C, D, E> extends CurriedTriFunction<A, B, C, Function<D, E>> {

		public abstract E apply(A a, B b, C c, D d);

		@Override
		public default Function<D, E> apply(A a, B b, C c) {
			return d -> this.apply(a, b, c, d);
		}
	}

	@FunctionalInterface
	public interface CurriedQuintFunction<A, B, C, D, E, F> extends CurriedQuadFunction<A, B, C, D, Function<E, F>> {

		public abstract F apply(A a, B b, C c, D d, E e);

		@Override
		public default Function<E, F> apply(A a, B b, C c, D d) {
			return e -> this.apply(a, b, c, d, e);
		}
	}

	@FunctionalInterface
	public interface CurriedSextFunction<A, B, C, D, E, F, G>
			extends CurriedQuintFunction<A, B, C, D, E, Function<F, G>> {

		public abstract G apply(A a, B b, C c, D d, E e, F f);

		@Override
		public default Function<F, G> apply(A a, B b, C c, D d, E e) {
			return f -> this.apply(a, b, c, d, e, f);
		}
	}

	@FunctionalInterface
	public interface CurriedSeptFunction<A, B, C, D, E, F, G, H>
			extends CurriedSextFunction<A, B, C, D, E, F, Function<G, H>> {

		public abstract H apply(A a, B b, C c, D d, E e, F f, G g);

		@Override
		public default Function<G, H> apply(A a, B b, C c, D d, E e, F f) {
			return g -> this.apply(a, b, c, d, e, f, g);
		}
	}

	@FunctionalInterface
	public interface CurriedOctFunction<A, B, C, D, E, F, G, H, I>
			extends CurriedSeptFunction<A, B, C, D, E, F, G, Function<H, I>> {

		public abstract I apply(A a, B b, C c, D d, E e, F f, G g, H h);

		@Override
		public default Function<H, I> apply(A a, B b, C c, D d, E e, F f, G g) {
			return h -> this.apply(a, b, c, d, e, f, g, h);
		}
	}

	// ====================================================================================================================================================================
	// Currying functions (lifting functions to parsers)
	// ====================================================================================================================================================================

	public static final <I, O> Parser<I, O> and(O value) {
		// Zero-parser case of the and family: a constant that consumes nothing.
		return pure(value);
	}

	public static final <I, O, R> Parser<I, R> and(Function<O, R> fn, Parser<I, O> parser) {
		return parser.map(fn);
	}

	/**
	 * Each higher arity lifts fn over all parsers but the last, which leaves a parser of a
	 * one-argument function, and feeds the last parser to it through apply. For three parsers this
	 * unfolds to apply(apply(map(parsera, fn), parserb), parserc), so the parsers run left to
	 * right, each on the rest left by the previous one.
	 */
	public static final <I, A, B, C> Parser<I, C> and(CurriedBiFunction<A, B, C> fn, Parser<I, A> parsera,
			Parser<I, B> parserb) {
		return apply(and(fn, parsera), parserb);
	}

	public static final <I, A, B, C, D> Parser<I, D> and(CurriedTriFunction<A, B, C, D> fn, Parser<I, A> parsera,
			Parser<I, B> parserb, Parser<I, C> parserc) {
		return apply(and(fn, parsera, parserb), parserc);
	}

	public static final <I, A, B, C, D, E> Parser<I, E> and(CurriedQuadFunction<A, B, C, D, E> fn, Parser<I, A> parsera,
			Parser<I, B> parserb, Parser<I, C> parserc, Parser<I, D> parserd) {
		return apply(and(fn, parsera, parserb, parserc), parserd);
	}

	public static final <I, A, B, C, D, E, F> Parser<I, F> and(CurriedQuintFunction<A, B, C, D, E, F> fn,
			Parser<I, A> parsera, Parser<I, B> parserb, Parser<I, C> parserc, Parser<I, D> parserd,
			Parser<I, E> parsere) {
		return apply(and(fn, parsera, parserb, parserc, parserd), parsere);
	}

	public static final <I, A, B, C, D, E, F, G> Parser<I, G> and(CurriedSextFunction<A, B, C, D, E, F, G> fn,
			Parser<I, A> parsera, Parser<I, B> parserb, Parser<I, C> parserc, Parser<I, D> parserd,
			Parser<I, E> parsere, Parser<I, F> parserf) {
		return apply(and(fn, parsera, parserb, parserc, parserd, parsere), parserf);
	}

	public static final <I, A, B, C, D, E, F, G, H> Parser<I, H> and(CurriedSeptFunction<A, B, C, D, E, F, G, H> fn,
			Parser<I, A> parsera, Parser<I, B> parserb, Parser<I, C> parserc, Parser<I, D> parserd,
			Parser<I, E> parsere, Parser<I, F> parserf, Parser<I, G> parserg) {
		return apply(and(fn, parsera, parserb, parserc, parserd, parsere, parserf), parserg);
	}

	public static final <In, A, B, C, D, E, F, G, H, I> Parser<In, I> and(
			CurriedOctFunction<A, B, C, D, E, F, G, H, I> fn, Parser<In, A> parsera, Parser<In, B> parserb,
			Parser<In, C> parserc, Parser<In, D> parserd, Parser<In, E> parsere, Parser<In, F> parserf,
			Parser<In, G> parserg, Parser<In, H> parserh) {
		return apply(and(fn, parsera, parserb, parserc, parserd, parsere, parserf, parserg), parserh);
	}

	// ====================================================================================================================================================================
	// Fix parser
	// ====================================================================================================================================================================

	// Counter handing out unique ids to the delayed parsers created by fixParser
	private static final AtomicInteger runningUniqueId = new AtomicInteger();

	/**
	 * Builds a recursive parser: fn receives a delayed parser that stands for the one being
	 * defined and may embed it anywhere in the grammar it returns. The returned parser is then
	 * stored into the delayed one, so recursive calls reach it. Parsing through the delayed parser
	 * while fn is still running throws a NullPointerException. Printing shows "*id" for the
	 * delayed parser and "(let id = ...)" for the result, so printing a self-referencing grammar
	 * ends.
	 */
	public static final <I, O> Parser<I, O> fixParser(Function<Parser<I, O>, Parser<I, O>> fn) {
		class DelayedParser implements Parser<I, O> {
			/** This field will be filled out later */
			public Parser<I, O> actual = null;
			/**
			 * Taken from the shared atomic counter, so each call of fixParser gets a distinct id,
			 * even across threads.
			 */
			private final int uniqueId = runningUniqueId.incrementAndGet();

			@Override
			public ParseResult<I, O, SimpleParseError<I>> parseSimple(I input) {
				Objects.requireNonNull(actual, "Not resolved yet");
				return actual.parseSimple(input);
			}

			@Override
			public ParseResult<I, O, ParseError<I>> parse(I input) {
				Objects.requireNonNull(actual, "Not resolved yet");
				return actual.parse(input);
			}

			@Override
			public String stringifyParser() {
				return "*%s".formatted(uniqueId);
			}
		}

		var delayed = new DelayedParser();
		var actual = fn.apply(delayed);
		// The same wrapper is stored in the delayed parser and returned, so outer and recursive
		// uses share one parser; its printer prints fn's result, in which the recursion appears
		// only as "*id".
		return (delayed.actual = withString(actual,
				() -> "(let %s = %s)".formatted(delayed.uniqueId, actual.stringifyParser())));
	}

	// ====================================================================================================================================================================
	// Sequence parsers
	// ====================================================================================================================================================================

	private static final <I, O> ParseResult<I, List<O>, SimpleParseError<I>> sequenceHelper(Parser<I, O> child,
			Parser<I, ?> separator, int minimumElements, I input) {
		// Repeats child and runs separator between items from the second item on; the loop ends
		// only when the separator or the child fails. A failure before minimumElements items is a
		// non-discardable error; otherwise the items so far are returned along with every
		// collected altError plus that final failure.
		var current = input;
		var ret = new ArrayList<O>();
		var altErrors = new ArrayList<ParseError<I>>();

		for (int i = 0; true; ++i) {
			// Rest to fall back to if this item fails, so that a separator with no item after it
			// is left unconsumed.
			final var beforeSeparator = current;

			if (i >= 1) {
				var separatorResult = separator.parse(current);
				if (separatorResult instanceof ParseResult.Err<I, ?, ParseError<I>> err) {
					// Reachable only when minimumElements is two or more, since separators start
					// at i = 1.
					if (i < minimumElements) {
						return err("Error in minimum sequence child separator", List.of(err.error()), altErrors, false);
					} else {
						altErrors.add(err.error());
						return ok(current, ret, new SimpleParseError<I>("altErrors in sequence", altErrors));
					}
				}
				var ok = (ParseResult.Ok<I, ?, ParseError<I>>) separatorResult;
				current = ok.value().rest();
				ok.value().altError().ifPresent(altErrors::add);
			}

			var currentResult = child.parse(current);
			if (currentResult instanceof ParseResult.Ok<I, O, ParseError<I>> ok) {
				ret.add(ok.value().output());
				current = ok.value().rest();
				ok.value().altError().ifPresent(altErrors::add);
			} else {
				var err = (ParseResult.Err<I, ?, ParseError<I>>) currentResult;
				if (i < minimumElements) {
					return err("Error in minimum sequence child", List.of(err.error()), altErrors, false);
				} else {
					altErrors.add(err.error());
					// With a comma separator on "1,2,x", the third round consumes ",", the child
					// fails on "x", and the result is [1, 2] with rest ",x".
					return ok(beforeSeparator, ret, new SimpleParseError<I>("altErrors in sequence", altErrors));
				}
			}
		}
	}

	public static final <I, O> Parser<I, List<O>> many(Parser<I, O> child) {
		// pure(null) as separator always succeeds and consumes nothing, giving plain repetition;
		// with a minimum of 0, zero items is a success with an empty list.
		return withString(input -> sequenceHelper(child, pure(null), 0, input),
				() -> "many %s".formatted(child.stringifyParser()));
	}

	public static final <I, O> Parser<I, List<O>> manyWithSeparator(Parser<I, O> child, Parser<I, ?> separator) {
		return withString(input -> sequenceHelper(child, separator, 0, input),
				() -> "manyWithSeparator %s %s".formatted(child.stringifyParser(), separator.stringifyParser()));
	}

	public static final <I, O> Parser<I, List<O>> some(Parser<I, O> child) {
		// With a minimum of 1, a failure on the first child attempt is an error.
		return withString(input -> sequenceHelper(child, pure(null), 1, input),
				() -> "some %s".formatted(child.stringifyParser()));
	}

	public static final <I, O> Parser<I, List<O>> someWithSeparator(Parser<I, O> child, Parser<I, ?> separator) {
		return withString(input -> sequenceHelper(child, separator, 1, input),
				() -> "someWithSeparator %s %s".formatted(child.stringifyParser(), separator.stringifyParser()));
	}

	// ====================================================================================================================================================================
	// Utilities for handling parser errors and viewing parsers as strings
	// ====================================================================================================================================================================

	public static final <I, O> Parser<I, O> named(Parser<I, O> parser, String name) {
		// Prints only the name, hiding the inner structure, and wraps any failure in "Error in
		// <name>" with the inner parser's error as its single cause.
		return new Parser<>() {

			@Override
			public ParseResult<I, O, SimpleParseError<I>> parseSimple(I input) {
				return parser.parse(input).mapError(err -> new SimpleParseError<>("Error in " + name, err));
			}

			@Override
			public String stringifyParser() {
				return name;
			}
		};
	}

	public static final <I, O> ParseSuccess<I, O, ParseError<I>> unwrapSuccess(ParseResult<I, O, ParseError<I>> result)
			throws ParseException {
		// Returns the success unchanged, or throws the error as a ParseException through its raise
		// method.
		return result.match(Function.identity(), err -> err.raise());
	}

	public static final <I, O> O unwrapOutput(ParseResult<I, O, ParseError<I>> result) throws ParseException {
		return unwrapSuccess(result).output();
	}

	public static final <I, O> I unwrapRest(ParseResult<I, O, ParseError<I>> result) throws ParseException {
		return unwrapSuccess(result).rest();
	}

	/**
	 * Returns only the output; input left in the rest is not checked.
	 */
	public static final <I, O> O parseFinal(Parser<I, O> parser, I input) throws ParseException {
		return unwrapOutput(parser.parse(input));
	}

	/**
	 * Success with no altError.
	 */
	public static final <I, O> ParseResult.Ok<I, O, SimpleParseError<I>> ok(I rest, O output) {
		return new ParseResult.Ok<>(new ParseSuccess<I, O, SimpleParseError<I>>(rest, output, Optional.empty()));
	}

	public static final <I, O> ParseResult.Ok<I, O, SimpleParseError<I>> ok(I rest, O output,
			SimpleParseError<I> altErr) {
		return ok(rest, output, Optional.of(altErr));
	}

	public static final <I, O> ParseResult.Ok<I, O, SimpleParseError<I>> ok(I rest, O output,
			Optional<SimpleParseError<I>> altErr) {
		return new ParseResult.Ok<>(new ParseSuccess<I, O, SimpleParseError<I>>(rest, output, altErr));
	}

	/**
	 * The shorter err forms default to no causes, no altErrors and discardable false through
	 * SimpleParseError's constructors.
	 */
	public static final <I, O> ParseResult.Err<I, O, SimpleParseError<I>> err(String message) {
		return new ParseResult.Err<>(new SimpleParseError<>(message));
	}

	public static final <I, O> ParseResult.Err<I, O, SimpleParseError<I>> err(String message,
			List<ParseError<I>> causes) {
		return new ParseResult.Err<>(new SimpleParseError<>(message, causes));
	}

	public static final <I, O> ParseResult.Err<I, O, SimpleParseError<I>> err(String message, ParseError<I> cause) {
		return new ParseResult.Err<>(new SimpleParseError<>(message, cause));
	}

	public static final <I, O> ParseResult.Err<I, O, SimpleParseError<I>> err(String message, ParseError<I> cause,
			boolean discardable) {
		return new ParseResult.Err<>(new SimpleParseError<>(message, cause, discardable));
	}

	public static final <I, O> ParseResult.Err<I, O, SimpleParseError<I>> err(String message,
			List<ParseError<I>> causes, List<ParseError<I>> altErrors, boolean discardable) {
		return new ParseResult.Err<>(new SimpleParseError<>(message, causes, altErrors, discardable));
	}
}
