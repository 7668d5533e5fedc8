/*
 * Runs the delivery employee's workflow in batches of three orders, passing order identifiers
 * between requests through session attributes. openPreparedOrders offers up to three deliverable
 * orders and stores their identifiers as "deliverOrderIdentifiers". deliverOrders consumes that
 * list: it marks each order DELIVERING under the employee's username, gives the customer a fresh
 * TAN, and builds a bill PDF per order plus one address sheet, each opened on the host desktop.
 * openMyDeliveredOrders lists the employee's DELIVERING orders and stores their identifiers as
 * "openOrderIds", which cancelOrderDelivery or finishOrderDelivery then set to CANCELED or
 * COMPLETED. Each action clears its attribute after use and falls back to the matching overview
 * when the attribute is missing, so an overview must be shown before its action.
 */
package Pizzaservice.controller;

import Pizzaservice.model.CreatePdf;
import Pizzaservice.model.Customer;
import Pizzaservice.model.Employee;
import Pizzaservice.model.Generator;
import Pizzaservice.model.Order;
import Pizzaservice.model.OrderManager;
import Pizzaservice.model.OrderState;
import Pizzaservice.model.UserManager;

import com.itextpdf.text.DocumentException;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.http.HttpSession;

import org.torbelor.core.order.OrderIdentifier;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

/**
 * Die DeliveryController bildet die Controllerklasse für alle Methoden der Pizzaboten um Bestellungen zu verwalten.
 */
@Controller
public class DeliveryController {

	/**
	 * Created with new, not injected; used for the session lookup of the employee and for reading
	 * and updating customers.
	 */
	private final UserManager userManager = new UserManager();
	
	/**
	 * Source and store of all order reads and state changes in this controller.
	 */
	private final OrderManager orderManager = new OrderManager();
	
	/**Ermöglicht dem Boten die ausgewählten Bestellungen auszuliefern*/
	@RequestMapping("/deliverOrders")
	public ModelAndView deliverOrders(ModelAndView mav, HttpSession session) {
		
		Employee employee = userManager.getUserByToken(Employee.class , session);
		mav.addObject("employee", employee);
		
		// The cast is unchecked; the list is the one openPreparedOrders put into the session. It
		// is null if that page was not shown or the batch was already delivered.
		List<OrderIdentifier> deliverOrderIdentifier = (List<OrderIdentifier>) session.getAttribute("deliverOrderIdentifiers");
		if (deliverOrderIdentifier == null) {
			// Falling back to the overview also stores a new batch in the session when enough
			// orders are waiting.
			return openPreparedOrders(mav, session);
		}
		
		List<Order> ordersDelivery = new LinkedList<Order>();
		
		for(OrderIdentifier orderId: deliverOrderIdentifier){
			
			CreatePdf cp = new CreatePdf();
			Generator generator = new Generator();
			
			// The generated number becomes a string that is both stored on the customer and
			// printed on that order's bill, so both carry the same value.
			String newTAN = String.valueOf(generator.generateTAN());
			
			Order order = orderManager.get(Order.class, orderId);
			// The username and DELIVERING state set here are exactly what openMyDeliveredOrders
			// and openPreparedOrders filter on.
			order.setDeliveryboyUserName(employee.getUsername());
			order.setOrderState(OrderState.DELIVERING);
			orderManager.update(order);
			
			ordersDelivery.add(order);
			
			Customer customer = order.getCustomer();
			// The customer is fetched again by forename, surname and phone number, and the TAN is
			// written to that stored entity.
			Customer editingCustomer = userManager.get(Customer.class, userManager.getIdByCustomerData(customer.getForename(), customer.getSurname(), customer.getPhonenumber()));
			editingCustomer.setEmplPassword(newTAN);
			userManager.update(editingCustomer);
			
			// Holds the path returned by createSingleBill, which the next block opens.
			String openPath = "";
			
			try {				
				openPath = cp.createSingleBill(order, newTAN);
			} catch (DocumentException | IOException e) {
				
				e.printStackTrace();
			}
			
			try {
				// java.awt.Desktop opens the file with the default application of the machine
				// running the server, once per order in the batch.
				Desktop.getDesktop().open(new File(openPath));
			} catch (IOException e) {
				
				e.printStackTrace();
			}
		}
		// ausgeliefert: ein zweites Absenden liefert nicht noch einmal aus
		session.setAttribute("deliverOrderIdentifiers", null);
		
		String openpath = "";
		
		try {
			CreatePdf cp = new CreatePdf();
			// One address sheet covers all orders collected in the loop above.
			openpath = cp.createDeliveryAddressWriteout(ordersDelivery);
		} catch (DocumentException | IOException e) {
			
			e.printStackTrace();
		}
		
		try {
			Desktop.getDesktop().open(new File(openpath));
		} catch (IOException e) {
			
			e.printStackTrace();
		}
		
		// The "fail" key carries an informational message here, not an error.
		mav.addObject("fail", "Rechnungen werden generiert...");
		mav.addObject("jspDelivery", "templates/deliverInfos.jsp");
		mav.addObject("notice", "Zugriff fehlgeschlagen. Ihnen fehlen die Berechtigungen.");
		mav.addObject("jspAdmin", "templates/notice.jsp");
		mav.addObject("jspTele", "templates/notice.jsp");
		mav.addObject("jspBaker", "templates/notice.jsp");
		mav.addObject("jspStore", "templates/notice.jsp");
		
		mav.setViewName("index");
		
		return mav;
	}
	
