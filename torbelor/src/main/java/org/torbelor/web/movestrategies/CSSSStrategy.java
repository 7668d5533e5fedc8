package org.torbelor.web.movestrategies;

import org.torbelor.core.data.StoringStockImpl;
import org.torbelor.core.data.events.VetoException;
import org.torbelor.core.data.interfaces.CountingStock;
import org.torbelor.core.data.interfaces.DataBasket;
import org.torbelor.core.data.interfaces.StockItem;
import org.torbelor.core.data.interfaces.StoringStock;
import org.torbelor.desktop.models.AbstractTableModel;
import org.torbelor.desktop.models.CountingStockTableModel;
import org.torbelor.desktop.models.StoringStockTableModel;

/**
 * Moves items from a counting stock into a storing stock through the data basket of the source
 * model: the counting stock gives up the number of items, and the storing stock gets as many new
 * items of that name, made through the constructor of its item class that takes the name (the one
 * every stock item has for its recovery). A commit of the basket makes the move final, a rollback
 * undoes it; without a basket it is final at once.
 */
class CSSSStrategy implements MoveStrategy {

	@Override
	public boolean canMove(AbstractTableModel from, AbstractTableModel to) {
		// The item class is read from StoringStockImpl, so only that implementation can take the
		// new items.
		return from instanceof CountingStockTableModel && to instanceof StoringStockTableModel
				&& ((StoringStockTableModel) to).getStock() instanceof StoringStockImpl;
	}

	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void move(AbstractTableModel from, AbstractTableModel to, Object record, int count) {
		String key = ((CountingStockTableModel.Record) record).getDescriptor().getName();
		CountingStock<?, ?> source = ((CountingStockTableModel) from).getStock();
		StoringStock destination = ((StoringStockTableModel) to).getStock();
		DataBasket db = ((CountingStockTableModel) from).getDataBasket();
		// the items are made first, so that nothing has moved if they cannot be made
		StockItem[] items = new StockItem[count];
		// A negative count has already failed at the array above with NegativeArraySizeException,
		// before anything moved. A count of zero moves nothing.
		for (int i = 0; i < count; i++) {
			items[i] = newItem((StoringStockImpl<?, ?>) destination, key);
		}
		try {
			source.remove(key, count, db);
		} catch (VetoException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
		try {
			for (StockItem item : items) {
				destination.add(item, db);
			}
		} catch (RuntimeException e) {
			// The destination refused the items (e.g. its catalog lacks them): they go back.
			source.add(key, count, db);
			throw e;
		}
	}

	private static StockItem newItem(StoringStockImpl<?, ?> stock, String key) {
		try {
			// This needs a public constructor taking one String, because getConstructor finds only
			// public ones.
			return stock.getItemClass().getConstructor(String.class).newInstance(key);
		} catch (ReflectiveOperationException e) {
			// Every reflection failure, such as a missing constructor or one that throws, becomes
			// an IllegalStateException with its cause kept.
			throw new IllegalStateException("no item named " + key + " can be made for stock " + stock.getName(), e);
		}
	}
}
