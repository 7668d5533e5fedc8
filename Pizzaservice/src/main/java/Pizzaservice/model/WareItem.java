package Pizzaservice.model;

import java.util.LinkedList;
import java.util.List;

import javax.persistence.ElementCollection;
import javax.persistence.Entity;

import org.joda.time.DateTime;
import org.torbelor.core.inventory.PersistentInventoryItem;
import org.torbelor.core.money.Money;
import org.torbelor.core.quantity.Metric;
import org.torbelor.core.quantity.Quantity;
import org.torbelor.core.quantity.Units;
import org.torbelor.core.quantity.rounding.BasicRoundingStrategy;

/**
 * An inventory item of a ware that keeps a history of its quantity changes.
 */
@Entity
public class WareItem extends PersistentInventoryItem {

	/** The transactions. */
	@ElementCollection
	private List<Transaction> transactions = new LinkedList<Transaction>();
	
	/**
	 * Ware item (without transactions). No-arg constructor necessary for JPA.
	 */
	@SuppressWarnings("unused")
	@Deprecated
	protected WareItem() {}
	
	/**
	 * Instantiates a new ware item.
	 *
	 * @param ware the ware
	 * @param amount the amount
	 */
	public WareItem(final Ware ware, final Quantity amount) {
		super(ware, amount);
	}
	
	/**
	 * Sets the quantity of a WareItem. This only should be called once at the
	 * creation of the WareItem, for changing the quantity further please use
	 * increase or decrease quantity.
	 *
	 * @param price the price of the WareItem
	 * @param quantity the quantity to set
	 */
	public void setQuantity(final Money price, final Quantity quantity) {
		TimeManager timeManager = new TimeManager();
		final DateTime now = timeManager.getDateTime();
		
		// Store the difference to the current quantity as a transaction and change the stock by
		// it. For example, from 2 to 5 records +3 and adds 3.
		final Quantity difference = quantity.subtract(this.getQuantity());
		this.transactions.add(new Transaction(price, difference, now));

		super.increaseQuantiy(difference);
	}
	
	/**
	 * Sets the quantity, recording the change as a transaction without money.
	 *
	 * @param quantity
	 *			the quantity to set
	 */
	public void setQuantity(final Quantity quantity) {
		final Money zero = new Money(0L);
		
		// Amounts are parsed as int, so a fractional quantity throws.
		final int oldQu = Integer.valueOf(this.getQuantity().getAmount().toString());
		final int newQu = Integer.valueOf(quantity.getAmount().toString());
		
		// Distinguish in- or decreasing of quantity to make transaction backup
		if (oldQu <= newQu) {
			final int diff = newQu - oldQu;
			// No transaction is recorded for an unchanged quantity, while a decrease always
			// records one.
			if (diff != 0) {
				this.increaseQuantiy(zero, Units.of(diff));
			}
		} else {
			final int diff = oldQu - newQu;
			this.decreaseQuantity(zero, Units.of(diff));
		}
	}

	

	/**
	 * Increase quantiy.
	 *
	 * @param price the price
	 * @param amount the amount
	 */
	public void increaseQuantiy(final Money price, final Quantity amount) {
		TimeManager timeManager = new TimeManager();
		final DateTime now = timeManager.getDateTime();
		
		// The stock changes before the transaction is logged, so a failing change leaves no entry.
		super.increaseQuantiy(amount);

		this.transactions.add(new Transaction(price, amount, now));
	}

	/**
	 * decrease quantity.
	 *
	 * @param price the price
	 * @param amount the amount
	 */
	public void decreaseQuantity(final Money price, final Quantity amount) {
		TimeManager timeManager = new TimeManager();
		final DateTime now = timeManager.getDateTime();
		
		final Quantity zero = new Quantity(0, Metric.PIECES, 
				BasicRoundingStrategy.ROUND_ONE);
		
		super.decreaseQuantity(amount);

		// Decreases are stored as negative quantities, which is what filterIsSubtraction and
		// calcMoney rely on.
		this.transactions.add(new Transaction(price, zero.subtract(amount), now));
	}
	
	/**
	 * Get the transactions.
	 *
	 * @return the transactions
	 */
	public List<Transaction> getTransactions() {
		return this.transactions;
	}
	
	/**
	 * Calculate the overall quantity in the given time interval.
	 *
	 * @param timeInterval the time interval
	 * @return the quantity
	 */
	public Quantity calcQuantityInTimeInterval(final TimeInterval timeInterval) {
		List<Transaction> tLog = this.getTransactions();
		return Transaction.calcQuantity(Transaction.filterIsInTimeInterval(tLog, timeInterval));
	}
	
