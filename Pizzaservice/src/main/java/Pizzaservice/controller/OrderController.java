/*
 * Runs the order-taking screens of a pizza service as Spring MVC handlers, each of which fills a
 * ModelAndView for the single "index" view. Handlers that add items build a per-order offer, add
 * up every ingredient the whole basket would need, and ask the Stock whether that total is
 * available. Only on success do they add the offer to the OfferCatalog and an Orderline to the
 * Order. The basket is an Order kept in the HTTP session under "order", and the current customer
 * sits under "customer". A customer must be identified through checkCustomerData before any add
 * handler runs, and finalizeOrder hands the basket to the OrderManager and clears it from the
 * session.
 */
package Pizzaservice.controller;

import Pizzaservice.model.Customer;
import Pizzaservice.model.Cutlery;
import Pizzaservice.model.Drink;
import Pizzaservice.model.Employee;
import Pizzaservice.model.Offer;
import Pizzaservice.model.OfferCatalog;
import Pizzaservice.model.OfferIngredient;
import Pizzaservice.model.Order;
import Pizzaservice.model.OrderManager;
import Pizzaservice.model.OrderState;
import Pizzaservice.model.Orderline;
import Pizzaservice.model.Pizza;
import Pizzaservice.model.Salad;
import Pizzaservice.model.Stock;
import Pizzaservice.model.TimeManager;
import Pizzaservice.model.UserManager;
import Pizzaservice.model.Ware;

import java.util.LinkedList;
import java.util.List;

import javax.servlet.http.HttpSession;

