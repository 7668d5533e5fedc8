/*
 * Drives each role's workflow through the real Spring MVC configuration with MockMvc. A test logs
 * in, posts form parameters to controller URLs, then checks the returned model and the state read
 * back through the model managers. The helpers build on each other: login gives a session,
 * startOrder registers a customer and checks its TAN to open a basket in that session, and
 * finishedOrder fills and finalizes that basket. Messages arrive as model attributes such as
 * notice, fail, info and loginfail. All tests share the seeded data, so several use unique
 * customer forenames and restore what they change, notably the clock offset.
 */
package Pizzaservice.controller;

import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.context.junit.jupiter.web.SpringJUnitWebConfig;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;
import org.torbelor.core.user.UserIdentifier;

import Pizzaservice.model.*;

/**
 * Each job of the Pizzaservice through its controllers, as the Spring configuration joins them,
 * on the data that PizzaShop seeds.
 */
@SpringJUnitWebConfig(locations = "file:src/main/webapp/WEB-INF/pizzaservice-servlet.xml")
class PizzaserviceWebTest {

	private MockMvc mvc;

	@BeforeEach
	void setUp(WebApplicationContext context) {
		// Rebuilt before every test, so no MockMvc state carries over; only the MockHttpSession a
		// test passes keeps login and basket state.
		mvc = MockMvcBuilders.webAppContextSetup(context).build();
	}

	private MockHttpSession login(String username) throws Exception {
		MockHttpSession session = new MockHttpSession();
		// The seeded employees used here all have the password "123". The login outcome is not
		// checked here.
		call(session, "/login", "login_username", username, "login_password", "123");
		return session;
	}

	/** Posts the parameters (name, value, ...) and gives back the model. */
	private Map<String, Object> call(MockHttpSession session, String url, String... parameters) throws Exception {
		MockHttpServletRequestBuilder request = post(url).session(session);
		// Parameters are read as name/value pairs; an odd count fails at parameters[i + 1] with an
		// index exception.
		for (int i = 0; i < parameters.length; i += 2) {
			request.param(parameters[i], parameters[i + 1]);
		}
		// Any status other than 200 fails the test, so redirecting endpoints such as logout are
		// performed with mvc directly.
		return mvc.perform(request).andExpect(status().isOk()).andReturn().getModelAndView().getModel();
	}

	/**
	 * The cast is unchecked: T is whatever the caller names, and a wrong choice fails only when an
	 * element is used.
	 */
	private static <T> List<T> list(Object iterable) {
		List<T> list = new ArrayList<T>();
		((Iterable<T>) iterable).forEach(list::add);
		return list;
	}

	private static Customer customer(String forename) {
		UserManager userManager = new UserManager();
		// Customers made by startOrder all share the surname "Neu" and the phone "0351", so the
		// forename alone must be unique across tests.
		return userManager.get(Customer.class, userManager.getIdByCustomerData(forename, "Neu", "0351"));
	}

	/** Opens a basket for a new customer, as a Telefonist does. */
	private MockHttpSession startOrder(String forename) throws Exception {
		// Hans is the seeded employee who registers customers and takes orders.
		MockHttpSession session = login("Hans");
		call(session, "/registerNewCustomer", "registerCustomer_forename", forename, "registerCustomer_surname", "Neu",
				"registerCustomer_phonenumber", "0351", "registerCustomer_plz", "01067", "registerCustomer_city", "Dresden",
				"registerCustomer_street", "Hauptstraße 1");
		call(session, "/checkCustomerData", "checkCustomer_forename", forename, "checkCustomer_surname", "Neu",
				"checkCustomer_phonenumber", "0351", "checkCustomer_tan", customer(forename).getEmplPassword());
		return session;
	}

	private Order finishedOrder(String forename) throws Exception {
		MockHttpSession session = startOrder(forename);
		// Two Hawaii pizzas and one preset salad make up the order, which the baker test expects
		// to become three lines after preparing.
		call(session, "/addPizzaPreset", "pizzatab_pizzapreset", "Pizza Hawaii", "pizzatab_preset_count", "2");
		call(session, "/addSaladPreset", "saladtab_saladpreset", "Salat mit Thunfisch", "saladtab_preset_count", "1");
		call(session, "/finalizeOrder");
		// Finds the stored order by the customer's forename; if none matches, null is returned.
		for (Order order : new OrderManager().findAllOrders()) {
			if (order.getCustomer().getForename().equals(forename)) {
				return order;
			}
		}
		return null;
	}

