package Pizzaservice.controller;

import Pizzaservice.model.Employee;
import Pizzaservice.model.Offer;
import Pizzaservice.model.OfferCatalog;
import Pizzaservice.model.OfferIngredient;
import Pizzaservice.model.OfferState;
import Pizzaservice.model.Order;
import Pizzaservice.model.OrderManager;
import Pizzaservice.model.OrderState;
import Pizzaservice.model.Orderline;
import Pizzaservice.model.Oven;
import Pizzaservice.model.OvenManager;
import Pizzaservice.model.OvenState;
import Pizzaservice.model.Stock;
import Pizzaservice.model.TimeManager;
import Pizzaservice.model.UserManager;
import Pizzaservice.model.WareItem;

import java.util.LinkedList;
import java.util.List;

import javax.servlet.http.HttpSession;

import org.torbelor.core.money.Money;
import org.torbelor.core.order.OrderIdentifier;
import org.torbelor.util.Iterables;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

/**
 * Baker-side handlers. Each one first runs the same oven sweep, then works on the order that
 * prepareOrder or resumeOrder stored in the session under "orderId". The "index" view gets the
 * working page in jspBaker. Every other role key is pointed at notice.jsp with the access-denied
 * text.
 */
@Controller
public class BakeController {
	
	/*
	 * Attribute:
	 * (Manager / Authenticator)
	 */
	private final UserManager		userManager;	// (UserManager fuer Interaktion mit Transaktionen der Users)
	private final OrderManager		orderManager;	// (orderManager fuer Interaktion mit Transaktionen der Bestellungen)
	private final OvenManager 		ovenManager;	// (OvenManager, um die Interaktion mit den Ofen zu regeln)
	private final TimeManager 		timeManager;	// (TimeManager, zur Verwaltung der Öfen)
	private final OfferCatalog		offerCatalog;	// (OfferCatalog, speichert den Zustand der Angebote)
	
	private final Stock				stock;			// (Lager, da manche Backvorgänge mit Entfernen der Artikel aus dem Lager verbunden ist)
	

	/*
	 * Konstruktor:
	 */
	public BakeController() {
		
		// The managers and the stock are created here with new, not injected, so this controller
		// holds its own instances.
		userManager  = new UserManager();
		orderManager = new OrderManager();
		ovenManager  = new OvenManager();
		timeManager  = new TimeManager();
		offerCatalog = new OfferCatalog();
		stock		 = new Stock();
	}
	
	
	/*
	 * Funktionen:
	 */

	/**
	 * Jeder bekommt eine andere Möglichkeit der Navigation angeboten (Templates)
	*/
	
