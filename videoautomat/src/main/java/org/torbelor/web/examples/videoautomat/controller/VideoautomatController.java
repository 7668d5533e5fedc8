/*
 * Spring MVC controller of the videoautomat that fills each page's model with table models before
 * the view is rendered. Every page gets the logged-on user via the user() model attribute. The
 * rent and return pages share stocks(), which builds the automat and rentals tables plus four
 * tables of the moves not yet confirmed. All of these are read through one data basket per
 * session, created on first use. The basket's pending moves are committed or rolled back by the
 * basket endpoint, and are also rolled back whenever the basket leaves the session.
 */
package org.torbelor.web.examples.videoautomat.controller;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.torbelor.core.data.DataBasketConditionImpl;
import org.torbelor.core.data.DataBasketImpl;
import org.torbelor.core.data.interfaces.DataBasket;
import org.torbelor.core.data.interfaces.DataBasketEntry;
import org.torbelor.core.users.Capability;
import org.torbelor.core.users.User;
import org.torbelor.core.users.UserManager;
import org.torbelor.desktop.TableEntryDescriptor;
import org.torbelor.desktop.models.AbstractTableModel;
import org.torbelor.desktop.models.CatalogTableModel;
import org.torbelor.desktop.models.CountingStockTableModel;
import org.torbelor.desktop.models.StoringStockTableModel;
import org.torbelor.web.examples.videoautomat.VideoShop;
import org.torbelor.web.examples.videoautomat.extracolumn.CatalogItemImageEC;
import org.torbelor.web.examples.videoautomat.extracolumn.IsUserOnLineEC;
import org.torbelor.web.examples.videoautomat.extracolumn.UserRentAmountEC;
import org.torbelor.web.examples.videoautomat.extracolumn.UserRentEnumerationEC;
import org.torbelor.web.examples.videoautomat.model.AutomatUser;
import org.torbelor.web.examples.videoautomat.model.AutomatVideoStock;
import org.torbelor.web.examples.videoautomat.model.UserVideoStock;
import org.torbelor.web.examples.videoautomat.ted.UserTED;
import org.torbelor.web.examples.videoautomat.ted.VideoCassetteCSTED;
import org.torbelor.web.examples.videoautomat.ted.VideoCassetteDBECSTED;
import org.torbelor.web.examples.videoautomat.ted.VideoCassetteDBESSTED;
import org.torbelor.web.examples.videoautomat.ted.VideoCassetteSSTED;
import org.torbelor.web.examples.videoautomat.ted.VideoTED;
import org.torbelor.web.html.DataBasketTableModel;

/**
 * <code>VideoautomatController</code> puts the table models of the pages into their models. Logon
 * and the moves of the double views are done before, by the TorbelorRequestFilter.
 * 
 */
@Controller
public class VideoautomatController {

    /**
     * The session attribute holding the data basket of the user's moves not yet confirmed.
     */
    public static final String BASKET = "org.torbelor.web.examples.videoautomat.basket";

    /**
     * The data basket of a session: its moves are rolled back when it leaves the session, at log
     * off or when the session ends.
     */
    private static class SessionBasket extends DataBasketImpl implements HttpSessionBindingListener {

        @Override
        public void valueBound(HttpSessionBindingEvent event) {
        }

        /**
         * Fires when the attribute is removed or replaced, or when the session ends, so
         * unconfirmed moves never outlive the basket.
         */
        @Override
        public void valueUnbound(HttpSessionBindingEvent event) {
            rollback();
        }
    }

    /**
     * @return the user logged on in the session, or null; every page shows it
     */
    @ModelAttribute("user")
    public AutomatUser user(HttpSession session) {
        // Yields null when nobody is logged on in the session.
        return (AutomatUser)UserManager.getInstance().getCurrentUser(session);
    }

    @RequestMapping("/")
    public String home() {
        return "redirect:/catalog";
    }

    @RequestMapping("/catalog")
    public String catalog(Model model) {
        model.addAttribute("videos", new CatalogTableModel(VideoShop.getVideoCatalog(), null, null, new VideoTED()));
        model.addAttribute("videoColumns", List.of(new CatalogItemImageEC("60", "40")));
        return "catalog";
    }

    @RequestMapping("/rent")
    public String rent(HttpSession session, Model model) {
        // Rent and return differ only in the view name that stocks() returns.
        return stocks(session, model, "rent");
    }

