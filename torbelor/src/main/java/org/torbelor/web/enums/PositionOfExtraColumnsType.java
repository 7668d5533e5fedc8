package org.torbelor.web.enums;

/**
 * Where the extra columns of a {@link org.torbelor.web.html.View} are placed relative to the columns of
 * its table model.
 * <p>
 * The view tags take the name in any case and upper-case it, so the constant names are upper case.
 */
public enum PositionOfExtraColumnsType {
	/** The extra columns come before the columns of the model. */
	LEFT,
	/** The extra columns come after the columns of the model. This is the default. */
	RIGHT
}
