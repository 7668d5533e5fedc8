package Pizzaservice.model;

import java.util.concurrent.atomic.AtomicLong;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import org.torbelor.core.money.Money;
import org.torbelor.core.quantity.Quantity;

/**
 * Klasse welche die Auftragszeile für ein Auftrag beschreibt
 * 
 * 
 */
@Entity
public class Orderline {
	
	/**
	 * The provider sets this when the line is persisted. Until then it holds the negative value
	 * from the constructor, or 0 after the no-argument constructor.
	 */
	@Id @GeneratedValue private long orderLineId; 
	
	/** Bis zum Speichern hat jede Auftragszeile eine eigene negative Id, damit sie im Warenkorb
	 * unterscheidbar ist; beim Speichern erhält sie eine neue Id (eclipselink.id-validation). */
	private static final AtomicLong unsavedIds = new AtomicLong();
	@ManyToOne(fetch = FetchType.LAZY) private Offer offer;
	
	/** quantity ist die Quantity für diese Auftragszeile.*/
	private Quantity quantity;
	@ManyToOne(fetch = FetchType.LAZY) private Order order;
	
	/**
	 * JPA needs this constructor to create instances. It leaves the id at 0.
	 */
	@Deprecated
	public Orderline(){
	}
	
	/** DIe Auftragszeile besteht aus einem Belegt, welcher die Quantity 
	 * (Anzahl) des Belegs enthält, und dem Offer, welches die Order-Position 
	 * betrifft. 
	 * 
	 * @param 	offer : definiert das Offer, für welche Order-Position das Orderline ist 
	 * @param 	quantity : beschreibt die Anzahl dieses zu bestellenden Offer in das Orderline
	 * 			 
	 */
	public Orderline(Offer offer,Quantity quantity){
		// All lines and threads share this counter, so ids run -1, -2, -3 and never repeat within
		// one run.
		this.orderLineId=unsavedIds.decrementAndGet();
		this.setOffer(offer);
		this.setOfferQuantity(quantity);
	}
	
	/**
	 * Wenn die Quantity (Anzahl) des Belegs größer eins ist, wird true zurüc gegeben.
	 * 
	 * @return true: Belegquantity wird von der Auftragszeile beschrieben und ist 
	 * 				größer als eins
	 * 			Ansonsten false
	 */
	public boolean quantityBiggerOne(){
		// The test is strictly greater, so an amount of exactly 1 gives false and 1.5 gives true.
		if(quantity.getAmount().doubleValue()>1){
			return true;
		}
		else{
			return false;
		}
	}
	
	/** Hiermit wird der Gesamtpreis des Offer (Order Position), welches von dieser 
	 * Auftragszeile beschrieben wird, berechnet. 
	 * Es muss hierbei auch die Anzahl des Offer beachtet werden, welche 
	 * in der Auftragszeile als Quantity dokumentiert ist. 
	 * 
	 * @return Money: Gesamtpreis für das Offer, welches die Auftragszeile betrifft
	 */
	public Money getOrderLinePrice(){
		double sum=0;
		     // Computed in double: a price of 7.50 and a quantity of 3 give 22.5.
		     sum=offer.getOfferPrice().getAmount().doubleValue()*quantity.getAmount().doubleValue();
		return new Money (sum);
	}
	
	/**
	 * diese Methode setzt das offer für die dort zugehörige Auftragszeile
	 * @param offer
	 */
	public void setOffer(Offer offer){
		this.offer=offer;
	}
	/**
	 * diese Methode setzt die quantity für die dort zugehörige Auftragszeile
	 * @param quantity
	 */
	public void setOfferQuantity(Quantity quantity){
		this.quantity=quantity;
	}

	/**
	 * diese Methode setzt den Auftrag, zu dem die Auftragszeile gehört
	 * @param order
	 */
	public void setOrder(Order order){
		this.order=order;
	}
	
	/**
	 * diese methode gibt das offer der zugehörigen Auftragszeile zurück
	 * @return
	 */
	public Offer getOffer(){
		return offer;
	}
	/**
	 * diese methode gibt die Quantity der Auftragszeile zurück
	 * @return
	 */
	public Quantity getOfferQuantity(){
		return quantity;
	}
	
	public long getOrderLineId(){
		return orderLineId; 
	}

	public String getOrderLineIdString(){
		return String.valueOf(orderLineId); 
	}
}
