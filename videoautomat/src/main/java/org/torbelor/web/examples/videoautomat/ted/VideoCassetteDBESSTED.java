/*
 * Unwraps a storing stock database entry into its stock item and passes it to the parent
 * descriptor. Database rows then show the same columns and values as live cassette rows.
 */
package org.torbelor.web.examples.videoautomat.ted;

import org.torbelor.core.data.StoringStockItemDBEntry;
import org.torbelor.core.data.interfaces.StockItem;

/**
 * <code>VideoCassetteDBESSTED</code> presents a storing stock database entry
 * 
 */
public class VideoCassetteDBESSTED extends VideoCassetteSSTED {

    /* (non-Javadoc)
     * @see org.torbelor.web.examples.videoautomat.ted.VideoCassetteSSTED#getValueAt(java.lang.Object, int)
     */
    @Override
    public Object getValueAt(Object oRecord, int nIdx) {

        StoringStockItemDBEntry ssdbe = (StoringStockItemDBEntry)oRecord;
        StockItem si = ssdbe.getValue();
              
        // The item must be a VideoCassette, because the parent casts it.
        return super.getValueAt(si, nIdx);
    }

}