	@Test
	void employeeLogsInAndOut() throws Exception {
		MockHttpSession session = new MockHttpSession();
		// An unknown username and a wrong password produce different messages.
		assertEquals("Ihr Benutzername ist falsch. Versuchen Sie es erneut.",
				call(session, "/login", "login_username", "Nobody", "login_password", "123").get("loginfail"));
		assertEquals("Ihr Passwort ist falsch. Versuchen Sie es erneut.",
				call(session, "/login", "login_username", "Boss", "login_password", "321").get("loginfail"));
		// Empty fields produce no failure message.
		assertNull(call(session, "/login", "login_username", "", "login_password", "").get("loginfail"));
		// A GET to /login is rejected with 405, so login works only by POST.
		mvc.perform(get("/login").param("login_username", "Boss").param("login_password", "123"))
				.andExpect(status().isMethodNotAllowed());
		// An anonymous session shows no employee on the start page.
		assertNull(call(session, "/").get("employee"));

		session = login("Lukas");
		// Lukas carries the Bäcker capability.
		assertEquals("Bäcker", ((Employee) call(session, "/").get("employee")).getEmplCapability());
		// Logout answers with a redirect, so it bypasses call, which demands 200; afterwards the
		// session shows no employee.
		mvc.perform(get("/logout").session(session)).andExpect(status().is3xxRedirection());
		assertNull(call(session, "/").get("employee"));
	}

	@Test
	void administratorManagesEmployees() throws Exception {
		MockHttpSession session = login("Boss");
		// The same name/value array is posted several times; the edit array below is changed by
		// index.
		String[] jörg = { "registerEmployee_username", "Jörg", "registerEmployee_password", "pw", "registerEmployee_capability",
				"Bäcker", "registerEmployee_forename", "Jörg", "registerEmployee_surname", "Groß", "registerEmployee_phonenumber", "1" };
		MockHttpSession baker = login("Lukas");
		// A baker lacks the capability to register employees and gets a notice instead.
		assertEquals("Zugriff fehlgeschlagen. Ihnen fehlen die Berechtigungen.", call(baker, "/registerNewEmployee", jörg).get("notice"));
		// The anonymous result is unchecked, but the success on the next line shows that neither
		// this post nor the baker's added Jörg.
		call(new MockHttpSession(), "/registerNewEmployee", jörg);
		assertEquals("Jörg Groß wurde erfolgreich hinzugefügt.", call(session, "/registerNewEmployee", jörg).get("notice"));
		// Posting the same username again fails as taken.
		assertEquals("Benutzername ist bereits vergeben.", call(session, "/registerNewEmployee", jörg).get("fail"));
		Employee stored = null;
		for (Employee employee : PizzaserviceWebTest.<Employee>list(call(session, "/employeeList").get("employeeList"))) {
			if (employee.getUsername().equals("Jörg")) {
				stored = employee;
			}
		}
		assertEquals("Bäcker", stored.getEmplCapability());

		String id = stored.getIdentifier().toString();
		String[] edit = { "editEmployee_identifier", id, "editEmployee_username", "Hans", "editEmployee_password", "neu",
				"editEmployee_oldcapability", "Bäcker", "editEmployee_capability", "Lieferbote", "editEmployee_forename", "Jörg",
				"editEmployee_surname", "Groß", "editEmployee_phonenumber", "2" };
		// Renaming to "Hans", an existing username, fails.
		assertEquals("Benutzername ist bereits vergeben.", call(session, "/editCurrentEmployee", edit).get("fail"));
		// Index 3 holds the username value, which goes back to Jörg for the remaining edits.
		edit[3] = "Jörg";
		call(baker, "/editCurrentEmployee", edit);
		call(new MockHttpSession(), "/editCurrentEmployee", edit);
		// Neither the baker's nor the anonymous edit changed the password, so it is still "pw".
		assertTrue(new UserManager().get(Employee.class, stored.getIdentifier()).verifyPassword("pw"), "only an administrator edits");
		// The administrator's edit sets the password to "neu" and the capability to Lieferbote.
		call(session, "/editCurrentEmployee", edit);
		// Index 5 holds the password value; posting it empty must keep "neu".
		edit[5] = "";
		call(session, "/editCurrentEmployee", edit);
		Employee edited = (Employee) call(session, "/editEmployee", "userIdentifier", id).get("employeeData");
		assertTrue(edited.verifyPassword("neu"), "an empty password keeps the old one");
		// The loaded employee holds no clear-text password, only what verifyPassword checks
		// against.
		assertNull(edited.getEmplPassword(), "no clear password is kept");
		assertEquals("Lieferbote", edited.getEmplCapability());
		// The edited password works for a real login through the controller.
		assertNotNull(call(new MockHttpSession(), "/login", "login_username", "Jörg", "login_password", "neu").get("employee"));

		call(baker, "/removeEmployee", "userIdentifier", id);
		// The baker's removal post changed nothing.
		assertTrue(new UserManager().contains(stored.getIdentifier()), "only an administrator removes");
		assertEquals("Jörg Groß wurde erfolgreich entfernt.", call(session, "/removeEmployee", "userIdentifier", id).get("notice"));
		assertFalse(new UserManager().contains(stored.getIdentifier()));
	}

