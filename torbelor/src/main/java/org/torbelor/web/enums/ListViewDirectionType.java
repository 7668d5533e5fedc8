package org.torbelor.web.enums;

/**
 * The direction in which the rows of a {@link org.torbelor.web.html.viewrepresentations.NativeHtmlList} float.
 * <p>
 * The lower-case constant name is used as the CSS {@code float} value, so every constant must be a
 * CSS float keyword.
 */
public enum ListViewDirectionType {
	/** The rows line up from left to right. */
	LEFT,
	/** The rows line up from right to left. */
	RIGHT
}
