/*
 * Exercises the ParserUtils combinators on text and on a list input: sequencing and mapping,
 * ordered choice, repetition with and without separators, recursive grammars, result unwrapping,
 * printed grammar forms, and the errors kept from failed branches. Most cases parse a short string
 * with a one-digit or one-character parser and check the output, the rest, or the error tree.
 */
package org.evdevia.parsercombinators;

import static org.evdevia.parsercombinators.ParserUtils.*;
import static org.evdevia.parsercombinators.string.StringParser.matchesString;
import static org.evdevia.parsercombinators.string.StringParser.oneOf;
import static org.evdevia.parsercombinators.string.StringParser.single;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

class ParserUtilsTest {

	private static final Parser<CharSequence, Character> DIGIT = oneOf("0123456789");

	@Test
	void sequencesAndLiftsInOrder() {
		assertEquals("7!", parseFinal(DIGIT.map(c -> c + "!"), "7"));
		// ParserUtils.parseFinal returns the output even though all of "anything" is left unread.
		assertEquals("x", parseFinal(and("x"), "anything"));
		Parser<CharSequence, Function<Character, String>> brackets = pure(c -> "<" + c + ">");
		assertEquals("<5>", parseFinal(apply(brackets, DIGIT), "5"));
		assertEquals("12", parseFinal(
				ParserUtils.<CharSequence, Character, Character, String>liftA2((a, b) -> "" + a + b).apply(DIGIT, DIGIT),
				"12"));
		assertEquals("12345678", parseFinal(and((a, b, c, d, e, f, g, h) -> "" + a + b + c + d + e + f + g + h, DIGIT,
				DIGIT, DIGIT, DIGIT, DIGIT, DIGIT, DIGIT, DIGIT), "12345678"));
		assertEquals('b', parseFinal(discardingFirst(single('a'), single('b')), "ab"));
		assertEquals('a', parseFinal(discardingSecond(single('a'), single('b')), "ab"));
		assertEquals('5', parseFinal(delimited(single('('), DIGIT, single(')')), "(5)"));
	}

	@Test
	void triesAlternativesInOrder() {
		// or takes the first alternative that succeeds, not the longest.
		assertEquals("ab", parseFinal(or(matchesString("ab"), matchesString("a")), "ab"));
		// "a" fails and "b" succeeds on "bc", so "bc" is never tried.
		assertEquals("b", parseFinal(or(matchesString("a"), matchesString("b"), matchesString("bc")), "bc"));
		// An or with no alternatives always fails.
		assertThrows(ParseException.class, () -> parseFinal(ParserUtils.<CharSequence, String>or(), "a"));
		assertEquals(Optional.of('1'), parseFinal(optional(DIGIT), "1"));
		// On a non-digit, optional succeeds with an empty value and leaves "x" unread.
		var none = unwrapSuccess(optional(DIGIT).parse("x"));
		assertEquals(Optional.empty(), none.output());
		assertEquals("x", none.rest().toString());
	}

	@Test
	void repeatsAndGivesBackATrailingSeparator() {
		assertEquals(List.of('1', '2'), parseFinal(many(DIGIT), "12x"));
		assertEquals(List.of(), parseFinal(many(DIGIT), "x"));
		assertEquals(List.of('1'), parseFinal(some(DIGIT), "1"));
		assertThrows(ParseException.class, () -> parseFinal(some(DIGIT), "x"));
		assertEquals(List.of('3', '4'), parseFinal(manyWithSeparator(DIGIT, single(';')), "3;4"));
		// The final comma has no digit after it, so it is handed back in the rest rather than
		// failing the parse.
		var trailing = unwrapSuccess(someWithSeparator(DIGIT, single(',')).parse("1,2,"));
		assertEquals(List.of('1', '2'), trailing.output());
		assertEquals(",", trailing.rest().toString());
	}

	@Test
	void parsesRecursiveGrammars() {
		// Each pair of parentheses adds one to the depth, so "(((x)))" gives 3.
		Parser<CharSequence, Integer> depth = fixParser(
				self -> or(delimited(single('('), self, single(')')).map(d -> d + 1), single('x').map(x -> 0)));
		assertEquals(3, parseFinal(depth, "(((x)))"));
		// Using self while the builder is still running throws a NullPointerException with the
		// message "Not resolved yet".
		var early = assertThrows(NullPointerException.class, () -> fixParser((Parser<CharSequence, Character> self) -> {
			self.parse("x");
			return self;
		}));
		assertEquals("Not resolved yet", early.getMessage());
	}

	@Test
	void unwrapsResultsAndNamesFailures() {
		var result = DIGIT.parse("12");
		assertEquals('1', unwrapOutput(result));
		assertEquals("2", unwrapRest(result).toString());
		assertEquals('1', unwrapSuccess(result).output());
		var failure = assertThrows(ParseException.class, () -> parseFinal(named(DIGIT, "digit"), "x"));
		assertEquals("Error in digit", failure.getError().getMessage());
	}

	@Test
	void printsGrammars() {
		// map leaves no mark in the printed grammar, and discardingFirst prints as *>.
		assertEquals("many (single 'a' *> oneOf \"0123456789\")",
				many(discardingFirst(single('a'), DIGIT.map(c -> c - '0'))).stringifyParser());
		assertEquals("(digit | pure)", or(named(DIGIT, "digit"), withString(pure('0'), () -> "pure")).stringifyParser());
		// A recursive parser prints as a numbered let whose self-reference is *N; the number is
		// matched with a back-reference rather than fixed.
		Parser<CharSequence, Character> nested = fixParser(self -> or(delimited(single('('), self, single(')')), single('x')));
		assertTrue(nested.stringifyParser()
				.matches("\\(let (\\d+) = \\(\\(single '\\(' \\*> \\(\\*\\1 <\\* single '\\)'\\)\\) \\| single 'x'\\)\\)"),
				nested.stringifyParser());
	}

	@Test
	void ownPrimitiveParsersPlugIn() {
		// A parser over a list of integers, written as a lambda with the err and ok helpers.
		Parser<List<Integer>, Integer> head = input -> input.isEmpty() ? err("Empty")
				: ok(input.subList(1, input.size()), input.get(0));
		assertEquals(List.of(1, 2), parseFinal(many(head), List.of(1, 2)));
		var error = head.parse(List.of()).match(ok -> null, err -> err);
		assertEquals("Empty", error.getMessage());
		assertEquals(List.of(), error.getInput());
		// parse fills the error with the input it was given and the very parser that failed.
		assertSame(head, error.getParser());
	}

	@Test
	void orAndApplyKeepTheErrorsOfFailedBranches() {
		// Both failed alternatives appear as causes, in the order they were tried.
		var both = assertThrows(ParseException.class, () -> parseFinal(or(single('a'), oneOf("b")), "c")).getError();
		assertEquals(List.of("single 'a'", "oneOf \"b\""),
				both.getCauses().stream().map(cause -> cause.getParser().stringifyParser()).toList());

		// When the second alternative wins, the first one's failure survives as an alt error.
		var secondWins = unwrapSuccess(or(single('a'), oneOf("b")).parse("b")).altError().orElseThrow();
		assertEquals("Wrong char", secondWins.getAltErrors().get(0).getMessage());

		// "a" is consumed and "b" fails on "c", so the cause's input is "c".
		var secondLeg = assertThrows(ParseException.class, () -> parseFinal(discardingFirst(single('a'), single('b')), "ac"))
				.getError();
		assertEquals("Second leg of apply has failed", secondLeg.getMessage());
		assertEquals("c", secondLeg.getCauses().get(0).getInput().toString());
	}
}
