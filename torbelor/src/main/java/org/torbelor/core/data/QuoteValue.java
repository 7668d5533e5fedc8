package org.torbelor.core.data;

import java.util.Objects;

import org.torbelor.core.data.database.RecoveryConstructor;

/**
 * A quote: the price a shop pays for an item (bid) and the price it sells it for (offer).
 */
public class QuoteValue extends Value {

	private final Value m_vBid;

	private final Value m_vOffer;

	/**
	 * @param bid the price paid, may be null
	 * @param offer the price asked, may be null
	 */
	@RecoveryConstructor(parameters = { "m_vBid", "m_vOffer" })
	public QuoteValue(Value bid, Value offer) {
		m_vBid = bid;
		m_vOffer = offer;
	}

	/**
	 * @return the price asked, or null
	 */
	public Value getOffer() {
		return m_vOffer;
	}

	/**
	 * Quotes are equal when their bids and offers are.
	 */
	@Override
	public boolean equals(Object o) {
		// Compares exact classes rather than using instanceof, so a subclass quote never equals a
		// plain one and equals stays symmetric.
		if (o == null || o.getClass() != getClass()) return false;
		QuoteValue q = (QuoteValue) o;
		return Objects.equals(m_vBid, q.m_vBid) && Objects.equals(m_vOffer, q.m_vOffer);
	}

	@Override
	public int hashCode() {
		return Objects.hash(m_vBid, m_vOffer);
	}

	/**
	 * @return e.g. "2/3"
	 */
	@Override
	public String toString() {
		// A null bid or offer prints as "null", e.g. "null/3".
		return m_vBid + "/" + m_vOffer;
	}
}
