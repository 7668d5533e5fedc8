/*
 * Spring MVC controller that lets staff build pizza and salad offers from wares in stock, remove
 * offers, list the visible catalog and show the two offer forms. Each handler looks up the
 * employee for the session, fills the model and returns the view "index", choosing content through
 * template paths stored under role keys. The two add handlers check in a fixed order: non-empty
 * name, name not yet in the catalog, required parts chosen, then enough stock. The first failed
 * check calls the matching tab handler to rebuild the form and returns the entered name with a
 * fail message. The catalog, stock, order and user objects are held in fields and used by every
 * handler.
 */
package Pizzaservice.controller;

import Pizzaservice.model.Employee;
import Pizzaservice.model.Offer;
import Pizzaservice.model.OfferCatalog;
import Pizzaservice.model.OfferIngredient;
import Pizzaservice.model.Order;
import Pizzaservice.model.OrderManager;
import Pizzaservice.model.Orderline;
import Pizzaservice.model.Pizza;
import Pizzaservice.model.Salad;
import Pizzaservice.model.Stock;
import Pizzaservice.model.UserManager;
import Pizzaservice.model.Ware;
import Pizzaservice.model.WareItem;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.http.HttpSession;

import org.torbelor.core.product.ProductIdentifier;
import org.torbelor.core.quantity.Units;
import org.torbelor.util.Iterables;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

/**
 * Every handler sets the view name "index"; what appears differs only by the template paths placed
 * under jspAdmin, jspStore and, on the list and tab pages, jspBaker, jspDelivery and jspTele.
 */
@Controller
public class OfferController {
	
	/**
	 * All four collaborators are built with no-argument constructors when the controller is
	 * created, and every request handled by this controller goes through these same instances.
	 */
	private final UserManager userManager = new UserManager();

	private final OfferCatalog offerCatalog = new OfferCatalog();
	
	private final Stock stock = new Stock();
	
