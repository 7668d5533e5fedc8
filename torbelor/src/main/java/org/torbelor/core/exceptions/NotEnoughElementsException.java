package org.torbelor.core.exceptions;

/**
 * Thrown when a stock or a data basket holds fewer items of a kind than are asked for.
 */
public class NotEnoughElementsException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message what was asked for
	 */
	public NotEnoughElementsException(String message) {
		// Unchecked, so stock methods need not declare it.
		super(message);
	}
}
