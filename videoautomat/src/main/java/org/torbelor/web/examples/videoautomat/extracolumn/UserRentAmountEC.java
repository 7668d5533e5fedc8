package org.torbelor.web.examples.videoautomat.extracolumn;

import org.torbelor.web.examples.videoautomat.model.AutomatUser;
import org.torbelor.web.html.AbstractExtraColumn;

/**
 * <code>UserRentAmountEC</code> shows the number of videos a user has rented.
 * 
 */
public class UserRentAmountEC extends AbstractExtraColumn<AutomatUser> {

    public UserRentAmountEC(String sHeading, String sStyleClass) {
        super(sHeading, sStyleClass);
    }

    /* (non-Javadoc)
     * @see org.torbelor.web.html.AbstractExtraColumn#getCellContent(java.lang.Object)
     */
    @Override
    public String getCellContent(AutomatUser au) {
        // Renders the number of cassettes in the user's stock as plain text, e.g. "3".
        return au.getVideoStock().size(null) + "";
    }

}
