/*
 * Builds a table cell that lists the names of the cassettes in a user's rented-video stock,
 * separated by spaces.
 */
package org.torbelor.web.examples.videoautomat.extracolumn;

import java.util.Iterator;

import org.torbelor.web.examples.videoautomat.model.AutomatUser;
import org.torbelor.web.examples.videoautomat.model.VideoCassette;
import org.torbelor.web.html.AbstractExtraColumn;

/**
 * <code>UserRentEnumerationEC</code> lists the names of the videos a user has rented.
 * 
 */
public class UserRentEnumerationEC extends AbstractExtraColumn<AutomatUser> {

    public UserRentEnumerationEC(String sHeading, String sStyleClass) {
        super(sHeading, sStyleClass);
    }
    
    /* (non-Javadoc)
     * @see org.torbelor.web.html.AbstractExtraColumn#getCellContent(java.lang.Object)
     */
    @Override
    public String getCellContent(AutomatUser au) {
        
        StringBuffer sb = new StringBuffer();
        // An empty stock gives an empty cell, since the loop never runs.
        Iterator<VideoCassette> it = au.getVideoStock().iterator(null, false);
        
        while (it.hasNext()) {
            // Each name is followed by one space, so the cassettes "A" and "B" give "A B " with a
            // trailing space.
            sb.append(it.next().getName() + " ");
        }
        
        return sb.toString();
    }

}