	@Test
	void telefonistManagesCustomers() throws Exception {
		MockHttpSession session = login("Hans");
		// An empty postcode makes registration fail as incomplete.
		assertEquals("Ihre Angaben waren unvollständig.", call(session, "/registerNewCustomer", "registerCustomer_forename", "Jürgen",
				"registerCustomer_surname", "Neu", "registerCustomer_phonenumber", "0351", "registerCustomer_plz", "",
				"registerCustomer_city", "Dresden", "registerCustomer_street", "Hauptstraße 1").get("fail"));
		startOrder("Jürgen");
		Customer jürgen = customer("Jürgen");
		// The registered address is joined as "postcode, city, street".
		assertEquals("01067, Dresden, Hauptstraße 1", jürgen.getAddress());
		assertTrue(PizzaserviceWebTest.<Customer>list(call(session, "/customerList").get("customerList")).stream()
				.anyMatch(customer -> customer.getIdentifier().equals(jürgen.getIdentifier())));

		String id = jürgen.getIdentifier().toString();
		// The model carries the Customer object itself.
		assertSame(Customer.class, call(session, "/editCustomer", "userIdentifier", id).get("customerData").getClass());
		// When a customer is edited, the address is posted as one already joined string.
		call(session, "/editCurrentCustomer", "editCustomer_identifier", id, "editCustomer_forename", "Jürgen",
				"editCustomer_surname", "Neu", "editCustomer_phonenumber", "0351", "editCustomer_address", "01069, Dresden, Königstraße 5");
		assertEquals("01069, Dresden, Königstraße 5", customer("Jürgen").getAddress());
		call(session, "/removeCustomer", "userIdentifier", id);
		assertFalse(new UserManager().contains(jürgen.getIdentifier()));
		// Erik is a seeded customer with orders; removing him fails and he stays.
		UserIdentifier erik = new UserManager().getIdByCustomerData("Erik", "Muster", "0123456");
		assertEquals("Vorgang fehlgeschlagen...", call(session, "/removeCustomer", "userIdentifier", erik.toString()).get("notice"));
		assertTrue(new UserManager().contains(erik), "an ordering customer stays");
	}

