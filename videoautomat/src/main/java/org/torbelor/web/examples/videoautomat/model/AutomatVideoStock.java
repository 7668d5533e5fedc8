package org.torbelor.web.examples.videoautomat.model;

import org.torbelor.core.data.CountingStockImpl;
import org.torbelor.core.data.StockIdentifier;

/**
 * <code>AutomatVideoStock</code> counting stock of the videos held by the automat
 * 
 */
public class AutomatVideoStock extends CountingStockImpl<VideoCassette, Video> {

    /**
     * Counts cassettes per Video entry of the given catalog.
     */
    public AutomatVideoStock(StockIdentifier<VideoCassette, Video> siId, VideoCatalog ciRef) {
        super(siId, ciRef);
    }
    
}