	/**Öffnet die zur Bearbeitung durch den Boten übermittelten Bestellungen*/
	@RequestMapping("/openMyDeliveredOrders")
	public ModelAndView openMyDeliveredOrders(ModelAndView mav, HttpSession session) {
		
		Employee employee = userManager.getUserByToken(Employee.class , session);
		mav.addObject("employee", employee);
		
		boolean existOpenDelivery = false;
		
		List<Order> openOrders = new LinkedList<Order>();
		
		// Keeps only DELIVERING orders whose delivery username equals the logged-in employee's
		// username.
		for(Order order: orderManager.findOrdersByOrderState(OrderState.DELIVERING)){
			if(order.getDeliveryboyUserName().equals(employee.getUsername())){
				openOrders.add(order);
			}
		}
		
		// The threshold matches the batch size of three set in openPreparedOrders; with two or
		// fewer of the employee's orders in delivery, nothing is listed and no identifiers are
		// stored.
		if(openOrders.size() >= 3){
			
			existOpenDelivery = true;
			mav.addObject("orderList", openOrders);
			
			List<OrderIdentifier> openOrderIds = new LinkedList<OrderIdentifier>();
			for(Order order: openOrders){
				openOrderIds.add(order.getIdentifier());
			}
			
			// cancelOrderDelivery and finishOrderDelivery read this list to know which orders to
			// change.
			session.setAttribute("openOrderIds", openOrderIds);
			
		}
		else{
			existOpenDelivery = false;
		}
		
		mav.addObject("existOpenDelivery", existOpenDelivery);
		mav.addObject("jspDelivery", "templates/deliverMyOrders.jsp");
		String notice = "Zugriff fehlgeschlagen. Ihnen fehlen die Berechtigungen.";
		mav.addObject("notice", notice);
		mav.addObject("jspTele", "templates/notice.jsp");
		mav.addObject("jspAdmin", "templates/notice.jsp");
		mav.addObject("jspBaker", "templates/notice.jsp");
		mav.addObject("jspStore", "templates/notice.jsp");
		
		mav.setViewName("index");
		
		return mav;
	}
	
	/**Bricht die von dem Boten ausgewählten Bestellungen ab*/
	@RequestMapping("/cancelOrderDelivery")
	public ModelAndView cancelOrderDelivery(ModelAndView mav, HttpSession session) {
		
		Employee employee = userManager.getUserByToken(Employee.class , session);
		mav.addObject("employee", employee);
		
		// Same unchecked cast; null means the overview was not shown or this batch was already
		// handled.
		List<OrderIdentifier> openOrderIds = (List<OrderIdentifier>) session.getAttribute("openOrderIds");
		if (openOrderIds == null) {
			return openMyDeliveredOrders(mav, session);
		}
		
		for(OrderIdentifier orderId: openOrderIds){
			Order order = orderManager.get(Order.class, orderId);
			// Both usernames are cleared, so the order no longer shows up under any baker or
			// delivery employee.
			order.setBakerUserName("");
			order.setDeliveryboyUserName("");
			order.setOrderState(OrderState.CANCELED);
			orderManager.update(order);
		}
		
		// Cleared so a repeated submit falls back to the overview instead of changing the orders
		// again.
		session.setAttribute("openOrderIds", null);
		
		mav.addObject("jspDelivery", "templates/notice.jsp");
		mav.addObject("notice", "Die Bestellung wurde abgebrochen.");
		
		mav.setViewName("index");
		
		return mav;
	}
	