	@Test
	void telefonistTakesAnOrder() throws Exception {
		MockHttpSession session = login("Hans");
		// A wrong TAN is refused with loginfail.
		assertEquals("Die eingegebene TAN ist falsch. Versuchen Sie es erneut.", call(session, "/checkCustomerData",
				"checkCustomer_forename", "Erik", "checkCustomer_surname", "Muster", "checkCustomer_phonenumber", "0123456",
				"checkCustomer_tan", "1").get("loginfail"));
		// From here on the session holds Berta's basket.
		session = startOrder("Berta");
		call(session, "/addPizzaPreset", "pizzatab_pizzapreset", "Pizza Hawaii", "pizzatab_preset_count", "2");
		// Unused ingredient slots are posted as empty strings.
		call(session, "/addPizzaCustom", "pizzatab_ingredient_1", "Salami", "pizzatab_ingredient_2", "Gouda",
				"pizzatab_ingredient_3", "", "pizzatab_ingredient_4", "", "pizzatab_ingredient_5", "", "pizzatab_custom_count", "1");
		call(session, "/addSaladCustom", "saladtab_ingredient_basic", "Kohlsalat", "saladtab_ingredient_dressing", "Olivenöl",
				"saladtab_ingredient_1", "Ananas", "saladtab_ingredient_2", "", "saladtab_ingredient_3", "", "saladtab_ingredient_4", "",
				"saladtab_ingredient_5", "", "saladtab_custom_count", "1");
		assertEquals("Hasseröder wurde zur Bestellung hinzugefügt.",
				call(session, "/addDrink", "drinktab_drink", "Hasseröder", "drinktab_drink_count", "3").get("info"));
		// The test expects the free drink to be refused at this point.
		assertNotEquals("Fanta wurde als Gratis-Getränk hinzugefügt.",
				call(session, "/addFreeDrink", "drinktab_freedrink", "Fanta").get("info"), "a free drink needs 30 €");
		// After the cutlery set is added, the same free-drink request is accepted.
		call(session, "/addCutlerySet", "cutlerytab_cutleryset", "Besteckset", "cutlerytab_cutleryset_count", "1");
		assertEquals("Fanta wurde als Gratis-Getränk hinzugefügt.",
				call(session, "/addFreeDrink", "drinktab_freedrink", "Fanta").get("info"));
		// Choosing no delivery triggers the 10 % discount checked below.
		call(session, "/setDeliveryRequired", "cutlerytab_deliveryrequired", "Nein");
		call(session, "/setDeliveryAddress", "cutlerytab_plz", "01069", "cutlerytab_city", "Dresden", "cutlerytab_street",
				"Königstraße 5", "cutlerytab_deliveryaddress", "Nein");

		// Six lines: Hawaii, custom pizza, custom salad, Hasseröder, cutlery set and the free
		// Fanta; index 3 is the Hasseröder.
		List<Orderline> basket = list(call(session, "/baskettab").get("orderlines"));
		assertEquals(6, basket.size());
		assertEquals("Hasseröder wurde von der Bestellung entfernt.", call(session, "/removeOrderline", "orderLineIdentifier",
				String.valueOf(basket.get(3).getOrderLineId())).get("info"));
		assertEquals(5, list(call(session, "/baskettab").get("orderlines")).size(), "only the chosen line is removed");
		assertEquals("Die Bestellung wurde erfolgreich aufgenommen.", call(session, "/finalizeOrder").get("notice"));
		// Finalizing drops the basket from the session, so a second finalize reports an empty
		// order.
		assertNull(session.getAttribute("order"), "the next item starts a new order");
		assertEquals("Ihre Bestellung ist leer.", call(session, "/finalizeOrder").get("info"));

		Order order = null;
		for (Order stored : PizzaserviceWebTest.<Order>list(call(session, "/orderList").get("orderList"))) {
			if (stored.getCustomer().getForename().equals("Berta")) {
				order = stored;
			}
		}
		assertEquals(OrderState.ORDERINGFINISHED, order.getOrderState());
		assertEquals(5, order.getListOrderlines().size());
		assertEquals("01069, Dresden, Königstraße 5", order.getDeliveryAddress());
		// 6.00 + 2.00 + 1.50 + 15.00 = 24.50, and 24.50 less 10 % is 22.05; the free drink adds
		// nothing and the removed beer is gone.
		assertEquals("22.05 €", order.getPriceString(), "(6.00 + 2.00 + 1.50 + 15.00) less 10 % without delivery");
		Map<String, Object> shown = call(session, "/showOrder", "orderIdentifier", order.getIdentifier().toString());
		// With no delivery, the order view shows the lowercase "nein".
		assertEquals("nein", shown.get("orderDeliveryRequired"));
		call(session, "/cancelOrder", "orderIdentifier", order.getIdentifier().toString());
		assertEquals(OrderState.CANCELED, new OrderManager().get(Order.class, order.getIdentifier()).getOrderState());
	}

