/*
 * Includes or skips its body after asking the user manager for the session's current user; status
 * chooses which case shows the body.
 */
package org.torbelor.web.taglib.login;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.torbelor.core.users.User;
import org.torbelor.core.users.UserManager;

/**
 * Conditional JSP tag looks if a user is logged in.
 * 
 */
public class LoggedInTag extends BodyTagSupport {

	private boolean status = true;

	public void setStatus(boolean status) {
		this.status = status;
	}

	@Override
	public int doStartTag() throws JspException {

		UserManager um = UserManager.getInstance();
		User currentUser = um.getCurrentUser(pageContext.getSession());

		// True, the default, shows the body only to a logged-in user; false shows it only when
		// there is no current user.
		if (status) {

			if (currentUser == null) {
				return SKIP_BODY;
			} else {
				return EVAL_BODY_INCLUDE;
			}

		} else {

			if (currentUser == null) {
				return EVAL_BODY_INCLUDE;
			} else {
				return SKIP_BODY;
			}

		}

	}

}