import org.torbelor.core.money.Money;
import org.torbelor.core.order.OrderIdentifier;
import org.torbelor.core.quantity.Quantity;
import org.torbelor.core.quantity.Units;
import org.torbelor.core.user.UserIdentifier;
import org.torbelor.util.Iterables;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class OrderController {

	/**
	 * Stores finished orders, supplies the running number for each new basket Order, and serves
	 * the order list, the detail view and cancellation.
	 */
	private final OrderManager orderManager;
	/**
	 * Resolves the logged-in employee from the session on every request, and finds and loads
	 * customers in checkCustomerData.
	 */
	private final UserManager userManager;
	/**
	 * Source of the preset pizzas and salads. Every per-order offer this class builds is added to
	 * it, but only once the stock test has passed.
	 */
	private final OfferCatalog offerCatalog;
	/**
	 * Looks up wares by name or category, supplies dough and sauce for custom pizzas, and answers
	 * the stock test through existEnoughIngredients.
	 */
	private Stock stock;
	/**
	 * Supplies the date and time stamped on each new basket Order.
	 */
	private final TimeManager timeManager;

	/**
	 * Builds all five collaborators itself instead of receiving them from Spring, so the data they
	 * hold belongs to this controller instance.
	 */
	public OrderController() {
		
		this.orderManager = new OrderManager();
		this.userManager = new UserManager();
		this.offerCatalog = new OfferCatalog();
		this.stock = new Stock();
		this.timeManager = new TimeManager();
	}

	/**
	 * Adds a number of copies of a preset pizza to the session basket. The preset is used only if
	 * the basket, including the new line, still fits the stock. The pizza tab is always rendered
	 * again with an "info" message describing the outcome.
	 */
	@RequestMapping("/addPizzaPreset")
	public ModelAndView addPizzaPreset(ModelAndView mav, HttpSession session, @RequestParam("pizzatab_pizzapreset") String presetName,
			@RequestParam("pizzatab_preset_count") String presetCount) {
		
		// Each handler starts by putting the session's employee into the model as "employee", so
		// the index view always receives it. The same two lines repeat in every method below.
		Employee employee = userManager.getUserByToken(Employee.class, session);
		mav.addObject("employee", employee);
		
		// An empty preset name means nothing was chosen in the select box.
		if(!"".equals(presetName)) {
			// The count arrives as text. A non-numeric value makes Integer.valueOf throw
			// NumberFormatException before any message is set, while "0" or a negative value takes
			// the else branch.
			if(!"".equals(presetCount) && Integer.valueOf(presetCount) > 0) {
				
				// Precondition: checkCustomerData must already have stored a Customer in the
				// session, because a missing basket is built from it on the next lines.
				Customer customer = (Customer) session.getAttribute("customer");
				
				Order order = (Order) session.getAttribute("order");
				
				
				// A new basket Order gets the customer, the TimeManager time and
				// orderManager.getCurrentLfdNr(). It is put into the session only when the item is
				// accepted, so a rejected first item leaves no basket behind.
				if(order == null) {
					order = new Order(customer.getIdentifier(), customer, timeManager.getDateTime(), orderManager.getCurrentLfdNr());
				}
				
				// The catalog preset is never put into the order itself. A fresh Offer with
				// freshly built OfferIngredient objects is made instead, so this order line does
				// not share ingredient objects with the preset.
				Offer oldOffer = offerCatalog.getOfferByName(presetName);
				Offer newOffer = new Offer(oldOffer.getName(), oldOffer.isToBake(), oldOffer.getCategory());
				for(OfferIngredient offerIngredient : oldOffer.getIterIngredients()) {
					OfferIngredient newIngredient = new OfferIngredient(offerIngredient.getName(), offerIngredient.getType(),
							offerIngredient.getPrice(), offerIngredient.getCategory(), offerIngredient.getQuantity());
					newOffer.addOfferIngredient(newIngredient);
				}
				// Every per-order offer built in this class is marked invisible before it can
				// reach the catalog.
				newOffer.setInvisible();
				
				// Collects the total need per ingredient across the whole basket plus the new
				// line. Copies are used so that the merging below can change quantities without
				// touching the real offers.
				List<OfferIngredient> testOfferIngredients = new LinkedList<OfferIngredient>();
				
				// Each existing line contributes its ingredient quantity multiplied by the line
				// count. For example, a line of 2 pizzas with 1 cheese each adds cheese 2.
				// Integer.valueOf here assumes every amount prints as a whole number.
				for(Orderline orderline : order.getIterOrderlines()) {
					Offer offer = orderline.getOffer();
					Quantity offerquantity = orderline.getOfferQuantity();
					for(OfferIngredient offeringredient : offer.getIterIngredients()) {
						int quan1 = Integer.valueOf(offeringredient.getQuantity().getAmount().toString());
						int quan2 = Integer.valueOf(offerquantity.getAmount().toString());
						OfferIngredient testIngredient = new OfferIngredient(offeringredient.getName(),
								offeringredient.getType(), offeringredient.getPrice(), offeringredient.getCategory(),
								Units.of((quan1*quan2)));
						testOfferIngredients.add(testIngredient);
					}
				}
				
				// The new line adds its quantities multiplied by the requested count. For example,
				// 3 of a preset with 1 cheese adds cheese 3.
				for(OfferIngredient offerIngredient : newOffer.getIterIngredients()) {
					int quan1 = Integer.valueOf(offerIngredient.getQuantity().getAmount().toString());
					int quan2 = Integer.valueOf(presetCount);
					OfferIngredient testIngredient = new OfferIngredient(offerIngredient.getName(),
							offerIngredient.getType(), offerIngredient.getPrice(), offerIngredient.getCategory(),
							Units.of((quan1*quan2)));
					testOfferIngredients.add(testIngredient);
				}
				
				// Merges entries with equal names into the first one and removes the later ones.
				// The j-- keeps j on the element that slid into the removed slot, so none is
				// skipped. Continuing the example, cheese 2 and cheese 3 become a single cheese 5
				// entry.
				for(int i = 0; i < testOfferIngredients.size(); i++) {
					OfferIngredient offeringredient = testOfferIngredients.get(i);
					for(int j = i+1; j < testOfferIngredients.size(); j++) {
						OfferIngredient nextOfferingredient = testOfferIngredients.get(j);
						if(offeringredient.getName().equals(nextOfferingredient.getName())) {
							offeringredient.setQuantity(Units.of(Integer.valueOf(offeringredient.getQuantity().getAmount().toString()) + Integer.valueOf(nextOfferingredient.getQuantity().getAmount().toString())));
							testOfferIngredients.remove(j);
							j--;
						}
					}
				}
				
				// The stock returns the string "true" when everything suffices. Any other value is
				// placed into the error message as the ware that is short.
				String help = stock.existEnoughIngredients(testOfferIngredients);
				
				// Only this branch changes any state: the offer joins the catalog, a line with the
				// requested count joins the order, and the order is written back to the session.
				if(help.equals("true")) {
					offerCatalog.add(newOffer);
					Orderline newOrderline = new Orderline(newOffer, Units.of(Integer.valueOf(presetCount)));
					order.addOrderline(newOrderline);
					session.setAttribute("order", order);
					mav.addObject("info", presetName + " wurde erfolgreich zur Bestellung hinzugefügt.");
				}else {
					mav.addObject("info","Es ist nicht genug " + help + " im Lager.");
				}
				
			}else {
				mav.addObject("info","Sie müssen eine Anzahl eingeben, die größer Null ist.");
			}
		}else {
			mav.addObject("info","Sie haben keine Pizza gewählt.");
		}
		
		// pizzatab refills the select-box data, so the tab can be shown again after either
		// outcome. The same work is done whether the add succeeded or failed.
		this.pizzatab(mav, session);
		mav.addObject("jspAdmin", "templates/tabPizza.jsp");
		mav.addObject("jspTele", "templates/tabPizza.jsp");
		mav.setViewName("index");
		return mav;
	}
	
	/**
	 * Does for preset salads what addPizzaPreset does for pizzas: it copies the preset, runs the
	 * same stock test and renders the salad tab.
	 */
	@RequestMapping("/addSaladPreset")
	public ModelAndView addSaladPreset(ModelAndView mav, HttpSession session, @RequestParam("saladtab_saladpreset") String presetName,
			@RequestParam("saladtab_preset_count") String presetCount) {

		Employee employee = userManager.getUserByToken(Employee.class, session);
		mav.addObject("employee", employee);
		
		if(!"".equals(presetName)) {
			if(!"".equals(presetCount) && Integer.valueOf(presetCount) > 0) {
				
				Customer customer = (Customer) session.getAttribute("customer");
				
				Order order = (Order) session.getAttribute("order");
				
				
				if(order == null) {
					order = new Order(customer.getIdentifier(), customer, timeManager.getDateTime(), orderManager.getCurrentLfdNr());
				}
				
				// The preset is looked up by the name sent from the salad select box. It is copied
				// ingredient by ingredient, so the order line owns its own OfferIngredient
				// objects.
				Offer oldOffer = offerCatalog.getOfferByName(presetName);
				Offer newOffer = new Offer(oldOffer.getName(), oldOffer.isToBake(), oldOffer.getCategory());
				for(OfferIngredient offerIngredient : oldOffer.getIterIngredients()) {
					OfferIngredient newIngredient = new OfferIngredient(offerIngredient.getName(), offerIngredient.getType(),
							offerIngredient.getPrice(), offerIngredient.getCategory(), offerIngredient.getQuantity());
					newOffer.addOfferIngredient(newIngredient);
				}
				newOffer.setInvisible();
				
				// Like the pizza path, this builds a test list from the basket lines plus the new
				// line, without changing the real offers.
				List<OfferIngredient> testOfferIngredients = new LinkedList<OfferIngredient>();
				
				for(Orderline orderline : order.getIterOrderlines()) {
					Offer offer = orderline.getOffer();
					Quantity offerquantity = orderline.getOfferQuantity();
					for(OfferIngredient offeringredient : offer.getIterIngredients()) {
						int quan1 = Integer.valueOf(offeringredient.getQuantity().getAmount().toString());
						int quan2 = Integer.valueOf(offerquantity.getAmount().toString());
						OfferIngredient testIngredient = new OfferIngredient(offeringredient.getName(),
								offeringredient.getType(), offeringredient.getPrice(), offeringredient.getCategory(),
								Units.of((quan1*quan2)));
						testOfferIngredients.add(testIngredient);
					}
				}
				
				for(OfferIngredient offerIngredient : newOffer.getIterIngredients()) {
					int quan1 = Integer.valueOf(offerIngredient.getQuantity().getAmount().toString());
					int quan2 = Integer.valueOf(presetCount);
					OfferIngredient testIngredient = new OfferIngredient(offerIngredient.getName(),
							offerIngredient.getType(), offerIngredient.getPrice(), offerIngredient.getCategory(),
							Units.of((quan1*quan2)));
					testOfferIngredients.add(testIngredient);
				}
				
				// Same merge by name as in the pizza path. For example, lettuce 1 from the basket
				// and lettuce 2 from the new line leave one lettuce 3 entry.
				for(int i = 0; i < testOfferIngredients.size(); i++) {
					OfferIngredient offeringredient = testOfferIngredients.get(i);
					for(int j = i+1; j < testOfferIngredients.size(); j++) {
						OfferIngredient nextOfferingredient = testOfferIngredients.get(j);
						if(offeringredient.getName().equals(nextOfferingredient.getName())) {
							offeringredient.setQuantity(Units.of(Integer.valueOf(offeringredient.getQuantity().getAmount().toString()) + Integer.valueOf(nextOfferingredient.getQuantity().getAmount().toString())));
							testOfferIngredients.remove(j);
							j--;
						}
					}
				}
				
				// A result of "true" means the stock can cover the whole basket plus this salad
				// line. Any other value names the short ware in the message.
				String help = stock.existEnoughIngredients(testOfferIngredients);
				
				if(help.equals("true")) {
					offerCatalog.add(newOffer);
					Orderline newOrderline = new Orderline(newOffer, Units.of(Integer.valueOf(presetCount)));
					order.addOrderline(newOrderline);
					session.setAttribute("order", order);
					mav.addObject("info", presetName + " wurde erfolgreich zur Bestellung hinzugefügt.");
				}else {
					mav.addObject("info","Es ist nicht genug " + help + " im Lager.");
				}
				
			}else {
				mav.addObject("info","Sie müssen eine Anzahl eingeben, die größer Null ist.");
			}
		}else {
			mav.addObject("info","Sie haben keinen Salat gewählt.");
		}
		
		// saladtab runs last, so the model holds fresh salad select data whatever the outcome.
		this.saladtab(mav, session);
		mav.addObject("jspAdmin", "templates/tabSalad.jsp");
		mav.addObject("jspTele", "templates/tabSalad.jsp");
		mav.setViewName("index");
		return mav;
	}
	
	/**
	 * Adds cutlery sets to the basket. The chosen stock ware is wrapped in an invisible Cutlery
	 * offer holding exactly one unit of that ware, so the stock test can treat it like any other
	 * ingredient.
	 */
	@RequestMapping("/addCutlerySet")
	public ModelAndView addCutlerySet(ModelAndView mav, HttpSession session, @RequestParam("cutlerytab_cutleryset") String cutleryset,
			@RequestParam("cutlerytab_cutleryset_count") String cutlerySetCount) {

		Employee employee = userManager.getUserByToken(Employee.class, session);
		mav.addObject("employee", employee);
		
		if(!"".equals(cutleryset)) {
			if(!"".equals(cutlerySetCount) && Integer.valueOf(cutlerySetCount) > 0) {
				
				Customer customer = (Customer) session.getAttribute("customer");
				
				Order order = (Order) session.getAttribute("order");
				
				
				if(order == null) {
					order = new Order(customer.getIdentifier(), customer, timeManager.getDateTime(), orderManager.getCurrentLfdNr());
				}
				
				// The name comes from the cutlery select box, which cutlerytab fills from stock
				// category "Besteckset". The ware supplies the type and price for the single
				// ingredient.
				Ware cutleryOffer = stock.getWareByName(cutleryset);
				
				// Each set becomes a one-ingredient offer under the category "Besteckset", built
				// anew for this request.
				Cutlery cutlery = new Cutlery(cutleryset, "Besteckset");
				cutlery.setInvisible();
				
				// The ingredient carries one unit of the ware at the ware's price. The line count
				// then multiplies it.
				OfferIngredient cutleryIngredient = new OfferIngredient(cutleryOffer.getName(), cutleryOffer.getWareType(), cutleryOffer.getPrice(),
						"Besteckset", Units.of(1));
				
				cutlery.addOfferIngredient(cutleryIngredient);
				
				List<OfferIngredient> testOfferIngredients = new LinkedList<OfferIngredient>();
				
				for(Orderline orderline : order.getIterOrderlines()) {
					Offer offer = orderline.getOffer();
					Quantity offerquantity = orderline.getOfferQuantity();
					for(OfferIngredient offeringredient : offer.getIterIngredients()) {
						int quan1 = Integer.valueOf(offeringredient.getQuantity().getAmount().toString());
						int quan2 = Integer.valueOf(offerquantity.getAmount().toString());
						OfferIngredient testIngredient = new OfferIngredient(offeringredient.getName(),
								offeringredient.getType(), offeringredient.getPrice(), offeringredient.getCategory(),
								Units.of((quan1*quan2)));
						testOfferIngredients.add(testIngredient);
					}
				}
				
				// With one unit per set, the need equals the count. For example, 4 sets need 4
				// units of that ware, added to whatever the basket already holds.
				for(OfferIngredient offerIngredient : cutlery.getIterIngredients()) {
					int quan1 = Integer.valueOf(offerIngredient.getQuantity().getAmount().toString());
					int quan2 = Integer.valueOf(cutlerySetCount);
					OfferIngredient testIngredient = new OfferIngredient(offerIngredient.getName(),
							offerIngredient.getType(), offerIngredient.getPrice(), offerIngredient.getCategory(),
							Units.of((quan1*quan2)));
					testOfferIngredients.add(testIngredient);
				}
				
				// The merge adds the new sets to sets of the same ware already in the basket
				// before the stock is asked.
				for(int i = 0; i < testOfferIngredients.size(); i++) {
					OfferIngredient offeringredient = testOfferIngredients.get(i);
					for(int j = i+1; j < testOfferIngredients.size(); j++) {
						OfferIngredient nextOfferingredient = testOfferIngredients.get(j);
						if(offeringredient.getName().equals(nextOfferingredient.getName())) {
							offeringredient.setQuantity(Units.of(Integer.valueOf(offeringredient.getQuantity().getAmount().toString()) + Integer.valueOf(nextOfferingredient.getQuantity().getAmount().toString())));
							testOfferIngredients.remove(j);
							j--;
						}
					}
				}
				
				String help = stock.existEnoughIngredients(testOfferIngredients);
				
				// On success the Cutlery offer enters the catalog and a line with the requested
				// count joins the session basket.
				if(help.equals("true")) {
					offerCatalog.add(cutlery);
					Orderline newOrderline = new Orderline(cutlery, Units.of(Integer.valueOf(cutlerySetCount)));
					order.addOrderline(newOrderline);
					session.setAttribute("order", order);
					mav.addObject("info", cutleryset + " wurde zur Bestellung hinzugefügt.");
				}else {
					mav.addObject("info","Es ist nicht genug " + help + " im Lager.");
				}
				
			}else {
				mav.addObject("info","Sie müssen eine Anzahl eingeben, die größer Null ist.");
			}
		}else {
			mav.addObject("info","Sie haben kein Besteckset gewählt.");
		}
		
		this.cutlerytab(mav, session);
		mav.addObject("jspAdmin", "templates/tabCutlery.jsp");
		mav.addObject("jspTele", "templates/tabCutlery.jsp");
		mav.setViewName("index");
		return mav;
	}
	
	/**
	 * Adds drinks to the basket. A stock ware is wrapped in an invisible one-ingredient Drink
	 * offer with category "Getränk", so a count of n needs n units of that ware.
	 */
	@RequestMapping("/addDrink")
	public ModelAndView addDrink(ModelAndView mav, HttpSession session, @RequestParam("drinktab_drink") String drink,
			@RequestParam("drinktab_drink_count") String drinkCount) {

		Employee employee = userManager.getUserByToken(Employee.class, session);
		mav.addObject("employee", employee);
		
		if(!"".equals(drink)) {
			if(!"".equals(drinkCount) && Integer.valueOf(drinkCount) > 0) {
				
				Customer customer = (Customer) session.getAttribute("customer");
				
				Order order = (Order) session.getAttribute("order");
				
				
				if(order == null) {
					order = new Order(customer.getIdentifier(), customer, timeManager.getDateTime(), orderManager.getCurrentLfdNr());
				}
				
				// The drink name comes from the drink select box, which drinktab fills from stock
				// category "Getränk". The ware gives the type and the price.
				Ware wareDrink = stock.getWareByName(drink);
				
				// The offer name is the ware name, and the success message below reads it back
				// from this offer.
				Drink drinkOffer = new Drink(drink, "Getränk");
				drinkOffer.setInvisible();
				
				// One unit per drink at the ware's price, which the line count multiplies.
				OfferIngredient drinkIngredient = new OfferIngredient(wareDrink.getName(), wareDrink.getWareType(), wareDrink.getPrice(),
						"Getränk", Units.of(1));
				
				drinkOffer.addOfferIngredient(drinkIngredient);
				
				List<OfferIngredient> testOfferIngredients = new LinkedList<OfferIngredient>();
				
				for(Orderline orderline : order.getIterOrderlines()) {
					Offer offer = orderline.getOffer();
					Quantity offerquantity = orderline.getOfferQuantity();
					for(OfferIngredient offeringredient : offer.getIterIngredients()) {
						int quan1 = Integer.valueOf(offeringredient.getQuantity().getAmount().toString());
						int quan2 = Integer.valueOf(offerquantity.getAmount().toString());
						OfferIngredient testIngredient = new OfferIngredient(offeringredient.getName(),
								offeringredient.getType(), offeringredient.getPrice(), offeringredient.getCategory(),
								Units.of((quan1*quan2)));
						testOfferIngredients.add(testIngredient);
					}
				}
				
				// For example, 6 bottles need 6 units. If the basket already has 2 of the same
				// drink, the merge below tests for 8.
				for(OfferIngredient offerIngredient : drinkOffer.getIterIngredients()) {
					int quan1 = Integer.valueOf(offerIngredient.getQuantity().getAmount().toString());
					int quan2 = Integer.valueOf(drinkCount);
					OfferIngredient testIngredient = new OfferIngredient(offerIngredient.getName(),
							offerIngredient.getType(), offerIngredient.getPrice(), offerIngredient.getCategory(),
							Units.of((quan1*quan2)));
					testOfferIngredients.add(testIngredient);
				}
				
				for(int i = 0; i < testOfferIngredients.size(); i++) {
					OfferIngredient offeringredient = testOfferIngredients.get(i);
					for(int j = i+1; j < testOfferIngredients.size(); j++) {
						OfferIngredient nextOfferingredient = testOfferIngredients.get(j);
						if(offeringredient.getName().equals(nextOfferingredient.getName())) {
							offeringredient.setQuantity(Units.of(Integer.valueOf(offeringredient.getQuantity().getAmount().toString()) + Integer.valueOf(nextOfferingredient.getQuantity().getAmount().toString())));
							testOfferIngredients.remove(j);
							j--;
						}
					}
				}
				
				String help = stock.existEnoughIngredients(testOfferIngredients);
				
				// Only when the stock suffices does the drink enter the catalog and the session
				// basket.
				if(help.equals("true")) {
					offerCatalog.add(drinkOffer);
					Orderline newOrderline = new Orderline(drinkOffer, Units.of(Integer.valueOf(drinkCount)));
					order.addOrderline(newOrderline);
					session.setAttribute("order", order);
					mav.addObject("info", drinkOffer.getName() + " wurde zur Bestellung hinzugefügt.");
				}else {
					mav.addObject("info","Es ist nicht genug " + help + " im Lager.");
				}
				
			}else {
				mav.addObject("info","Sie müssen eine Anzahl eingeben, die größer Null ist.");
			}
		}else {
			mav.addObject("info","Sie haben kein Getränk gewählt.");
		}
		
		this.drinktab(mav, session);
		mav.addObject("jspAdmin", "templates/tabDrink.jsp");
		mav.addObject("jspTele", "templates/tabDrink.jsp");
		mav.setViewName("index");
		return mav;
	}
	
	/**
	 * Adds one free drink once the basket reaches 30 in price. The free drink always has quantity
	 * 1 and price 0, and it replaces any free drink already in the basket.
	 */
	@RequestMapping("/addFreeDrink")
	public ModelAndView addFreeDrink(ModelAndView mav, HttpSession session, @RequestParam("drinktab_freedrink") String freedrink) {

		Employee employee = userManager.getUserByToken(Employee.class, session);
		mav.addObject("employee", employee);
		
		// Unlike the other add handlers, this one builds the basket before validating, because the
		// price threshold has to be read from it.
		Customer customer = (Customer) session.getAttribute("customer");
		Order order = (Order) session.getAttribute("order");
		if(order == null) {
			order = new Order(customer.getIdentifier(), customer, timeManager.getDateTime(), orderManager.getCurrentLfdNr());
		}
		
		if(!"".equals(freedrink)) {
			
			// The total is read as a double and compared with 30. A basket of 29.90 is refused and
			// one of 30.00 is accepted. A free drink already in the basket adds 0 to this total.
			if(order.getOrderPrice().getAmount().doubleValue() >= 30) {
				
				Ware wareDrink = stock.getWareByName(freedrink);
				
				// The loop below finds earlier free drinks by the offer category "GratisGetränk".
				// This string and that one must stay equal.
				Drink drinkOffer = new Drink(freedrink, "GratisGetränk");
				drinkOffer.setInvisible();
				
				// The ware's own price is replaced by Money(0), so this line adds nothing to the
				// order price.
				OfferIngredient drinkIngredient = new OfferIngredient(wareDrink.getName(), wareDrink.getWareType(), new Money(0),
						"Getränk", Units.of(1));
				
				drinkOffer.addOfferIngredient(drinkIngredient);
				
				// Any earlier free drink is taken out first, for two reasons: the stock test then
				// does not count it, and the order ends up with a single free drink. The loop
				// stops at the first match.
				Orderline oldFreeDrink = null;
				if(order.existFreeDrink()) {
					for(int i = 0; i < order.getListOrderlines().size(); i++) {
						if(order.getListOrderlines().get(i).getOffer().getCategory().equals("GratisGetränk")) {
							oldFreeDrink = order.getListOrderlines().remove(i);
							break;
						}
					}
				}
				
				// The basket is scanned after the old free drink was removed, so the test covers
				// the remaining lines plus the new free drink.
				List<OfferIngredient> testOfferIngredients = new LinkedList<OfferIngredient>();
				
				for(Orderline orderline : order.getIterOrderlines()) {
					Offer offer = orderline.getOffer();
					Quantity offerquantity = orderline.getOfferQuantity();
					for(OfferIngredient offeringredient : offer.getIterIngredients()) {
						int quan1 = Integer.valueOf(offeringredient.getQuantity().getAmount().toString());
						int quan2 = Integer.valueOf(offerquantity.getAmount().toString());
						OfferIngredient testIngredient = new OfferIngredient(offeringredient.getName(),
								offeringredient.getType(), offeringredient.getPrice(), offeringredient.getCategory(),
								Units.of((quan1*quan2)));
						testOfferIngredients.add(testIngredient);
					}
				}
				
				// The multiplier is fixed at 1, because a free drink is always a single unit.
				for(OfferIngredient offerIngredient : drinkOffer.getIterIngredients()) {
					int quan1 = Integer.valueOf(offerIngredient.getQuantity().getAmount().toString());
					int quan2 = Integer.valueOf(1);
					OfferIngredient testIngredient = new OfferIngredient(offerIngredient.getName(),
							offerIngredient.getType(), offerIngredient.getPrice(), offerIngredient.getCategory(),
							Units.of((quan1*quan2)));
					testOfferIngredients.add(testIngredient);
				}
				
				for(int i = 0; i < testOfferIngredients.size(); i++) {
					OfferIngredient offeringredient = testOfferIngredients.get(i);
					for(int j = i+1; j < testOfferIngredients.size(); j++) {
						OfferIngredient nextOfferingredient = testOfferIngredients.get(j);
						if(offeringredient.getName().equals(nextOfferingredient.getName())) {
							offeringredient.setQuantity(Units.of(Integer.valueOf(offeringredient.getQuantity().getAmount().toString()) + Integer.valueOf(nextOfferingredient.getQuantity().getAmount().toString())));
							testOfferIngredients.remove(j);
							j--;
						}
					}
				}
				
				String help = stock.existEnoughIngredients(testOfferIngredients);
				
				// On success the new free drink takes the old one's place. The removed line is not
				// put back.
				if(help.equals("true")) {
					offerCatalog.add(drinkOffer);
					Orderline newOrderline = new Orderline(drinkOffer, Units.of(Integer.valueOf(1)));
					order.addOrderline(newOrderline);
					session.setAttribute("order", order);
					mav.addObject("info", drinkOffer.getName() + " wurde als Gratis-Getränk hinzugefügt.");
				}else {
					// das bisherige Gratis-Getränk bleibt in der Bestellung
					if(oldFreeDrink != null) {
						// The restored line is appended through addOrderline, so it may now sit at
						// a different position in the basket.
						order.addOrderline(oldFreeDrink);
					}
					mav.addObject("info","Es ist nicht genug " + help + " im Lager.");
				}
				
			}else {
				// The message tells the user that the purchase total has not yet reached 30 €.
				mav.addObject("info", "Ihr Einkaufspreis beträgt noch nicht 30 €.");
			}
		}else {
			mav.addObject("info","Sie haben kein Getränk gewählt.");
		}
		
		this.drinktab(mav, session);
		mav.addObject("jspAdmin", "templates/tabDrink.jsp");
		mav.addObject("jspTele", "templates/tabDrink.jsp");
		mav.setViewName("index");
		return mav;
	}
	
	/**
	 * Builds a custom pizza from stock dough, stock sauce and up to five chosen toppings of one
	 * unit each. It stock-tests the basket plus the pizza times the count, and adds the pizza only
	 * if the test passes.
	 */
	@RequestMapping("/addPizzaCustom")
	public ModelAndView addPizzaCustom(ModelAndView mav, HttpSession session, @RequestParam("pizzatab_ingredient_1") String ingredient1,
			@RequestParam("pizzatab_ingredient_2") String ingredient2, @RequestParam("pizzatab_ingredient_3") String ingredient3,
			@RequestParam("pizzatab_ingredient_4") String ingredient4, @RequestParam("pizzatab_ingredient_5") String ingredient5,
			@RequestParam("pizzatab_custom_count") String customPizzaCount) {
		
		Employee employee = userManager.getUserByToken(Employee.class, session);
		mav.addObject("employee", employee);
		
		// All five selects empty means no topping was chosen. In that case the count is never
		// read.
		if("".equals(ingredient1) && "".equals(ingredient2) && "".equals(ingredient3) && "".equals(ingredient4) && "".equals(ingredient5)) {
			mav.addObject("info", "Sie müssen mindestens eine Zutat wählen.");
		}else {
			if(!"".equals(customPizzaCount) && Integer.valueOf(customPizzaCount) > 0) {
				
				// Every custom pizza gets this fixed name and the category "Pizza", and is
				// invisible like all per-order offers.
				Pizza pizza = new Pizza("Selbstkreierte Pizza", "Pizza");
				pizza.setInvisible();
				
				// The Stock picks the dough and the sauce. A null result means none is available,
				// and the handler returns at once with a message before anything is built into the
				// basket.
				Ware wareDough = stock.getDough();
				Ware wareSauce = stock.getSauce();
				
				if(wareDough == null) {
					mav.addObject("info", "Es ist kein Teig mehr im Lager.");
					mav.addObject("jspAdmin", "templates/tabPizza.jsp");
					mav.addObject("jspTele", "templates/tabPizza.jsp");
					this.pizzatab(mav, session);
					mav.setViewName("index");
					return mav;
				}
				if(wareSauce == null) {
					mav.addObject("info", "Es ist keine Sauce mehr im Lager.");
					mav.addObject("jspAdmin", "templates/tabPizza.jsp");
					mav.addObject("jspTele", "templates/tabPizza.jsp");
					this.pizzatab(mav, session);
					mav.setViewName("index");
					return mav;
				}
				
				// Dough and sauce always go on as one unit each, under the categories "Teig" and
				// "Sauce".
				OfferIngredient doughIngredient = new OfferIngredient(wareDough.getName(), wareDough.getWareType(), wareDough.getPrice(),
						"Teig", Units.of(1));
				OfferIngredient sauceIngredient = new OfferIngredient(wareSauce.getName(), wareSauce.getWareType(), wareSauce.getPrice(),
						"Sauce", Units.of(1));
				pizza.addOfferIngredient(doughIngredient);
				pizza.addOfferIngredient(sauceIngredient);
				
				// Each non-empty slot adds one unit of the named ware. The name must be a stock
				// ware name, as the select boxes built by pizzatab provide. Choosing the same
				// topping in two slots calls addIngredient twice with that name.
				if(!"".equals(ingredient1)) {
					Ware ware = stock.getWareByName(ingredient1);
					pizza.addIngredient(ingredient1, ware.getWareType(), ware.getPrice(), ware.getCategory(), Units.of(1));
				}
				
				if(!"".equals(ingredient2)) {
					Ware ware = stock.getWareByName(ingredient2);
					pizza.addIngredient(ingredient2, ware.getWareType(), ware.getPrice(), ware.getCategory(), Units.of(1));
				}
				
				if(!"".equals(ingredient3)) {
					Ware ware = stock.getWareByName(ingredient3);
					pizza.addIngredient(ingredient3, ware.getWareType(), ware.getPrice(), ware.getCategory(), Units.of(1));
				}
				
				if(!"".equals(ingredient4)) {
					Ware ware = stock.getWareByName(ingredient4);
					pizza.addIngredient(ingredient4, ware.getWareType(), ware.getPrice(), ware.getCategory(), Units.of(1));
				}
				
				if(!"".equals(ingredient5)) {
					Ware ware = stock.getWareByName(ingredient5);
					pizza.addIngredient(ingredient5, ware.getWareType(), ware.getPrice(), ware.getCategory(), Units.of(1));
				}
				
				// Sorting happens once, after the last ingredient is added.
				pizza.sortIngredients();
				
				// The basket is fetched only after the pizza is fully built. The customer
				// precondition from the preset handlers applies here too.
				Customer customer = (Customer) session.getAttribute("customer");
				
				Order order = (Order) session.getAttribute("order");
				
				
				if(order == null) {
					order = new Order(customer.getIdentifier(), customer, timeManager.getDateTime(), orderManager.getCurrentLfdNr());
				}
				
				List<OfferIngredient> testOfferIngredients = new LinkedList<OfferIngredient>();
				
				for(Orderline orderline : order.getIterOrderlines()) {
					Offer offer = orderline.getOffer();
					Quantity offerquantity = orderline.getOfferQuantity();
					for(OfferIngredient offeringredient : offer.getIterIngredients()) {
						int quan1 = Integer.valueOf(offeringredient.getQuantity().getAmount().toString());
						int quan2 = Integer.valueOf(offerquantity.getAmount().toString());
						OfferIngredient testIngredient = new OfferIngredient(offeringredient.getName(),
								offeringredient.getType(), offeringredient.getPrice(), offeringredient.getCategory(),
								Units.of((quan1*quan2)));
						testOfferIngredients.add(testIngredient);
					}
				}
				
				// Each pizza ingredient is multiplied by the count. For example, 2 pizzas with one
				// unit of ham need dough 2, sauce 2 and ham 2, before adding what the basket
				// already holds.
				for(OfferIngredient offerIngredient : pizza.getIterIngredients()) {
					int quan1 = Integer.valueOf(offerIngredient.getQuantity().getAmount().toString());
					int quan2 = Integer.valueOf(customPizzaCount);
					OfferIngredient testIngredient = new OfferIngredient(offerIngredient.getName(),
							offerIngredient.getType(), offerIngredient.getPrice(), offerIngredient.getCategory(),
							Units.of((quan1*quan2)));
					testOfferIngredients.add(testIngredient);
				}
				
				for(int i = 0; i < testOfferIngredients.size(); i++) {
					OfferIngredient offeringredient = testOfferIngredients.get(i);
					for(int j = i+1; j < testOfferIngredients.size(); j++) {
						OfferIngredient nextOfferingredient = testOfferIngredients.get(j);
						if(offeringredient.getName().equals(nextOfferingredient.getName())) {
							offeringredient.setQuantity(Units.of(Integer.valueOf(offeringredient.getQuantity().getAmount().toString()) + Integer.valueOf(nextOfferingredient.getQuantity().getAmount().toString())));
							testOfferIngredients.remove(j);
							j--;
						}
					}
				}
				
				// A result of "true" means the custom pizza fits the stock. Otherwise the returned
				// name appears in the message and nothing is stored.
				String help = stock.existEnoughIngredients(testOfferIngredients);
				
				if(help.equals("true")) {
					offerCatalog.add(pizza);
					Orderline newOrderline = new Orderline(pizza, Units.of(Integer.valueOf(customPizzaCount)));
					order.addOrderline(newOrderline);
					session.setAttribute("order", order);
					mav.addObject("info", "Die Pizza wurde erfolgreich zur Bestellung hinzugefügt.");
				}else {
					mav.addObject("info","Es ist nicht genug " + help + " im Lager.");
				}
				
			}else {
				mav.addObject("info","Sie müssen eine Anzahl eingeben, die größer Null ist.");
			}
		}
		
		// The tab keys are set before pizzatab runs, which writes the same values again. Both
		// orders give the same model.
		mav.addObject("jspAdmin", "templates/tabPizza.jsp");
		mav.addObject("jspTele", "templates/tabPizza.jsp");
		this.pizzatab(mav, session);
		mav.setViewName("index");
		return mav;
	}
	
	/**
	 * Builds a custom salad from a required base, a required dressing and at least one of five
	 * extra ingredients, each one unit. The salad goes through the same basket-wide stock test.
	 */
	@RequestMapping("/addSaladCustom")
	public ModelAndView addSaladCustom(ModelAndView mav, HttpSession session, @RequestParam("saladtab_ingredient_basic") String ingredientBasic,
			@RequestParam("saladtab_ingredient_dressing") String ingredientDressing, @RequestParam("saladtab_ingredient_1") String ingredient1,
			@RequestParam("saladtab_ingredient_2") String ingredient2, @RequestParam("saladtab_ingredient_3") String ingredient3,
			@RequestParam("saladtab_ingredient_4") String ingredient4, @RequestParam("saladtab_ingredient_5") String ingredient5,
			@RequestParam("saladtab_custom_count") String customSaladCount) {

		Employee employee = userManager.getUserByToken(Employee.class, session);
		mav.addObject("employee", employee);
		
		// The base and the dressing are checked first. Only then is the rule of at least one extra
		// ingredient applied, and only then is the count parsed.
		if(!"".equals(ingredientBasic) && !"".equals(ingredientDressing)) {
			if("".equals(ingredient1) && "".equals(ingredient2) && "".equals(ingredient3) && "".equals(ingredient4) && "".equals(ingredient5)) {
				mav.addObject("info", "Sie müssen mindestens eine Zutat wählen.");
			}else {
				if(!"".equals(customSaladCount) && Integer.valueOf(customSaladCount) > 0) {
					
					// Every custom salad gets this fixed name, the category "Salat", and is
					// invisible.
					Salad salad = new Salad("Selbstkreierter Salat", "Salat");
					salad.setInvisible();
					
					// The base and the dressing are looked up by the names sent from the select
					// boxes that saladtab fills from the "Salatgrundzutat" and "Dressing"
					// categories.
					Ware warebasic = stock.getWareByName(ingredientBasic);
					Ware waredressing = stock.getWareByName(ingredientDressing);
					
					// The base and the dressing each go in as one unit, with the category taken
					// from their ware.
					salad.addIngredient(ingredientBasic, warebasic.getWareType(), warebasic.getPrice(), warebasic.getCategory(), Units.of(1));
					salad.addIngredient(ingredientDressing, waredressing.getWareType(), waredressing.getPrice(), waredressing.getCategory(), Units.of(1));
					
					// Each non-empty extra slot adds one unit of the named ware, the same way the
					// pizza toppings do.
					if(!"".equals(ingredient1)) {
						Ware ware = stock.getWareByName(ingredient1);
						salad.addIngredient(ingredient1, ware.getWareType(), ware.getPrice(), ware.getCategory(), Units.of(1));
					}
					
					if(!"".equals(ingredient2)) {
						Ware ware = stock.getWareByName(ingredient2);
						salad.addIngredient(ingredient2, ware.getWareType(), ware.getPrice(), ware.getCategory(), Units.of(1));
					}
					
					if(!"".equals(ingredient3)) {
						Ware ware = stock.getWareByName(ingredient3);
						salad.addIngredient(ingredient3, ware.getWareType(), ware.getPrice(), ware.getCategory(), Units.of(1));
					}
					
					if(!"".equals(ingredient4)) {
						Ware ware = stock.getWareByName(ingredient4);
						salad.addIngredient(ingredient4, ware.getWareType(), ware.getPrice(), ware.getCategory(), Units.of(1));
					}
					
					if(!"".equals(ingredient5)) {
						Ware ware = stock.getWareByName(ingredient5);
						salad.addIngredient(ingredient5, ware.getWareType(), ware.getPrice(), ware.getCategory(), Units.of(1));
					}
					
					// Sorting happens once, after the base, the dressing and every extra are in.
					salad.sortIngredients();
					
					Customer customer = (Customer) session.getAttribute("customer");
					
					Order order = (Order) session.getAttribute("order");
					
					
					if(order == null) {
						order = new Order(customer.getIdentifier(), customer, timeManager.getDateTime(), orderManager.getCurrentLfdNr());
					}
					
					List<OfferIngredient> testOfferIngredients = new LinkedList<OfferIngredient>();
					
					for(Orderline orderline : order.getIterOrderlines()) {
						Offer offer = orderline.getOffer();
						Quantity offerquantity = orderline.getOfferQuantity();
						for(OfferIngredient offeringredient : offer.getIterIngredients()) {
							int quan1 = Integer.valueOf(offeringredient.getQuantity().getAmount().toString());
							int quan2 = Integer.valueOf(offerquantity.getAmount().toString());
							OfferIngredient testIngredient = new OfferIngredient(offeringredient.getName(),
									offeringredient.getType(), offeringredient.getPrice(), offeringredient.getCategory(),
									Units.of((quan1*quan2)));
							testOfferIngredients.add(testIngredient);
						}
					}
					
					// The salad's needs are multiplied by the count. For example, 3 salads with
					// one dressing unit need 3 of that dressing.
					for(OfferIngredient offerIngredient : salad.getIterIngredients()) {
						int quan1 = Integer.valueOf(offerIngredient.getQuantity().getAmount().toString());
						int quan2 = Integer.valueOf(customSaladCount);
						OfferIngredient testIngredient = new OfferIngredient(offerIngredient.getName(),
								offerIngredient.getType(), offerIngredient.getPrice(), offerIngredient.getCategory(),
								Units.of((quan1*quan2)));
						testOfferIngredients.add(testIngredient);
					}
					
					for(int i = 0; i < testOfferIngredients.size(); i++) {
						OfferIngredient offeringredient = testOfferIngredients.get(i);
						for(int j = i+1; j < testOfferIngredients.size(); j++) {
							OfferIngredient nextOfferingredient = testOfferIngredients.get(j);
							if(offeringredient.getName().equals(nextOfferingredient.getName())) {
								offeringredient.setQuantity(Units.of(Integer.valueOf(offeringredient.getQuantity().getAmount().toString()) + Integer.valueOf(nextOfferingredient.getQuantity().getAmount().toString())));
								testOfferIngredients.remove(j);
								j--;
							}
						}
					}
					
					// A result of "true" admits the salad into the catalog and the basket. Any
					// other value names the short ware.
					String help = stock.existEnoughIngredients(testOfferIngredients);
					
					if(help.equals("true")) {
						offerCatalog.add(salad);
						Orderline newOrderline = new Orderline(salad, Units.of(Integer.valueOf(customSaladCount)));
						order.addOrderline(newOrderline);
						session.setAttribute("order", order);
						mav.addObject("info", "Der Salat wurde erfolgreich zur Bestellung hinzugefügt.");
					}else {
						mav.addObject("info","Es ist nicht genug " + help + " im Lager.");
					}
					
				}else {
					mav.addObject("info","Sie müssen eine Anzahl eingeben, die größer Null ist.");
				}
			}
		}else {
			mav.addObject("info", "Sie müssen eine Grundzutat und ein Dressing wählen.");
		}
		
		mav.addObject("jspAdmin", "templates/tabSalad.jsp");
		mav.addObject("jspTele", "templates/tabSalad.jsp");
		this.saladtab(mav, session);
		mav.setViewName("index");
		return mav;
	}
	
	/**
	 * Records whether the session basket must be delivered, and creates the basket if it does not
	 * exist yet. The cutlery tab is rendered again afterwards.
	 */
	@RequestMapping("/setDeliveryRequired")
	public ModelAndView setDeliveryRequired(ModelAndView mav, HttpSession session, @RequestParam("cutlerytab_deliveryrequired") String deliveryrequired) {
		
		Employee employee = userManager.getUserByToken(Employee.class, session);
		mav.addObject("employee", employee);
		
		Customer customer = (Customer) session.getAttribute("customer");
		Order order = (Order) session.getAttribute("order");
		if(order == null) {
			order = new Order(customer.getIdentifier(), customer, timeManager.getDateTime(), orderManager.getCurrentLfdNr());
		}
		
		// An empty value means nothing was selected. The flag stays as it was, and the message
		// reports incomplete input.
		if(deliveryrequired.equals("")) {
			mav.addObject("info", "Ihre Angaben waren unvollständig.");
		}else {
			// Only the exact string "Ja" sets delivery to required. Any other non-empty value sets
			// it to not required.
			if(deliveryrequired.equals("Ja")) {
				order.setDeliveryRequired(true);
				mav.addObject("info", "Lieferung wurde auf erforderlich gesetzt.");
			}else {
				order.setDeliveryRequired(false);
				mav.addObject("info", "Lieferung wurde auf nicht erforderlich gesetzt.");
			}
		}
		
		// The basket is stored in every branch, so even the empty-input path leaves a session
		// basket behind.
		session.setAttribute("order", order);
		
		mav.addObject("jspAdmin", "templates/tabCutlery.jsp");
		mav.addObject("jspTele", "templates/tabCutlery.jsp");
		//non-existing rights
		String notice = "Zugriff fehlgeschlagen. Ihnen fehlen die Berechtigungen.";
		mav.addObject("notice", notice);
		mav.addObject("jspBaker", "templates/notice.jsp");
		mav.addObject("jspDelivery", "templates/notice.jsp");
		mav.addObject("jspStore", "templates/notice.jsp");
		this.cutlerytab(mav, session);
		mav.setViewName("index");
		return mav;
	}
	
	/**
	 * Sets the delivery address of the session basket. The address is either the customer's own
	 * address, or one typed in from postcode, city and street.
	 */
	@RequestMapping("/setDeliveryAddress")
	public ModelAndView setDeliveryAddress(ModelAndView mav, HttpSession session, @RequestParam("cutlerytab_plz") String plz,
			@RequestParam("cutlerytab_city") String city, @RequestParam("cutlerytab_street") String street,
			@RequestParam("cutlerytab_deliveryaddress") String deliveryaddress) {
		
		Employee employee = userManager.getUserByToken(Employee.class, session);
		mav.addObject("employee", employee);
		
		Customer customer = (Customer) session.getAttribute("customer");
		Order order = (Order) session.getAttribute("order");
		if(order == null) {
			order = new Order(customer.getIdentifier(), customer, timeManager.getDateTime(), orderManager.getCurrentLfdNr());
		}
		
		// An empty choice leaves the address unchanged, and the basket is not written back.
		if(deliveryaddress.equals("")) {
			mav.addObject("info", "Ihre Angaben waren unvollständig.");
		}else if(deliveryaddress.equals("Ja")) {
			// With "Ja", the address comes from the Customer held in the session.
			order.setDeliveryAddress(customer.getAddress());
			mav.addObject("info", "Als Lieferadresse wird die Kundenadresse verwendet.");
			session.setAttribute("order", order);
		}else {
			if(!"".equals(plz) && !"".equals(city) && !"".equals(street)) {
				// The three fields are joined as "postcode, city, street" with comma-space
				// separators. All three must be non-empty, otherwise the else branch reports
				// incomplete input.
				String address = plz + ", " + city + ", " + street;
				order.setDeliveryAddress(address);
				session.setAttribute("order", order);
				mav.addObject("info", "Als Lieferadresse wird: " + address + " verwendet.");
			}else {
				mav.addObject("info", "Ihre Angaben waren unvollständig.");
			}
		}
		
		mav.addObject("jspAdmin", "templates/tabCutlery.jsp");
		mav.addObject("jspTele", "templates/tabCutlery.jsp");
		//non-existing rights
		String notice = "Zugriff fehlgeschlagen. Ihnen fehlen die Berechtigungen.";
		mav.addObject("notice", notice);
		mav.addObject("jspBaker", "templates/notice.jsp");
		mav.addObject("jspDelivery", "templates/notice.jsp");
		mav.addObject("jspStore", "templates/notice.jsp");
		this.cutlerytab(mav, session);
		mav.setViewName("index");
		return mav;
	}
	
	/**
	 * Fills the model for the pizza tab: the visible pizza presets and the topping lists for the
	 * five custom-pizza selects. The add handlers also call it to refresh this data.
	 */
	@RequestMapping("/pizzatab")
	public ModelAndView pizzatab(ModelAndView mav, HttpSession session) {
	
		Employee employee = userManager.getUserByToken(Employee.class, session);
		mav.addObject("employee", employee);
		
		boolean existPizzaPreset = false;
		// The flag tells the view whether to show presets. The list itself is added only when it
		// is non-empty.
		existPizzaPreset = !Iterables.isEmpty(offerCatalog.findVisibleOffersByCategory("Pizza"));
		if(existPizzaPreset) {
			mav.addObject("PizzaPreset", offerCatalog.findVisibleOffersByCategory("Pizza"));
		}
		mav.addObject("existPizzaPreset",existPizzaPreset);
		
		boolean existIngredientPizza = false;
		// Only stock wares of category "Zutat" can be chosen as toppings.
		existIngredientPizza = !Iterables.isEmpty(stock.findByCategory("Zutat"));
		if(existIngredientPizza) {
			// The same category is fetched once for each of the five topping selects, under five
			// separate keys.
			mav.addObject("Ingredients1", stock.findByCategory("Zutat"));
			mav.addObject("Ingredients2", stock.findByCategory("Zutat"));
			mav.addObject("Ingredients3", stock.findByCategory("Zutat"));
			mav.addObject("Ingredients4", stock.findByCategory("Zutat"));
			mav.addObject("Ingredients5", stock.findByCategory("Zutat"));
		}
		mav.addObject("existIngredientPizza",existIngredientPizza);
		
		// The two template keys set here point to the pizza tab, while the keys below point the
		// other roles to the notice template. Callers such as checkCustomer overwrite these keys
		// afterwards.
		mav.addObject("jspAdmin", "templates/tabPizza.jsp");
		mav.addObject("jspTele", "templates/tabPizza.jsp");
		//non-existing rights
		String notice = "Zugriff fehlgeschlagen. Ihnen fehlen die Berechtigungen.";
		mav.addObject("notice", notice);
		mav.addObject("jspBaker", "templates/notice.jsp");
		mav.addObject("jspDelivery", "templates/notice.jsp");
		mav.addObject("jspStore", "templates/notice.jsp");
		mav.setViewName("index");
		
		return mav;
	}
	
	/**
	 * Fills the model for the salad tab: the visible salad presets, the bases, the dressings, and
	 * the extra ingredients for the five extra selects.
	 */
	@RequestMapping("/saladtab")
	public ModelAndView saladtab(ModelAndView mav, HttpSession session) {
		
		Employee employee = userManager.getUserByToken(Employee.class, session);
		mav.addObject("employee", employee);
		
		boolean existSaladPreset = false;
		// Presets are read from the catalog under category "Salat", the same category that custom
		// salads receive.
		existSaladPreset = !Iterables.isEmpty(offerCatalog.findVisibleOffersByCategory("Salat"));
		if(existSaladPreset) {
			mav.addObject("SaladPreset", offerCatalog.findVisibleOffersByCategory("Salat"));
		}
		mav.addObject("existSaladPreset",existSaladPreset);
		
		boolean existIngredientBasic = false;
		// The base select is filled from stock category "Salatgrundzutat". The flag is always set,
		// and the list only when it is non-empty.
		existIngredientBasic = !Iterables.isEmpty(stock.findByCategory("Salatgrundzutat"));
		if(existIngredientBasic) {
			mav.addObject("IngredientsBasic", stock.findByCategory("Salatgrundzutat"));
		}
		mav.addObject("existIngredientBasic",existIngredientBasic);
		
		boolean existIngredientDressing = false;
		// The dressing select is filled from stock category "Dressing".
		existIngredientDressing = !Iterables.isEmpty(stock.findByCategory("Dressing"));
		if(existIngredientDressing) {
			mav.addObject("IngredientsDressing", stock.findByCategory("Dressing"));
		}
		mav.addObject("existIngredientDressing",existIngredientDressing);
		
		boolean existIngredientSalad = false;
		// The extras come from the same "Zutat" category as the pizza toppings, once for each of
		// the five selects.
		existIngredientSalad = !Iterables.isEmpty(stock.findByCategory("Zutat"));
		if(existIngredientSalad) {
			mav.addObject("Ingredients01", stock.findByCategory("Zutat"));
			mav.addObject("Ingredients02", stock.findByCategory("Zutat"));
			mav.addObject("Ingredients03", stock.findByCategory("Zutat"));
			mav.addObject("Ingredients04", stock.findByCategory("Zutat"));
			mav.addObject("Ingredients05", stock.findByCategory("Zutat"));
		}
		// The flag for the extras is published under the key "existIngredient", not under a name
		// numbered like the lists.
		mav.addObject("existIngredient",existIngredientSalad);
		
		mav.addObject("jspAdmin", "templates/tabSalad.jsp");
		mav.addObject("jspTele", "templates/tabSalad.jsp");
		//non-existing rights
		String notice = "Zugriff fehlgeschlagen. Ihnen fehlen die Berechtigungen.";
		mav.addObject("notice", notice);
		mav.addObject("jspBaker", "templates/notice.jsp");
		mav.addObject("jspDelivery", "templates/notice.jsp");
		mav.addObject("jspStore", "templates/notice.jsp");
		mav.setViewName("index");
		
		return mav;
	}
	
	/**
	 * Fills the model for the drink tab, which holds two drink selects, one for paid drinks and
	 * one for the free drink.
	 */
	@RequestMapping("/drinktab")
	public ModelAndView drinktab(ModelAndView mav, HttpSession session) {
		
		Employee employee = userManager.getUserByToken(Employee.class, session);
		mav.addObject("employee", employee);
		
		boolean existDrink = false;
		// Both selects come from stock category "Getränk", so a single emptiness test drives both
		// flags.
		existDrink = !Iterables.isEmpty(stock.findByCategory("Getränk"));
		if(existDrink) {
			mav.addObject("Drinks1", stock.findByCategory("Getränk"));
			mav.addObject("Drinks2", stock.findByCategory("Getränk"));
		}
		mav.addObject("existDrink1",existDrink);
		mav.addObject("existDrink2",existDrink);
		
		mav.addObject("jspAdmin", "templates/tabDrink.jsp");
		mav.addObject("jspTele", "templates/tabDrink.jsp");
		//non-existing rights
		String notice = "Zugriff fehlgeschlagen. Ihnen fehlen die Berechtigungen.";
		mav.addObject("notice", notice);
		mav.addObject("jspBaker", "templates/notice.jsp");
		mav.addObject("jspDelivery", "templates/notice.jsp");
		mav.addObject("jspStore", "templates/notice.jsp");
		mav.setViewName("index");
		
		return mav;
	}
	
	/**
	 * Fills the model for the cutlery tab with the stock wares of category "Besteckset". The
	 * delivery handlers also render this tab.
	 */
	@RequestMapping("/cutlerytab")
	public ModelAndView cutlerytab(ModelAndView mav, HttpSession session) {
		
		Employee employee = userManager.getUserByToken(Employee.class, session);
		mav.addObject("employee", employee);
		
		boolean existCutlery = false;
		// The flag is always set, and the cutlery list is added only when it is non-empty.
		existCutlery = !Iterables.isEmpty(stock.findByCategory("Besteckset"));
		if(existCutlery) {
			mav.addObject("Cutlerys", stock.findByCategory("Besteckset"));
		}
		mav.addObject("existCutlery",existCutlery);
		
		mav.addObject("jspAdmin", "templates/tabCutlery.jsp");
		mav.addObject("jspTele", "templates/tabCutlery.jsp");
		//non-existing rights
		String notice = "Zugriff fehlgeschlagen. Ihnen fehlen die Berechtigungen.";
		mav.addObject("notice", notice);
		mav.addObject("jspBaker", "templates/notice.jsp");
		mav.addObject("jspDelivery", "templates/notice.jsp");
		mav.addObject("jspStore", "templates/notice.jsp");
		mav.setViewName("index");
		
		return mav;
	}
	
	/**
	 * Shows the session basket: its lines and price string, or a zero price and an empty-basket
	 * message.
	 */
	@RequestMapping("/baskettab")
	public ModelAndView baskettab(ModelAndView mav, HttpSession session) {
		
		Employee employee = userManager.getUserByToken(Employee.class, session);
		mav.addObject("employee", employee);
		
		Order order = (Order) session.getAttribute("order");
		
		// A missing basket and a basket without lines are both treated as empty.
		boolean existOrderline = false;
		if(order == null) {
			existOrderline = false;
		}else {
			existOrderline = !Iterables.isEmpty(order.getIterOrderlines());
		}
		if(existOrderline) {
			mav.addObject("orderlines", order.getIterOrderlines());
			mav.addObject("orderprice", order.getPriceString());
		}else {
			// When the basket is empty, the price is the fixed text "0,00 €" instead of a value
			// from getPriceString.
			mav.addObject("orderprice", "0,00 €");
			mav.addObject("noOrder", "Ihr Warenkorb ist leer.");
		}
		mav.addObject("existOrderline", existOrderline);
		
		mav.addObject("jspAdmin", "templates/tabBasket.jsp");
		mav.addObject("jspTele", "templates/tabBasket.jsp");
		//non-existing rights
		String notice = "Zugriff fehlgeschlagen. Ihnen fehlen die Berechtigungen.";
		mav.addObject("notice", notice);
		mav.addObject("jspBaker", "templates/notice.jsp");
		mav.addObject("jspDelivery", "templates/notice.jsp");
		mav.addObject("jspStore", "templates/notice.jsp");
		mav.setViewName("index");
		
		return mav;
	}
	
	/**
	 * Lists every order the OrderManager has stored, in every state.
	 */
	@RequestMapping("/orderList")
	public ModelAndView orderList(ModelAndView mav, HttpSession session) {
		
		Employee employee = userManager.getUserByToken(Employee.class, session);
		mav.addObject("employee", employee);
		
		boolean existOrder = false;
		// The flag is always set, and the list is added only when at least one order exists.
		existOrder = !Iterables.isEmpty(orderManager.findAllOrders());
		if(existOrder) {
			mav.addObject("orderList", orderManager.findAllOrders());
		}
		
		mav.addObject("existOrder", existOrder);
		
		mav.addObject("jspAdmin", "templates/orderList.jsp");
		mav.addObject("jspTele", "templates/orderList.jsp");
		//non-existing rights
		String notice = "Zugriff fehlgeschlagen. Ihnen fehlen die Berechtigungen.";
		mav.addObject("notice", notice);
		mav.addObject("jspBaker", "templates/notice.jsp");
		mav.addObject("jspDelivery", "templates/notice.jsp");
		mav.addObject("jspStore", "templates/notice.jsp");
		mav.setViewName("index");
		
		return mav;
	}
	
	/**
	 * Shows a single stored order, chosen by the identifier in the request, together with its
	 * delivery flag as text.
	 */
	@RequestMapping("/showOrder")
	public ModelAndView showOrder(ModelAndView mav, HttpSession session, @RequestParam("orderIdentifier") OrderIdentifier orderIdentifier) {
		
		Employee employee = userManager.getUserByToken(Employee.class, session);
		mav.addObject("employee", employee);
		
		// The order is fetched once for the model and once more for the flag test. The identifier
		// must belong to a stored order.
		mav.addObject("order", orderManager.get(Order.class, orderIdentifier));
		
		Order order = orderManager.get(Order.class, orderIdentifier);
		
		// The boolean becomes the display words "ja" or "nein".
		if(order.isDeliveryRequired()) {
			mav.addObject("orderDeliveryRequired", "ja");
		}else {
			mav.addObject("orderDeliveryRequired", "nein");
		}
		
		mav.addObject("jspAdmin", "templates/showOrder.jsp");
		mav.addObject("jspTele", "templates/showOrder.jsp");
		//non-existing rights
		String notice = "Zugriff fehlgeschlagen. Ihnen fehlen die Berechtigungen.";
		mav.addObject("notice", notice);
		mav.addObject("jspBaker", "templates/notice.jsp");
		mav.addObject("jspDelivery", "templates/notice.jsp");
		mav.addObject("jspStore", "templates/notice.jsp");
		mav.setViewName("index");
		
		return mav;
	}
	
	/**
	 * Shows the customer identification form. The pizza tab data is loaded first.
	 */
	@RequestMapping("/checkCustomer")
	public ModelAndView checkCustomer(ModelAndView mav, HttpSession session) {
		
		Employee employee = userManager.getUserByToken(Employee.class, session);
		mav.addObject("employee", employee);
		
		// pizzatab sets the template keys to the pizza tab, so the two lines after it have to come
		// later to switch the view to the form.
		this.pizzatab(mav, session);
		
		mav.addObject("jspAdmin", "templates/checkCustomer.jsp");
		mav.addObject("jspTele", "templates/checkCustomer.jsp");
		//non-existing rights
		String notice = "Zugriff fehlgeschlagen. Ihnen fehlen die Berechtigungen.";
		mav.addObject("notice", notice);
		mav.addObject("jspBaker", "templates/notice.jsp");
		mav.addObject("jspDelivery", "templates/notice.jsp");
		mav.addObject("jspStore", "templates/notice.jsp");
		mav.setViewName("index");
		
		return mav;
	}
	
	/**
	 * Identifies a customer by forename, surname, phone number and TAN. On success it starts a
	 * fresh basket for that customer and shows the pizza tab. On failure it shows the form again
	 * with the typed data.
	 */
	@RequestMapping("/checkCustomerData")
	public ModelAndView checkCustomerData(ModelAndView mav, HttpSession session, @RequestParam("checkCustomer_forename") String forename,
			@RequestParam("checkCustomer_surname")String surname, @RequestParam("checkCustomer_phonenumber")String phonenumber,
			@RequestParam("checkCustomer_tan")String tan) {
		
		Employee employee = userManager.getUserByToken(Employee.class, session);
		mav.addObject("employee", employee);
		
		//non-existing rights
		String notice = "Zugriff fehlgeschlagen. Ihnen fehlen die Berechtigungen.";
		// The notice keys are set before the branching, so they hold in every outcome below.
		mav.addObject("notice", notice);
		mav.addObject("jspBaker", "templates/notice.jsp");
		mav.addObject("jspDelivery", "templates/notice.jsp");
		mav.addObject("jspStore", "templates/notice.jsp");
		
		// All four fields must be non-empty before any lookup happens.
		if(!"".equals(forename) && !"".equals(surname) && !"".equals(phonenumber) && !"".equals(tan)) {
			
			// The id returned for the three personal fields is turned into a string and wrapped as
			// a UserIdentifier, so that contains and get can use it.
			UserIdentifier customerID = new UserIdentifier(userManager.getIdByCustomerData(forename, surname, phonenumber).toString());

			if (userManager.contains(customerID)) {
				Customer customer = userManager.get(Customer.class, customerID);
				// The TAN is checked as the customer's password.
				if (customer.verifyPassword(tan)) {
					// Setting the basket to null first means the customer's first add handler
					// builds a new Order. A basket left by an earlier customer is dropped.
					session.setAttribute("order", null);
					session.setAttribute("customer", customer);
					this.pizzatab(mav, session);
					mav.addObject("jspAdmin", "templates/tabPizza.jsp");
					mav.addObject("jspTele", "templates/tabPizza.jsp");
				}else {
					// The typed name and phone number go back to the form so they need not be
					// entered again. The TAN is not sent back.
					mav.addObject("forename", forename);
					mav.addObject("surname", surname);
					mav.addObject("phonenumber", phonenumber);
					mav.addObject("jspAdmin", "templates/checkCustomer.jsp");
					mav.addObject("jspTele", "templates/checkCustomer.jsp");
					mav.addObject("loginfail", "Die eingegebene TAN ist falsch. Versuchen Sie es erneut.");
				}
			}else {
				mav.addObject("forename", forename);
				mav.addObject("surname", surname);
				mav.addObject("phonenumber", phonenumber);
				mav.addObject("jspAdmin", "templates/checkCustomer.jsp");
				mav.addObject("jspTele", "templates/checkCustomer.jsp");
				mav.addObject("loginfail", "Der Kunde existiert nicht in der Datenbank.");
			}
		} else {
			mav.addObject("forename", forename);
			mav.addObject("surname", surname);
			mav.addObject("phonenumber", phonenumber);
			mav.addObject("jspAdmin", "templates/checkCustomer.jsp");
			mav.addObject("jspTele", "templates/checkCustomer.jsp");
			mav.addObject("loginfail", "Ihre Angaben sind unvollständig.");
		}
		
		mav.setViewName("index");
		
		return mav;
	}
	
	/**
	 * Cancels a stored order if its state still allows it. The order list is then shown again with
	 * an "info" message about the outcome.
	 */
	@RequestMapping("/cancelOrder")
	public ModelAndView cancelOrder(ModelAndView mav, HttpSession session, @RequestParam("orderIdentifier") OrderIdentifier orderIdentifier) {
		
		Employee employee = userManager.getUserByToken(Employee.class, session);
		mav.addObject("employee", employee);
		
		// The order is loaded from the OrderManager, not from the session, so this handler works
		// on any stored order.
		Order order = orderManager.get(Order.class, orderIdentifier);
		
		// Orders that are ORDERINGFINISHED or OPEN become CANCELED, and the change is saved
		// through orderManager.update.
		if(order.isOrderingFinished() || order.isOpen()) {
			order.setOrderState(OrderState.CANCELED);
			orderManager.update(order);
			mav.addObject("info", "Die Bestellung wurde storniert.");
		}else if(order.isCanceled()) {
			mav.addObject("info", "Die Bestellung ist bereits storniert.");
		}else if(order.isOrderingFinished() || order.isOpen()) {
			order.setOrderState(OrderState.CANCELED);
			orderManager.update(order);
			mav.addObject("info", "Die Bestellung wurde storniert.");
		}else {
			mav.addObject("info", "Die Bestellung kann nicht mehr storniert werden.");
		}
		
		// The list is reloaded after the change, so the new state is visible in it.
		boolean existOrder = false;
		existOrder = !Iterables.isEmpty(orderManager.findAllOrders());
		if(existOrder) {
			mav.addObject("orderList", orderManager.findAllOrders());
		}
		
		mav.addObject("existOrder", existOrder);
		
		mav.addObject("jspAdmin", "templates/orderList.jsp");
		mav.addObject("jspTele", "templates/orderList.jsp");
		//non-existing rights
		String notice = "Zugriff fehlgeschlagen. Ihnen fehlen die Berechtigungen.";
		mav.addObject("notice", notice);
		mav.addObject("jspBaker", "templates/notice.jsp");
		mav.addObject("jspDelivery", "templates/notice.jsp");
		mav.addObject("jspStore", "templates/notice.jsp");
		mav.setViewName("index");
		
		return mav;
	}
	
	/**
	 * Removes one line from the session basket by its line id and shows the basket again.
	 */
	@RequestMapping("/removeOrderline")
	public ModelAndView removeOrderline(ModelAndView mav, HttpSession session, @RequestParam("orderLineIdentifier") long orderlineId) {
		
		Employee employee = userManager.getUserByToken(Employee.class, session);
		mav.addObject("employee", employee);
		
		// A basket must exist in the session, because its lines are read straight away.
		Order order = (Order) session.getAttribute("order");
		
		// The message is built before removal, while the line is still present to give its offer
		// name. If no line has the id, no message is set.
		for(Orderline orderline : order.getIterOrderlines()) {
			if(orderline.getOrderLineId() == orderlineId) {
				mav.addObject("info", orderline.getOffer().getName() + " wurde von der Bestellung entfernt.");
			}
		}
		
		// The removal itself is left to the Order.
		order.removeOrderline(orderlineId);
		
		session.setAttribute("order", order);
		
		mav.addObject("jspAdmin", "templates/tabBasket.jsp");
		mav.addObject("jspTele", "templates/tabBasket.jsp");
		//non-existing rights
		String notice = "Zugriff fehlgeschlagen. Ihnen fehlen die Berechtigungen.";
		mav.addObject("notice", notice);
		mav.addObject("jspBaker", "templates/notice.jsp");
		mav.addObject("jspDelivery", "templates/notice.jsp");
		mav.addObject("jspStore", "templates/notice.jsp");
		// baskettab rebuilds the line list and the price after the removal.
		this.baskettab(mav, session);
		mav.setViewName("index");
		
		return mav;
	}
	
	/**
	 * Closes the session basket as a finished order, hands it to the OrderManager, and clears it
	 * so the next add starts a new Order.
	 */
	@RequestMapping("/finalizeOrder")
	public ModelAndView finalizeOrder(ModelAndView mav, HttpSession session) {
		
		Employee employee = userManager.getUserByToken(Employee.class, session);
		mav.addObject("employee", employee);
		
		Order order = (Order) session.getAttribute("order");
		// A missing basket and a basket without lines both return to the basket tab with a
		// message, and nothing is stored.
		if(order == null || Iterables.isEmpty(order.getIterOrderlines())) {
			mav.addObject("info", "Ihre Bestellung ist leer.");
			mav.addObject("jspAdmin", "templates/tabBasket.jsp");
			mav.addObject("jspTele", "templates/tabBasket.jsp");
			//non-existing rights
			String notice = "Zugriff fehlgeschlagen. Ihnen fehlen die Berechtigungen.";
			mav.addObject("notice", notice);
			mav.addObject("jspBaker", "templates/notice.jsp");
			mav.addObject("jspDelivery", "templates/notice.jsp");
			mav.addObject("jspStore", "templates/notice.jsp");
			this.baskettab(mav, session);
			mav.setViewName("index");
			return mav;
		}
		
		// The state is set before the order is handed to the OrderManager, so the stored order is
		// ORDERINGFINISHED. cancelOrder can still cancel an order in that state.
		order.setOrderState(OrderState.ORDERINGFINISHED);
		orderManager.add(order);
		// The customer stays in the session, so another order for the same customer can begin with
		// the next add.
		session.setAttribute("order", null);
		
		// On success the notice template with this message replaces the tabs for both roles that
		// take orders.
		String notice = "Die Bestellung wurde erfolgreich aufgenommen.";
		mav.addObject("notice", notice);
		mav.addObject("jspAdmin", "templates/notice.jsp");
		mav.addObject("jspTele", "templates/notice.jsp");
		
		mav.setViewName("index");
		
		return mav;
	}
	
}
