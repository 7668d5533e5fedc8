/*
 * Keeps wares as WareItems in the persistent inventory it inherits, and adds lookups and checks on
 * them by name and category. Adding wraps a new Ware in a WareItem. Editing loads an item by its
 * id, changes its product and Ware fields, then writes it back with update. Each lookup scans
 * every WareItem and casts its product to Ware. The ingredient check returns the string "true", or
 * the name of the first ingredient that falls short.
 */
package Pizzaservice.model;

import java.util.LinkedList;
import java.util.List;

import org.torbelor.core.inventory.InventoryItemIdentifier;
import org.torbelor.core.inventory.PersistentInventory;
import org.torbelor.core.money.Money;
import org.torbelor.core.quantity.Quantity;
import org.torbelor.util.Iterables;

/**
 * Klasse welche die Verwaltung der Waren und deren Eigenschaften beinhaltet
 * 
 *
 */
public class Stock extends PersistentInventory{
	
	
	/**
	 * Min and max counts go on the Ware, while the starting quantity goes on the WareItem that the
	 * inherited add stores.
	 */
	public void addWareItem(String name, String wareType, Money price, String category, Quantity quantity, int minCount, int maxCount) {
		Ware W = new Ware(name, wareType, price, category, minCount, maxCount);
		WareItem WI = new WareItem(W, quantity);
		add(WI);
	}
	
	public void editWareItem(InventoryItemIdentifier wareItemId, String name, String unit, Money price, String category, Quantity quantity,int minCount, int maxCount) {
		WareItem NWI = get(WareItem.class, wareItemId);
		NWI.getProduct().setName(name);
		NWI.getProduct().setPrice(price);
		NWI.setQuantity(quantity);
		// This cast relies on the item's product being a Ware; the changes made here are saved by
		// the update call below.
		Ware ware = (Ware) NWI.getProduct();
		ware.setMaxCount(maxCount);
		ware.setMinCount(minCount);
		ware.setWareType(unit);
		ware.setCategory(category);
		update(NWI);
	}
	
	/**
	 * @return "true", wenn ein WareItem dieses Namens mit genügend Menge existiert, sonst den Namen
	 */
	public String existEnoughQuantityOfName(String name, Quantity quantity) {
		for(WareItem wi : find(WareItem.class)) {
			Ware w = (Ware) wi.getProduct();
			if(w.getName().equals(name)) {
				// Compares plain double amounts and ignores units; stock 2.5 against a request of
				// 2 gives "true". Amounts of items with the same name are not summed: one item
				// must cover the request by itself.
				if (wi.getQuantity().getAmount().doubleValue() >= quantity.getAmount().doubleValue())
				{
					return "true";
				}
			}
		}
		return name;
	}

	public String existEnoughIngredients(List<OfferIngredient> testingIngredients) {
		// The result becomes "true" only after at least one ingredient passes, so a list with no
		// ingredients does not yield "true".
		String result = "";
		for (OfferIngredient offerIngredient : Iterables.of(testingIngredients)) {
			String help = existEnoughQuantityOfName(offerIngredient.getName(),offerIngredient.getQuantity());
			if (!help.equals("true"))
				return offerIngredient.getName();
			result = "true";
		}
		return result;
	}
	
	public Ware getDough() {
		// Returns the first Ware in the category, or null if there is none.
		for (Ware w : findByCategory("Teig")){
			if(w.getCategory().equals("Teig")) {
				return w;
			}
		}
		return null;
	}
	
	public Ware getSauce() {
		for (Ware w : findByCategory("Sauce")){
			if(w.getCategory().equals("Sauce")) {
				return w;
			}
		}
		return null;
	}


	public boolean containsName(String name) {
		for (WareItem wareitem : find(WareItem.class))
		{
			if (wareitem.getProduct().getName().equals(name))
				return true;

		}
		return false;		
	}
	
	public boolean containsNewName(InventoryItemIdentifier wareItemId, String name) {
		WareItem ware = get(WareItem.class, wareItemId);
		// An unchanged name returns false, so an item being edited never counts as clashing with
		// itself.
		if(ware.getProduct().getName().equals(name)) {
			return false;
		} 
		else {
			for (WareItem wareitem : find(WareItem.class))
			{
				if (wareitem.getProduct().getName().equals(name))
					return true;

			}
			return false;		
		}

	}
	
	public boolean containsCategory(String category) {
		for (WareItem wareItem : find(WareItem.class))
		{
			Ware ware = (Ware) wareItem.getProduct();
			if (ware.getCategory().equals(category))
				return true;

		}
		return false;		
	}

	public boolean containsNewCategory(InventoryItemIdentifier wareItemId, String category) {
		WareItem wareItem = get(WareItem.class, wareItemId);
		Ware ware = (Ware) wareItem.getProduct();
		// Keeping the same category returns false, just as the name check does.
		if(ware.getCategory().equals(category)) {
			return false;
		} 
		else {
			for (WareItem wareItems : find(WareItem.class))
			{
				Ware wares = (Ware) wareItems.getProduct();
				if (wares.getCategory().equals(category))
					return true;

			}
			return false;		
		}
	}
	
	public Ware getWareByName(String name)
	{
		// Returns the first Ware with a matching name, or null.
		for(WareItem wareitem : find(WareItem.class))
		{
			Ware ware = (Ware) wareitem.getProduct();
			if (ware.getName().equals(name))
				return ware;
		}
		return null;				
	}

	
	public Iterable<Ware> findByCategory(String category) {
		List<Ware> wareingredients = new LinkedList<>();
		for (WareItem wareitem : find(WareItem.class))
		{
			Ware ware = (Ware) wareitem.getProduct();
			if (ware.getCategory().equals(category))
				wareingredients.add(ware);
		}
		return Iterables.of(wareingredients);		
	}
}