	private final OrderManager orderManager = new OrderManager();
	
	
	/**
	 * Each ingredient parameter is one form slot, and an empty string means the slot was left
	 * blank. On success the pizza is added to the catalog and notice.jsp shows a confirmation. On
	 * any failure the add form is shown again.
	 */
	@RequestMapping("/addPizzaOffer")
	public ModelAndView addPizzaOffer(ModelAndView mav, HttpSession session, @RequestParam("addPizzaOffer_name") String name,
			@RequestParam("addPizzaOffer_ingredient_1") String ingredient1,
			@RequestParam("addPizzaOffer_ingredient_2") String ingredient2,
			@RequestParam("addPizzaOffer_ingredient_3") String ingredient3,
			@RequestParam("addPizzaOffer_ingredient_4") String ingredient4,
			@RequestParam("addPizzaOffer_ingredient_5") String ingredient5){
		
		// The employee is put into the model before any check, so every outcome of this handler
		// carries it.
		Employee employee = userManager.getUserByToken(Employee.class, session);
		mav.addObject("employee", employee);
		
		
		
		// Writing "".equals(name) with the literal first gives false rather than a
		// NullPointerException if name were null; with Spring's default required request
		// parameters a missing field is already rejected before the method runs.
		if (!"".equals(name)) {
			
			// Names must be unique across the whole catalog, pizzas and salads alike, because a
			// single containsName check covers both.
			if (offerCatalog.containsName(name) == false) {
				
				// At least one of the five slots must be filled. A filled name that matches no
				// "Zutat" ware still passes here but adds nothing later, so the pizza can end up
				// with only dough and sauce.
				if ("".equals(ingredient1) && "".equals(ingredient2) && "".equals(ingredient3) && "".equals(ingredient4) && "".equals(ingredient5)) {
					
					// pizzaname refills the name field. tabAddPizzaOffer then reloads the
					// ingredient lists, sets the same template keys and adds its own notice entry.
					// The fail entry set here stays in the model next to it.
					mav.addObject("pizzaname", name);
					String notice = "Sie m\u00fcssen min. eine Zutat hinzuf\u00fcgen.";
					mav.addObject("fail", notice);
					mav.addObject("jspAdmin", "templates/tabAddPizzaOffer.jsp");
					mav.addObject("jspStore", "templates/tabAddPizzaOffer.jsp");
					this.tabAddPizzaOffer(mav, session);
					mav.setViewName("index");
					return mav;
					
				}
				
				// The second argument gives the offer the category "Pizza"; salads use "Salat" in
				// the same position.
				Pizza pizza = new Pizza(name, "Pizza");
				
				
				// The stock returns null when it holds no dough ware. That case ends the request
				// before anything is built from the ware, because its name, type and price are
				// read below.
				Ware wareDough = stock.getDough();
				
				if (wareDough == null) {
					mav.addObject("pizzaname", name);
					String notice = "Es ist kein Teig im Lager.";
					mav.addObject("fail", notice);
					mav.addObject("jspAdmin", "templates/tabAddPizzaOffer.jsp");
					mav.addObject("jspStore", "templates/tabAddPizzaOffer.jsp");
					this.tabAddPizzaOffer(mav, session);
					mav.setViewName("index");
					return mav;
				}
				
				
				Ware wareSauce = stock.getSauce();
				
				if (wareSauce == null) {
					mav.addObject("pizzaname", name);
					String notice = "Es ist keine Sauce im Lager.";
					mav.addObject("fail", notice);
					mav.addObject("jspAdmin", "templates/tabAddPizzaOffer.jsp");
					mav.addObject("jspStore", "templates/tabAddPizzaOffer.jsp");
					this.tabAddPizzaOffer(mav, session);
					mav.setViewName("index");
					return mav;
				}
				
				
				// Dough and sauce each copy the ware's name, type and price, always at one unit.
				// Unlike the extra ingredients, they are labelled "Teig" and "Sauce" in place of
				// the ware's own category.
				OfferIngredient doughIngredient = new OfferIngredient(wareDough.getName(), wareDough.getWareType(), wareDough.getPrice(), "Teig", Units.of(1));
				OfferIngredient sauceIngredient = new OfferIngredient(wareSauce.getName(), wareSauce.getWareType(), wareSauce.getPrice(), "Sauce", Units.of(1));
				
				// the stock answers "true" when enough is there, otherwise the text for the message
				if (stock.existEnoughQuantityOfName(wareDough.getName(), Units.of(1)).equals("true")) {
					
					// The sauce is checked only after the dough passed. Each check asks for
					// exactly one unit, the same amount the ingredients above carry.
					if (stock.existEnoughQuantityOfName(wareSauce.getName(), Units.of(1)).equals("true")) {
						
						// Dough and sauce go in as prebuilt OfferIngredient objects. The extras
						// below are built by addIngredient from the ware's fields.
						pizza.addOfferIngredient(doughIngredient);
						
						pizza.addOfferIngredient(sauceIngredient);
						
						Ware ware;
						// For each filled slot, the "Zutat" wares are scanned for an exact,
						// case-sensitive name match. The first match is added at one unit and the
						// scan stops. Without a match nothing is added. If two slots hold the same
						// name, addIngredient is called twice.
						if(!"".equals(ingredient1)) {
							for(Iterator<Ware> waren = stock.findByCategory("Zutat").iterator(); waren.hasNext(); ) {
								ware = waren.next();
								if (ware.getName().equals(ingredient1)) {
									pizza.addIngredient(ingredient1, ware.getWareType(), ware.getPrice(), ware.getCategory(), Units.of(1));
									break;
								}
							}
						}
						
						if(!"".equals(ingredient2)) {
							for(Iterator<Ware> waren = stock.findByCategory("Zutat").iterator(); waren.hasNext(); ) {
								ware = waren.next();
								if (ware.getName().equals(ingredient2)) {
									pizza.addIngredient(ingredient2, ware.getWareType(), ware.getPrice(), ware.getCategory(), Units.of(1));
									break;
								}
							}
						}
						
						if(!"".equals(ingredient3)) {
							for(Iterator<Ware> waren = stock.findByCategory("Zutat").iterator(); waren.hasNext(); ) {
								ware = waren.next();
								if (ware.getName().equals(ingredient3)) {
									pizza.addIngredient(ingredient3, ware.getWareType(), ware.getPrice(), ware.getCategory(), Units.of(1));
									break;
								}
							}
						}
						
						if(!"".equals(ingredient4)) {
							for(Iterator<Ware> waren = stock.findByCategory("Zutat").iterator(); waren.hasNext(); ) {
								ware = waren.next();
								if (ware.getName().equals(ingredient4)) {
									pizza.addIngredient(ingredient4, ware.getWareType(), ware.getPrice(), ware.getCategory(), Units.of(1));
									break;
								}
							}
						}
						
						if(!"".equals(ingredient5)) {
							for(Iterator<Ware> waren = stock.findByCategory("Zutat").iterator(); waren.hasNext(); ) {
								ware = waren.next();
								if (ware.getName().equals(ingredient5)) {
									pizza.addIngredient(ingredient5, ware.getWareType(), ware.getPrice(), ware.getCategory(), Units.of(1));
									break;
								}
							}
						}
						
						
						// The ingredients are sorted before they are copied, so the list passed to
						// the stock follows the pizza's sorted order.
						pizza.sortIngredients();
						
						// existEnoughIngredients takes a List while getIterIngredients is only
						// iterated, so its elements are copied into a new LinkedList one by one.
						List<OfferIngredient> testIngredients = new LinkedList<OfferIngredient>();
						
						
						
						for(Iterator<OfferIngredient> ingredients = pizza.getIterIngredients().iterator(); ingredients.hasNext(); ) {
							testIngredients.add(ingredients.next());
						}
						
						// help follows the same convention as the single-ware check. It is the
						// string "true" when every ingredient is available; otherwise it is text
						// that is placed inside the failure message.
						String help = stock.existEnoughIngredients(testIngredients);
						
						if(help.equals("true")) {
							
							// The stock is only queried and never reduced here. Adding to the
							// catalog is the single change made on the success path.
							offerCatalog.add(pizza);
							String notice = name + " wurde erfolgreich zum Katalog hinzugef\u00fcgt.";
							mav.addObject("jspAdmin", "templates/notice.jsp");
							mav.addObject("jspStore", "templates/notice.jsp");
							mav.addObject("notice", notice);
							mav.setViewName("index");
							return mav;
							
						} else {
							
							mav.addObject("pizzaname", name);
							// Whatever text the stock returned sits between "Es ist nicht genug"
							// and "im Lager vorhanden", so that text decides what the user sees as
							// missing.
							String notice = "Es ist nicht genug " + help + " im Lager vorhanden.";
							mav.addObject("fail", notice);
							mav.addObject("jspAdmin", "templates/tabAddPizzaOffer.jsp");
							mav.addObject("jspStore", "templates/tabAddPizzaOffer.jsp");
							this.tabAddPizzaOffer(mav, session);
							mav.setViewName("index");
							return mav;
							
						}
						
						
						
					} else {
						
						mav.addObject("pizzaname", name);
						// The stock is queried a second time only to get the message text, and
						// that text is inserted after "Es ist keine".
						String notice = "Es ist keine "+ stock.existEnoughQuantityOfName(wareSauce.getName(), Units.of(1)) + " mehr im Lager.";
						mav.addObject("fail", notice);
						mav.addObject("jspAdmin", "templates/tabAddPizzaOffer.jsp");
						mav.addObject("jspStore", "templates/tabAddPizzaOffer.jsp");
						this.tabAddPizzaOffer(mav, session);
						mav.setViewName("index");
						return mav;
						
					}
					
				} else {
					
					mav.addObject("pizzaname", name);
					// This mirrors the sauce branch: the dough check is repeated to get the text
					// for the message.
					String notice = "Es ist keine "+ stock.existEnoughQuantityOfName(wareDough.getName(), Units.of(1)) + " mehr im Lager.";
					mav.addObject("fail", notice);
					mav.addObject("jspAdmin", "templates/tabAddPizzaOffer.jsp");
					mav.addObject("jspStore", "templates/tabAddPizzaOffer.jsp");
					this.tabAddPizzaOffer(mav, session);
					mav.setViewName("index");
					return mav;
					
				}
				
		
			} else {
				
				// A duplicate name is rejected before any stock lookup, and the name is handed
				// back so the user can edit it.
				mav.addObject("pizzaname", name);
				String notice = "Der eingegebene Name existiert bereits.";
				mav.addObject("fail", notice);
				mav.addObject("jspAdmin", "templates/tabAddPizzaOffer.jsp");
				mav.addObject("jspStore", "templates/tabAddPizzaOffer.jsp");
				this.tabAddPizzaOffer(mav, session);
				mav.setViewName("index");
				return mav;
				
			}
			
		} else {
			
			// No pizzaname is added here because there is no name to refill.
			String notice = "Sie m\u00fcssen einen Namen eingeben.";
			mav.addObject("fail", notice);
			mav.addObject("jspAdmin", "templates/tabAddPizzaOffer.jsp");
			mav.addObject("jspStore", "templates/tabAddPizzaOffer.jsp");
			this.tabAddPizzaOffer(mav, session);
			mav.setViewName("index");
			return mav;
			
		}
		
		
	}
	
	
	/**
	 * This follows the pizza flow but adds two more required fields, a base ingredient and a
	 * dressing, in place of the fixed dough and sauce. At least one of the five extra slots must
	 * still be filled.
	 */
	@RequestMapping("/addSaladOffer")
	public ModelAndView addSaladOffer(ModelAndView mav, HttpSession session, @RequestParam("addSaladOffer_name") String name,
			@RequestParam("addSaladOffer_ingredient_basic") String ingredientbasic,
			@RequestParam("addSaladOffer_ingredient_dressing") String ingredientdressing,
			@RequestParam("addSaladOffer_ingredient_1") String ingredient1,
			@RequestParam("addSaladOffer_ingredient_2") String ingredient2,
			@RequestParam("addSaladOffer_ingredient_3") String ingredient3,
			@RequestParam("addSaladOffer_ingredient_4") String ingredient4,
			@RequestParam("addSaladOffer_ingredient_5") String ingredient5){
		
		Employee employee = userManager.getUserByToken(Employee.class, session);
		mav.addObject("employee", employee);
		
		if (!"".equals(name)) {
			
			if (offerCatalog.containsName(name) == false) {
				
				// Base and dressing are checked before the extras. Leaving either one empty gives
				// the combined message from the else branch, whatever the extras hold.
				if (!"".equals(ingredientbasic) && !"".equals(ingredientdressing)) {
					
					if ("".equals(ingredient1) && "".equals(ingredient2) && "".equals(ingredient3) && "".equals(ingredient4) && "".equals(ingredient5)) {
						
						mav.addObject("saladname", name);
						String notice = "Sie m\u00fcssen mindestens eine Zutat hinzuf\u00fcgen.";
						mav.addObject("fail", notice);
						mav.addObject("jspAdmin", "templates/tabAddSaladOffer.jsp");
						mav.addObject("jspStore", "templates/tabAddSaladOffer.jsp");
						this.tabAddSaladOffer(mav, session);
						mav.setViewName("index");
						return mav;
						
					}
					
					// The category "Salat" is set here, and the uniqueness check above was made
					// against the same catalog that holds pizzas.
					Salad salad = new Salad(name, "Salat");
					
					
					// The base is matched only among "Salatgrundzutat" wares and the dressing only
					// among "Dressing" wares. Both keep the ware's own category, and a name with
					// no match is skipped without a message.
					for(Iterator<Ware> waren = stock.findByCategory("Salatgrundzutat").iterator(); waren.hasNext(); ) {
						Ware ware = waren.next();
						if (ware.getName().equals(ingredientbasic)) {
							salad.addIngredient(ingredientbasic, ware.getWareType(), ware.getPrice(), ware.getCategory(), Units.of(1));
							break;
						}
					}
					
					for(Iterator<Ware> waren = stock.findByCategory("Dressing").iterator(); waren.hasNext(); ) {
						Ware ware = waren.next();
						if (ware.getName().equals(ingredientdressing)) {
							salad.addIngredient(ingredientdressing, ware.getWareType(), ware.getPrice(), ware.getCategory(), Units.of(1));
							break;
						}
					}
					
					
					Ware ware;
					if(!"".equals(ingredient1)) {
						// Salad extras are searched across every WareItem in the stock, not just
						// the "Zutat" category. A name from any category therefore matches, and
						// each item's product is read as a Ware.
						for(Iterator<WareItem> waren = stock.find(WareItem.class).iterator(); waren.hasNext(); ) {
							WareItem wareitem = waren.next();
							ware = (Ware) wareitem.getProduct();
							if (ware.getName().equals(ingredient1)) {
								salad.addIngredient(ingredient1, ware.getWareType(), ware.getPrice(), ware.getCategory(), Units.of(1));
								break;
							}
						}
					}
					
					if(!"".equals(ingredient2)) {
						for(Iterator<WareItem> waren = stock.find(WareItem.class).iterator(); waren.hasNext(); ) {
							WareItem wareitem = waren.next();
							ware = (Ware) wareitem.getProduct();
							if (ware.getName().equals(ingredient2)) {
								salad.addIngredient(ingredient2, ware.getWareType(), ware.getPrice(), ware.getCategory(), Units.of(1));
								break;
							}
						}
					}
					
					if(!"".equals(ingredient3)) {
						for(Iterator<WareItem> waren = stock.find(WareItem.class).iterator(); waren.hasNext(); ) {
							WareItem wareitem = waren.next();
							ware = (Ware) wareitem.getProduct();
							if (ware.getName().equals(ingredient3)) {
								salad.addIngredient(ingredient3, ware.getWareType(), ware.getPrice(), ware.getCategory(), Units.of(1));
								break;
							}
						}
					}
					
					if(!"".equals(ingredient4)) {
						for(Iterator<WareItem> waren = stock.find(WareItem.class).iterator(); waren.hasNext(); ) {
							WareItem wareitem = waren.next();
							ware = (Ware) wareitem.getProduct();
							if (ware.getName().equals(ingredient4)) {
								salad.addIngredient(ingredient4, ware.getWareType(), ware.getPrice(), ware.getCategory(), Units.of(1));
								break;
							}
						}
					}
					
					if(!"".equals(ingredient5)) {
						for(Iterator<WareItem> waren = stock.find(WareItem.class).iterator(); waren.hasNext(); ) {
							WareItem wareitem = waren.next();
							ware = (Ware) wareitem.getProduct();
							if (ware.getName().equals(ingredient5)) {
								salad.addIngredient(ingredient5, ware.getWareType(), ware.getPrice(), ware.getCategory(), Units.of(1));
								break;
							}
						}
					}
					
					
					// Sorting before the copy keeps the stock check in the salad's sorted order,
					// the same as for pizzas.
					salad.sortIngredients();
					
					List<OfferIngredient> testIngredients = new LinkedList<OfferIngredient>();
					
					
					
					for(Iterator<OfferIngredient> ingredients = salad.getIterIngredients().iterator(); ingredients.hasNext(); ) {
						testIngredients.add(ingredients.next());
					}
					
					// One combined availability check covers base, dressing and extras, each at
					// one unit.
					String help = stock.existEnoughIngredients(testIngredients);
					
					if(help.equals("true")) {
									
						// As with pizzas, success changes only the catalog and leaves the stock
						// unchanged.
						offerCatalog.add(salad);
						String notice = name + " wurde erfolgreich zum Katalog hinzugef\u00fcgt.";
						mav.addObject("jspAdmin", "templates/notice.jsp");
						mav.addObject("jspStore", "templates/notice.jsp");
						mav.addObject("notice", notice);
						mav.setViewName("index");
						return mav;
							
					} else {
							
					// saladname refills the name field, and tabAddSaladOffer reloads all three
					// ingredient lists for the form.
					mav.addObject("saladname", name);
					String notice = "Es ist nicht genug " + help + " im Lager vorhanden.";
					mav.addObject("fail", notice);
					mav.addObject("jspAdmin", "templates/tabAddSaladOffer.jsp");
					mav.addObject("jspStore", "templates/tabAddSaladOffer.jsp");
					this.tabAddSaladOffer(mav, session);
					mav.setViewName("index");
					return mav;
							
					}					
					
				} else {
					
					mav.addObject("saladname", name);
					String notice = "Sie m\u00fcssen eine Grundzutat und ein Dressing hinzuf\u00fcgen.";
					mav.addObject("fail", notice);
					mav.addObject("jspAdmin", "templates/tabAddSaladOffer.jsp");
					mav.addObject("jspStore", "templates/tabAddSaladOffer.jsp");
					this.tabAddSaladOffer(mav, session);
					mav.setViewName("index");
					return mav;
					
				}
					
			} else {
				
				mav.addObject("saladname", name);
				String notice = "Der eingegebene Name existiert bereits.";
				mav.addObject("fail", notice);
				mav.addObject("jspAdmin", "templates/tabAddSaladOffer.jsp");
				mav.addObject("jspStore", "templates/tabAddSaladOffer.jsp");
				this.tabAddSaladOffer(mav, session);
				mav.setViewName("index");
				return mav;
				
			}
				
		} else {
			
			String notice = "Sie m\u00fcssen einen Namen eingeben.";
			mav.addObject("fail", notice);
			mav.addObject("jspAdmin", "templates/tabAddSaladOffer.jsp");
			mav.addObject("jspStore", "templates/tabAddSaladOffer.jsp");
			this.tabAddSaladOffer(mav, session);
			mav.setViewName("index");
			return mav;
			
		}
		
		
	}
	