    @RequestMapping("/return")
    public String giveBack(HttpSession session, Model model) {
        return stocks(session, model, "return");
    }

    /**
     * Confirms (commit) or cancels (anything else) the moves not yet confirmed.
     */
    @PostMapping("/basket")
    public String basket(@RequestParam String action, @RequestParam String back, HttpSession session) {
        DataBasket db = (DataBasket)session.getAttribute(BASKET);
        // Without a basket in the session nothing happens; any action other than "commit" rolls
        // the moves back.
        if (db != null && "commit".equals(action)) {
            db.commit();
        } else if (db != null) {
            db.rollback();
        }
        // Any back value other than "return" leads to the rent page.
        return "redirect:/" + ("return".equals(back) ? "return" : "rent");
    }

    @RequestMapping("/logout")
    public String logout(HttpSession session) {
        // Removing the basket fires SessionBasket.valueUnbound, which rolls back the user's
        // unconfirmed moves before the user is logged off.
        session.removeAttribute(BASKET);
        UserManager.getInstance().logOff(session);
        return "redirect:/catalog";
    }

    @RequestMapping("/users")
    public String users(HttpSession session, Model model) {
        User user = user(session);
        Capability admin = user == null ? null : user.getCapability("admin");
        // Only a user whose "admin" capability exists and is granted gets the table; anyone else
        // still gets the users view, just without the "users" and "userColumns" attributes.
        if (admin != null && admin.isGranted()) {
            // Copies the users into a list, so the rows are fixed by index for this request.
            List<User> users = new ArrayList<User>(UserManager.getInstance().getUsers());
            model.addAttribute("users", new AbstractTableModel(new UserTED()) {
                private static final long serialVersionUID = 1L;

                @Override
                public Object getRecord(int row) {
                    // Rows outside 0..size-1 give null, not an exception.
                    return row > -1 && row < users.size() ? users.get(row) : null;
                }

                @Override
                public int getRowCount() {
                    return users.size();
                }

                @Override
                public void setData(Object n_oData) {
                }
            });
            model.addAttribute("userColumns", List.of(new IsUserOnLineEC("Online", null),
                    new UserRentAmountEC("Rented", null), new UserRentEnumerationEC("Titles", null)));
        }
        return "users";
    }

    /**
     * Puts the automat and the user's rentals, both seen through the session's basket, and the
     * basket's moves of each into the model.
     */
    private String stocks(HttpSession session, Model model, String view) {
        AutomatUser user = user(session);
        // Without a logged-on user the view is returned with no tables and no basket is created.
        if (user == null) {
            return view;
        }
        DataBasket db = (DataBasket)session.getAttribute(BASKET);
        // Created once per session and stored there; being a SessionBasket, it rolls back its
        // moves when it is unbound.
        if (db == null) {
            db = new SessionBasket();
            session.setAttribute(BASKET, db);
        }
        AutomatVideoStock automat = VideoShop.getAutomatVideoStock();
        UserVideoStock rentals = user.getVideoStock();
        // Both stock tables are built on the session's basket db, so they show the stocks as the
        // user's pending moves have changed them.
        model.addAttribute("automat", new CountingStockTableModel(automat, db, null, false, new VideoCassetteCSTED()));
        model.addAttribute("rentals", new StoringStockTableModel(rentals, db, null, new VideoCassetteSSTED()));
        // The four move tables match the basket's stock-item entries by source or destination: out
        // of and into the automat, out of and into the rentals.
        model.addAttribute("outOfAutomat", moves(db, automat, null, new VideoCassetteDBECSTED()));
        model.addAttribute("intoRentals", moves(db, null, rentals, new VideoCassetteDBESSTED()));
        model.addAttribute("outOfRentals", moves(db, rentals, null, new VideoCassetteDBESSTED()));
        model.addAttribute("intoAutomat", moves(db, null, automat, new VideoCassetteDBECSTED()));
        return view;
    }

    /**
     * Builds a table over the basket entries whose main key is a stock item and whose source and
     * destination are the ones given.
     */
    private static AbstractTableModel moves(DataBasket db, Object source, Object destination, TableEntryDescriptor ted) {
        return new DataBasketTableModel(db,
                new DataBasketConditionImpl(DataBasketEntry.STOCK_ITEM_MAIN_KEY, null, source, destination, null), ted);
    }
}
