package org.torbelor.web.examples.videoautomat.ted;

import java.text.DecimalFormat;

import org.torbelor.core.data.Category;
import org.torbelor.core.data.NumberValue;
import org.torbelor.desktop.teds.AbstractTableEntryDescriptor;
import org.torbelor.web.examples.videoautomat.model.Video;

/**
 * <code>VideoTED</code> permits the presentation of a <code>Video</code> in a table
 * 
 */
public class VideoTED extends AbstractTableEntryDescriptor {
    
    /**
     * This array and cClasses are parallel, indexed by column. Keep them the same length and
     * order.
     */
    private static final String[] cNames = {"Name", "Price", "Category"};
    private static final Class<?>[] cClasses = {String.class, String.class, String.class};

    /* (non-Javadoc)
     * @see org.torbelor.desktop.teds.AbstractTableEntryDescriptor#getColumnClass(int)
     */
    public Class<?> getColumnClass(int nIdx) {
        return cClasses[nIdx];
    }

    /* (non-Javadoc)
     * @see org.torbelor.desktop.teds.AbstractTableEntryDescriptor#getColumnCount()
     */
    public int getColumnCount() {
        return cNames.length;
    }

    /* (non-Javadoc)
     * @see org.torbelor.desktop.teds.AbstractTableEntryDescriptor#getColumnName(int)
     */
    public String getColumnName(int nIdx) {
        return cNames[nIdx];
    }

    /* (non-Javadoc)
     * @see org.torbelor.desktop.teds.AbstractTableEntryDescriptor#getValueAt(java.lang.Object, int)
     */
    public Object getValueAt(Object oRecord, int nIdx) {

        // The record must be a Video, or the cast throws.
        Video v = (Video)oRecord;

        switch (nIdx) {
            case 0:
                return v.getName();

            case 1:
                // At most two decimals are shown, and the ";" closes the entity. For example, 4.0
                // renders as "4 &euro;".
                return new DecimalFormat("#.## &euro").format(((NumberValue)v.getValue()).getValue()) + ";";
                
            case 2:
                Category c = v.getCategory();
                // A video without a category is listed under "Miscellaneous", as for those built
                // by the recovery constructor.
                return (c == null) ? "Miscellaneous" : c.getCategoryName();  

            default:
                return null;
        }
    }
}
