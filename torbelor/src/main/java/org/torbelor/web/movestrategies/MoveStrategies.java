package org.torbelor.web.movestrategies;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.torbelor.desktop.models.AbstractTableModel;

/**
 * The move strategies a double view chooses from, by the table models of its two views:
 * <ul>
 * <li>{@link CSCSStrategy}: from one counting stock to another, through the source model's data
 * basket;</li>
 * <li>{@link CSDBStrategy}: from a counting stock into a data basket
 * ({@link org.torbelor.web.html.DataBasketTableModel});</li>
 * <li>{@link DBCSStrategy}: out of a data basket back into the counting stocks the items came
 * from;</li>
 * <li>{@link CSSSStrategy}: from a counting stock into a storing stock
 * ({@link org.torbelor.desktop.models.StoringStockTableModel}), through the source model's data
 * basket;</li>
 * <li>{@link SSCSStrategy}: from a storing stock into a counting stock, through the source model's
 * data basket.</li>
 * </ul>
 */
public final class MoveStrategies {

	/**
	 * The order matters, because find returns the first strategy whose canMove accepts the pair.
	 */
	private static final List<MoveStrategy> STRATEGIES = Collections.unmodifiableList(Arrays.<MoveStrategy> asList(
			new CSCSStrategy(), new CSDBStrategy(), new DBCSStrategy(), new CSSSStrategy(), new SSCSStrategy()));

	/**
	 * Only static lookup; there are no instances.
	 */
	private MoveStrategies() {
	}

	/**
	 * @param from
	 *            the model items are taken from
	 * @param to
	 *            the model they are moved to
	 * @return the first strategy that moves between the two, or {@code null} if none does
	 */
	public static MoveStrategy find(AbstractTableModel from, AbstractTableModel to) {
		for (MoveStrategy strategy : STRATEGIES) {
			if (strategy.canMove(from, to)) {
				return strategy;
			}
		}
		// Callers must handle null, which means no listed strategy moves between these models.
		return null;
	}
}
