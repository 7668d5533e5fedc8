/*
 * Handles the web requests that list, add, edit and remove ware items in the pizza service's
 * stock. Each handler looks up the employee for the session, fills a ModelAndView with that
 * employee, a template path per staff role key and any data or messages, and always renders the
 * "index" view. The two form submissions run the same chain of checks and stop at the first
 * failure: complete input, a unique name, at most one item each in the "Teig" and "Sauce"
 * categories, a positive price, 0 < minimum < maximum, and minimum < amount < maximum. Only a full
 * pass changes the stock. Handlers that change the stock first require stock rights and otherwise
 * fall back to the form or list handler.
 */
package Pizzaservice.controller;

import Pizzaservice.model.Employee;
import Pizzaservice.model.Stock;
import Pizzaservice.model.UserManager;
import Pizzaservice.model.WareItem;

import javax.servlet.http.HttpSession;

import org.torbelor.core.inventory.InventoryItemIdentifier;
import org.torbelor.core.money.Money;
import org.torbelor.core.quantity.Units;
import org.torbelor.core.user.Capability;
import org.torbelor.util.Iterables;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

/**
 * A Spring controller is by default a single shared instance, so the Stock and UserManager fields
 * below serve every request it handles.
 */
@Controller
public class StockController {
	
	/**
	 * All handlers read and change this one Stock object, which is created here rather than
	 * injected.
	 */
	private final Stock stock = new Stock();
	/**
	 * Resolves the employee bound to the session in every handler.
	 */
	private final UserManager userManager = new UserManager();
		
	/*
	 * Returns stockList.jsp to operate the stock.
	 */
	@RequestMapping("/stockList")
	public ModelAndView stockList(final ModelAndView mav, final HttpSession session) {
		
		// This listing handler does no rights check itself; it only sets the per-role template
		// keys below.
		Employee employee = userManager.getUserByToken(Employee.class, session);
		mav.addObject("employee", employee);
		
		boolean existWare = false;
		
		// existWare tells the view whether the stock holds any WareItem, and the item list is only
		// added when that is true; the initial false is always overwritten here.
		existWare = !Iterables.isEmpty(stock.find(WareItem.class));
		if (existWare)
			mav.addObject("wareitems", stock.find(WareItem.class));

		// Added in both cases so the view can tell an empty stock from a filled one.
		mav.addObject("existWare", existWare);
		
		// The admin and store role keys, the two roles hasStockRights accepts, get the list
		// template; the baker, delivery and tele keys get the notice template with the
		// missing-rights message.
		mav.addObject("jspAdmin", "templates/stockList.jsp");
		
		mav.addObject("jspStore", "templates/stockList.jsp");
	
		String notice = "Zugriff fehlgeschlagen. Ihnen fehlen die Berechtigungen.";
		mav.addObject("notice", notice);
		mav.addObject("jspBaker", "templates/notice.jsp");
		
		mav.addObject("jspDelivery", "templates/notice.jsp");
		
		mav.addObject("jspTele", "templates/notice.jsp");
		
		mav.setViewName("index");
		return mav;
		
	}
	
	/*
	 * Returns addWareItem.jsp to add new ware items to the stock.
	 */
	@RequestMapping("/addWareItem")
	public ModelAndView addWareItem(final ModelAndView mav, final HttpSession session) {
				
		Employee employee = userManager.getUserByToken(Employee.class, session);
		mav.addObject("employee", employee);
		
		mav.addObject("jspAdmin", "templates/addWareItem.jsp");
		
		mav.addObject("jspStore", "templates/addWareItem.jsp");
		
		// The missing-rights notice is always set, but only the templates for the roles without
		// stock rights point to notice.jsp.
		String notice = "Zugriff fehlgeschlagen. Ihnen fehlen die Berechtigungen.";
		mav.addObject("notice", notice);
		mav.addObject("jspBaker", "templates/notice.jsp");
		
		mav.addObject("jspDelivery", "templates/notice.jsp");
		
		mav.addObject("jspTele", "templates/notice.jsp");
		
		mav.setViewName("index");
		return mav;
		
	}
	
