package org.torbelor.web.taglib.login;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.torbelor.core.users.Capability;
import org.torbelor.core.users.User;
import org.torbelor.core.users.UserManager;

/**
 * Conditional JSP tag returning EVAL_BODY_INCLUDE if the current user has the
 * granted capability specified by attribute {@code capabilityName} or
 * SKIP_BODY if not.
 * 
 */
public class HasCapabilityTag extends BodyTagSupport {
	String capabilityName;

	/**
	 * Called on the start of the body.
	 */
	public int doStartTag() throws JspException {

		// With no user in the session, or with a capability that is missing or not granted, the
		// body is skipped.
		UserManager um = UserManager.getInstance();
		User currentUser = um.getCurrentUser(pageContext.getSession());
		if (currentUser != null) {
			// A null capabilityName is passed through as it is.
			Capability cap = currentUser.getCapability(capabilityName);
			if (cap != null && cap.isGranted()) {
				return EVAL_BODY_INCLUDE;
			}
		}
		return SKIP_BODY;
	}

	/**
	 * Set method to use for capability name.
	 */
	public void setCapabilityName(String capabilityName) {
		this.capabilityName = capabilityName;
	}

}
