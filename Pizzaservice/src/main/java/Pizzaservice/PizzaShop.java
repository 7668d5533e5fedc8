/*
 * Seeds the pizza shop with sample data when the Spring component is created: after persistence is
 * initialized through Shop.INSTANCE, one instance each of the managers is built and filled with
 * stock, staff accounts, customers, catalog offers, orders and ovens. The steps depend on their
 * order: customers exist before their IDs are looked up, offers are built and priced before orders
 * reference them, and each order reads its running number from the order manager just before it is
 * added. Visible offers and identical copies marked invisible are both created, so the sample
 * orders can refer to invisible offers as well as visible ones.
 */
package Pizzaservice;

import Pizzaservice.model.Customer;
import Pizzaservice.model.OfferCatalog;
import Pizzaservice.model.Order;
import Pizzaservice.model.OrderManager;
import Pizzaservice.model.OrderState;
import Pizzaservice.model.Orderline;
import Pizzaservice.model.OvenManager;
import Pizzaservice.model.Pizza;
import Pizzaservice.model.Salad;
import Pizzaservice.model.Stock;
import Pizzaservice.model.TimeManager;
import Pizzaservice.model.UserManager;

import org.torbelor.core.money.Money;
import org.torbelor.core.quantity.Units;
import org.torbelor.core.shop.Shop;
import org.torbelor.core.user.Capability;
import org.torbelor.core.user.UserIdentifier;
import org.springframework.stereotype.Component;

/**
 * When Spring registers this class as a bean it calls the no-argument constructor, so all seeding
 * runs inside that construction, and each further instance would run every seeding call again.
 */
@Component
public class PizzaShop {

    // Für den Initialisierung sorgen
    public PizzaShop() {

        // Persistence is initialized before initializeData creates any manager, so every object
        // built below comes into being only after this call returns.
        Shop.INSTANCE.initializePersistent();

        initializeData();
    }