	@Test
	void bakerPreparesAndBakesAnOrder() throws Exception {
		Order order = finishedOrder("Carla");
		MockHttpSession session = login("Lukas");
		assertTrue(PizzaserviceWebTest.<Order>list(call(session, "/openOrderList").get("orderList")).stream()
				.anyMatch(open -> open.getIdentifier().equals(order.getIdentifier())));
		String orderId = order.getIdentifier().toString();
		// Preparing splits the quantity-two Hawaii line into one line per pizza, which gives three
		// lines.
		List<Orderline> lines = list(call(session, "/prepareOrder", "orderIdentifier", orderId).get("orderlines"));
		assertEquals(3, lines.size(), "two pizzas are split into two lines");
		// The copy made for the split is not visible in the catalog.
		assertFalse(new OfferCatalog().findVisibleOffers().contains(lines.get(2).getOffer()), "the split copy stays out of the catalog");

		OvenManager ovenManager = new OvenManager();
		// Activating every oven gives the bake requests an oven to use.
		for (Oven oven : ovenManager.findAllOvens()) {
			call(session, "/activateOven", "ovenId", oven.getOvenId().toString());
		}
		for (Orderline line : lines) {
			// Offers marked to bake go to an oven; the others, here the salad, are only prepared.
			call(session, line.getOffer().isToBake() ? "/bakeOffer" : "/prepareOffer", "orderLineIdentifier",
					String.valueOf(line.getOrderLineId()));
		}
		// Finishing is refused while pizzas are still baking.
		assertEquals("Es wurden noch nicht alle Einträge bearbeitet.", call(session, "/finishOrderPreparing").get("fail"));
		TimeManager timeManager = new TimeManager();
		// Six minutes ahead is expected to pass the baking time, so refresh shows every line
		// ready; the finally block restores the zero offset even if an assertion fails.
		timeManager.setTime(new Time(6 * 60 * 1000, timeManager.getStart(), timeManager.getEnd(), timeManager.getBakingTime()));
		try {
			for (Orderline line : PizzaserviceWebTest.<Orderline>list(call(session, "/refresh").get("orderlines"))) {
				assertTrue(line.getOffer().isReady());
			}
			assertEquals("Die Bestellung wurde fertig bearbeitet.", call(session, "/finishOrderPreparing").get("notice"));
		} finally {
			timeManager.setTime(new Time(0, timeManager.getStart(), timeManager.getEnd(), timeManager.getBakingTime()));
		}
		assertEquals(OrderState.PREPARINGFINISHED, new OrderManager().get(Order.class, order.getIdentifier()).getOrderState());
		// With its only order finished, the baker has no open order left.
		assertEquals(false, call(session, "/openMyOrders").get("existOpenOrder"));
		// A finished order can still be reopened and shows its three lines.
		assertEquals(3, list(call(session, "/resumeOrder", "orderIdentifier", orderId).get("orderlines")).size());
		// Deactivating the ovens again restores the state the oven tests start from.
		for (Oven oven : ovenManager.findAllOvens()) {
			call(session, "/deactivateOven", "ovenId", oven.getOvenId().toString());
		}
	}

	@Test
	void bakerManagesOvens() throws Exception {
		MockHttpSession session = login("Lukas");
		// The suggested name numbers past the four existing ovens.
		assertEquals("Ofen Nr.5", call(session, "/addOven").get("ovenName"));
		call(session, "/addNewOven", "addOven_name", "Ofen Nr.5", "addOven_ovenstate", "Deaktiviert");
		List<Oven> ovens = list(call(session, "/ovenList").get("ovenList"));
		// The new oven is expected last in the list.
		Oven added = ovens.get(ovens.size() - 1);
		assertEquals("Ofen Nr.5", added.getOvenName());
		String id = added.getOvenId().toString();
		call(session, "/activateOven", "ovenId", id);
		assertTrue(new OvenManager().getOvenById(added.getOvenId()).isAvailable());
		// An active oven cannot be removed; it has to be deactivated first.
		assertEquals("Ofen Nr.5 konnte nicht entfernt werden.", call(session, "/removeOven", "ovenId", id).get("info"));
		call(session, "/deactivateOven", "ovenId", id);
		assertTrue(new OvenManager().getOvenById(added.getOvenId()).isDeactivated());
		assertEquals("Ofen Nr.5 wurde entfernt.", call(session, "/removeOven", "ovenId", id).get("notice"));
		// After removal, four ovens remain, as before.
		assertEquals(4, new OvenManager().getOvenCount());
	}

