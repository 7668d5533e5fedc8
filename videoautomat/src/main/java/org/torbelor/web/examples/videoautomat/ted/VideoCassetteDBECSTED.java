package org.torbelor.web.examples.videoautomat.ted;

import org.torbelor.core.data.CountingStockItemDBEntry;
import org.torbelor.core.data.interfaces.CatalogItem;
import org.torbelor.desktop.models.CountingStockTableModel;

/**
 * <code>VideoCassetteDBECSTED</code> presents a counting stock database entry
 * 
 */
public class VideoCassetteDBECSTED extends VideoCassetteCSTED {

    /* (non-Javadoc)
     * @see org.torbelor.web.examples.videoautomat.ted.VideoCassetteCSTED#getValueAt(java.lang.Object, int)
     */
    @Override
    public Object getValueAt(Object oRecord, int nIdx) {
        // Rebuilds the catalog item and its count from the database entry. This lets the parent's
        // column logic apply unchanged.
        CountingStockItemDBEntry csdbe = (CountingStockItemDBEntry)oRecord;
        CatalogItem ci = CountingStockItemDBEntry.DBEtoCatalogItem(csdbe);
             
        CountingStockTableModel.Record r = new CountingStockTableModel.Record(ci, csdbe.getValue());
        
        return super.getValueAt(r, nIdx);
    }

}
