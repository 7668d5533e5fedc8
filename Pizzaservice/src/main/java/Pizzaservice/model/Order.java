package Pizzaservice.model;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.OneToMany;

import org.joda.time.DateTime;
import org.torbelor.core.money.Money;
import org.torbelor.core.order.PersistentOrder;
import org.torbelor.core.quantity.Units;
import org.torbelor.core.user.UserIdentifier;
import org.torbelor.util.Iterables;

/**
 * Order - Repräsentiert eine Bestellung
 */

@Entity
public class Order extends PersistentOrder {

	/**
	 * Liste aller Bestellpositionen
	 */
	@OneToMany(cascade = { CascadeType.ALL }, mappedBy = "order")
	public List<Orderline> orderlines = new LinkedList<Orderline>();

	// Zugehöriger Kunde
	private Customer customer;

	// Nutzername des Bäckers (Tabelle Employee)
	private String bakerUserName;

	// Nutzername des Lieferanten (Tabelle Employee)
	private String deliveryboyUserName;

	private OrderState orderState;
	
	// Ob eine Lieferung verlangt ist
	private boolean deliveryRequired;

	//Laufnummer der Bestellung
	private int lfdNr;	

	// Datum an dem die Bestellung aufgegeben wurde
	private DateTime orderingDate;

	// Lieferadresse
	private String deliveryAddress;

	@Deprecated
	public Order() {
	}

	/**
	 * Erzeugt eine Bestellung mit den übergebenen Daten
	 * 
	 * @param userIdentifier
	 *            - Nutzerkennung
	 * @param customer
	 * 	         - Kunde
	 * @param orderingdate
	 *            - Bestelldatum
	 * @param orderNumber
	 *            - Laufnummer der Bestellung
	 */
	public Order(UserIdentifier userIdentifier, Customer customer, DateTime orderingdate, int orderNumber) {
		super(userIdentifier);
		setLfdNr(orderNumber);
		setCustomer(customer);
		setOrderingDate(orderingdate);
		setOrderState(OrderState.OPEN);
		// The delivery address is copied once; later changes to the customer's address do not
		// reach this order.
		setDeliveryAddress(customer.getAddress());
		setDeliveryRequired(true);
	}

	public void generateBill() {

	}

	/**
	 * Summed in double; the 10% discount applies to the total only when no delivery is required,
	 * e.g. 20.00 becomes 18.00.
	 */
	public Money getOrderPrice() {
		double sum = 0;
		for (Orderline orderLine : orderlines) {
			sum += orderLine.getOrderLinePrice().getAmount().doubleValue();
		}

		//Wenn keine Lieferung dann 10% Rabatt
		if (!isDeliveryRequired()) {
			sum *= 0.9;
		}

		return new Money(sum);
	}

	public String getPriceString() {
		// Always rounds away from zero to two decimals, e.g. 17.991 becomes "18.00 €".
		BigDecimal price = getOrderPrice().getAmount().setScale(2, BigDecimal.ROUND_UP);
		String sum = String.valueOf(price) + " €";
		return sum;
	}

