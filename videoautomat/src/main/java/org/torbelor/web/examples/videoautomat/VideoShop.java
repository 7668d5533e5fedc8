package org.torbelor.web.examples.videoautomat;

import java.net.URISyntaxException;

import org.torbelor.core.Shop;
import org.torbelor.core.data.CatalogIdentifier;
import org.torbelor.core.data.Category;
import org.torbelor.core.data.StockIdentifier;
import org.torbelor.core.data.database.PersistenceManager;
import org.torbelor.core.users.Capability;
import org.torbelor.core.users.UserManager;
import org.torbelor.web.examples.videoautomat.model.AutomatUser;
import org.torbelor.web.examples.videoautomat.model.AutomatVideoStock;
import org.torbelor.web.examples.videoautomat.model.Video;
import org.torbelor.web.examples.videoautomat.model.VideoCassette;
import org.torbelor.web.examples.videoautomat.model.VideoCatalog;

/**
 * <code>VideoShop</code> the shop of the videoautomat: it holds the catalog of the videos and the
 * stock of the automat. They and the users are kept by the PersistenceManager on its selected
 * connection, by default the embedded Derby database in the folder that the system property
 * <code>torbelor.database.folder</code> names.
 * 
 */
public class VideoShop extends Shop {

    /**
     * ctor: opens the database. On an empty database the PersistenceManager asks whether to run
     * {@link #initializeData()}, and where there is no screen the answer is yes. The first shop of
     * a run starts the PersistenceManager, which opens the database at once: then this happens
     * within <code>super()</code>, before the constructor's own code runs, so the catalog and the
     * stock are made when they are first asked for.
     * 
     */
    public VideoShop() {
        super();
        // forceOpen is tried only when super() has not already opened the database. If neither
        // opens it, the shop is unusable.
        if (!PersistenceManager.getInstance().isOpen() && !PersistenceManager.getInstance().forceOpen()) {
            throw new IllegalStateException("The database of the videoautomat cannot be opened");
        }
    }

    /**
     * @return the shop
     */
    public static VideoShop getVideoShop() {
        // Throws ClassCastException if the shop made first is not a VideoShop.
        return (VideoShop)Shop.getInstance();
    }

    /**
     * @return the catalog of all videos
     */
    public static VideoCatalog getVideoCatalog() {
        return getVideoShop().catalog();
    }

    /**
     * @return the cassettes in the automat
     */
    public static AutomatVideoStock getAutomatVideoStock() {
        VideoShop shop = getVideoShop();
        // Called for its side effect. It makes the automat together with the catalog, so the field
        // is not null here.
        shop.catalog();
        return shop.automat;
    }

    /**
     * Synchronized so both are made once and together. The catalog comes first because the stock
     * is built on it.
     */
    private synchronized VideoCatalog catalog() {
        if (catalog == null) {
            catalog = new VideoCatalog(new CatalogIdentifier<Video>("VideoCatalog"));
            automat = new AutomatVideoStock(new StockIdentifier<VideoCassette, Video>("AutomatVideoStock"), catalog);
        }
        return catalog;
    }

    /**
     * Fills an empty database: videos in three categories, their cassettes in the automat, and
     * the users admin (with the capability "admin"), anna and bob, each with his name as password.
     */
    @Override
    public void initializeData() {
        Category action = new Category("Action");
        Category scifi = new Category("Science fiction");
        Category comedy = new Category("Comedy");

        // Each call adds a video and puts that many cassettes in the automat, 13 in all:
        // 2+1+3+2+4+1.
        addVideo("Heat", 3.0, action, 2);
        addVideo("Speed", 2.5, action, 1);
        addVideo("Alien", 2.5, scifi, 3);
        addVideo("Solaris", 2.0, scifi, 2);
        addVideo("Airplane", 2.0, comedy, 4);
        addVideo("Tootsie", 1.5, comedy, 1);

        UserManager um = UserManager.getInstance();
        AutomatUser admin = new AutomatUser("admin", "admin");
        admin.setCapability(new Capability("admin", true));
        um.addUser(admin);
        um.addUser(new AutomatUser("anna", "anna"));
        um.addUser(new AutomatUser("bob", "bob"));
    }

    private void addVideo(String name, double price, Category category, int cassettes) {
        try {
            // The cover is resource/png/videos/<name>.png.
            catalog().add(new Video(name, name, price, category), null);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        // The automat was set by catalog() above. The name must already be in the catalog, as the
        // stock adds by catalog item name.
        automat.add(name, cassettes, null);
    }

    /**
     * Closes the database; the web application calls it when it stops.
     */
    public void close() {
        // The worker is stopped before the connection is closed.
        PersistenceManager.getInstance().stopMTW();
        PersistenceManager.getInstance().close();
    }

    /**
     * Set by {@link #catalog()}, maybe while <code>super()</code> runs: so no initializer here.
     */
    private VideoCatalog catalog;

    private AutomatVideoStock automat;

}