	/**
	 * Bearbeite eine Bestellung
	 * Ofen und Oberfläche werden gemanaged
	 * Eine Bestellungen können zum Bearbeiten geöffnet werden
	 */
	//GET:
	// bearbeiten einer Bestellung anwählen
	// öffnet Seite, auf der die Bestellung bearbeitet werden kann
	@RequestMapping("/prepareOrder")
	public ModelAndView prepareOrder(
			ModelAndView mav, 
			HttpSession session,
			@RequestParam("orderIdentifier") OrderIdentifier orderIdentifier) {
		
		// holen des eingeloggten Mitarbeiters
		Employee employee = userManager.getUserByToken(Employee.class, session);
		// The sweep below runs before any order is read, so offers whose baking has ended already
		// show as READY on this page. The same sweep is copied into every handler of this class
		// and has to be changed in all of them together.
		mav.addObject("employee", employee);
		
		// checken des OvenState und evtl. umbuchen "BAKINGFINISHED" => "READY"
		for (String id : ovenManager.update()) {
			// Only orders in PREPARING are searched. An orderline whose order is in any other
			// state is not marked READY, even if its oven has finished.
			for (Order order : orderManager.findOrdersByOrderState(OrderState.PREPARING)) {
				for (Orderline orderline : order.getIterOrderlines()) {
					// The ids come back as the strings that bakeOffer stored with
					// setBakingofferId, so both sides must use getOrderLineIdString. The READY
					// state is saved through offerCatalog only; the order itself is not updated
					// here.
					if (orderline.getOrderLineIdString().equals(id)) {
						Offer offer = orderline.getOffer();
						offer.setOfferState(OfferState.READY);
						
						// UPDATEN DIESES OFFERS IN DB
						offerCatalog.update(offer);
						
					}
				}
			}
		}
		// The identifier is also kept in the session as "orderId". prepareOffer, bakeOffer,
		// refresh and finishOrderPreparing read it from there, not from a request parameter.
		Order order = orderManager.get(Order.class, orderIdentifier);
		// The baker name is set before the state becomes PREPARING, and openMyOrders relies on
		// that name for every PREPARING order. Opening an order again assigns it to the current
		// employee and runs splitOrderlines once more.
		order.setBakerUserName(employee.getUsername());
		order.setOrderState(OrderState.PREPARING);
		order.splitOrderlines();
		orderManager.update(order);
		// gespeicherte Fassung mit den Ids der neuen Bestellpositionen
		order = orderManager.get(Order.class, orderIdentifier);
		
		// session
		session.setAttribute("orderId", orderIdentifier);
		
		mav.addObject("orderlines", order.getIterOrderlines());
		
		mav.addObject("jspBaker", "templates/prepareOrderView.jsp");
		
		
		String notice = "Zugriff fehlgeschlagen. Ihnen fehlen die Berechtigungen.";
		
		mav.addObject("notice", notice);
		mav.addObject("jspAdmin", "templates/notice.jsp");
		mav.addObject("jspTele", "templates/notice.jsp");
		mav.addObject("jspDelivery", "templates/notice.jsp");
		mav.addObject("jspStore", "templates/notice.jsp");

		mav.setViewName("index");
		
		return mav;
	}

	
	//GET:
	// fortsetzen der Bearbeitung einer Bestellung
	// öffnet Seite, auf der die Bestellung bearbeitet werden kann
	@RequestMapping("/resumeOrder")
	public ModelAndView resumeOrder(
			ModelAndView mav, 
			HttpSession session,
			@RequestParam("orderIdentifier") OrderIdentifier orderIdentifier) {
		
		// holen des eingeloggten Mitarbeiters
		Employee employee = userManager.getUserByToken(Employee.class, session);
		mav.addObject("employee", employee);
		
		// checken des OvenState und evtl. umbuchen "BAKINGFINISHED" => "READY"
		for (String id : ovenManager.update()) {
			for (Order order : orderManager.findOrdersByOrderState(OrderState.PREPARING)) {
				for (Orderline orderline : order.getIterOrderlines()) {
					if (orderline.getOrderLineIdString().equals(id)) {
						Offer offer = orderline.getOffer();
						offer.setOfferState(OfferState.READY);
						
						// UPDATEN DIESES OFFERS IN DB
						offerCatalog.update(offer);
					}
				}
			}
		}
		// Unlike prepareOrder, this changes neither baker, state nor orderlines. It only binds the
		// order to the session again and shows it.
		Order order = orderManager.get(Order.class, orderIdentifier);
		
		// session
		session.setAttribute("orderId", orderIdentifier);
		
		mav.addObject("orderlines", order.getIterOrderlines());
		
		mav.addObject("jspBaker", "templates/prepareOrderView.jsp");
		
		
		String notice = "Zugriff fehlgeschlagen. Ihnen fehlen die Berechtigungen.";
		
		mav.addObject("notice", notice);
		mav.addObject("jspAdmin", "templates/notice.jsp");
		mav.addObject("jspTele", "templates/notice.jsp");
		mav.addObject("jspDelivery", "templates/notice.jsp");
		mav.addObject("jspStore", "templates/notice.jsp");

		mav.setViewName("index");
		
		return mav;
	}
	
