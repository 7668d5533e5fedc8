package org.torbelor.web.examples.videoautomat.ted;

import java.text.DecimalFormat;

import org.torbelor.core.data.NumberValue;
import org.torbelor.desktop.models.CountingStockTableModel;
import org.torbelor.desktop.teds.AbstractTableEntryDescriptor;

/**
 * <code>VideoCassetteCSTED</code> permits the presentation of a <code>VideoCassette</code> in a CSTM
 * 
 */
public class VideoCassetteCSTED extends AbstractTableEntryDescriptor {

    /**
     * This array and cClasses are parallel, indexed by column. Keep them the same length and
     * order.
     */
    private static final String[] cNames = {"Name", "Price", "Count"};

    private static final Class<?>[] cClasses = {String.class, String.class, Integer.class};

    // constructors are implicit

    @Override
    public int getColumnCount() {
        return cNames.length;
    }

    @Override
    public String getColumnName(int nIdx) {
        return cNames[nIdx];
    }

    @Override
    public Class<?> getColumnClass(int nIdx) {
        return cClasses[nIdx];
    }

    @Override
    public Object getValueAt(Object oRecord, int nIdx) {

        // A null record gives an empty cell instead of failing the cast.
        if (oRecord == null)
            return null;

        CountingStockTableModel.Record r = (CountingStockTableModel.Record)oRecord;

        switch (nIdx) {
            case 0:
                return r.getDescriptor().getName();

            case 1:
                // The price is formatted with at most two decimals, and the ";" completes the HTML
                // entity. For example, 2.5 gives "2.5 &euro;" and 3 gives "3 &euro;".
                return new DecimalFormat("#.## &euro").format(((NumberValue)r.getDescriptor().getValue()).getValue()) + ";";

            case 2:
                // The number of units held for this catalog item.
                return r.getCount();

            default:
                return null;
        }
    }
}
