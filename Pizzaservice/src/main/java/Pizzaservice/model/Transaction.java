package Pizzaservice.model;

import java.util.LinkedList;
import java.util.List;

import javax.persistence.Embeddable;

import org.joda.time.DateTime;
import org.torbelor.core.money.Money;
import org.torbelor.core.quantity.Metric;
import org.torbelor.core.quantity.Quantity;
import org.torbelor.core.quantity.Units;
import org.torbelor.core.quantity.rounding.BasicRoundingStrategy;

/**
 * The class of a single change of a WareItem.
 */
@Embeddable
public class Transaction {

	/** The money. */
	private Money money;
	
	/** The quantity. */
	private Quantity quantity;
	
	/** The DateTime when the transaction took place. */
	private DateTime dateTime;

	/**
	 * Instantiates a new transaction. No-arg constructor necessary for JPA.
	 */
	@SuppressWarnings("unused")
	@Deprecated
	protected Transaction() {}

	/**
	 * Instantiates a new transaction.
	 *
	 * @param money the money
	 * @param quantity the quantity
	 * @param dateTime the date time
	 */
	public Transaction(final Money money, final Quantity quantity, final DateTime dateTime) {
		this.money = money;
		this.quantity = quantity;
		this.dateTime = dateTime;
	}
	
	/**
	 * Gets the money.
	 *
	 * @return the money
	 */
	public Money getMoney() {
		return this.money;
	}
	
	/**
	 * Gets the quantity.
	 *
	 * @return the quantity
	 */
	public Quantity getQuantity() {
		return this.quantity;
	}
	
	/**
	 * Gets the date time.
	 *
	 * @return the date time
	 */
	public DateTime getDateTime() {
		return this.dateTime;
	}
	
	
	/**
	 * Calculates the overall quantity of the transactions.
	 *
	 * @param ts the transactions
	 * @return the quantity
	 */
	public static Quantity calcQuantity(final Iterable<Transaction> ts) {
		int overallQuantity = 0;
		
		for (Transaction t : ts) {
			// The amount is parsed as an int, so a fractional amount throws NumberFormatException,
			// and the sum can overflow int.
			overallQuantity += Integer.parseInt(t.getQuantity().getAmount().toString());
		}
		
		return Units.of(overallQuantity);
	}
	
	
	/**
	 * Calculates the overall money value of the transactions.
	 *
	 * @param ts the transactions
	 * @return the money
	 */
	public static Money calcMoney(final Iterable<Transaction> ts) {
		Money overallMoney = new Money(0L);
		
		for (Transaction t : ts) {
			// Decreases count as income, increases as expense
			if (t.getQuantity().isNegative()) {
				// The result of add is discarded. Whether overallMoney changes depends on whether
				// Money is mutable.
				overallMoney.add(t.getMoney());
			} else {
				overallMoney.subtract(t.getMoney());
			}
		}
		
		return overallMoney;
	}
	
	/**
	 * Filter those transactions from the given transactions that result in an quantity increase.
	 *
	 * @param ts the transactions
	 * @return the filtered transactions
	 */
	public static List<Transaction> filterIsAddition(final Iterable<Transaction> ts) {
		List<Transaction> filteredTransactions = new LinkedList<Transaction>();
		
		// The comparison is strict, so transactions with a zero quantity fall into neither filter.
		final Quantity zero = new Quantity(0, Metric.PIECES, BasicRoundingStrategy.ROUND_ONE);
			
		for (Transaction t : ts) {
			if (t.getQuantity().greaterThan(zero)) {
				filteredTransactions.add(t);
			}
		}
		
		return filteredTransactions;
	}
	
	
	/**
	 * Filter those transactions from the given transactions that result in an quantity decrease.
	 *
	 * @param ts the transactions
	 * @return the filtered transactions
	 */
	public static List<Transaction> filterIsSubtraction(final Iterable<Transaction> ts) {
		List<Transaction> filteredTransactions = new LinkedList<Transaction>();
		
		final Quantity zero = new Quantity(0, Metric.PIECES, BasicRoundingStrategy.ROUND_ONE);
			
		for (Transaction t : ts) {
			if (t.getQuantity().lessThan(zero)) {
				filteredTransactions.add(t);
			}
		}
		
		return filteredTransactions;
	}
	
	
	/**
	 * Filter those transactions from the given transactions that take place in the given time interval.
	 *
	 * @param ts the transactions
	 * @param timeInterval the time interval
	 * @return the filtered transactions
	 */
	public static List<Transaction> filterIsInTimeInterval(final Iterable<Transaction> ts, 
																final TimeInterval timeInterval) {
		List<Transaction> filteredTransactions = new LinkedList<Transaction>();
		
		for (Transaction t : ts) {
			// The interval must have both a start and an end, because contains dereferences both.
			if (timeInterval.contains(t.getDateTime())) {
				filteredTransactions.add(t);
			}
		}
		
		return filteredTransactions;
	}
}