	// vorbereiten des offers (ohne Backen)
	@RequestMapping("/prepareOffer")
	public ModelAndView prepareOffer(
			ModelAndView mav, 
			HttpSession session,
			@RequestParam("orderLineIdentifier") long orderlineId) {
		
		// holen des eingeloggten Mitarbeiters
		Employee employee = userManager.getUserByToken(Employee.class, session);
		mav.addObject("employee", employee);
		
		// checken des OvenState und evtl. umbuchen "BAKINGFINISHED" => "READY"
		for (String id : ovenManager.update()) {
			for (Order order : orderManager.findOrdersByOrderState(OrderState.PREPARING)) {
				for (Orderline orderline : order.getIterOrderlines()) {
					if (orderline.getOrderLineIdString().equals(id)) {
						Offer offer = orderline.getOffer();
						offer.setOfferState(OfferState.READY);
						
						// UPDATEN DIESES OFFERS IN DB
						offerCatalog.update(offer);
					}
				}
			}
		}
		
		// ID der Bestellung holen, gespeichert in den Session
		OrderIdentifier orderId = (OrderIdentifier) session.getAttribute("orderId");
		
		// Bestellung holen - aktuellste Version good/ an verschiedenen Stellen ändern die Mitarbeiter zugriff auf die gleiche Bestellung
		Order order = orderManager.get(Order.class, orderId);

		// Orderline erhalten
		Orderline orderline = order.getOrderlineById(orderlineId);
		
		// offer bearbeiten -> übergeben des offers bedeutet vorbereiten
		// Zustand ändern
		// Zutaten aus Stock entfernen, um die tatsächlichen Zutaten anzugeben
		
		Offer editingOffer = orderline.getOffer();
		
		// check ob genug Lebensmittel vorrätig sind (innerhalb der orderline)
		
		
		for (OfferIngredient offeringredient : orderline.getOffer().getIterIngredients()) {
			// existEnoughQuantityOfName returns the string "true" when enough is in stock. Any
			// other value is shown as the missing item. Every ingredient is checked before any
			// stock is removed, so a failed check leaves the stock unchanged.
			String missing = stock.existEnoughQuantityOfName(offeringredient.getName(), offeringredient.getQuantity());
			if (!"true".equals(missing)) {
				mav.addObject("fail", "Konnte nicht fertiggestellt werden, es fehlt: " + missing + ".");
				mav.addObject("jspBaker", "templates/prepareOrderView.jsp");
				mav.addObject("orderlines", order.getIterOrderlines());
				String notice = "Zugriff fehlgeschlagen. Ihnen fehlen die Berechtigungen.";
				mav.addObject("notice", notice);
				mav.addObject("jspAdmin", "templates/notice.jsp");
				mav.addObject("jspTele", "templates/notice.jsp");
				mav.addObject("jspDelivery", "templates/notice.jsp");
				mav.addObject("jspStore", "templates/notice.jsp");
				mav.setViewName("index");
				return mav;
			}
		}
		
		// entferne wareitems (quantity um)
		for (OfferIngredient offeringredient : orderline.getOffer().getIterIngredients()) {
			// Every stock item whose product name equals the ingredient name is decreased by that
			// ingredient's quantity, and the check is repeated for each item. The orderline
			// quantity is not applied, so one call takes the ingredients of a single offer.
			for (WareItem wareitem : stock.find(WareItem.class)) {
				if (wareitem.getProduct().getName().equals(offeringredient.getName())) {
					if (stock.existEnoughQuantityOfName(offeringredient.getName(), offeringredient.getQuantity()).equals("true")) {
						wareitem.decreaseQuantity(new Money(0), offeringredient.getQuantity());
						stock.update(wareitem);
					}
				}
			}
		}


		// Preparing without the oven sets READY at once, and both the order and the offer are
		// saved.
		editingOffer.setOfferState(OfferState.READY);
		orderManager.update(order);
		
		// UPDATEN DIESES OFFERS IN DB
		offerCatalog.update(editingOffer);
		
		mav.addObject("orderlines", order.getIterOrderlines());
		
		
		
		
		// The "fail" key carries success messages too.
		mav.addObject("fail", editingOffer.getName() + " wurde fertiggestellt.");
		
		mav.addObject("jspBaker", "templates/prepareOrderView.jsp");
		
		String notice = "Zugriff fehlgeschlagen. Ihnen fehlen die Berechtigungen.";
		
		mav.addObject("notice", notice);
		mav.addObject("jspAdmin", "templates/notice.jsp");
		mav.addObject("jspTele", "templates/notice.jsp");
		mav.addObject("jspDelivery", "templates/notice.jsp");
		mav.addObject("jspStore", "templates/notice.jsp");

		mav.setViewName("index");
		
		return mav;
	}
	
