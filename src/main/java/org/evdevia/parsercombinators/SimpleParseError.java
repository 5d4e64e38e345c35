/*
 * Holds a parse failure that does not yet know where it happened or in which parser: a message,
 * child causes, errors from abandoned alternatives and a discardable flag. fleshOut later copies
 * these, together with the input and the parser, into a ParseError. Every constructor chains to
 * the four-argument one, which defaults to no causes, no altErrors and discardable false.
 */
package org.evdevia.parsercombinators;

import java.util.List;
import java.util.Objects;

public class SimpleParseError<I> {

	private final String message;
	private final List<ParseError<I>> causes;
	private final List<ParseError<I>> altErrors;
	private final boolean discardable;

	public SimpleParseError(String message) {
		this(message, List.of());
	}

	public SimpleParseError(String message, List<ParseError<I>> causes, boolean discardable) {
		this(message, causes, List.of(), discardable);
	}

	public SimpleParseError(String message, List<ParseError<I>> causes, List<ParseError<I>> altErrors,
			boolean discardable) {
		// A null message or list is rejected here; the lists are stored as given, not copied.
		Objects.requireNonNull(message);
		Objects.requireNonNull(causes);
		Objects.requireNonNull(altErrors);

		this.message = message;
		this.causes = causes;
		this.altErrors = altErrors;
		this.discardable = discardable;
	}

	public SimpleParseError(String message, List<ParseError<I>> causes) {
		this(message, causes, false);
	}

	public SimpleParseError(String message, ParseError<I> cause) {
		this(message, List.of(cause));
	}

	public SimpleParseError(String message, ParseError<I> cause, boolean discardable) {
		this(message, List.of(cause), discardable);
	}

	public String getMessage() {
		return message;
	}

	public List<ParseError<I>> getCauses() {
		return causes;
	}

	public List<ParseError<I>> getAltErrors() {
		return altErrors;
	}

	/**
	 * Called with the input and parser the failure came from; this object itself is left
	 * unchanged.
	 */
	public ParseError<I> fleshOut(I input, Parser<I, ?> parser) {
		return new ParseError<>(input, this.message, parser, this.causes, this.altErrors, this.discardable);
	}

	public boolean getDiscardable() {
		return discardable;
	}
}
