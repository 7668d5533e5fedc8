package org.torbelor.core.quantity;

/**
 * The unit a quantity counts in.
 */
public enum Metric {
	/**
	 * The only metric, and the one Units counts every quantity in.
	 */
	PIECES
}