	/*
	 * Method to add new ware items to the stock. Shows addWareItem.jsp again with a failure message
	 * if the ware item was not added and notice.jsp if the ware item was added to the stock successfully.
	 */
	@RequestMapping("/addNewWareItem")
	public ModelAndView addNewWareItem(final ModelAndView mav, final HttpSession session, final @RequestParam("addWareItem_name") String name, final @RequestParam("addWareItem_waretype") String waretype, final @RequestParam("addWareItem_warecategory") String warecategory, final @RequestParam("addWareItem_price") Double price, final @RequestParam("addWareItem_amount") String amount, final @RequestParam("addWareItem_mincount") String minCount, final @RequestParam("addWareItem_maxcount") String maxCount) {
		
		Employee employee = userManager.getUserByToken(Employee.class, session);
		mav.addObject("employee", employee);
		// Without stock rights, including a null employee, the request is answered as if the form
		// had just been opened, and nothing is added.
		if (!hasStockRights(employee)) {
			return addWareItem(mav, session);
		}
		
		// Input is complete when the three text fields are non-empty, a price was bound, and
		// amount, minimum and maximum each consist of an optional minus sign followed by digits;
		// this guards the Integer.parseInt calls further down. For example "12" and "-3" pass,
		// while "" and "1.5" fail.
		if (!"".equals(name) && !"".equals(waretype) && !"".equals(warecategory) && price != null && amount.matches("-?\\d+") && minCount.matches("-?\\d+") && maxCount.matches("-?\\d+")) {
			
			// Names must be unique across the stock; an existing name stops processing here,
			// before any other check.
			if (!(stock.containsName(name))) {
				
				// "Teig" and "Sauce" may each occur only once in the stock, while other categories
				// may repeat. The comparison is exact and case-sensitive.
				if ((warecategory.equals("Teig")) && (stock.containsCategory(warecategory))) {
					
					// Every failure branch puts a message in "fail", keeps the form for both
					// permitted roles and echoes the submitted values so the form can be refilled.
					mav.addObject("fail", "Es existiert bereits Teig im Lager.");
					
					mav.addObject("jspAdmin", "templates/addWareItem.jsp");
					
					mav.addObject("jspStore", "templates/addWareItem.jsp");
					
					mav.addObject("Name", name);
					mav.addObject("WareType", waretype);
					mav.addObject("Price", price);
					mav.addObject("Quantity", amount);
					mav.addObject("MinCount", minCount);
					mav.addObject("MaxCount", maxCount);
					mav.setViewName("index");
					return mav;
				} else if ((warecategory.equals("Sauce")) && (stock.containsCategory(warecategory))) {
					
					mav.addObject("fail", "Es existiert bereits Sauce im Lager.");
					
					mav.addObject("jspAdmin", "templates/addWareItem.jsp");
					
					mav.addObject("jspStore", "templates/addWareItem.jsp");
					
					mav.addObject("Name", name);
					mav.addObject("WareType", waretype);
					mav.addObject("Price", price);
					mav.addObject("Quantity", amount);
					mav.addObject("MinCount", minCount);
					mav.addObject("MaxCount", maxCount);
					mav.setViewName("index");
					return mav;
				}

				// The price must be strictly positive, so 0.0 is rejected.
				if (price > 0.0) {
					
					// The minimum must be at least 1 and strictly below the maximum. For example,
					// min 5 with max 20 passes, but min 0 fails, and so does min 20 with max 20.
					if (Integer.parseInt(minCount) > 0 && Integer.parseInt(minCount) < Integer.parseInt(maxCount)) {
						
						// The amount must lie strictly between the bounds. With min 5 and max 20,
						// amount 10 is stored, while 5 or 20 is rejected.
						if (Integer.parseInt(minCount) < Integer.parseInt(amount) && Integer.parseInt(amount) < Integer.parseInt(maxCount)) {
							
							// Reached only after every check has passed; the price is wrapped in
							// Money and the amount in Units before the stock gets them.
							stock.addWareItem(name, waretype, new Money(price), warecategory, Units.of(Integer.parseInt(amount)), Integer.parseInt(minCount), Integer.parseInt(maxCount));
							// The notice template replaces the form for both permitted roles and
							// reports the new item by name.
							String notice = name + " wurde erfolgreich hinzugefügt.";
							
							mav.addObject("jspAdmin", "templates/notice.jsp");
							
							mav.addObject("jspStore", "templates/notice.jsp");
							
							mav.addObject("notice", notice);
							mav.setViewName("index");
							return mav;
						} else {
							
							mav.addObject("fail", "Das Menge muss größer als das Minimum und kleiner als das Maximum sein.");
							
							mav.addObject("jspAdmin", "templates/addWareItem.jsp");
							
							mav.addObject("jspStore", "templates/addWareItem.jsp");
							
							mav.addObject("Name", name);
							mav.addObject("WareType", waretype);
							mav.addObject("Price", price);
							mav.addObject("Quantity", amount);
							mav.addObject("MinCount", minCount);
							mav.addObject("MaxCount", maxCount);
							mav.setViewName("index");
							return mav;
						}
					} else {
						
						mav.addObject("fail", "Das Minimum muss größer als Null sein und das Maximum größer als das Minimum.");
						
						mav.addObject("jspAdmin", "templates/addWareItem.jsp");
						
						mav.addObject("jspStore", "templates/addWareItem.jsp");
						
						mav.addObject("Name", name);
						mav.addObject("WareType", waretype);
						mav.addObject("Price", price);
						mav.addObject("Quantity", amount);
						mav.addObject("MinCount", minCount);
						mav.addObject("MaxCount", maxCount);
						mav.setViewName("index");
						return mav;
					}
				} else {
					
					mav.addObject("fail", "Der Preis muss größer als Null sein.");
					
					mav.addObject("jspAdmin", "templates/addWareItem.jsp");
					
					mav.addObject("jspStore", "templates/addWareItem.jsp");
					
					mav.addObject("Name", name);
					mav.addObject("WareType", waretype);
					mav.addObject("Price", price);
					mav.addObject("Quantity", amount);
					mav.addObject("MinCount", minCount);
					mav.addObject("MaxCount", maxCount);
					mav.setViewName("index");
					return mav;
				}
			} else {
				
				mav.addObject("fail", "Der eingegebene Name existiert bereits.");

				mav.addObject("jspAdmin", "templates/addWareItem.jsp");
				
				mav.addObject("jspStore", "templates/addWareItem.jsp");

				mav.addObject("Name", name);
				mav.addObject("WareType", waretype);
				mav.addObject("Price", price);
				mav.addObject("Quantity", amount);
				mav.addObject("MinCount", minCount);
				mav.addObject("MaxCount", maxCount);
				mav.setViewName("index");
				return mav;
			}
		} else {
			
			// Reached when a text field is empty, the price is missing or a count is not an
			// integer; the raw strings are echoed back unchanged.
			mav.addObject("fail", "Ihre Angaben waren unvollständig.");

			mav.addObject("jspAdmin", "templates/addWareItem.jsp");
			
			mav.addObject("jspStore", "templates/addWareItem.jsp");

			mav.addObject("Name", name);
			mav.addObject("WareType", waretype);
			mav.addObject("Price", price);
			mav.addObject("Quantity", amount);
			mav.addObject("MinCount", minCount);
			mav.addObject("MaxCount", maxCount);
			mav.setViewName("index");
			return mav;
		}
	}
	
