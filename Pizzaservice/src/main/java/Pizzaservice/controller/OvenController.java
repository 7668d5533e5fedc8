/*
 * Spring MVC controller for the oven pages of the shared "index" view: it shows the add-oven form,
 * adds ovens, activates and deactivates them, removes the last oven and lists all ovens. Every
 * handler first loads the session's Employee. It then runs the same sync step: the ids returned by
 * ovenManager.update() are matched against the orderlines of PREPARING orders, and each matching
 * offer is marked READY and saved through offerCatalog. The handler then fills the model with
 * "jspBaker" as the working template. In most handlers the other role keys point to notice.jsp
 * with an access-denied notice. The managers are created in the constructor and shared by all
 * requests to this controller instance.
 */
package Pizzaservice.controller;

import Pizzaservice.model.Employee;
import Pizzaservice.model.Offer;
import Pizzaservice.model.OfferCatalog;
import Pizzaservice.model.OfferState;
import Pizzaservice.model.Order;
import Pizzaservice.model.OrderManager;
import Pizzaservice.model.OrderState;
import Pizzaservice.model.Orderline;
import Pizzaservice.model.Oven;
import Pizzaservice.model.OvenManager;
import Pizzaservice.model.OvenState;
import Pizzaservice.model.UserManager;

import java.util.List;

import javax.servlet.http.HttpSession;

import org.torbelor.util.Iterables;
import org.torbelor.util.SalespointIdentifier;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

/**
 * The Class OvenController.
 */
@Controller
public class OvenController {
	
	/** The user manager. */
	private final UserManager userManager;
	
	/** The oven manager. */
	private final OvenManager ovenManager;
	
	/** The order manager. */
	private final OrderManager orderManager;
	
	/** The offer catalog, which stores the offers' states. */
	private final OfferCatalog offerCatalog;
	
	/**
	 * Instantiates a new oven controller.
	 */
	public OvenController() {
		// The managers are built here with plain constructors rather than injected, so every
		// handler in this controller works through these same four instances.
		this.userManager = new UserManager();
		this.ovenManager = new OvenManager();
		this.orderManager = new OrderManager();
		this.offerCatalog = new OfferCatalog();
	}
	