	@Test
	void deliveryBoyDeliversThreeOrders() throws Exception {
		MockHttpSession session = login("Felix");
		// The three seeded prepared orders.
		List<Order> prepared = list(call(session, "/openPreparedOrders").get("orderList"));
		assertEquals(3, prepared.size());
		// The customer's TAN before delivery, to compare with the one after billing.
		String tan = prepared.get(0).getCustomer().getEmplPassword();
		// The post reports the bill-generation message under fail, yet the loop below expects
		// every order to be DELIVERING and assigned to Felix.
		assertEquals("Rechnungen werden generiert...", call(session, "/deliverOrders").get("fail"));
		for (Order order : prepared) {
			Order stored = new OrderManager().get(Order.class, order.getIdentifier());
			assertEquals(OrderState.DELIVERING, stored.getOrderState());
			assertEquals("Felix", stored.getDeliveryboyUserName());
		}
		// Billing is expected to replace the customer's TAN.
		String newTan = customer(prepared.get(0).getCustomer()).getEmplPassword();
		assertNotEquals(tan, newTan, "the bill brings a new TAN");
		call(session, "/deliverOrders");
		// An unchanged TAN shows that the second post billed nothing again.
		assertEquals(newTan, customer(prepared.get(0).getCustomer()).getEmplPassword(), "a second post delivers nothing again");
		// Delivery documents go into the folder named by the pizzaservice.pdf.folder system
		// property; at least one file starting with "Lieferauftrag" must exist.
		File folder = new File(System.getProperty("pizzaservice.pdf.folder"));
		assertTrue(folder.list((dir, name) -> name.startsWith("Lieferauftrag")).length > 0);

		assertEquals(3, list(call(session, "/openMyDeliveredOrders").get("orderList")).size());
		assertEquals(true, call(session, "/openPreparedOrders").get("activeDelivery"));
		// Finishing the delivery moves all three orders to COMPLETED.
		call(session, "/finishOrderDelivery");
		for (Order order : prepared) {
			assertEquals(OrderState.COMPLETED, new OrderManager().get(Order.class, order.getIdentifier()).getOrderState());
		}
		assertEquals(false, call(session, "/openMyDeliveredOrders").get("existOpenDelivery"));
		// A second finish with nothing open must still answer 200.
		call(session, "/finishOrderDelivery");
	}

	private static Customer customer(Customer customer) {
		// Reloads the stored customer, so the TAN read is the current one rather than the one in
		// the loaded order.
		return new UserManager().get(Customer.class, customer.getIdentifier());
	}

	@Test
	void storekeeperManagesOffers() throws Exception {
		// Jonas is the seeded employee allowed to manage offers and wares.
		MockHttpSession session = login("Jonas");
		call(session, "/addPizzaOffer", "addPizzaOffer_name", "Pizza Käse", "addPizzaOffer_ingredient_1", "Gouda",
				"addPizzaOffer_ingredient_2", "Emmentaler", "addPizzaOffer_ingredient_3", "", "addPizzaOffer_ingredient_4", "",
				"addPizzaOffer_ingredient_5", "");
		call(session, "/addSaladOffer", "addSaladOffer_name", "Salat Grün", "addSaladOffer_ingredient_basic", "Kopfsalat",
				"addSaladOffer_ingredient_dressing", "Olivenöl", "addSaladOffer_ingredient_1", "Champignons",
				"addSaladOffer_ingredient_2", "", "addSaladOffer_ingredient_3", "", "addSaladOffer_ingredient_4", "",
				"addSaladOffer_ingredient_5", "");
		List<String> names = new ArrayList<String>();
		Offer käse = null, salami = null;
		for (Offer offer : PizzaserviceWebTest.<Offer>list(call(session, "/offerCatalogList").get("offerCatalogList"))) {
			names.add(offer.getName());
			// Each conditional keeps the earlier match when the name differs.
			käse = offer.getName().equals("Pizza Käse") ? offer : käse;
			salami = offer.getName().equals("Pizza Salami") ? offer : salami;
		}
		assertTrue(names.containsAll(List.of("Pizza Käse", "Salat Grün")));
		assertEquals("2.00", käse.getOfferPrice().getAmount().toString(), "Teig, Sauce, Gouda and Emmentaler");
		// A second offer with a taken name reports fail.
		assertNotNull(call(session, "/addPizzaOffer", "addPizzaOffer_name", "Pizza Käse", "addPizzaOffer_ingredient_1", "Gouda",
				"addPizzaOffer_ingredient_2", "", "addPizzaOffer_ingredient_3", "", "addPizzaOffer_ingredient_4", "",
				"addPizzaOffer_ingredient_5", "").get("fail"), "the name is taken");
		call(session, "/removeOffer", "offerIdentifier", käse.getIdentifier().toString());
		assertFalse(new OfferCatalog().containsName("Pizza Käse"));
		call(session, "/removeOffer", "offerIdentifier", salami.getIdentifier().toString());
		// Salami has been ordered, so removal only hides it and it stays findable by id.
		assertFalse(new OfferCatalog().getOfferById(salami.getIdentifier()).isVisible(), "an ordered offer stays, invisible");
	}

