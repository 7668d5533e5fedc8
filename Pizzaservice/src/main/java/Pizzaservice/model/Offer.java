package Pizzaservice.model;

import java.util.LinkedList;
import java.util.List;

import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.OneToMany;

import org.torbelor.core.money.Money;
import org.torbelor.core.product.PersistentProduct;
import org.torbelor.core.quantity.Quantity;
import org.torbelor.core.quantity.Units;
import org.torbelor.util.Iterables;

/**
 * Offer - Repräsentiert ein Angebot
 */

@Entity
public class Offer extends PersistentProduct {

	private OfferState offerState;

	private boolean tobake;
	private boolean visible;

	@OneToMany(mappedBy = "offer")
	private List<Orderline> orderlines;

	// Liste von Zutaten für das Angebot
	@ElementCollection
	public List<OfferIngredient> ingredients = new LinkedList<OfferIngredient>();

	@Deprecated
	protected Offer() {
	}

	public Offer(String name, boolean tobake, String category) {
		// Price starts at zero; updateOfferPrice sets it from the ingredients.
		super(name, new Money(0L), Units.METRIC);
		setVisible();
		setToBake(tobake);
		setOfferState(OfferState.OPEN);
		addCategory(category);
	}

	/**
	 * Fügt eine Angebotszutat zu einem existierenden Angebot hinzu
	 * 
	 * @param offerIngredient
	 *            - Angebotszutat
	 */
	public void addOfferIngredient(OfferIngredient offerIngredient) {
		ingredients.add(offerIngredient);
	}

	/**
	 * Erstellt eine Angebotszutat von allen Daten und fügt sie zu dem Angebot
	 * hinzu
	 * 
	 * @param name
	 *            - Name
	 * @param type
	 *            - Typ
	 * @param price
	 *            - Preis
	 * @param category
	 *            - Kategorie
	 * @param quantity
	 *            - Menge
	 */
	public void addIngredient(String name, String type, Money price, String category, Quantity quantity) {
		ingredients.add(new OfferIngredient(name, type, price, category, quantity));
	}

	/**
	 * Nimmt eine Angebotszutat aus dem Angebot heraus
	 * 
	 * @param offerIngredient
	 *            - Angebotszutat
	 */
	public void removeOfferIngredient(OfferIngredient offerIngredient) {
		// If several ingredients match, the last matching one is removed, and only that one.
		int indexToRemove = -1;
		for (int i = 0; i < ingredients.size(); i++) {
			// Matching uses name and type only, not price or quantity.
			if (ingredients.get(i).getName().equals(offerIngredient.getName())
					&& ingredients.get(i).getType().equals(offerIngredient.getType()))
				indexToRemove = i;
		}
		if (indexToRemove >= 0)
			ingredients.remove(indexToRemove);
	}

	/**
	 * Returns the first category, or "" when the offer has none.
	 */
	public String getCategory() {
		String category = "";
		for (String offercategory : getCategories()) {
			category = offercategory;
			break;
		}
		return category;
	}

	/**
	 * Sortiert die Liste der Angebotszutaten so ,dass keine doppelte
	 * Einträge mehr in der Liste vorkommen
	 */
	public void sortIngredients() {
		for (int i = 0; i < ingredients.size(); i++) {
			OfferIngredient offeringredient = ingredients.get(i);
			for (int j = i+1; j < ingredients.size(); j++) {
				if (offeringredient.getName().equals(ingredients.get(j).getName())) {
					// Quantities are read as whole numbers; an amount like "1.5" makes
					// Integer.valueOf throw NumberFormatException.
					offeringredient.setQuantity(Units.of(Integer.valueOf(offeringredient.getQuantity().getAmount().toString()).intValue()
							+ Integer.valueOf(ingredients.get(j).getQuantity().getAmount().toString()).intValue()));
					ingredients.remove(j);
					// Step back one because removing shifts the next element into index j.
					j--;
				}
			}
		}
	}

	/**
	 * Bestimmt den Preis eines Angebots, aufgrund von den Preis und Menge
	 * seiner Zutaten
	 * 
	 * @return offerPrice - Preis des Angebots
	 */
	public Money getOfferPrice() {
		// Sum of unit price times quantity, e.g. 2 × 0.50 + 1 × 3.00 = 4.00; computed in double,
		// so rounding errors are possible.
		double offerPrice = 0;
		for (OfferIngredient oI : getIterIngredients()) {
			offerPrice += oI.getPrice().getAmount().doubleValue() * oI.getQuantity().getAmount().doubleValue();
		}
		return new Money(offerPrice);
	}

	/**
	 * Aktualisiert den Preis eines Angebots auf den Preis seiner Zutaten
	 */
	public void updateOfferPrice() {
		Money offerPrice = getOfferPrice();
		setPrice(offerPrice);
	}

	public boolean isToBake() {
		return tobake;
	}

	public void setToBake(boolean tobake) {
		this.tobake = tobake;
	}

	public List<OfferIngredient> getListIngredients() {
		return ingredients;
	}

	public Iterable<OfferIngredient> getIterIngredients() {
		return Iterables.of(ingredients);
	}

	public OfferState getOfferState() {
		return offerState;
	}

	public void setOfferState(OfferState offerState) {
		this.offerState = offerState;
	}

	public boolean isOpen() {
		if (offerState.equals(OfferState.OPEN))
			return true;
		else
			return false;
	}

	public boolean isBaking() {
		if (offerState.equals(OfferState.BAKING))
			return true;
		else
			return false;
	}

	public boolean isReady() {
		if (offerState.equals(OfferState.READY))
			return true;
		else
			return false;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible() {
		visible = true;
	}

	public void setInvisible() {
		visible = false;
	}

}