	/**
	 * The identifier is converted by Spring from the offerIdentifier request parameter. Every path
	 * ends on notice.jsp, with either a success or a failure text.
	 */
	@RequestMapping("/removeOffer")
	public ModelAndView removeOffer(ModelAndView mav, HttpSession session, @RequestParam("offerIdentifier") ProductIdentifier productIdentifier){
		
		Employee employee = userManager.getUserByToken(Employee.class, session);
		mav.addObject("employee", employee);
		
		mav.addObject("jspAdmin", "templates/notice.jsp");
		mav.addObject("jspStore", "templates/notice.jsp");
		
		// An identifier that is not in the catalog leads only to the failure notice, and nothing
		// is changed.
		if (offerCatalog.contains(productIdentifier)) {
			
			Offer deleteOffer = offerCatalog.get(Offer.class, productIdentifier);
			// The notice is built from the offer's name before the offer is hidden or removed.
			String notice = deleteOffer.getName() + " wurde erfolgreich entfernt.";
			mav.addObject("notice", notice);
			
			// Ein Angebot, das eine Bestellung noch nutzt, wird unsichtbar statt gelöscht.
			boolean ordered = false;
			// Every line of every order is scanned with no early exit. The |= keeps ordered true
			// once any line refers to this identifier, so its cost grows with the total number of
			// order lines.
			for (Order order : orderManager.findAllOrders()) {
				for (Orderline orderline : order.getListOrderlines()) {
					ordered |= orderline.getOffer().getIdentifier().equals(productIdentifier);
				}
			}
			if (ordered) {
				// Setting the flag alone is not enough: update writes the changed offer back to
				// the catalog. The list page reads only findVisibleOffers.
				deleteOffer.setInvisible();
				offerCatalog.update(deleteOffer);
			} else {
				offerCatalog.remove(productIdentifier);
			}
			
		} else {
			
			String notice = "Vorgang fehlgeschlagen...";
			mav.addObject("notice", notice);
			
		}
		
		mav.setViewName("index");
		return mav;
		
	}
	