	// backen des offers
	@RequestMapping("/bakeOffer")
	public ModelAndView bakeOffer(
			ModelAndView mav, 
			HttpSession session,
			@RequestParam("orderLineIdentifier") long orderlineId) {
		
		// holen des eingeloggten Mitarbeiters
		Employee employee = userManager.getUserByToken(Employee.class, session);
		mav.addObject("employee", employee);
		
		// checken des OvenState und evtl. umbuchen "BAKINGFINISHED" => "READY"
		for (String id : ovenManager.update()) {
			for (Order order : orderManager.findOrdersByOrderState(OrderState.PREPARING)) {
				for (Orderline orderline : order.getIterOrderlines()) {
					if (orderline.getOrderLineIdString().equals(id)) {
						Offer offer = orderline.getOffer();
						offer.setOfferState(OfferState.READY);
						
						// UPDATEN DIESES OFFERS IN DB
						offerCatalog.update(offer);
					}
				}
			}
		}
		
		// ID der Bestellung holen, gespeichert in den Session
		OrderIdentifier orderId = (OrderIdentifier) session.getAttribute("orderId");
		
		// Bestellung holen - aktuellste Version good/ an verschiedenen Stellen ändern die Mitarbeiter zugriff auf die gleiche Bestellung
		Order order = orderManager.get(Order.class, orderId);

		// Orderline erhalten
		Orderline orderline = order.getOrderlineById(orderlineId);
		
		// offer bearbeiten -> übergeben des offers bedeutet backen
		// Zustand ändern
		// Zutaten aus Stock entfernen, um die tatsächlichen Zutaten anzugeben
		
		Offer editingOffer = orderline.getOffer();
		
		// Bedingungen:
		/*
		 * - Ofen ist frei
		 * - im Lager vorhanden
		 */
		
		// Check für Ofen
		if (Iterables.isEmpty(ovenManager.findOvensByOvenState(OvenState.AVAILABLE))) {
			mav.addObject("fail", "Es ist kein Ofen verfügbar." );
			
			mav.addObject("jspBaker", "templates/prepareOrderView.jsp");
			
			mav.addObject("orderlines", order.getIterOrderlines());
			
			String notice = "Zugriff fehlgeschlagen. Ihnen fehlen die Berechtigungen.";
			
			mav.addObject("notice", notice);
			mav.addObject("jspAdmin", "templates/notice.jsp");
			mav.addObject("jspTele", "templates/notice.jsp");
			mav.addObject("jspDelivery", "templates/notice.jsp");
			mav.addObject("jspStore", "templates/notice.jsp");

			mav.setViewName("index");
			
			return mav;
		}
		
		// This runs only after a free oven was found, so a request refused for lack of an oven
		// takes nothing from stock.
		for (OfferIngredient offeringredient : orderline.getOffer().getIterIngredients()) {
			String missing = stock.existEnoughQuantityOfName(offeringredient.getName(), offeringredient.getQuantity());
			if (!"true".equals(missing)) {
				mav.addObject("fail", "Konnte nicht gebacken werden, es fehlt: " + missing + ".");
				mav.addObject("jspBaker", "templates/prepareOrderView.jsp");
				mav.addObject("orderlines", order.getIterOrderlines());
				String notice = "Zugriff fehlgeschlagen. Ihnen fehlen die Berechtigungen.";
				mav.addObject("notice", notice);
				mav.addObject("jspAdmin", "templates/notice.jsp");
				mav.addObject("jspTele", "templates/notice.jsp");
				mav.addObject("jspDelivery", "templates/notice.jsp");
				mav.addObject("jspStore", "templates/notice.jsp");
				mav.setViewName("index");
				return mav;
			}
		}
		
		// entferne wareitems (quantity um)
		for (OfferIngredient offeringredient : orderline.getOffer().getIterIngredients()) {
			for (WareItem wareitem : stock.find(WareItem.class)) {
				if (wareitem.getProduct().getName().equals(offeringredient.getName())) {
					if (stock.existEnoughQuantityOfName(offeringredient.getName(), offeringredient.getQuantity()).equals("true")) {
						wareitem.decreaseQuantity(new Money(0), offeringredient.getQuantity());
						stock.update(wareitem);
					}
				}
			}
		}


		// nur der erste freie Ofen wird belegt
		for (Oven oven : ovenManager.findOvensByOvenState(OvenState.AVAILABLE)) {
			// Baking ends 300000 after the start on the TimeManager's clock. The oven keeps the
			// orderline id string, which ovenManager.update later returns once baking is over; the
			// sweep then marks this offer READY. Until a request after that time runs the sweep,
			// the offer stays BAKING. Only the oven and the offer are saved here, not the order.
			oven.bake(timeManager.getDateTime(), timeManager.getDateTime().plus(300000));
			oven.setBakingofferId(orderline.getOrderLineIdString());
			editingOffer.setOfferState(OfferState.BAKING);
			
			// UPDATEN DES OFENS IN DB
			ovenManager.mergeOven(oven);
			// UPDATEN DIESES OFFERS IN DB
			offerCatalog.update(editingOffer);
			
			break;
		}
		
	
		
		mav.addObject("orderlines", order.getIterOrderlines());
		
		mav.addObject("fail", editingOffer.getName() + " wird gebacken.");
		
		mav.addObject("jspBaker", "templates/prepareOrderView.jsp");
		
		String notice = "Zugriff fehlgeschlagen. Ihnen fehlen die Berechtigungen.";
		
		mav.addObject("notice", notice);
		mav.addObject("jspAdmin", "templates/notice.jsp");
		mav.addObject("jspTele", "templates/notice.jsp");
		mav.addObject("jspDelivery", "templates/notice.jsp");
		mav.addObject("jspStore", "templates/notice.jsp");

		mav.setViewName("index");
		
		return mav;
	}
	
	
	
