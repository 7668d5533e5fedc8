/*
 * Exercises the model classes directly against the data that constructing PizzaShop seeds once for
 * the class: employee login and capabilities, customer lookup by name and phone, catalog queries,
 * order states, stock quantities and oven timing. All tests share that one database, so a change
 * one test makes, such as a canceled order or a moved clock, is visible to the others unless it is
 * undone. Several tests evict the JPA second-level cache before reading back, so the assertions
 * check what was stored rather than objects still held in memory.
 */
package Pizzaservice;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;

import org.joda.time.DateTime;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;
import org.torbelor.core.database.Database;
import org.torbelor.core.money.Money;
import org.torbelor.core.quantity.Quantity;
import org.torbelor.core.quantity.Units;
import org.torbelor.core.user.Capability;
import org.torbelor.core.user.UserIdentifier;
import org.torbelor.util.Iterables;

import Pizzaservice.model.*;

/**
 * The model jobs, on the data that PizzaShop seeds.
 */
class PizzaShopTest {

	@BeforeAll
	static void seed() {
		// The instance is discarded; it is created only for its seeding effect.
		new PizzaShop();
	}

	/**
	 * Keeps the catalog's iteration order, so results can be compared with an ordered
	 * List.of(...).
	 */
	private static List<String> names(Iterable<? extends Offer> offers) {
		List<String> names = new ArrayList<String>();
		offers.forEach(offer -> names.add(offer.getName()));
		return names;
	}

	@Test
	void employeeLogsInWithUserNameAndPassword() {
		UserManager userManager = new UserManager();
		UserIdentifier id = userManager.getIdByUsername("Lukas");
		assertTrue(userManager.contains(id));
		// The same identifier asked for as a Customer must give null, so get filters by the
		// requested type and not only by id.
		Employee lukas = userManager.get(Employee.class, id);
		assertTrue(lukas.verifyPassword("123"));
		assertFalse(lukas.verifyPassword("321"));
		assertTrue(lukas.hasCapability(new Capability("Bäcker")));
		assertFalse(userManager.contains(userManager.getIdByUsername("Nobody")));
		assertNull(userManager.get(Customer.class, id), "an employee's id finds no customer");

		MockHttpSession session = new MockHttpSession();
		// Later lookups use fresh UserManager instances, so the login has to be recoverable from
		// the session token alone; after logout the same lookup gives null.
		userManager.login(lukas, session);
		assertEquals("Lukas", new UserManager().getUserByToken(Employee.class, session).getUsername());
		assertNull(new UserManager().getUserByToken(Customer.class, session));
		new UserManager().logout(session);
		assertNull(userManager.getUserByToken(Employee.class, session));
	}

	@Test
	void employeeKeepsEditsAndCapabilities() {
		UserManager userManager = new UserManager();
		// "Boss" is already seeded, so adding it again returns false; "Anna" is new and returns
		// true.
		assertFalse(userManager.addEmployee("Boss", "x", new Capability("Telefonist"), "A", "B", "1"));
		assertTrue(userManager.addEmployee("Anna", "pw", new Capability("Telefonist"), "Alt", "Anna", "1"));
		Employee anna = userManager.get(Employee.class, userManager.getIdByUsername("Anna"));
		anna.setEmplPassword("neu");
		anna.removeCapability(new Capability("Telefonist"));
		anna.addCapability(new Capability("Administrator"));
		userManager.update(anna);
		// Without this eviction, the following get could return the cached object and the checks
		// would not cover what update wrote.
		Database.INSTANCE.getEntityManagerFactory().getCache().evictAll();

		Employee stored = userManager.get(Employee.class, anna.getIdentifier());
		assertTrue(stored.verifyPassword("neu"));
		EntityManager em = Database.INSTANCE.getEntityManagerFactory().createEntityManager();
		// Reads the raw password column; it must differ from the clear text "neu" that
		// verifyPassword accepts above.
		assertNotEquals("neu", em.createQuery("SELECT u.password FROM PersistentUser u WHERE u.id = :id")
				.setParameter("id", anna.getIdentifier().toString()).getSingleResult(), "the password is kept hashed");
		em.close();
		assertTrue(stored.hasCapability(new Capability("Administrator")));
		assertFalse(stored.hasCapability(new Capability("Telefonist")));
		// Removing Anna keeps the seeded user set unchanged for the other tests.
		userManager.remove(anna.getIdentifier());
		assertFalse(userManager.contains(anna.getIdentifier()));
	}