	public boolean existFreeDrink() {
		for (Orderline orderLine : orderlines) {
			// Category name must match exactly, including the umlaut.
			if (orderLine.getOffer().getCategory().equals("GratisGetränk")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Bei der Bestellung werden alle Orderlines geprüft. 
	 * Wenn die Quantity einer Orderline > 1 ist werden neue Orderlines mit gleichem Angebot und der Quantity 1 erzeugt. 
	 * Die Quantity der alten Orderline wird auf 1 gesetzt.
	 * */	
	public void splitOrderlines() {
		// New lines are collected in a separate list and added after the loop, since adding to
		// orderlines while iterating would throw ConcurrentModificationException.
		if (!orderlines.isEmpty()) {
			List<Orderline> newOrderlines = new LinkedList<Orderline>();
			for (Orderline orderline : orderlines) {
				if (orderline.quantityBiggerOne()) {
					// A quantity of 3 produces two extra lines of quantity 1, and the original is
					// set to 1, giving three lines in all.
					for (int i = 1; i < orderline.getOfferQuantity().getAmount().doubleValue(); i++) {
						Offer oldOffer = orderline.getOffer();
						// Each extra line gets its own copy of the offer, with ingredients and
						// price copied, so states can change per item.
						Offer newOffer = new Offer(oldOffer.getName(), oldOffer.isToBake(), oldOffer.getCategory());
						newOffer.setInvisible();

						for (OfferIngredient offerIngredient : oldOffer.getIterIngredients()) {
							newOffer.addIngredient(offerIngredient.getName(), offerIngredient.getType(), offerIngredient.getPrice(),
									offerIngredient.getCategory(), offerIngredient.getQuantity());
						}

						newOffer.updateOfferPrice();

						newOrderlines.add(new Orderline(newOffer, Units.of(1)));
					}
					orderline.setOfferQuantity(Units.of(1));
				}
			}
			addOrderlines(newOrderlines);
		}
	}

	/** 
	 * Getter - Gibt die komplette Liste an Orderlines zurück
	 * @return orderlines - Bestellpositionen
	 */
	public List<Orderline> getListOrderlines() {
		return orderlines;
	}

	/** 
	 * Getter - Gibt eine iterierbare Liste an Orderlines zurück
	 * @return Iterable orderlines - Bestellpositionen
	 */
	public Iterable<Orderline> getIterOrderlines() {
		return Iterables.of(orderlines);
	}

	/** 
	 * Gibt eine Bestellposition aufgrund ihrer Id zurück
	 * @param orderlineId - Bestellpositions-Id
	 * @return orderlines[i] - Bestellposition mit der Id
	 */
	public Orderline getOrderlineById(long orderlineId) {
		for (Orderline orderline : orderlines) {
			if (orderline.getOrderLineId() == orderlineId)
				return orderline;
		}
		return null;
	}

	/** 
	 * Setter Status der Bestellung
	 * @param orderstate - Status der Bestellung
	 */
	public void setOrderState(OrderState orderstate) {
		orderState = orderstate;
	}

	/** 
	 * Getter - Status der Bestellung / Gibt den Status zurück
	 */
	public OrderState getOrderState() {
		return orderState;
	}

	/** 
	 * Getter - Gibt das Bestelldatum zurück
	 */
	public DateTime getOrderingDate() {
		return orderingDate;
	}

	/** 
	 * Setter - Setzt das Bestelldatum für den Bestellauftrag
	 * @param orderingDate - Bestelldatum
	 */
	public void setOrderingDate(DateTime orderingDate) {
		this.orderingDate = orderingDate;
	}

	/** 
	 * Getter - Ob eine Lieferung verlangt ist
	 */
	public boolean isDeliveryRequired() {
		return deliveryRequired;
	}

	/** 
	 * Setter - Setzt dass die Lieferung notwendig ist
	 * @param deliveryRequired - Lieferung erwünscht
	 */
	public void setDeliveryRequired(boolean deliveryRequired) {
		this.deliveryRequired = deliveryRequired;
	}

	/** 
	 * Getter - Gibt den Kunden zurück
	 * @return customer - Kunde der Bestellung
	 */
	public Customer getCustomer() {
		return customer;
	}

	/** 
	 * Setter - Setzt den eine Kundenreferenz für den Bestellauftrag
	 * @param customer - Kunde der Bestellung
	 */
	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	/** 
	 * Getter - Gibt die Lieferadresse zurück, falls diese eingetragen ist
	 */
	public String getDeliveryAddress() {
		return deliveryAddress;
	}

	/** 
	 * Setter - Setzt den eine Lieferadresse für den Bestellauftrag
	 * @param deliveryAddress - Lieferadresse des Kunden
	 */
	public void setDeliveryAddress(String deliveryAddress) {
		this.deliveryAddress = deliveryAddress;
	}

	/** 
	 * Getter - Status für: Bestellauftrag wird gerade bestellt
	 */
	public boolean isOpen() {
		if (orderState.equals(OrderState.OPEN))
			return true;
		return false;
	}

	/** 
	 * Getter - Status für: Bestellauftrag wird gerade ausgeliefert
	 */
	public boolean isDelivering() {
		if (orderState.equals(OrderState.DELIVERING))
			return true;
		return false;
	}

	/** 
	 * Getter - Status für: Bestellauftrag wurde beendet
	 */
	public boolean isOrderingFinished() {
		if (orderState.equals(OrderState.ORDERINGFINISHED))
			return true;
		return false;
	}

	/** 
	 * Getter - Status für: Bestellauftrag wurde storniert
	 */
	public boolean isCanceled() {
		if (orderState == OrderState.CANCELED)
			return true;
		return false;
	}

	/** 
	 * Getter - Status für: Bestellauftrag wird gerade bearbeitet
	 */
	public boolean isPreparing() {
		if (orderState.equals(OrderState.PREPARING))
			return true;
		return false;
	}

	/** 
	 * Getter - Status für: Bestellauftrag wurde fertig bearbeitet
	 */
	public boolean isPreparingFinished() {
		if (orderState.equals(OrderState.PREPARINGFINISHED))
			return true;
		return false;
	}

	/** 
	 * Getter - Status für: Bestellauftrag wurde bezahlt
	 */
	public boolean isPaid() {
		if (orderState.equals(OrderState.PAID))
			return true;
		return false;
	}

	/** 
	 * Getter - Status für: Bestellauftrag wurde ausgeliefert und bezahlt
	 */
	public boolean isCompleted() {
		if (orderState.equals(OrderState.COMPLETED))
			return true;
		return false;
	}

	/** 
	 * Getter - Gibt die Laufnummer der Bestellung zurück
	 */
	public int getLfdNr() {
		return lfdNr;
	}

	/** 
	 * Setter - Setzt die Laufnummer der Bestellung
	 * @param lfdNr - Laufnummer
	 */	
	public void setLfdNr(int lfdNr) {
		this.lfdNr = lfdNr;
	}

	/**
	 * Fügt eine Orderline hinzu
	 * @param orderline      - Bestellposition
	 */
	public void addOrderline(Orderline orderline) {
		orderline.setOrder(this);
		orderlines.add(orderline);
	}

	/**
	 * Fügt eine Liste von Bestellpositionen hinzu
	 * @param orderlines     - Liste mit Bestellpositionen
	 */
	public void addOrderlines(List<Orderline> orderlines) {
		// The parameter shadows the field, so "this." is needed to add to the order's own list.
		for (Orderline existingorderline : orderlines) {
			existingorderline.setOrder(this);
			this.orderlines.add(existingorderline);
		}
	}

	/**
	 * Löscht eine Bestellposition
	 * @param orderlineId	- Id der Bestellposition, die gelöscht werden soll 
	 */
	public void removeOrderline(long orderlineId) {
		// Iterator removal avoids ConcurrentModificationException and removes every line with that
		// id.
		Iterator<Orderline> iterator = orderlines.iterator();
		while (iterator.hasNext()) {
			if (iterator.next().getOrderLineId() == orderlineId) {
				iterator.remove();
			}
		}
	}

	/**
	 * Getter - Name des Bäckers
	 */
	public String getBakerUserName() {
		return bakerUserName;
	}

	/**
	 * Setter - Nutzername des Backers ändern
	 */
	public void setBakerUserName(String bakerUserName) {
		this.bakerUserName = bakerUserName;
	}

	/**
	 * Getter - Name des Lieferfahrers
	 */	
	public String getDeliveryboyUserName() {
		return deliveryboyUserName;
	}

	/**
	 * Setter - Nutzername des Lieferboys ändern
	 */
	public void setDeliveryboyUserName(String deliveryboyUserName) {
		this.deliveryboyUserName = deliveryboyUserName;
	}

}
