package org.torbelor.web.examples.videoautomat.ted;

import org.torbelor.core.users.User;
import org.torbelor.desktop.teds.AbstractTableEntryDescriptor;

/**
 * <code>UserTED</code> permits the presentation of a <code>User</code> in a table: its name. The
 * users page adds what the user does as extra columns.
 * 
 */
public class UserTED extends AbstractTableEntryDescriptor {

    @Override
    public int getColumnCount() {
        // These methods ignore nIdx, so any index gives the name column.
        return 1;
    }

    @Override
    public String getColumnName(int nIdx) {
        return "Name";
    }

    @Override
    public Class<?> getColumnClass(int nIdx) {
        return String.class;
    }

    @Override
    public Object getValueAt(Object oRecord, int nIdx) {
        // The record must be a User, or the cast throws.
        return ((User)oRecord).getName();
    }
}