	/*
	 * Removes a ware item from the stock. Returns notice.jsp to display what has been removed or 
	 * that the operation failed.
	 */
	@RequestMapping("/removeWareItem")
	public ModelAndView removeWareItem(final ModelAndView mav, final HttpSession session, final @RequestParam("wareItemIdentifier") InventoryItemIdentifier wareItemId) {
		
		// The notice is overwritten in both branches below.
		String notice = "";
		WareItem deleteWareItem;
		
		Employee employee = userManager.getUserByToken(Employee.class, session);
		mav.addObject("employee", employee);
		// Without rights, the stock list is shown instead and nothing is removed.
		if (!hasStockRights(employee)) {
			return stockList(mav, session);
		}
		
		mav.addObject("jspAdmin", "templates/notice.jsp");
		
		mav.addObject("jspStore", "templates/notice.jsp");
		
		// An unknown identifier leaves the stock unchanged and produces the generic failure
		// notice.
		if (stock.contains(wareItemId)) {
			
			// The item is fetched before removal so that its product name can still go into the
			// notice.
			deleteWareItem = stock.get(WareItem.class, wareItemId);
			notice = deleteWareItem.getProduct().getName() + " wurde erfolgreich aus dem Lager entfernt.";
			stock.remove(wareItemId);
		} else {

			notice = "Vorgang fehlgeschlagen...";
		}
		
		mav.addObject("notice", notice);
		mav.setViewName("index");		
		return mav;
	}
	