	/**
	 * Meine Bestellungen ansehen
	 */
	// meine Bestellungen anzeigen
	@RequestMapping("/openMyOrders")
	public ModelAndView openMyOrders(ModelAndView mav, HttpSession session) {
		
		Employee employee = userManager.getUserByToken(Employee.class, session);
		mav.addObject("employee", employee);
		
		// checken des OvenState und evtl. umbuchen "BAKINGFINISHED" => "READY"
		for (String id : ovenManager.update()) {
			for (Order order : orderManager.findOrdersByOrderState(OrderState.PREPARING)) {
				for (Orderline orderline : order.getIterOrderlines()) {
					if (orderline.getOrderLineIdString().equals(id)) {
						Offer offer = orderline.getOffer();
						offer.setOfferState(OfferState.READY);
						
						// UPDATEN DIESES OFFERS IN DB
						offerCatalog.update(offer);
					}
				}
			}
		}
		
		boolean existMyOrders = false;
		
		List<Order> myOrders = new LinkedList<Order>();
		
		// Only PREPARING orders assigned to this baker are listed. When none match, existOpenOrder
		// is false and no "orderList" is added, so the view must check the flag first.
		if (!Iterables.isEmpty(orderManager.findOrdersByOrderState(OrderState.PREPARING))) {
			for (Order order : orderManager.findOrdersByOrderState(OrderState.PREPARING)) {
				// prepareOrder sets the baker name before it moves an order into PREPARING, so
				// orders that reached this state through it always have a name to compare.
				if (order.getBakerUserName().equals(employee.getUsername())) {
					myOrders.add(order);
				}
			}
			if (myOrders.isEmpty()) {
				existMyOrders = false;
			}
			else {
				existMyOrders = true;
				
				// wenn es Bestellungen zum anzeigen gibt
				mav.addObject("orderList", myOrders);
			}
		}
		else {
			existMyOrders = false;
		}
		
		
		mav.addObject("existOpenOrder", existMyOrders);
		
		mav.addObject("jspBaker", "templates/bakerMyOrders.jsp");
		
		String notice = "Zugriff fehlgeschlagen. Ihnen fehlen die Berechtigungen.";
		
		mav.addObject("notice", notice);
		mav.addObject("jspTele", "templates/notice.jsp");
		mav.addObject("jspAdmin", "templates/notice.jsp");
		mav.addObject("jspDelivery", "templates/notice.jsp");
		mav.addObject("jspStore", "templates/notice.jsp");

		mav.setViewName("index");
		
		return mav;
	}
	