	@Test
	void customerIsFoundByNameAndPhoneAndVerifiesTheTan() {
		UserManager userManager = new UserManager();
		UserIdentifier id = userManager.getIdByCustomerData("Jonas", "Weber", "0123456");
		// Rebuilding the identifier from its string form checks that toString round-trips to an
		// equal id.
		Customer jonas = userManager.get(Customer.class, new UserIdentifier(id.toString()));
		assertEquals("12345, Dresden, Strasse 2", jonas.getAddress());
		// A customer's TAN is stored in the same password field as an employee's password and is
		// expected to be exactly eight digits.
		assertTrue(jonas.getEmplPassword().matches("\\d{8}"));
		assertTrue(jonas.verifyPassword(jonas.getEmplPassword()));
		// A wrong phone number yields an id that the manager does not contain, rather than null.
		assertFalse(userManager.contains(userManager.getIdByCustomerData("Jonas", "Weber", "999")));
	}

	@Test
	void visibleOffersAreFoundByCategory() {
		OfferCatalog catalog = new OfferCatalog();
		// Only Hawaii and Salami are visible pizzas, in that order. findAllOffers is expected to
		// return eight offers in total.
		assertEquals(List.of("Pizza Hawaii", "Pizza Salami"), names(catalog.findVisibleOffersByCategory("Pizza")));
		assertEquals(8, names(catalog.findAllOffers()).size());
		assertTrue(Iterables.isEmpty(catalog.findVisibleOffersByCategory("Getränk")));

		Offer hawaii = catalog.getOfferByName("Pizza Hawaii");
		// Compares the amounts, not the Money objects.
		assertEquals(new Money(3.0).getAmount(), hawaii.getPrice().getAmount());
		assertEquals(hawaii, catalog.getOfferById(hawaii.getIdentifier()));
	}

	@Test
	void offersByNameAreOnlyOffers() {
		OfferCatalog catalog = new OfferCatalog();
		// Fanta exists as a ware but not as an offer, and containsName sees only offers.
		assertFalse(catalog.containsName("Fanta"), "the ware Fanta is no offer");
		Drink fanta = new Drink("Fanta", "Getränk");
		catalog.add(fanta);
		// getOfferByName returns the concrete subclass that was stored, here Drink.
		assertSame(Drink.class, catalog.getOfferByName("Fanta").getClass());
		// Removing the drink restores the seeded catalog.
		catalog.remove(fanta.getIdentifier());
		assertFalse(catalog.contains(fanta.getIdentifier()));
	}

	@Test
	void ordersAreFoundByStateWithTheirLines() {
		OrderManager orderManager = new OrderManager();
		// Three seeded orders are ready for delivery.
		assertEquals(3, orderManager.findOrdersToDeliver().size());
		Database.INSTANCE.getEntityManagerFactory().getCache().evictAll();

		List<Order> open = orderManager.findOrdersByOrderState(OrderState.OPEN);
		assertEquals(2, open.size());
		Order first = orderManager.get(Order.class, open.get(0).getIdentifier());
		assertFalse(first.getListOrderlines().isEmpty(), "lines are stored with their order");
		// Cancels one seeded open order for good, which leaves one OPEN order for the other tests.
		first.setOrderState(OrderState.CANCELED);
		orderManager.update(first);
		assertEquals(1, orderManager.findOrdersByOrderState(OrderState.OPEN).size());
		// The first order's total is formatted with two decimals and a euro sign.
		assertEquals("7.75 €", orderManager.findAllOrders().get(0).getPriceString());

		Offer salami = new OfferCatalog().getOfferByName("Pizza Salami");
		// The interval runs from the epoch to one day past the shop clock, so it covers every sale
		// made so far.
		TimeInterval always = new TimeInterval(new DateTime(0), new TimeManager().getDateTime().plusDays(1));
		// The count of sold Salami from any ware item must match the static Statistics calculation
		// and be non-zero.
		Quantity sold = new Stock().find(WareItem.class).iterator().next().calcQuantityInTimeInterval(salami, always);
		assertEquals(Statistics.calcQuantityInTimeInterval(salami, always).toString(), sold.toString());
		assertNotEquals("0", sold.toString());
	}