	/**
	 * Calculate the overall quantity of added WareItems in the given time interval.
	 *
	 * @param timeInterval the time interval
	 * @return the quantity
	 */
	public Quantity calcAddedQuantityInTimeInterval(final TimeInterval timeInterval) {
		List<Transaction> tLog = this.getTransactions();
		return Transaction.calcQuantity(Transaction.filterIsInTimeInterval(Transaction.filterIsAddition(tLog), timeInterval));
	}
	
	/**
	 * Calculate the overall quantity of subtracted WareItems in the given time interval.
	 *
	 * @param timeInterval the time interval
	 * @return the quantity
	 */
	public Quantity calcSubtractedQuantityInTimeInterval(final TimeInterval timeInterval) {
		List<Transaction> tLog = this.getTransactions();
		final Quantity zero = new Quantity(0, Metric.PIECES, 
				BasicRoundingStrategy.ROUND_ONE);
		
		// Subtractions are stored negative, so the sum is negated to give a positive count. For
		// example, -3 and -2 give 5.
		return zero.subtract(Transaction.calcQuantity(
				Transaction.filterIsInTimeInterval(Transaction.filterIsSubtraction(tLog), timeInterval)));
	}
	
	
	/**
	 * Calculate the money value of the transactions of this ware item that took place in the given time interval.
	 *
	 * @param wareItem the ware item
	 * @param timeInterval the time interval
	 * @return the money
	 */
	public Money calcMoneyInTimeInterval(final WareItem wareItem, final TimeInterval timeInterval) {
		// The wareItem parameter is not used. This item's own transactions are summed.
		List<Transaction> tLog = this.getTransactions();
		return Transaction.calcMoney(Transaction.filterIsInTimeInterval(tLog, timeInterval));
	}
	
	/**
	 * Calculate the overall gained money from subtracted WareItems in the given time interval.
	 *
	 * @param timeInterval the time interval
	 * @return the money
	 */
	public Money calcGainedMoneyInTimeInterval(final TimeInterval timeInterval) {
		List<Transaction> tLog = this.getTransactions();
		return Transaction.calcMoney(
				Transaction.filterIsInTimeInterval(Transaction.filterIsSubtraction(tLog), timeInterval));
	}
	
	/**
	 * Calculate the overall spended money from added WareItems in the given time interval.
	 *
	 * @param timeInterval the time interval
	 * @return the money
	 */
	public Money calcSpendedMoneyInTimeInterval(final TimeInterval timeInterval) {
		List<Transaction> tLog = this.getTransactions();
		final Money zero = new Money(0L);
		
		// Purchases are summed as negative money, so negating the sum gives a positive amount
		// spent.
		return zero.subtract(Transaction.calcMoney(
				Transaction.filterIsInTimeInterval(Transaction.filterIsAddition(tLog), timeInterval)));
	}
	
	/**
	 * Calculate the overall quantity of the given offer in the given time interval
	 * according the order history.
	 *
	 * @param offer the offer
	 * @param timeInterval the time interval
	 * @return the quantity
	 */
	public Quantity calcQuantityInTimeInterval(final Offer offer, final TimeInterval timeInterval) {
		OrderManager orderManager = new OrderManager();
		
		final Iterable<Order> allOrders = orderManager.findAllOrders();
		
		// Iterate over all orders and sum up quantity in all positions of 
		// matching time interval and offer
		Quantity quantity = new Quantity(
				0,
				Metric.PIECES, 
				BasicRoundingStrategy.ROUND_ONE);
		
		for (Order order : allOrders) {
			// Every order is loaded and filtered in memory.
			if (timeInterval.contains(order.getDateCreated())) {
				for (Orderline orderLine : order.getIterOrderlines()) {
					if (orderLine.getOffer().equals(offer)) {
						quantity = quantity.add(orderLine.getOfferQuantity());
					}
				}
			}
		}
		return quantity;
	}
	
	/**
	 * Calculate the overall money value of the given offer in the given time
	 * interval to discover the gain. 
	 *
	 * @param offer the offer
	 * @param timeInterval the time interval
	 * @return the money
	 */
	public Money calcGainedMoneyInTimeInterval(final Offer offer, final TimeInterval timeInterval) {
		// The gain is the quantity times the current offer price, not the price when the order was
		// made.
		return calcQuantityInTimeInterval(offer, timeInterval).multiply(offer.getOfferPrice());
	}
}
