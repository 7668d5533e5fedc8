package org.torbelor.core.data;

import org.torbelor.core.data.interfaces.CatalogItem;
import org.torbelor.core.data.interfaces.DataBasket;

/**
 * The data basket entry of a pending change of a {@link CatalogImpl}: an addition (destination the
 * catalog), a removal (source the catalog) or an edit (both). Its main key is
 * {@link #CATALOG_ITEM_MAIN_KEY}, its secondary key the item's name, its value the item: the added
 * or removed one, or for an edit the copy being edited.
 */
public class CatalogItemDBEntry extends DataBasketEntryImpl {

	private final CatalogImpl<?> m_cCatalog;

	private final CatalogItem m_ciItem;

	private final CatalogItem m_ciOriginal;

	/**
	 * @param db the basket
	 * @param catalog the catalog
	 * @param kind what changes
	 * @param item the item added, removed, or (edit) the copy
	 * @param original the item being edited, null otherwise
	 */
	CatalogItemDBEntry(DataBasket db, CatalogImpl<?> catalog, Kind kind, CatalogItem item, CatalogItem original) {
		// The source is null for an addition and the destination is null for a removal, so
		// getKind() can tell the three kinds apart; an edit has the catalog on both sides. A null
		// item fails here with a NullPointerException.
		super(db, CATALOG_ITEM_MAIN_KEY, item.getName(), kind == Kind.ADD ? null : catalog, kind == Kind.REMOVE ? null : catalog);
		m_cCatalog = catalog;
		m_ciItem = item;
		m_ciOriginal = original;
	}

	/**
	 * @return the item added or removed, or the copy being edited
	 */
	@Override
	public CatalogItem getValue() {
		return m_ciItem;
	}

	/**
	 * @return for an edit the catalog's item being edited, otherwise the same as {@link #getValue()}
	 */
	public CatalogItem getOriginal() {
		// Only an edit has an original. For an addition or removal the item is itself the one the
		// catalog gets or loses.
		return m_ciOriginal == null ? m_ciItem : m_ciOriginal;
	}

	@Override
	protected void doCommit() {
		m_cCatalog.commitEntry(this);
	}

	@Override
	protected void doRollback() {
		m_cCatalog.rollbackEntry(this);
	}
}
