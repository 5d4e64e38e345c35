package org.evdevia.parsercombinators;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.function.BinaryOperator;
import java.util.stream.Stream;

/**
 * A SimpleParseError fleshed out with the input where it began and the parser that reported it.
 */
public class ParseError<I> {

	private final I input;
	private final String message;
	private final Parser<I, ?> parser;
	private final List<ParseError<I>> causes;
	private final List<ParseError<I>> altErrors;
	private final boolean discardable;

	public ParseError(I input, String message, Parser<I, ?> parser, List<ParseError<I>> causes,
			List<ParseError<I>> altErrors, boolean discardable) {
		this.input = input;
		this.message = message;
		this.parser = parser;
		this.causes = causes;
		this.altErrors = altErrors;
		this.discardable = discardable;
	}

	public I getInput() {
		return input;
	}

	public String getMessage() {
		return message;
	}

	public Parser<I, ?> getParser() {
		return parser;
	}

	public List<ParseError<I>> getCauses() {
		return causes;
	}

	public List<ParseError<I>> getAltErrors() {
		return altErrors;
	}

	public boolean getDiscardable() {
		return discardable;
	}

	/**
	 * Never returns; the type parameter lets a call stand where a value is expected.
	 */
	public <T> T raise() throws ParseException {
		throw new ParseException(this);
	}

	/**
	 * Gives the same tree where, at every level, discardable children are replaced by their own
	 * causes and alt errors, and causes and alt errors are each ordered so that the one whose
	 * subtree got furthest along the input, by furtherAlong, comes first.
	 */
	public ParseError<I> prioritise(Comparator<I> furtherAlong) {
		var newCauses = new ArrayList<ParseError<I>>();
		var newAltErrors = new ArrayList<ParseError<I>>();
		for (var cause : causes) {
			splice(cause.prioritise(furtherAlong), newCauses, newAltErrors);
		}
		for (var altError : altErrors) {
			// Whatever stands below an alt error is an alternative that failed, causes included.
			splice(altError.prioritise(furtherAlong), newAltErrors, newAltErrors);
		}
		// Each child's subtree is walked once, not again at every comparison of the sort.
		var furthest = new IdentityHashMap<ParseError<I>, I>();
		Comparator<ParseError<I>> furthestFirst = Comparator.comparing(
				err -> furthest.computeIfAbsent(err, child -> child.furthestInput(furtherAlong)), furtherAlong.reversed());
		newCauses.sort(furthestFirst);
		newAltErrors.sort(furthestFirst);
		return new ParseError<>(input, message, parser, newCauses, newAltErrors, discardable);
	}

	private static final <I> void splice(ParseError<I> child, List<ParseError<I>> causes,
			List<ParseError<I>> altErrors) {
		if (child.discardable) {
			causes.addAll(child.causes);
			altErrors.addAll(child.altErrors);
		} else {
			causes.add(child);
		}
	}

	private I furthestInput(Comparator<I> furtherAlong) {
		return Stream.concat(causes.stream(), altErrors.stream()).map(err -> err.furthestInput(furtherAlong))
				.reduce(input, BinaryOperator.maxBy(furtherAlong));
	}

	/**
	 * One line for this error, then its causes and alt errors indented below it.
	 */
	@Override
	public String toString() {
		var builder = new StringBuilder();
		appendTo(builder, "");
		return builder.toString();
	}

	private void appendTo(StringBuilder builder, String indent) {
		builder.append(message).append(" in ").append(parser.stringifyParser()).append(" at \"").append(input)
				.append('"');
		for (var cause : causes) {
			builder.append('\n').append(indent).append("  cause: ");
			cause.appendTo(builder, indent + "  ");
		}
		for (var altError : altErrors) {
			builder.append('\n').append(indent).append("  alt: ");
			altError.appendTo(builder, indent + "  ");
		}
	}
}