    /**
     * Builds all sample data in a fixed order; the managers are local objects, and nothing here is
     * kept in a field of this class, so whatever must outlast this method has to be held by those
     * manager classes themselves.
     */
    private void initializeData() {
        // Für das Test die Objekte der Verwaltungsklassen initialisieren
        UserManager userManager = new UserManager();
        OrderManager orderManager = new OrderManager();
        OvenManager ovenManager = new OvenManager();
        Stock stock = new Stock();
        OfferCatalog offerCatalog = new OfferCatalog();
        // The time manager only supplies the creation time that is passed to each Order below.
        TimeManager timeManager = new TimeManager();

        // Das Lager befuellen
        stock.addWareItem("Teig", "Teig", new Money(0.5), "Teig", Units.of(100), 10, 1000);
        // Every stock item gets the same quantity of 100 units and the same trailing numbers 10
        // and 1000; only name, category, price and type differ between the nineteen entries.
        stock.addWareItem("Sauce", "Sauce", new Money(0.5), "Sauce", Units.of(100), 10, 1000);
        stock.addWareItem("Besteckset", "Besteck", new Money(15.0), "Besteckset", Units.of(100), 10, 1000);
        stock.addWareItem("Kopfsalat", "Salat", new Money(0.5), "Salatgrundzutat", Units.of(100), 10, 1000);
        stock.addWareItem("Kohlsalat", "Salat", new Money(0.5), "Salatgrundzutat", Units.of(100), 10, 1000);
        stock.addWareItem("Yogurt", "Dressing", new Money(0.5), "Dressing", Units.of(100), 10, 1000);
        stock.addWareItem("Olivenöl", "Dressing", new Money(0.5), "Dressing", Units.of(100), 10, 1000);
        stock.addWareItem("Coca Cola", "Getränk", new Money(2.0), "Getränk", Units.of(100), 10, 1000);
        stock.addWareItem("Emmentaler", "Käse", new Money(0.5), "Zutat", Units.of(100), 10, 1000);
        stock.addWareItem("Fanta", "Getränk", new Money(2.0), "Getränk", Units.of(100), 10, 1000);
        stock.addWareItem("Sprite", "Getränk", new Money(2.0), "Getränk", Units.of(100), 10, 1000);
        stock.addWareItem("Radeberger", "Bier", new Money(2.5), "Getränk", Units.of(100), 10, 1000);
        stock.addWareItem("Becks", "Bier", new Money(2.5), "Getränk", Units.of(100), 10, 1000);
        stock.addWareItem("Salami", "Wurst", new Money(0.5), "Zutat", Units.of(100), 10, 1000);
        stock.addWareItem("Schinken", "Wurst", new Money(0.5), "Zutat", Units.of(100), 10, 1000);
        stock.addWareItem("Hasseröder", "Bier", new Money(2.5), "Getränk", Units.of(100), 10, 1000);
        stock.addWareItem("Champignons", "Gemüse", new Money(0.5), "Zutat", Units.of(100), 10, 1000);
        stock.addWareItem("Gouda", "Käse", new Money(0.5), "Zutat", Units.of(100), 10, 1000);
        stock.addWareItem("Ananas", "Obst", new Money(0.5), "Zutat", Units.of(100), 10, 1000);

        // Die Mitarbeiter-Accounts erstellen, mit dem Passwort aus der Einstellung
        // pizzaservice.staff.password, sonst "123"
        String password = System.getProperty("pizzaservice.staff.password", "123");
        // All five employees share the one password read above and get a single Capability each;
        // the first argument is the login name, separate from the surname and first name that
        // follow.
        userManager.addEmployee("Boss",password,new Capability("Administrator"),"Muster", "Erik", "0123456");
        userManager.addEmployee("Hans",password,new Capability("Telefonist"),"Wurst", "Hans", "0123456");
        userManager.addEmployee("Lukas",password,new Capability("Bäcker"),"Beispiel", "Lukas", "0123456");
        userManager.addEmployee("Felix",password,new Capability("Lieferbote"),"Probst", "Felix", "0123456");
        userManager.addEmployee("Jonas",password,new Capability("Lagerverwalter"),"Weber", "Jonas", "0123456");

        // Customers anlegen
        userManager.addCustomer("Muster", "Erik", "0123456", "13579, Musterdorf, Strasse 1");
        // Arguments run surname, first name, phone, address; all five customers share the phone
        // number, and two share the first name Felix, so only the surname tells those two apart.
        userManager.addCustomer("Weber", "Jonas", "0123456", "12345, Dresden, Strasse 2");
        userManager.addCustomer("Probst", "Felix", "0123456", "23456, Berlin, Strasse 3");
        userManager.addCustomer("Beispiel", "Lukas", "0123456", "34567, Köln, Strasse 4");
        userManager.addCustomer("Lange", "Felix", "0123456", "45678, Lübeck, Strasse 5");

        // IDs und Customer-Objekte holen, damit sie spaeter den Orders zugeordnet werden koennen

        UserIdentifier customerID1 = new UserIdentifier(String.valueOf(userManager.getIdByCustomerData("Erik", "Muster", "0123456")));
        // The lookup takes the first name before the surname, the reverse of addCustomer above,
        // e.g. Erik, Muster here for the customer added as Muster, Erik; String.valueOf turns the
        // returned value into the text UserIdentifier is built from.
        UserIdentifier customerID2 = new UserIdentifier(String.valueOf(userManager.getIdByCustomerData("Jonas", "Weber", "0123456")));
        UserIdentifier customerID3 = new UserIdentifier(String.valueOf(userManager.getIdByCustomerData("Felix", "Probst", "0123456")));
        UserIdentifier customerID4 = new UserIdentifier(String.valueOf(userManager.getIdByCustomerData("Lukas", "Beispiel", "0123456")));
        UserIdentifier customerID5 = new UserIdentifier(String.valueOf(userManager.getIdByCustomerData("Felix", "Lange", "0123456")));

        // The Customer objects are fetched with the same identifiers, so each order below receives
        // both the ID and the matching Customer, whose stored address becomes the delivery
        // address.
        Customer customer1 = userManager.get(Customer.class, customerID1);
        Customer customer2 = userManager.get(Customer.class, customerID2);
        Customer customer3 = userManager.get(Customer.class, customerID3);
        Customer customer4 = userManager.get(Customer.class, customerID4);
        Customer customer5 = userManager.get(Customer.class, customerID5);


        // Die Beispiel-Offers anlegen: Pizzen
        Pizza pizza1 = new Pizza("Pizza Hawaii", "Pizza");
        // Name, category, price and type of each ingredient are passed again here instead of being
        // taken from the stock entries; for example Ananas has category Frucht here but Obst in
        // stock.
        pizza1.addIngredient("Teig","Teig", new Money(0.5),"Teig",Units.of(1));
        pizza1.addIngredient("Sauce","Sauce", new Money(0.5),"Sauce",Units.of(1));
        pizza1.addIngredient("Schinken","Wurst", new Money(0.5),"Zutat",Units.of(2));
        pizza1.addIngredient("Ananas","Frucht", new Money(0.5),"Zutat",Units.of(2));
        // The offer price is updated only after all ingredients are in place, and the same call
        // follows the last ingredient of every offer below.
        pizza1.updateOfferPrice();
        Pizza pizza2 = new Pizza("Pizza Salami", "Pizza");
        pizza2.addIngredient("Teig","Teig", new Money(0.5),"Teig",Units.of(1));
        pizza2.addIngredient("Sauce","Sauce", new Money(0.5),"Sauce",Units.of(1));
        pizza2.addIngredient("Salami","Wurst", new Money(0.5),"Zutat",Units.of(1));
        pizza2.addIngredient("Champignons","Gemüse", new Money(0.5),"Zutat",Units.of(1));
        pizza2.updateOfferPrice();

        // Weitere Pizza anlegen, die anschliessend auf setInvisible gesetzt werden
        Pizza pizza3 = new Pizza("Pizza Hawaii", "Pizza");
        // pizza3 repeats pizza1 exactly, name and ingredients included, so the two differ only in
        // the invisible mark set a few lines down.
        pizza3.addIngredient("Teig","Teig", new Money(0.5),"Teig",Units.of(1));
        pizza3.addIngredient("Sauce","Sauce", new Money(0.5),"Sauce",Units.of(1));
        pizza3.addIngredient("Schinken","Wurst", new Money(0.5),"Zutat",Units.of(2));
        pizza3.addIngredient("Ananas","Frucht", new Money(0.5),"Zutat",Units.of(2));
        pizza3.updateOfferPrice();
        // The offer is marked invisible only after its price is set, yet it is still added to the
        // catalog and used in orders below.
        pizza3.setInvisible();
        Pizza pizza4 = new Pizza("Pizza Salami", "Pizza");
        pizza4.addIngredient("Teig","Teig", new Money(0.5),"Teig",Units.of(1));
        pizza4.addIngredient("Sauce","Sauce", new Money(0.5),"Sauce",Units.of(1));
        pizza4.addIngredient("Salami","Wurst", new Money(0.5),"Zutat",Units.of(1));
        pizza4.addIngredient("Champignons","Gemüse", new Money(0.5),"Zutat",Units.of(1));
        pizza4.updateOfferPrice();
        pizza4.setInvisible();

        // Die Beispiel-Offers anlegen: Salate
        Salad salad1 = new Salad("Salat mit Hähnchenstreifen", "Salat");
        salad1.addIngredient("Kopfsalat","Salat", new Money(0.5),"Salatgrundzutat",Units.of(1));
        salad1.addIngredient("Yogurt","Dressing", new Money(0.5),"Dressing",Units.of(1));
        // Gouda is passed with a price of 0.75 here, while its stock entry was added with 0.5; the
        // two values are given independently.
        salad1.addIngredient("Gouda","Käse", new Money(0.75),"Zutat",Units.of(1));
        salad1.updateOfferPrice();

        Salad salad2 = new Salad("Salat mit Thunfisch", "Salat");
        salad2.addIngredient("Kopfsalat","Salat", new Money(0.5),"Salatgrundzutat",Units.of(1));
        salad2.addIngredient("Yogurt","Dressing", new Money(0.5),"Dressing",Units.of(1));
        salad2.addIngredient("Gouda","Käse", new Money(0.75),"Zutat",Units.of(1));
        salad2.updateOfferPrice();

        // Weitere Salate anlegen, die anschliessend auf setInvisible gesetzt werden
        Salad salad3 = new Salad("Salat mit Hähnchenstreifen", "Salat");
        salad3.addIngredient("Kopfsalat","Salat", new Money(0.5),"Salatgrundzutat",Units.of(1));
        salad3.addIngredient("Yogurt","Dressing", new Money(0.5),"Dressing",Units.of(1));
        salad3.addIngredient("Gouda","Käse", new Money(0.75),"Zutat",Units.of(1));
        salad3.updateOfferPrice();
        salad3.setInvisible();

        Salad salad4 = new Salad("Salat mit Thunfisch", "Salat");
        salad4.addIngredient("Kopfsalat","Salat", new Money(0.5),"Salatgrundzutat",Units.of(1));
        salad4.addIngredient("Yogurt","Dressing", new Money(0.5),"Dressing",Units.of(1));
        salad4.addIngredient("Gouda","Käse", new Money(0.75),"Zutat",Units.of(1));
        salad4.updateOfferPrice();
        salad4.setInvisible();


        // Die Offers dem Katalog hinzufügen
        offerCatalog.add(pizza1);
        offerCatalog.add(pizza2);
        offerCatalog.add(salad1);
        offerCatalog.add(salad2);
        // The invisible copies are added after the visible offers in the same way, so the catalog
        // receives two offers under each of the four names.
        offerCatalog.add(pizza3);
        offerCatalog.add(pizza4);
        offerCatalog.add(salad3);
        offerCatalog.add(salad4);

        // Order erstellen + zugeordnete Orderlines erstellen
        // (mit der aktuellen laufenden Nummer des OrderManagers)
        Order order1 = new Order(customerID1, customer1, timeManager.getDateTime(),
                orderManager.getCurrentLfdNr());
        // An orderline pairs an offer with a quantity: this order holds two Pizza Hawaii and one
        // salad with chicken strips.
        order1.addOrderline(new Orderline(pizza1, Units.of(2)));
        order1.addOrderline(new Orderline(salad1, Units.of(1)));
        // The delivery address is read from the customer's record, and delivery is switched on
        // explicitly in the next call.
        order1.setDeliveryAddress(customer1.getAddress());
        order1.setDeliveryRequired(true);
        // The running number was read before this add, so the next order reads its number only
        // after this one is registered with the manager.
        orderManager.add(order1);

        // Like order1, this order gets no explicit state and keeps whatever the Order constructor
        // sets; only orders three to five are set to PREPARINGFINISHED.
        Order order2 = new Order(customerID2, customer2, timeManager.getDateTime(),
                orderManager.getCurrentLfdNr());
        order2.addOrderline(new Orderline(pizza2, Units.of(3)));
        order2.setDeliveryAddress(customer2.getAddress());
        order2.setDeliveryRequired(true);
        orderManager.add(order2);

        Order order3 = new Order(customerID3, customer3, timeManager.getDateTime(),
                orderManager.getCurrentLfdNr());
        order3.addOrderline(new Orderline(pizza3, Units.of(2)));
        order3.addOrderline(new Orderline(salad2, Units.of(1)));
        order3.setDeliveryAddress(customer3.getAddress());
        order3.setDeliveryRequired(true);
        // The state is set before add, so the order reaches the manager already marked
        // PREPARINGFINISHED.
        order3.setOrderState(OrderState.PREPARINGFINISHED);
        orderManager.add(order3);

        // Auftrag mit zwei bereits invisible gesetzten Produkten
        Order order4 = new Order(customerID4, customer4, timeManager.getDateTime(),
                orderManager.getCurrentLfdNr());
        // Both lines of this order use invisible copies, pizza4 and salad3, whereas order3 mixes
        // the invisible pizza3 with the visible salad2.
        order4.addOrderline(new Orderline(pizza4, Units.of(2)));
        order4.addOrderline(new Orderline(salad3, Units.of(3)));
        // Falsche Adresse: die des dritten Kunden
        order4.setDeliveryAddress(customer3.getAddress());
        order4.setDeliveryRequired(true);
        order4.setOrderState(OrderState.PREPARINGFINISHED);
        orderManager.add(order4);

        // Und ein Auftrag komplett mit Invisible-Items
        Order order5 = new Order(customerID5, customer5, timeManager.getDateTime(),
                orderManager.getCurrentLfdNr());
        // The single line uses salad4, which is invisible, so this order contains no visible offer
        // at all.
        order5.addOrderline(new Orderline(salad4, Units.of(3)));
        order5.setDeliveryAddress(customer5.getAddress());
        order5.setDeliveryRequired(true);
        order5.setOrderState(OrderState.PREPARINGFINISHED);
        orderManager.add(order5);




        // Vier Oefen anlegen
        String name1 = "Ofen Nr." + String.valueOf(ovenManager.getOvenCount() + 1);
        // Each name is built from the current oven count plus one before the oven is added; with a
        // manager that starts empty and counts each added oven, the four names become Ofen Nr.1 to
        // Ofen Nr.4.
        ovenManager.addOven(name1);
        String name2 = "Ofen Nr." + String.valueOf(ovenManager.getOvenCount() + 1);
        ovenManager.addOven(name2);
        String name3 = "Ofen Nr." + String.valueOf(ovenManager.getOvenCount() + 1);
        ovenManager.addOven(name3);
        String name4 = "Ofen Nr." + String.valueOf(ovenManager.getOvenCount() + 1);
        ovenManager.addOven(name4);
    }
}
