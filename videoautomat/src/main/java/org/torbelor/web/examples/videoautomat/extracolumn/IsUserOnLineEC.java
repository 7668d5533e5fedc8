/*
 * Renders a table cell that marks a user as Active or Inactive. It looks the user up again by name
 * in the UserManager singleton and checks whether that registered instance holds a session.
 */
package org.torbelor.web.examples.videoautomat.extracolumn;

import org.torbelor.core.users.UserManager;
import org.torbelor.web.examples.videoautomat.model.AutomatUser;
import org.torbelor.web.html.AbstractExtraColumn;

/**
 * <code>IsUserOnLineEC</code> identifies which user is currently active.
 * 
 */
public class IsUserOnLineEC extends AbstractExtraColumn<AutomatUser> {

    public IsUserOnLineEC(String sHeading, String sStyleClass) {
        super(sHeading, sStyleClass);
    }

    @Override
    public String getCellContent(AutomatUser au) {
        // The session is read from the instance the manager returns for this name, not from the
        // row object. A stored user that is not an AutomatUser makes this cast throw
        // ClassCastException.
        AutomatUser au2 = (AutomatUser)UserManager.getInstance().getUser(au.getName());
        
        if (au2 != null && au2.getSession() != null) {
            return "<span style='font-weight:bolder;color:#2e6d58;'>Active</span>";
        } else {
            return "<span style='font-weight:bold;color:#6d2e47;'>Inactive</span>";
        }
    }

}
