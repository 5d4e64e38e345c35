package org.evdevia.parsercombinators;

/**
 * Thrown by ParseError.raise; the message is the error's text.
 */
public class ParseException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final transient ParseError<?> error;

	public ParseException(ParseError<?> error) {
		super(error.toString());
		this.error = error;
	}

	public ParseError<?> getError() {
		return error;
	}
}
