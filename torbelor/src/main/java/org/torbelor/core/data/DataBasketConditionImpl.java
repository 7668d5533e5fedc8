package org.torbelor.core.data;

import java.util.Objects;

import org.torbelor.core.data.interfaces.DataBasketCondition;
import org.torbelor.core.data.interfaces.DataBasketEntry;

/**
 * A condition on the entries of a data basket made of five parts, each null for "any": main key and
 * secondary key (equal strings), source and destination (the same object) and value (an equal
 * object). For example <code>new DataBasketConditionImpl(DataBasketEntry.STOCK_ITEM_MAIN_KEY,
 * "Heat", stock, null, null)</code> selects the removals of items named "Heat" from that stock.
 */
public class DataBasketConditionImpl implements DataBasketCondition {

	private final String m_sMainKey;

	private final String m_sSecondaryKey;

	private final Object m_oSource;

	private final Object m_oDestination;

	private final Object m_oValue;

	/**
	 * @param mainKey the main key, or null for any
	 * @param secondaryKey the secondary key (item name), or null for any
	 * @param source the source, or null for any
	 * @param destination the destination, or null for any
	 * @param value the value, or null for any
	 */
	public DataBasketConditionImpl(String mainKey, String secondaryKey, Object source, Object destination, Object value) {
		m_sMainKey = mainKey;
		m_sSecondaryKey = secondaryKey;
		m_oSource = source;
		m_oDestination = destination;
		m_oValue = value;
	}

	@Override
	public String getMainKey() {
		return m_sMainKey;
	}

	@Override
	public String getSecondaryKey() {
		return m_sSecondaryKey;
	}

	@Override
	public Object getSource() {
		return m_oSource;
	}

	@Override
	public Object getDestination() {
		return m_oDestination;
	}

	@Override
	public Object getValue() {
		return m_oValue;
	}

	@Override
	public boolean match(DataBasketEntry dbe) {
		// A null entry never matches.
		if (dbe == null) return false;
		// A null part matches anything, including an entry whose part is null.
		if (m_sMainKey != null && !m_sMainKey.equals(dbe.getMainKey())) return false;
		if (m_sSecondaryKey != null && !m_sSecondaryKey.equals(dbe.getSecondaryKey())) return false;
		// Source and destination are compared by identity: an equal but different catalog or stock
		// does not match.
		if (m_oSource != null && m_oSource != dbe.getSource()) return false;
		if (m_oDestination != null && m_oDestination != dbe.getDestination()) return false;
		// The value is compared with equals, so a condition with Integer 3 matches a counting
		// stock entry holding 3 items.
		if (m_oValue != null && !Objects.equals(m_oValue, dbe.getValue())) return false;
		return true;
	}
}
