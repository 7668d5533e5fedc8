package org.torbelor.web.examples.videoautomat.model;

import org.torbelor.core.Shop;
import org.torbelor.core.data.StockItemImpl;
import org.torbelor.core.data.database.RecoveryConstructor;

/**
 * <code>VideoCassette</code> is instance of a <code>Video</code>
 * 
 */
public class VideoCassette extends StockItemImpl {

    /**
     * ctor
     * 
     * @param name name of this cassette
     * 
     */
    @RecoveryConstructor(parameters = "m_sName")
    public VideoCassette(String name) {
        // The recovery constructor runs this too, so a recovered cassette takes the current time.
        super(name);
        // The value is milliseconds since the epoch.
        this.rentTime = Shop.getInstance().getTimer().getTime().getTime();
    }
    
    private long rentTime;

}
