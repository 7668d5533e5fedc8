/*
 * Handles employee-side customer administration: showing the registration form, creating
 * customers, listing them, editing them and removing them. Every handler resolves the logged-in
 * employee from the session through UserManager and puts it into the model. It fills template
 * slots keyed by role (admin, tele, baker, delivery, store) and renders the shared "index" view.
 * Where the baker, delivery and store slots are set, they point to the notice template with the
 * permission message. Creating and editing reject any field equal to the empty string and show the
 * form again with a "fail" message. Removal first asks OrderManager whether any order still names
 * the customer.
 */
package Pizzaservice.controller;

import Pizzaservice.model.Customer;
import Pizzaservice.model.Employee;
import Pizzaservice.model.Order;
import Pizzaservice.model.OrderManager;
import Pizzaservice.model.UserManager;

import javax.servlet.http.HttpSession;

import org.torbelor.core.user.UserIdentifier;
import org.torbelor.util.Iterables;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

/**
 * Der CustomerController bildet die Controllerklasse für alle Methoden um die Kunden zu verwalten.
 */
@Controller
public class CustomerController {

	/**
	 * Created with new instead of injected; it serves both the session lookup of the employee and
	 * every customer read and write in this controller.
	 */
	private final UserManager userManager = new UserManager();
	
	/**
	 * Used only by removeCustomer, to scan all orders for references to the customer being
	 * removed.
	 */
	private final OrderManager orderManager = new OrderManager();
	
	/**Ermöglicht einem Angestellten einen neuen Kunden zu registrieren*/
	@RequestMapping("/registerCustomer")
	public ModelAndView registerCustomer(ModelAndView mav, HttpSession session) {
		
		// Looks up the employee by the token held in the session; the index view gets it together
		// with one template per role.
		Employee employee = userManager.getUserByToken(Employee.class, session);
		mav.addObject("employee", employee);
		mav.addObject("jspAdmin", "templates/registerCustomer.jsp");
		mav.addObject("jspTele", "templates/registerCustomer.jsp");
		// Text shown by the notice.jsp slots that baker, delivery and store roles receive on this
		// page.
		String notice = "Zugriff fehlgeschlagen. Ihnen fehlen die Berechtigungen.";
		mav.addObject("notice", notice);
		mav.addObject("jspBaker", "templates/notice.jsp");
		mav.addObject("jspDelivery", "templates/notice.jsp");
		mav.addObject("jspStore", "templates/notice.jsp");
		
		mav.setViewName("index");
		
		return mav;
	}
	
	/**Regiestriert einen neuen Kunden mit den Angaben des Angestellten, die aus dem registerCustomer.jsp übermittelt werden*/
	@RequestMapping("/registerNewCustomer")
	public ModelAndView registerNewCustomer(ModelAndView mav, HttpSession session, @RequestParam(value = "registerCustomer_forename") String forename, @RequestParam(value = "registerCustomer_surname") String surname, @RequestParam(value = "registerCustomer_phonenumber") String phonenumber, @RequestParam(value = "registerCustomer_plz") String plz, @RequestParam(value = "registerCustomer_city") String city, @RequestParam(value = "registerCustomer_street") String street) {
		
		Employee employee = userManager.getUserByToken(Employee.class, session);
		mav.addObject("employee", employee);
		
		// Only the empty string is rejected, so a value made only of spaces counts as filled.
		if(!"".equals(forename) && !"".equals(surname) && !"".equals(phonenumber) && !"".equals(plz) && !"".equals(city) && !"".equals(street)){
		
			// The three address parts are joined into one string, e.g. "01069", "Dresden",
			// "Hauptstr. 1" gives "01069, Dresden, Hauptstr. 1". The edit form later sends this
			// back as a single address field.
			String address = plz + ", " + city + ", " + street;
		
			// Surname comes before forename in this call.
			userManager.addCustomer(surname, forename, phonenumber, address);
			
			String notice = forename + " " + surname + " wurde erfolgreich hinzugefügt.";
			
			mav.addObject("jspAdmin", "templates/notice.jsp");
			mav.addObject("jspTele", "templates/notice.jsp");
			mav.addObject("notice", notice);
			
			mav.setViewName("index");
			
			return mav;
			
		}
		else{
			
			// Only the admin and tele slots are set on this path, so the form is shown again with
			// the failure text.
			mav.addObject("fail", "Ihre Angaben waren unvollständig.");
			mav.addObject("jspAdmin", "templates/registerCustomer.jsp");
			mav.addObject("jspTele", "templates/registerCustomer.jsp");
			
			mav.setViewName("index");
			
			return mav;
		}
	}
	
	/**Holt sich alle angemeldeten Kunden aus dem UserManager und liefert diese an die Jsp*/
	@RequestMapping("/customerList")
	public ModelAndView customerList(ModelAndView mav, HttpSession session) {
		
		boolean existCustomer = false;
		
		// The flag lets the list page tell "no customers" apart from a list; the list itself is
		// added to the model only when it is non-empty.
		existCustomer = !Iterables.isEmpty(userManager.find(Customer.class));
		
		if(existCustomer){
			
			mav.addObject("customerList", userManager.find(Customer.class));
			
		}
		
		mav.addObject("existCustomer", existCustomer);
		
		Employee employee = userManager.getUserByToken(Employee.class, session);
		mav.addObject("employee", employee);
		mav.addObject("jspAdmin", "templates/customerList.jsp");
		mav.addObject("jspTele", "templates/customerList.jsp");
		String notice = "Zugriff fehlgeschlagen. Ihnen fehlen die Berechtigungen.";
		mav.addObject("notice", notice);
		mav.addObject("jspBaker", "templates/notice.jsp");
		mav.addObject("jspDelivery", "templates/notice.jsp");
		mav.addObject("jspStore", "templates/notice.jsp");
		
		mav.setViewName("index");
		
		return mav;
	}
	
