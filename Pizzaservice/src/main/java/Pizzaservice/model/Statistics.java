package Pizzaservice.model;

import java.util.List;

import org.torbelor.core.money.Money;
import org.torbelor.core.quantity.Metric;
import org.torbelor.core.quantity.Quantity;
import org.torbelor.core.quantity.rounding.BasicRoundingStrategy;

/**
 * Klasse um Statistiken zu WareItems und Offers zu berechnen
 * 
 *
 */
public class Statistics {

	/**
	 * Diese Methode wird genutzt um die in einem Zeitintervall hinzugefügte/entfernte Menge zu ermitteln
	 * 
	 * @param wareItem : ein Produkt im Lager
	 * @param timeInterval : Zeitraum der Statistik
	 * @return Summe der Mengen der WareItems, die in Stock hinzugefügt/entfernt wurden
	 */
	public static Quantity calcQuantityInTimeInterval(WareItem wareItem, TimeInterval timeInterval){
		List<Transaction> transactions = wareItem.getTransactions();
		// Additions and removals in the interval are summed together as stored.
		return Transaction.calcQuantity(Transaction.filterIsInTimeInterval(transactions, timeInterval));
	}
	
	/**
	 * Diese Methode wird genutzt um die in einem Zeitintervall hinzugefügte Menge zu ermitteln
	 * 
	 * @param wareItem : ein Produkt im Lager
	 * @param timeInterval : Zeitraum der Statistik
	 * @return Summe der Mengen der WareItems, die in Stock hinzugefügt wurden
	 */
	public static Quantity calcAddedQuantityInTimeInterval(WareItem wareItem, TimeInterval timeInterval){
		List<Transaction> transactions = wareItem.getTransactions();
		return Transaction.calcQuantity(Transaction.filterIsInTimeInterval(Transaction.filterIsAddition(transactions), timeInterval));
	}

	/**
	 * 	Diese Methode wird genutzt um die in einem Zeitintervall entfernte Menge zu ermitteln
	 * 
	 * @param wareItem : ein Produkt im Lager
	 * @param timeInterval : Zeitraum der Statistik
	 * @return Summe der Mengen der WareItems, die in Stock entfernt wurden
	 */
	public static Quantity calcSubtractedQuantityInTimeInterval(WareItem wareItem, TimeInterval timeInterval){
		List<Transaction> transactions = wareItem.getTransactions();
		// The sum of removals is subtracted from a zero in pieces, so the result has the opposite
		// sign of the stored amounts.
		Quantity zero = new Quantity((long)0, Metric.PIECES, BasicRoundingStrategy.ROUND_ONE);
		return zero.subtract(Transaction.calcQuantity(Transaction.filterIsInTimeInterval(Transaction.filterIsSubtraction(transactions), timeInterval)));
	}
	
	/**
	 * Diese Methode wird genutzt um das in einem Zeitintervall hinzugefügte/entfernte Geld zu ermitteln
	 * 
	 * @param wareItem : ein Produkt im Lager
	 * @param timeInterval : Zeitraum der Statistik
	 * @return Summe der Geld-Werte der WareItems, die in Stock hinzugefügt/entfernt wurden
	 */
	public static Money calcMoneyInTimeInterval(WareItem wareItem, TimeInterval timeInterval){
		List<Transaction> transactions = wareItem.getTransactions();
		return Transaction.calcMoney(Transaction.filterIsInTimeInterval(transactions, timeInterval));
	}
	
	/**
	 * Diese Methode wird genutzt um das in einem Zeitintervall durch entfernte WareItems eingenommene Geld zu ermitteln
	 * 
	 * @param wareItem : ein Produkt im Lager
	 * @param timeInterval : Zeitraum der Statistik
	 * @return Summe der Geld-Werte der WareItems, die aus Stock entfernt wurden
	 */
	public static Money calcGainedMoneyInTimeInterval(WareItem wareItem, TimeInterval timeInterval){
		List<Transaction> transactions = wareItem.getTransactions();
		// Removals count as money gained, and the sum keeps its stored sign.
		return Transaction.calcMoney(Transaction.filterIsInTimeInterval(Transaction.filterIsSubtraction(transactions), timeInterval));
	}

	/**
	 * Diese Methode wird genutzt um das in einem Zeitintervall für hinzugefügte WareItems ausgegebene Geld zu ermitteln
	 * 
	 * @param wareItem : ein Produkt im Lager
	 * @param timeInterval : Zeitraum der Statistik
	 * @return negierte Summe der Geld-Werte der WareItems, die in Stock hinzugefügt wurden
	 */
	public static Money calcSpendedMoneyInTimeInterval(WareItem wareItem, TimeInterval timeInterval){
		List<Transaction> transactions = wareItem.getTransactions();
		// Money spent on additions is returned with the sign of the stored sum reversed.
		Money zero = new Money((long)0);
		return zero.subtract(Transaction.calcMoney(Transaction.filterIsInTimeInterval(Transaction.filterIsAddition(transactions), timeInterval)));
	}
	
	/*Ab hier: die Methoden, welche für das Offer berechnet werden*/
	/**
	 * Diese Methode ermittelt die gekaufte Menge eines Offer in einem Zeitintervall 
	 * @param offer offer das betrachtet werden soll
	 * @param timeInterval : Zeitraum der Statistik
	 * @return Summe der gekauften Offers im Zeitraum. Quantity in Stückzahl
	 */
	public static Quantity calcQuantityInTimeInterval(Offer offer, TimeInterval timeInterval){
		// Every call loads all orders, so the cost grows with the order history.
		OrderManager orderManager = new OrderManager();
		Iterable<Order> allOrders = orderManager.findAllOrders();
		Quantity quantity = new Quantity((long)0, Metric.PIECES, BasicRoundingStrategy.ROUND_ONE);
		
		for(Order order : allOrders){
			// Orders are selected by creation date only, whatever their state.
			if(timeInterval.contains(order.getDateCreated())){
				for(Orderline orderLine : order.getIterOrderlines()){
					// Lines match through equals on the offer, and each matching quantity is
					// added.
					if(orderLine.getOffer().equals(offer)){
						quantity = quantity.add(orderLine.getOfferQuantity());
					}
				}
			}
		}
		return quantity;
	}
	
	/**Diese Methode ermittelt den Umsatz durch ein bestimmtes Offer im Zeitraum.
	 * 
	 * @param offer Für welches Offer berechnet wird
	 * @param timeInterval Zeitraum der Statistik
	 * @return verkaufte Menge des Offers multipliziert mit seinem Preis
	 */
	public static Money calcGainedMoneyInTimeInterval(Offer offer, TimeInterval timeInterval){
		// Uses the offer's current price for all past sales. Four pieces at a current 8.00 give
		// 32.00, even if the price was different when they were ordered.
		return calcQuantityInTimeInterval(offer, timeInterval).multiply(offer.getOfferPrice());
	}
	
}