	/**
	 * Shows the form for adding an oven.
	 *
	 * @param mav the mav
	 * @param session the session
	 * @return the model and view
	 */
	@RequestMapping("/addOven")
	public ModelAndView addOven(ModelAndView mav, HttpSession session) {
		// The Employee found through the session token goes into the model under "employee" so the
		// index view can choose which role template to show.
		Employee employee = userManager.getUserByToken(Employee.class, session);
		mav.addObject("employee", employee);
		
		// Updates the oven status
		List<String> finishedIds = ovenManager.update();
		// For each finished id, the PREPARING orders are fetched again and every orderline is
		// scanned. An empty finishedIds list skips the loop, and an id that matches no orderline
		// changes nothing.
		for (String id : finishedIds) {
			List<Order> orderList = orderManager.findOrdersByOrderState(OrderState.PREPARING);
			for (Order order : orderList) {
				for (Orderline orderline : order.getIterOrderlines()) {
					// Only the orderline whose id string equals the finished id has its offer
					// switched to READY. offerCatalog.update then stores the changed state so that
					// other pages see it.
					if (orderline.getOrderLineIdString().equals(id)) {
						Offer offer = orderline.getOffer();
						offer.setOfferState(OfferState.READY);
						offerCatalog.update(offer);
					}
				}
			}
		}
		// The suggested name is one past the current oven count: with 3 ovens the form is
		// prefilled with "Ofen Nr.4" and the state "Deaktiviert".
		mav.addObject("ovenName", "Ofen Nr." + String.valueOf(ovenManager.getOvenCount()+1));
		mav.addObject("ovenState", "Deaktiviert");

		//set Jsps
		mav.addObject("jspBaker", "templates/addOven.jsp");
		// Only the baker gets the real page. The admin, telephone, delivery and store role keys
		// all point to notice.jsp, which shows this access-denied text.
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
	 * Adds the new oven.
	 *
	 * @param mav the mav
	 * @param session the session
	 * @param ovenName the oven name
	 * @param ovenState the oven state
	 * @return the model and view
	 */
	@RequestMapping("/addNewOven")
	public ModelAndView addNewOven(ModelAndView mav, HttpSession session, @RequestParam(value = "addOven_name") String ovenName, @RequestParam(value = "addOven_ovenstate") String ovenState ) {
		
		Employee employee = userManager.getUserByToken(Employee.class, session);
		mav.addObject("employee", employee);

		// Updates the oven status
		List<String> finishedIds = ovenManager.update();
		for (String id : finishedIds) {
			List<Order> orderList = orderManager.findOrdersByOrderState(OrderState.PREPARING);
			for (Order order : orderList) {
				for (Orderline orderline : order.getIterOrderlines()) {
					if (orderline.getOrderLineIdString().equals(id)) {
						Offer offer = orderline.getOffer();
						offer.setOfferState(OfferState.READY);
						offerCatalog.update(offer);
					}
				}
			}
		}
 
		// Both request parameters must be non-empty, but only ovenName is passed to addOven;
		// ovenState is only checked. Because both @RequestParam values are required by default,
		// Spring rejects a request that omits either one before this method runs.
		if (!"".equals(ovenName) && !"".equals(ovenState)) {
			ovenManager.addOven(ovenName);
			//set Jsps
			mav.addObject("jspBaker", "templates/notice.jsp");
			// On success the baker sees notice.jsp with a confirmation. On failure the form is
			// shown again with a "fail" message, and no role keys besides jspBaker are set in
			// either branch.
			mav.addObject("notice", ovenName + " wurde erfolgreich hinzugef\u00fcgt.");
		} else {
			//set Jsps
			mav.addObject("jspBaker", "templates/addOven.jsp");
			mav.addObject("fail", "Ihre Angaben waren unvollst\u00e4ndig.");
		}
				
		//Rückkehr zur Index
		mav.setViewName("index");
		return mav;
	}
	
	/**
	 * Activate oven.
	 *
	 * @param mav the mav
	 * @param session the session
	 * @param ovenId the oven id
	 * @return the model and view
	 */
	@RequestMapping("/activateOven")
	public ModelAndView activateOven(ModelAndView mav, HttpSession session, @RequestParam(value = "ovenId") SalespointIdentifier ovenId) {
		Employee employee = userManager.getUserByToken(Employee.class, session);
		mav.addObject("employee", employee);
		// Updates the oven status
		List<String> finishedIds = ovenManager.update();
		for (String id : finishedIds) {
			List<Order> orderList = orderManager.findOrdersByOrderState(OrderState.PREPARING);
			for (Order order : orderList) {
				for (Orderline orderline : order.getIterOrderlines()) {
					if (orderline.getOrderLineIdString().equals(id)) {
						Offer offer = orderline.getOffer();
						offer.setOfferState(OfferState.READY);
						offerCatalog.update(offer);
					}
				}
			}
		}
		
		// Activation works only from DEACTIVATED. AVAILABLE reports that the oven is already
		// active, and any other state reports failure without changing the oven.
		Oven oven = ovenManager.getOvenById(ovenId);
		if (oven.isDeactivated()) {
			oven.setOvenState(OvenState.AVAILABLE);
			// mergeOven stores the state change. It runs before ovenList below, so the rebuilt
			// list already shows the oven as available.
			ovenManager.mergeOven(oven);
			mav.addObject("info", oven.getOvenName() + " wurde aktiviert.");
		} else if (oven.isAvailable()) {
			mav.addObject("info", oven.getOvenName() + " ist bereits aktiviert.");
		} else {
			mav.addObject("info", oven.getOvenName() + " konnte nicht aktiviert werden.");
		}

		//set Jsps
		mav.addObject("jspBaker", "templates/ovenList.jsp");
		String notice = "Zugriff fehlgeschlagen. Ihnen fehlen die Berechtigungen.";
		mav.addObject("notice", notice);
		mav.addObject("jspAdmin", "templates/notice.jsp");
		mav.addObject("jspTele", "templates/notice.jsp");
		mav.addObject("jspDelivery", "templates/notice.jsp");
		mav.addObject("jspStore", "templates/notice.jsp");
		// ovenList runs the sync step again, adds "ovenList" and "existOven", and resets the role
		// templates. The "info" message added above stays in the same model.
		ovenList(mav, session);
		mav.setViewName("index");
		return mav;
	}
	
	/**
	 * Deactivate oven.
	 *
	 * @param mav the mav
	 * @param session the session
	 * @param ovenId the oven id
	 * @return the model and view
	 */
	@RequestMapping("/deactivateOven")
	public ModelAndView deactivateOven(ModelAndView mav, HttpSession session, @RequestParam(value = "ovenId") SalespointIdentifier ovenId) {
		Employee employee = userManager.getUserByToken(Employee.class, session);
		mav.addObject("employee", employee);
		// Updates the oven status
		List<String> finishedIds = ovenManager.update();
		for (String id : finishedIds) {
			List<Order> orderList = orderManager.findOrdersByOrderState(OrderState.PREPARING);
			for (Order order : orderList) {
				for (Orderline orderline : order.getIterOrderlines()) {
					if (orderline.getOrderLineIdString().equals(id)) {
						Offer offer = orderline.getOffer();
						offer.setOfferState(OfferState.READY);
						offerCatalog.update(offer);
					}
				}
			}
		}
		
		Oven oven = ovenManager.getOvenById(ovenId);
		// This is the mirror of activation: only an AVAILABLE oven becomes DEACTIVATED. Any state
		// other than AVAILABLE or DEACTIVATED yields the could-not-deactivate message.
		if (oven.isAvailable()) {
			oven.setOvenState(OvenState.DEACTIVATED);
			ovenManager.mergeOven(oven);
			mav.addObject("info", oven.getOvenName() + " wurde deaktiviert.");
		} else if (oven.isDeactivated()) {
			mav.addObject("info", oven.getOvenName() + " ist bereits deaktiviert.");
		} else {
			mav.addObject("info", oven.getOvenName() + " konnte nicht deaktiviert werden.");
		}

		//set Jsps
		mav.addObject("jspBaker", "templates/ovenList.jsp");		
		String notice = "Zugriff fehlgeschlagen. Ihnen fehlen die Berechtigungen.";
		mav.addObject("notice", notice);
		mav.addObject("jspAdmin", "templates/notice.jsp");
		mav.addObject("jspTele", "templates/notice.jsp");
		mav.addObject("jspDelivery", "templates/notice.jsp");
		mav.addObject("jspStore", "templates/notice.jsp");
		
		ovenList(mav, session);

		mav.setViewName("index");
		return mav;
	}
	
	/**
	 * Removes the last oven if it is deactivated.
	 *
	 * @param mav the mav
	 * @param session the session
	 * @param ovenId the oven id
	 * @return the model and view
	 */
	@RequestMapping("/removeOven")
	public ModelAndView removeOven(ModelAndView mav, HttpSession session, @RequestParam(value = "ovenId") SalespointIdentifier ovenId) {
		Employee employee = userManager.getUserByToken(Employee.class, session);
		mav.addObject("employee", employee);
		// Updates the oven status
		List<String> finishedIds = ovenManager.update();
		for (String id : finishedIds) {
			List<Order> orderList = orderManager.findOrdersByOrderState(OrderState.PREPARING);
			for (Order order : orderList) {
				for (Orderline orderline : order.getIterOrderlines()) {
					if (orderline.getOrderLineIdString().equals(id)) {
						Offer offer = orderline.getOffer();
						offer.setOfferState(OfferState.READY);
						offerCatalog.update(offer);
					}
				}
			}
		}
		
		// The oven chosen for removal always comes from getLastOvenId, so only the newest oven can
		// be removed, and only while it is deactivated.
		Oven oven = ovenManager.getOvenById(ovenManager.getLastOvenId());

		if (oven.isDeactivated()) {
			// After a removal, the baker sees notice.jsp and the method returns early. The other
			// role template keys are not set on this path.
			ovenManager.removeOven(oven);
			mav.addObject("notice", oven.getOvenName() + " wurde entfernt.");
			mav.addObject("jspBaker", "templates/notice.jsp");
			mav.setViewName("index");
			return mav;
		} else {
			// When removal fails, the oven list is rebuilt inline instead of calling ovenList, so
			// the sync step runs only once on this path.
			mav.addObject("info", oven.getOvenName() + " konnte nicht entfernt werden.");
	
			//set Jsps
			mav.addObject("jspBaker", "templates/ovenList.jsp");		
						
			boolean existOven = false;
			// The existOven flag lets the view tell "no ovens" apart from a missing list.
			// "ovenList" is added only when at least one oven exists.
			existOven = !Iterables.isEmpty(ovenManager.findAllOvens());
			
			if (existOven) {
				mav.addObject("ovenList", ovenManager.findAllOvens());
			}
			mav.addObject("existOven", existOven);
	
			mav.setViewName("index");
			return mav;
		}
	}
	
	/**
	 * Oven list.
	 *
	 * @param mav the mav
	 * @param session the session
	 * @return the model and view
	 */
	@RequestMapping("/ovenList")
	public ModelAndView ovenList(ModelAndView mav, HttpSession session) {
		// This handler is reached directly through "/ovenList" and is also called at the end of
		// activateOven and deactivateOven to fill the same model.
		Employee employee = userManager.getUserByToken(Employee.class, session);
		mav.addObject("employee", employee);
		// Updates the oven status
		List<String> finishedIds = ovenManager.update();
		for (String id : finishedIds) {
			List<Order> orderList = orderManager.findOrdersByOrderState(OrderState.PREPARING);
			for (Order order : orderList) {
				for (Orderline orderline : order.getIterOrderlines()) {
					if (orderline.getOrderLineIdString().equals(id)) {
						Offer offer = orderline.getOffer();
						offer.setOfferState(OfferState.READY);
						offerCatalog.update(offer);
					}
				}
			}
		}
		
		boolean existOven = false;
		// findAllOvens is called once for the emptiness check and again for the model. With no
		// ovens, only existOven=false is added.
		existOven = !Iterables.isEmpty(ovenManager.findAllOvens());
		
		if (existOven) {
			mav.addObject("ovenList", ovenManager.findAllOvens());
		}
		mav.addObject("existOven", existOven);

		//set Jsps
		mav.addObject("jspBaker", "templates/ovenList.jsp");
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