	/**Nimmt die übermittelte ID eines Kunden und sendet alle relevanten Daten dieses Kunden zur Bearbeitung an die Jsp*/
	@RequestMapping("/editCustomer")
	public ModelAndView editCustomer(ModelAndView mav, HttpSession session, @RequestParam(value= "userIdentifier") UserIdentifier userIdentifier) {
		
		// Spring converts the request parameter to a UserIdentifier; the loaded customer fills the
		// edit form as customerData.
		Customer customerData = userManager.get(Customer.class, userIdentifier);
		
		mav.addObject("customerData", customerData);
		
		Employee employee = userManager.getUserByToken(Employee.class, session);
		mav.addObject("employee", employee);
		mav.addObject("jspAdmin", "templates/editCustomer.jsp");
		mav.addObject("jspTele", "templates/editCustomer.jsp");
		String notice = "Zugriff fehlgeschlagen. Ihnen fehlen die Berechtigungen.";
		mav.addObject("notice", notice);
		mav.addObject("jspBaker", "templates/notice.jsp");
		mav.addObject("jspDelivery", "templates/notice.jsp");
		mav.addObject("jspStore", "templates/notice.jsp");
		
		mav.setViewName("index");
		
		return mav;
	}
	
	/**Nimmt die zur Customer ID bestimmte Customer Entity und aktualisiert die Datne mit den übergebenen Werten*/
	@RequestMapping("/editCurrentCustomer")
	public ModelAndView editCurrentCustomer(ModelAndView mav, HttpSession session, @RequestParam(value = "editCustomer_identifier") UserIdentifier userIdentifier, @RequestParam(value = "editCustomer_forename") String forename, @RequestParam(value = "editCustomer_surname") String surname, @RequestParam(value = "editCustomer_phonenumber") String phonenumber, @RequestParam(value = "editCustomer_address") String address) {
		
		Employee employee = userManager.getUserByToken(Employee.class, session);
		mav.addObject("employee", employee);
		
		// The address is checked only as one whole string here; it is not split into postcode,
		// city and street again.
		if(!"".equals(forename) && !"".equals(surname) && !"".equals(phonenumber) && !"".equals(address)){
			
			// The stored entity is loaded, changed through its setters and then passed to update
			// so the new values are saved.
			Customer editingCustomer = userManager.get(Customer.class, userIdentifier);
		
			editingCustomer.setForename(forename);
			editingCustomer.setSurname(surname);
			editingCustomer.setPhonenumber(phonenumber);
			editingCustomer.setAddress(address);
		
			userManager.update(editingCustomer);
			
			String notice = forename + " " + surname + " wurde erfolgreich bearbeitet.";
			
			mav.addObject("jspAdmin", "templates/notice.jsp");
			mav.addObject("jspTele", "templates/notice.jsp");
			mav.addObject("notice", notice);
			
			mav.setViewName("index");
		
			return mav;
	
		}
		else{
			
			mav.addObject("fail", "Ihre Angaben waren unvollständig.");
			
			// Reloads the stored customer, so the form shows the saved values rather than the
			// rejected input.
			Customer customerData = userManager.get(Customer.class, userIdentifier);
			mav.addObject("customerData", customerData);
			
			mav.addObject("jspAdmin", "templates/editCustomer.jsp");
			mav.addObject("jspTele", "templates/editCustomer.jsp");
			
			mav.setViewName("index");
			
			return mav;
		}
	}
	
	/**Entfernt den Kunden mit der übermittelten ID, sofern er existiert*/
	@RequestMapping("/removeCustomer")
	public ModelAndView removeCustomer(ModelAndView mav, HttpSession session, @RequestParam(value = "userIdentifier") UserIdentifier userIdentifier) {
		
		Employee employee = userManager.getUserByToken(Employee.class, session);
		mav.addObject("employee", employee);
		
		mav.addObject("jspAdmin", "templates/notice.jsp");
		mav.addObject("jspTele", "templates/notice.jsp");
		
		// Ein Kunde, den noch eine Bestellung nennt, wird nicht entfernt.
		boolean ordered = false;
		// Every order is checked and the loop never stops early; |= keeps the flag true once any
		// order matches. Example: with three orders where only the second names this customer, the
		// flag turns true at the second and stays true.
		for (Order order : orderManager.findAllOrders()) {
			ordered |= order.getCustomer().getIdentifier().equals(userIdentifier);
		}
		
		// Removal needs both an existing identifier and no referencing order; either failure leads
		// to the generic failure notice.
		if(userManager.contains(userIdentifier) && !ordered){
			
			// The name is read before removal so the notice can still show it afterwards.
			Customer deleteCustomer = userManager.get(Customer.class, userIdentifier);
		
			String notice = deleteCustomer.getForename() + " " + deleteCustomer.getSurname() + " wurde erfolgreich entfernt.";
		
			mav.addObject("notice", notice);
		
			userManager.remove(userIdentifier);
		}
		else{
			
			// One message covers both an unknown identifier and a customer who still has orders.
			String notice = "Vorgang fehlgeschlagen...";
			
			mav.addObject("notice", notice);
		}
		
		mav.setViewName("index");
		
		return mav;
	}
}
