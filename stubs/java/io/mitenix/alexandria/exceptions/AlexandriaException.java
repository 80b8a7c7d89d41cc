package io.mitenix.alexandria.exceptions;

/**
 * Stand-in for the maker's library exception, built from a code and a message; a Throwable, not an
 * Exception. Only its message is read.
 */
public class AlexandriaException extends Throwable {
	public AlexandriaException(String code, String message) {
		super(message);
	}
}
