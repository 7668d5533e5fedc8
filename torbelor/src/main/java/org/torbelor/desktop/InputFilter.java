package org.torbelor.desktop;

/**
 * Interface definition for a class that implements filtering 
 * of input. 
 * 
 */
public interface InputFilter {
	/**
	 * Controls whether editing is allowed for the given input string. 
	 * @param input The input string to check
	 * @return <code>true</code> if input is valid, <code>false</code> if not
	 */
	public boolean allowEditing(String input);
	
	/**
	 * Checks an input when exiting an edit field. 
	 * @param input Checks whether the input is valid and inserts the appropriate value (if any) otherwise
	 * @return The new value or an empty string if editing should be stopped.
	 */
	public String validExit(String input);
}