	@Test
	void wareItemQuantityGoesUpAndDown() {
		Stock stock = new Stock();
		// Adds 10 olives at 0.40 each, with minimum 1 and maximum 50.
		stock.addWareItem("Oliven", "Gemüse", new Money(0.4), "Zutat", Units.of(10), 1, 50);
		WareItem item = null;
		// If no ware named "Oliven" is found, item stays null and the next line throws.
		for (WareItem wareItem : stock.find(WareItem.class)) {
			if (wareItem.getProduct().getName().equals("Oliven")) {
				item = wareItem;
			}
		}
		// The edit renames the ware, sets the price to 0.60 and sets the quantity to 25.
		stock.editWareItem(item.getIdentifier(), "Oliven schwarz", "Gemüse", new Money(0.6), "Zutat", Units.of(25), 1, 50);
		assertEquals("25", stock.get(WareItem.class, item.getIdentifier()).getQuantity().getAmount().toString());
		item = stock.get(WareItem.class, item.getIdentifier());
		// Decreasing 25 by 5 leaves 20.
		item.decreaseQuantity(new Money(0), Units.of(5));
		stock.update(item);
		Database.INSTANCE.getEntityManagerFactory().getCache().evictAll();

		WareItem stored = stock.get(WareItem.class, item.getIdentifier());
		assertEquals("20", stored.getQuantity().getAmount().toString());
		// The stored item is expected to carry two transactions after the add, edit and decrease.
		assertEquals(2, stored.getTransactions().size());
		// The price 0.6 comes back scaled to two decimals, "0.60".
		assertEquals("0.60", stored.getProduct().getPrice().getAmount().toString());
		// existEnoughQuantityOfName returns the string "true" when 20 are asked and 20 are held,
		// but returns the ware's name when 21 exceed the 20 held.
		assertEquals("true", stock.existEnoughQuantityOfName("Oliven schwarz", Units.of(20)));
		assertEquals("Oliven schwarz", stock.existEnoughQuantityOfName("Oliven schwarz", Units.of(21)));
		// setQuantity replaces the amount: 30, not 20 + 30 = 50.
		stored.setQuantity(new Money(0), Units.of(30));
		assertEquals("30", stored.getQuantity().getAmount().toString(), "set, not added");
	}

	@Test
	void ovenIsReadyAfterTheBakingTime() {
		OvenManager ovenManager = new OvenManager();
		TimeManager timeManager = new TimeManager();
		Oven oven = ovenManager.getOvenById(ovenManager.getFirstOvenId());
		assertTrue(oven.activate());
		// Bakes from now until 300000 ms (five minutes) later.
		assertTrue(oven.bake(timeManager.getDateTime(), timeManager.getDateTime().plus(300000)));
		oven.setBakingofferId("42");
		ovenManager.mergeOven(oven);
		// While baking, update reports no finished offer ids.
		assertTrue(ovenManager.update().isEmpty());

		// Moving the clock offset to six minutes (360000 ms) passes the five-minute end, so update
		// returns the id set above and the oven is available again.
		timeManager.setTime(new Time(6 * 60 * 1000, timeManager.getStart(), timeManager.getEnd(), timeManager.getBakingTime()));
		assertEquals(List.of("42"), ovenManager.update());
		assertTrue(ovenManager.getOvenById(oven.getOvenId()).isAvailable());
		// Restores the zero offset, which the other tests assume.
		timeManager.setTime(new Time(0, timeManager.getStart(), timeManager.getEnd(), timeManager.getBakingTime()));
	}

	@Test
	void ovenUsageCountsTheOpeningHoursSinceTheOvenWasAdded() {
		// opening hours 6:00 to 22:00; added on the second day, so 16 h then 14 h until 20:00
		Oven oven = new Oven("Neu", new DateTime(2026, 6, 3, 0, 0));
		// Three hours of baking on the day the oven was added. bakingIntervals is reached directly
		// through package access.
		oven.bakingIntervals.add(new TimeInterval(new DateTime(2026, 6, 3, 10, 0), new DateTime(2026, 6, 3, 13, 0)));
		// The range starts the day before the oven existed, so that day adds no opening hours.
		TimeInterval days = new TimeInterval(new DateTime(2026, 6, 2, 8, 0), new DateTime(2026, 6, 4, 20, 0));
		// 3 h of baking over the 16 + 14 = 30 opening hours gives 0.1, compared within 1e-6.
		assertEquals(3.0 / 30, new OvenManager().calcOvenUsage(oven, days), 1e-6);
	}
}