	/**
	 * Liste der offenen Bestellungen
	 */
	@RequestMapping("/openOrderList")
	public ModelAndView openOrderList(ModelAndView mav, HttpSession session) {
		
		Employee employee = userManager.getUserByToken(Employee.class, session);
		mav.addObject("employee", employee);
		
		// checken des OvenState und evtl. umbuchen "BAKINGFINISHED" => "READY"
		for (String id : ovenManager.update()) {
			for (Order order : orderManager.findOrdersByOrderState(OrderState.PREPARING)) {
				for (Orderline orderline : order.getIterOrderlines()) {
					if (orderline.getOrderLineIdString().equals(id)) {
						Offer offer = orderline.getOffer();
						offer.setOfferState(OfferState.READY);
						
						// UPDATEN DIESES OFFERS IN DB
						offerCatalog.update(offer);
					}
				}
			}
		}
		
		boolean existOrder = false;
		// Only orders in ORDERINGFINISHED are listed. prepareOrder moves an order to PREPARING,
		// which takes it off this list. The query runs a second time below to fill the list.
		existOrder = !Iterables.isEmpty(orderManager.findOrdersByOrderState(OrderState.ORDERINGFINISHED));

		// Wenn es Bestellungen gibt
		if (existOrder) {
			mav.addObject("orderList", orderManager.findOrdersByOrderState(OrderState.ORDERINGFINISHED));
		}

		mav.addObject("existOpenOrder", existOrder);
		
		mav.addObject("jspBaker", "templates/bakerOrderList.jsp");
		
		String notice = "Zugriff fehlgeschlagen. Ihnen fehlen die Berechtigungen.";
		
		mav.addObject("notice", notice);
		mav.addObject("jspTele", "templates/notice.jsp");
		mav.addObject("jspAdmin", "templates/notice.jsp");
		mav.addObject("jspDelivery", "templates/notice.jsp");
		mav.addObject("jspStore", "templates/notice.jsp");

		mav.setViewName("index");
		
		return mav;
	}
	