	@Test
	void storekeeperManagesWares() throws Exception {
		MockHttpSession session = login("Jonas");
		String[] ware = { "addWareItem_name", "Käse Spezial", "addWareItem_waretype", "Käse", "addWareItem_warecategory", "Zutat",
				"addWareItem_price", "0.75", "addWareItem_amount", "50", "addWareItem_mincount", "5", "addWareItem_maxcount", "200" };
		MockHttpSession baker = login("Lukas");
		// Neither the baker's nor the anonymous post adds the ware.
		call(baker, "/addNewWareItem", ware);
		call(new MockHttpSession(), "/addNewWareItem", ware);
		assertFalse(new Stock().containsName("Käse Spezial"), "only the stock's keepers add");
		call(session, "/addNewWareItem", ware);
		// Adding the same name again reports fail.
		assertNotNull(call(session, "/addNewWareItem", ware).get("fail"), "the name is taken");
		WareItem item = null;
		for (WareItem stored : PizzaserviceWebTest.<WareItem>list(call(session, "/stockList").get("wareitems"))) {
			// Keeps the last matching ware; if none matches, item stays null.
			item = stored.getProduct().getName().equals("Käse Spezial") ? stored : item;
		}
		assertEquals("50", item.getQuantity().getAmount().toString());

		String id = item.getIdentifier().toString();
		String[] edit = { "editWareItem_identifier", id, "editWareItem_name", "Käse Extra", "editWareItem_waretype", "Hartkäse",
				"editWareItem_warecategory", "Zutat", "editWareItem_price", "0.8", "editWareItem_amount", "30", "editWareItem_mincount", "5",
				"editWareItem_maxcount", "200" };
		// The baker's edit is ignored.
		call(baker, "/editCurrentWareItem", edit);
		assertFalse(new Stock().containsName("Käse Extra"), "only the stock's keepers edit");
		call(session, "/editCurrentWareItem", edit);
		WareItem edited = (WareItem) call(session, "/editWareItem", "wareItemIdentifier", id).get("wareItemData");
		assertEquals("Käse Extra", edited.getProduct().getName());
		// The price 0.8 is stored scaled to "0.80".
		assertEquals("0.80", edited.getProduct().getPrice().getAmount().toString());
		assertEquals("30", edited.getQuantity().getAmount().toString());
		// An anonymous removal is ignored.
		call(new MockHttpSession(), "/removeWareItem", "wareItemIdentifier", id);
		assertTrue(new Stock().containsName("Käse Extra"), "only the stock's keepers remove");
		call(session, "/removeWareItem", "wareItemIdentifier", id);
		assertFalse(new Stock().containsName("Käse Extra"));
	}

	@Test
	void administratorSeesStatisticsAndMovesTheClock() throws Exception {
		MockHttpSession session = login("Boss");
		int wares = list(new Stock().find(WareItem.class)).size();
		for (String tab : new String[] { "/statistices", "/statisticDayTab", "/statisticWeekTab", "/statisticQuarterTab" }) {
			// Each statistics tab is expected to hold one dayList entry per ware item.
			assertEquals(wares, ((List<?>) call(session, tab).get("dayList")).size());
		}
		TimeManager timeManager = new TimeManager();
		try {
			// A day plus a week is 8 × 86400000 = 691200000 ms, which fits in an int and is
			// compared after widening to long.
			call(session, "/plusOneDay");
			call(session, "/plusOneWeek");
			assertEquals(8 * 86400000, timeManager.getOffset());
			// The opening start stays at 6 h = 21600000 ms.
			assertEquals(6 * 60 * 60 * 1000, timeManager.getStart(), "the opening hours stay");
		} finally {
			// Resets only the offset and keeps the current opening hours and baking time, so the
			// clock is restored even if an assertion fails.
			timeManager.setTime(new Time(0, timeManager.getStart(), timeManager.getEnd(), timeManager.getBakingTime()));
		}
	}
}
