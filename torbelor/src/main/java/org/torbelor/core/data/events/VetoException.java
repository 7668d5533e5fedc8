package org.torbelor.core.data.events;

/**
 * Thrown by a listener to forbid the removal or edit it is asked about, and then by the catalog or
 * stock method that was asked to make it.
 */
public class VetoException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message why the change is forbidden
	 */
	public VetoException(String message) {
		// The message is kept as getMessage(); a null message is accepted.
		super(message);
	}
}