	/**
	 * Erneuere die Bestellung, die man gerade bearbeitet
	 */
	@RequestMapping("/refresh")
	public ModelAndView refresh(ModelAndView mav, HttpSession session) {
		
		Employee employee = userManager.getUserByToken(Employee.class, session);
		mav.addObject("employee", employee);
		
		// checken des OvenState und evtl. umbuchen "BAKINGFINISHED" => "READY"
		for (String id : ovenManager.update()) {
			for (Order order : orderManager.findOrdersByOrderState(OrderState.PREPARING)) {
				for (Orderline orderline : order.getIterOrderlines()) {
					if (orderline.getOrderLineIdString().equals(id)) {
						Offer offer = orderline.getOffer();
						offer.setOfferState(OfferState.READY);
						
						// UPDATEN DIESES OFFERS IN DB
						offerCatalog.update(offer);
					}
				}
			}
		}
		
		// ID der Bestellung holen, gespeichert in den Session
		OrderIdentifier orderId = (OrderIdentifier) session.getAttribute("orderId");
		
		// Bestellung holen - aktuellste Version good/ an verschiedenen Stellen ändern die Mitarbeiter zugriff auf die gleiche Bestellung
		Order order = orderManager.get(Order.class, orderId);

		// This only reads the session order again, which requires an earlier prepareOrder or
		// resumeOrder to have stored it.
		mav.addObject("orderlines", order.getIterOrderlines());
		
		mav.addObject("jspBaker", "templates/prepareOrderView.jsp");
		
		String notice = "Zugriff fehlgeschlagen. Ihnen fehlen die Berechtigungen.";
		
		mav.addObject("notice", notice);
		mav.addObject("jspAdmin", "templates/notice.jsp");
		mav.addObject("jspTele", "templates/notice.jsp");
		mav.addObject("jspDelivery", "templates/notice.jsp");
		mav.addObject("jspStore", "templates/notice.jsp");

		mav.setViewName("index");
		
		return mav;
	}
	
	
	/**
	 * Bestellung wird fertig bearbeitet
	 * Es wird geprüftet, ob alle Pizzen fertig sind
	 */
	@RequestMapping("/finishOrderPreparing")
	public ModelAndView finishOrderPreparing(ModelAndView mav, HttpSession session) {

		Employee employee = userManager.getUserByToken(Employee.class, session);
		mav.addObject("employee", employee);
		
		// checken des OvenState und evtl. umbuchen "BAKINGFINISHED" => "READY"
		for (String id : ovenManager.update()) {
			for (Order order : orderManager.findOrdersByOrderState(OrderState.PREPARING)) {
				for (Orderline orderline : order.getIterOrderlines()) {
					if (orderline.getOrderLineIdString().equals(id)) {
						Offer offer = orderline.getOffer();
						offer.setOfferState(OfferState.READY);
						
						// UPDATEN DIESES OFFERS IN DB
						offerCatalog.update(offer);
					}
				}
			}
		}
		
		// ID der Bestellung holen, gespeichert in den Session
		OrderIdentifier orderId = (OrderIdentifier) session.getAttribute("orderId");
		
		// Bestellung holen - aktuellste Version good/ an verschiedenen Stellen ändern die Mitarbeiter zugriff auf die gleiche Bestellung
		// (ohne ID in der Session gibt es keine Bestellung)
		Order order = orderId == null ? null : orderManager.get(Order.class, orderId);
		
		// help starts as true, so an order without orderlines counts as finished. The loop stops
		// at the first offer that is not ready.
		boolean help = true;
		
		// wenn order existiert, werden die einzelnen Einträge durchlaufen
		if (order != null) {
			for (Orderline orderline : order.getIterOrderlines()) {
				// An offer still BAKING counts as not ready until a sweep in this or a later
				// request, run after the baking time, marks it READY.
				if (orderline.getOffer().isReady()) {
					help = true;
				}
				else {
					help = false;
					break;
				}
			}
		}
		// wenn order nicht existiert, kann diese nicht geschlossen werden
		else {
			help = false;
			// Without an order in the session, the baker is shown their own order list instead,
			// which runs the sweep once more.
			return openMyOrders(mav, session);
		}
		
		if (help) {
			// PREPARINGFINISHED is the state the seed data gives orders 3 to 5. On this path only
			// jspBaker and notice are set.
			order.setOrderState(OrderState.PREPARINGFINISHED);
			orderManager.update(order);

			// Benachrichtigung, dass die Bestellung fertiggestellt wurde
			mav.addObject("jspBaker", "templates/notice.jsp");
			mav.addObject("notice", "Die Bestellung wurde fertig bearbeitet.");

			mav.setViewName("index");
			return mav;
		}
		
		// The order is read again from the manager for the page, instead of reusing the instance
		// checked above.
		mav.addObject("orderlines", orderManager.get(Order.class, orderId).getIterOrderlines());
		
		mav.addObject("jspBaker", "templates/prepareOrderView.jsp");
		mav.addObject("fail", "Es wurden noch nicht alle Einträge bearbeitet.");
		
		String notice = "Zugriff fehlgeschlagen. Ihnen fehlen die Berechtigungen.";
		
		mav.addObject("notice", notice);
		mav.addObject("jspAdmin", "templates/notice.jsp");
		mav.addObject("jspTele", "templates/notice.jsp");
		mav.addObject("jspDelivery", "templates/notice.jsp");
		mav.addObject("jspStore", "templates/notice.jsp");

		mav.setViewName("index");
		
		return mav;
	}
}
