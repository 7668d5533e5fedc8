/*
 * Describes a two-column table of name and price for the cassettes in a storing stock. The column
 * count, names and classes come from parallel arrays, and getValueAt reads each cell from the
 * cassette itself.
 */
package org.torbelor.web.examples.videoautomat.ted;

import java.text.DecimalFormat;

import org.torbelor.core.data.NumberValue;
import org.torbelor.desktop.teds.AbstractTableEntryDescriptor;
import org.torbelor.web.examples.videoautomat.model.VideoCassette;

/**
 * <code>VideoCassetteSSTED</code> permits the presentation of a <code>VideoCassette</code> in a SSTM
 * 
 */
public class VideoCassetteSSTED extends AbstractTableEntryDescriptor {

    /**
     * Keep both arrays the same length and order, because the count comes from cNames while class
     * lookups index cClasses.
     */
    private static final String[] cNames = {"Name", "Price"};

    private static final Class<?>[] cClasses = {String.class, String.class};
    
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

        VideoCassette vc = (VideoCassette)oRecord;
        
        switch (nIdx) {
            case 0:
                return vc.getName();

            case 1:
                // The price comes from the cassette's catalog Video. For example, 2.5 renders as
                // "2.5 &euro;".
                return new DecimalFormat("#.## &euro").format(((NumberValue)vc.getAssociatedItem(null).getValue()).getValue()) + ";";

            // Any index past the price column gives null, not an exception.
            default:
                return null;
        }
    }
}