	/*
	 * Returns editWareItem.jsp to edit a ware item from the stock.
	 */
	@RequestMapping("/editWareItem")
	public ModelAndView editWareItem(final ModelAndView mav, final HttpSession session, final @RequestParam("wareItemIdentifier") InventoryItemIdentifier wareItemId) {
		
		// The item is looked up before the employee is resolved, and the form receives its stored
		// values as wareItemData.
		WareItem wareItemData = stock.get(WareItem.class, wareItemId);
		mav.addObject("wareItemData", wareItemData);
		
		Employee employee = userManager.getUserByToken(Employee.class, session);
		mav.addObject("employee", employee);
		
		// Same per-role layout as addWareItem, with the edit form for the admin and store role
		// keys.
		mav.addObject("jspAdmin", "templates/editWareItem.jsp");
		
		mav.addObject("jspStore", "templates/editWareItem.jsp");
		
		String notice = "Zugriff fehlgeschlagen. Ihnen fehlen die Berechtigungen.";
		mav.addObject("notice", notice);
		mav.addObject("jspBaker", "templates/notice.jsp");
		
		mav.addObject("jspDelivery", "templates/notice.jsp");
		
		mav.addObject("jspTele", "templates/notice.jsp");
		
		mav.setViewName("index");
		return mav;
	}
	
