package org.torbelor.web.examples.videoautomat.model;

import org.torbelor.core.data.StoringStockImpl;

/**
 * <code>UserVideoStock</code> storing stock of the videos rented by a user
 * 
 */
public class UserVideoStock extends StoringStockImpl<VideoCassette, Video> {

    /**
     * ctor
     * 
     * @param sCustomerId owner of this video stock
     * @param ciRef reference to catalog
     * 
     */
    public UserVideoStock(String sCustomerId, VideoCatalog ciRef) {
        // The stock is named after the customer id and holds individual VideoCassette items.
        super(sCustomerId, ciRef, VideoCassette.class);
    }

}
