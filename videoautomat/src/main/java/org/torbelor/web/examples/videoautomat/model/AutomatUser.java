/*
 * Models a shop user who owns a storing stock of rented cassettes, tied to the shared video
 * catalog, and keeps the HTTP session handed over at log on. The stock is built in the constructor
 * and built again in recover, because persistence does not follow that field. The session is set
 * in loggedOn and cleared in loggedOff, and a non-null getSession is what marks the user as active
 * in the user tables.
 */
package org.torbelor.web.examples.videoautomat.model;

import java.util.Map;

import javax.servlet.http.HttpSession;

import org.torbelor.core.data.database.PersistenceProperty;
import org.torbelor.core.data.database.Recoverable;
import org.torbelor.core.data.database.RecoveryConstructor;
import org.torbelor.core.users.User;
import org.torbelor.web.examples.videoautomat.VideoShop;

/**
 * <code>AutomatUser</code> represents the user of the automat
 * 
 */
public class AutomatUser extends User implements Recoverable {

    /**
     * ctor
     * 
     * @param sUserID user identifier
     * 
     */
    @RecoveryConstructor(parameters = "m_sName")
    public AutomatUser(String sUserID) {
        super(sUserID);
        ss_videos = new UserVideoStock(sUserID, VideoShop.getVideoCatalog());
    }

    /**
     * ctor
     * 
     * @param sUserID user identifier
     * @param sPassWd password
     * 
     */
    public AutomatUser(String sUserID, String sPassWd) {
        this(sUserID);

        // The password goes through garblePassWD first, so setPassWd never receives the plain
        // value.
        setPassWd(garblePassWD(sPassWd));
    }
    
    public UserVideoStock getVideoStock(){
        return ss_videos;
    }

    @Override
    public void recover(Map<String, Object> dataTarget, Object oCtorCtx, boolean bAgain) {
        // Only the first recovery pass (bAgain false) replaces the stock, keyed by the recovered
        // name as in the constructor, and later passes keep it.
        if (!bAgain) {
            ss_videos = new UserVideoStock(getName(), VideoShop.getVideoCatalog());
        }
    }

    @Override
    public void loggedOn(Object oFrom) {
        // The log-on source must be an HttpSession, or this cast throws ClassCastException.
        session = (HttpSession)oFrom;
    }

    @Override
    public void loggedOff(Object oTo) {
        session = null;
    }
    
    public HttpSession getSession() {
        return session;
    }

    /**
     * storing stock for all videos the user rents
     * 
     */
    @PersistenceProperty(follow = false)
    private UserVideoStock ss_videos = null;
    
    /**
     * Marked transient, so Java serialization leaves the session out.
     */
    private transient HttpSession session = null;

}