	/*
	 * Method to edit a ware item from the stock. Shows editWareItem.jsp again with a failure message
	 * if the item was not edited and notice.jsp if the item was edited successfully.
	 */
	@RequestMapping("/editCurrentWareItem")
	public ModelAndView editCurrentWareItem(final ModelAndView mav, final HttpSession session, final @RequestParam("editWareItem_identifier") InventoryItemIdentifier wareItemId, final @RequestParam("editWareItem_name") String name, final @RequestParam("editWareItem_waretype") String waretype, final @RequestParam("editWareItem_warecategory") String warecategory, final @RequestParam("editWareItem_price") Double price, final @RequestParam("editWareItem_amount") String amount, final @RequestParam("editWareItem_mincount") String minCount, final @RequestParam("editWareItem_maxcount") String maxCount) {
		
		Employee employee = userManager.getUserByToken(Employee.class, session);
		mav.addObject("employee", employee);
		// Without rights, the edit form is shown again for the same item and nothing changes.
		if (!hasStockRights(employee)) {
			return editWareItem(mav, session, wareItemId);
		}
		
		// Same completeness test as in addNewWareItem.
		if (!"".equals(name) && !"".equals(waretype) && !"".equals(warecategory) && price != null && amount.matches("-?\\d+") && minCount.matches("-?\\d+") && maxCount.matches("-?\\d+")) {
			
			// Unlike addNewWareItem, the name test passes the edited item's identifier along with
			// the name, and so do the category tests below.
			if (!(stock.containsNewName(wareItemId, name))) {
				
				if ((warecategory.equals("Teig")) && (stock.containsNewCategory(wareItemId, warecategory))) {
					
					mav.addObject("fail", "Es existiert bereits Teig im Lager.");
					// On every edit failure the form is refilled from the stored item, not from
					// the submitted values, so the rejected changes are not shown again.
					mav.addObject("wareItemData", stock.get(WareItem.class, wareItemId));
					
					mav.addObject("jspAdmin", "templates/editWareItem.jsp");
					
					mav.addObject("jspStore", "templates/editWareItem.jsp");
					
					mav.setViewName("index");
					return mav;
				} else if ((warecategory.equals("Sauce")) && (stock.containsNewCategory(wareItemId, warecategory))) {
					
					mav.addObject("fail", "Es existiert bereits Sauce im Lager.");
					mav.addObject("wareItemData", stock.get(WareItem.class, wareItemId));
					
					mav.addObject("jspAdmin", "templates/editWareItem.jsp");
					
					mav.addObject("jspStore", "templates/editWareItem.jsp");
					
					mav.setViewName("index");
					return mav;
				}
				
				// The price, count and amount rules match those for adding. For example, min 2,
				// max 10 and amount 3 pass, while amount 10 fails.
				if (price > 0.0) {
					
					if (Integer.parseInt(minCount) > 0 && Integer.parseInt(minCount) < Integer.parseInt(maxCount)) {
						
						if (Integer.parseInt(minCount) < Integer.parseInt(amount) && Integer.parseInt(amount) < Integer.parseInt(maxCount)) {
							
							// The stock is changed only here, with the identifier and all the new
							// values.
							stock.editWareItem(wareItemId, name, waretype, new Money(price), warecategory, Units.of(Integer.parseInt(amount)), Integer.parseInt(minCount), Integer.parseInt(maxCount));
							String notice = name + " wurde erfolgreich bearbeitet.";
							
							mav.addObject("jspAdmin", "templates/notice.jsp");
							
							mav.addObject("jspStore", "templates/notice.jsp");
							
							mav.addObject("notice", notice);
							mav.setViewName("index");
							return mav;
						} else {
							
							mav.addObject("wareItemData", stock.get(WareItem.class, wareItemId));
							mav.addObject("fail", "Das Menge muss größer als das Minimum und kleiner als das Maximum sein.");
							
							mav.addObject("jspAdmin", "templates/editWareItem.jsp");
							
							mav.addObject("jspStore", "templates/editWareItem.jsp");
							
							mav.setViewName("index");
							return mav;
						}
					} else {
						
						mav.addObject("wareItemData", stock.get(WareItem.class, wareItemId));
						mav.addObject("fail", "Das Minimum muss größer als Null sein und das Maximum größer als das Minimum.");
						
						mav.addObject("jspAdmin", "templates/editWareItem.jsp");
						
						mav.addObject("jspStore", "templates/editWareItem.jsp");
						
						mav.setViewName("index");
						return mav;
					}
				} else {
					
					mav.addObject("wareItemData", stock.get(WareItem.class, wareItemId));
					mav.addObject("fail", "Der Preis muss größer als Null sein.");
					
					mav.addObject("jspAdmin", "templates/editWareItem.jsp");
					
					mav.addObject("jspStore", "templates/editWareItem.jsp");
					
					mav.setViewName("index");
					return mav;
				}
			} else {
				
				mav.addObject("wareItemData", stock.get(WareItem.class, wareItemId));
				mav.addObject("fail", "Der eingegebene Name existiert bereits.");
								
				mav.addObject("jspAdmin", "templates/editWareItem.jsp");
				
				mav.addObject("jspStore", "templates/editWareItem.jsp");
				
				mav.setViewName("index");
				return mav;
			}
		} else {
			
			mav.addObject("wareItemData", stock.get(WareItem.class, wareItemId));
			mav.addObject("fail", "Ihre Angaben waren unvollständig.");
			
			mav.addObject("jspAdmin", "templates/editWareItem.jsp");
			
			mav.addObject("jspStore", "templates/editWareItem.jsp");
			
			mav.setViewName("index");
			return mav;
		}
	}
	
	/*
	 * Whether the employee may change the stock: an administrator or a storekeeper.
	 */
	private static boolean hasStockRights(final Employee employee) {
		// A null employee yields false before hasCapability would be called on it; either the
		// "Administrator" or the "Lagerverwalter" capability grants rights.
		return employee != null && (employee.hasCapability(new Capability("Administrator")) || employee.hasCapability(new Capability("Lagerverwalter")));
	}
}