	@RequestMapping("/offerCatalogList")
	public ModelAndView offerCatalogList(ModelAndView mav, HttpSession session){
		
		boolean existCatalogEntry = false;
		// findVisibleOffers is called once to test for emptiness and again for the model, so the
		// list handed to the view comes from a second query.
		existCatalogEntry = !Iterables.isEmpty(offerCatalog.findVisibleOffers());
		
		if (existCatalogEntry) {
			mav.addObject("offerCatalogList", offerCatalog.findVisibleOffers());
		}
		
		// existCatalogEntry is always set, so the view can show an empty-catalog state even when
		// no list entry exists.
		mav.addObject("existCatalogEntry", existCatalogEntry);
		
		Employee employee = userManager.getUserByToken(Employee.class, session);
		mav.addObject("employee", employee);
		
		mav.addObject("jspAdmin", "templates/offerCatalogList.jsp");
		mav.addObject("jspStore", "templates/offerCatalogList.jsp");
		
		// The permission notice is always added, and the baker, delivery and telephone keys point
		// to notice.jsp. Those roles therefore get this message while the admin and store keys get
		// the list.
		String notice = "Zugriff fehlgeschlagen. Ihnen fehlen die Berechtigungen.";
		mav.addObject("notice", notice);
		
		mav.addObject("jspBaker", "templates/notice.jsp");		
		mav.addObject("jspDelivery", "templates/notice.jsp");				
		mav.addObject("jspTele", "templates/notice.jsp");
		
		mav.setViewName("index");
		return mav;
		
	}
	
	
	/**
	 * This handler serves the form directly and is also called from every failure path of
	 * addPizzaOffer. Values that caller already set, such as fail and pizzaname, stay in the
	 * model.
	 */
	@RequestMapping("/tabAddPizzaOffer")
	public ModelAndView tabAddPizzaOffer(ModelAndView mav, HttpSession session){
		
		Employee employee = userManager.getUserByToken(Employee.class, session);
		mav.addObject("employee", employee);
		
		boolean existIngredient = false;
		existIngredient = !Iterables.isEmpty(stock.findByCategory("Zutat"));
		
		// Each of the five ingredient dropdowns gets its own model entry from a separate
		// findByCategory call. When the category is empty no entry is added, and only
		// existIngredient is false.
		if (existIngredient) {
			mav.addObject("Ingredients11",stock.findByCategory("Zutat"));
			mav.addObject("Ingredients12",stock.findByCategory("Zutat"));
			mav.addObject("Ingredients13",stock.findByCategory("Zutat"));
			mav.addObject("Ingredients14",stock.findByCategory("Zutat"));
			mav.addObject("Ingredients15",stock.findByCategory("Zutat"));
		}
		
		mav.addObject("existIngredient", existIngredient);
		
		mav.addObject("jspAdmin", "templates/tabAddPizzaOffer.jsp");
		mav.addObject("jspStore", "templates/tabAddPizzaOffer.jsp");
		
		String notice = "Zugriff fehlgeschlagen. Ihnen fehlen die Berechtigungen.";
		mav.addObject("notice", notice);
		
		mav.addObject("jspBaker", "templates/notice.jsp");		
		mav.addObject("jspDelivery", "templates/notice.jsp");				
		mav.addObject("jspTele", "templates/notice.jsp");
		
		mav.setViewName("index");
		return mav;
		
	}
	
	
	/**
	 * This builds three independent groups of model entries, for base ingredients, dressings and
	 * extras. Each group has its own flag, so one empty category does not hide the others. It is
	 * also called from addSaladOffer's failure paths.
	 */
	@RequestMapping("/tabAddSaladOffer")
	public ModelAndView tabAddSaladOffer(ModelAndView mav, HttpSession session){
		
		Employee employee = userManager.getUserByToken(Employee.class, session);
		mav.addObject("employee", employee);
		
		boolean existIngredientBasic = false;
		existIngredientBasic = !Iterables.isEmpty(stock.findByCategory("Salatgrundzutat"));
		
		if (existIngredientBasic) {
			mav.addObject("IngredientsBasic", stock.findByCategory("Salatgrundzutat"));
		}
		
		mav.addObject("existIngredientBasic", existIngredientBasic);
		
		
		
		
		boolean existIngredientDressing = false;
		existIngredientDressing = !Iterables.isEmpty(stock.findByCategory("Dressing"));
		
		if (existIngredientDressing) {
			mav.addObject("IngredientsDressing", stock.findByCategory("Dressing"));
		}
		
		mav.addObject("existIngredientDressing", existIngredientDressing);
		
		
		
		boolean existIngredientSalad = false;
		existIngredientSalad = !Iterables.isEmpty(stock.findByCategory("Zutat"));
		
		if (existIngredientSalad) {
			// The five extra-ingredient dropdowns list only "Zutat" wares, although addSaladOffer
			// matches extras against every ware in stock.
			mav.addObject("Ingredients21", stock.findByCategory("Zutat"));
			mav.addObject("Ingredients22", stock.findByCategory("Zutat"));
			mav.addObject("Ingredients23", stock.findByCategory("Zutat"));
			mav.addObject("Ingredients24", stock.findByCategory("Zutat"));
			mav.addObject("Ingredients25", stock.findByCategory("Zutat"));
		}
		
		// The flag uses the key existIngredient, the same key the pizza tab uses for its
		// ingredient lists.
		mav.addObject("existIngredient", existIngredientSalad);
		
		mav.addObject("jspAdmin", "templates/tabAddSaladOffer.jsp");
		mav.addObject("jspStore", "templates/tabAddSaladOffer.jsp");
		
		String notice = "Zugriff fehlgeschlagen. Ihnen fehlen die Berechtigungen.";
		mav.addObject("notice", notice);
		
		mav.addObject("jspBaker", "templates/notice.jsp");		
		mav.addObject("jspDelivery", "templates/notice.jsp");				
		mav.addObject("jspTele", "templates/notice.jsp");
		
		mav.setViewName("index");
		return mav;
		
	}

}