	/**Schließt die von dem Boten ausgewählten Bestellungen ab*/
	@RequestMapping("/finishOrderDelivery")
	public ModelAndView finishOrderDelivery(ModelAndView mav, HttpSession session) {
		
		Employee employee = userManager.getUserByToken(Employee.class , session);
		mav.addObject("employee", employee);
		
		List<OrderIdentifier> openOrderIds = (List<OrderIdentifier>) session.getAttribute("openOrderIds");
		if (openOrderIds == null) {
			return openMyDeliveredOrders(mav, session);
		}
		
		for(OrderIdentifier orderId: openOrderIds){
			Order order = orderManager.get(Order.class, orderId);
			order.setBakerUserName("");
			order.setDeliveryboyUserName("");
			// Same clearing as cancel, but the final state is COMPLETED.
			order.setOrderState(OrderState.COMPLETED);
			orderManager.update(order);
		}
		
		session.setAttribute("openOrderIds", null);
		
		mav.addObject("jspDelivery", "templates/notice.jsp");
		mav.addObject("notice", "Die Bestellung wurde abgeschlossen.");
		mav.setViewName("index");
		
		return mav;
	}
	
	/**Geht in die Übersicht der Bestellungen, die für die Auslieferung anstehen*/
	@RequestMapping("/openPreparedOrders")
	public ModelAndView openPreparedOrders(ModelAndView mav, HttpSession session) {
		
		Employee employee = userManager.getUserByToken(Employee.class , session);
		mav.addObject("employee", employee);
		
		boolean existOrder = false;
		boolean activeDelivery = false;
		
		List<Order> openOrders = new LinkedList<Order>();
		
		for(Order order: orderManager.findOrdersByOrderState(OrderState.DELIVERING)){
			if(order.getDeliveryboyUserName().equals(employee.getUsername())){
				openOrders.add(order);
			}
		}
		
		// An employee who already has three or more orders in delivery is offered no new batch.
		if(openOrders.size() >= 3){
			activeDelivery = true;
			existOrder = false;
		}
		else{
			activeDelivery = false;
			existOrder = false;
			// A batch is offered only when at least three orders are waiting. Example: with five
			// waiting, the loop stops once it holds three; with two waiting, nothing is offered.
			if(orderManager.findOrdersToDeliver().size() >= 3){
				existOrder = true;
				
				List<Order> deliverOrders = new LinkedList<Order>();
				
				for(Order order: orderManager.findOrdersToDeliver()){
					deliverOrders.add(order);
					if(deliverOrders.size() == 3){
						break;
					}
				}
				
				mav.addObject("orderList", deliverOrders);
				
				List<OrderIdentifier> deliverOrderIdentifier = new LinkedList<OrderIdentifier>();
				for(Order order: deliverOrders){
					deliverOrderIdentifier.add(order.getIdentifier());
				}
				
				// This is the list deliverOrders later reads from the session.
				session.setAttribute("deliverOrderIdentifiers", deliverOrderIdentifier);
			}
			else{
				existOrder = false;
			}
		}
		
		// The model key is "existOpenOrder", unlike the local variable name.
		mav.addObject("existOpenOrder", existOrder);
		mav.addObject("activeDelivery", activeDelivery);
		mav.addObject("jspDelivery", "templates/deliverOrderList.jsp");
		String notice = "Zugriff fehlgeschlagen. Ihnen fehlen die Berechtigungen.";
		mav.addObject("notice", notice);
		mav.addObject("jspTele", "templates/notice.jsp");
		mav.addObject("jspAdmin", "templates/notice.jsp");
		mav.addObject("jspBaker", "templates/notice.jsp");
		mav.addObject("jspStore", "templates/notice.jsp");
		
		mav.setViewName("index");
		
		return mav;
	}
}
