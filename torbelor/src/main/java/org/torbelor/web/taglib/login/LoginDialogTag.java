/*
 * Builds an HTML login form laid out as a two-column table: a name row, a password row, and a last
 * row holding a hidden marker field and the submit button. The name is chosen from a select of all
 * user names or typed into a text field, depending on showUsers. Labels come from request messages
 * with fallback text, and reset restores the plain table and the select.
 */
package org.torbelor.web.taglib.login;

import org.torbelor.core.users.User;
import org.torbelor.core.users.UserManager;
import org.torbelor.web.helper.GenericHtmlTag;
import org.torbelor.web.html.viewrepresentations.HtmlViewRepresentation;
import org.torbelor.web.html.viewrepresentations.NativeHtmlTable;
import org.torbelor.web.taglib.AbstractTag;

/**
 * Tag showing basic login form for authentication.
 * 
 */
public class LoginDialogTag extends AbstractTag {

	private HtmlViewRepresentation tr = new NativeHtmlTable(false);

	private boolean showUsers = true;

	@Override
	protected StringBuffer getContent() {
		StringBuffer sb = new StringBuffer();

		GenericHtmlTag form = new GenericHtmlTag("form");
		GenericHtmlTag input = new GenericHtmlTag("input");
		GenericHtmlTag select = new GenericHtmlTag("select");
		GenericHtmlTag option = new GenericHtmlTag("option");

		form.setAttribute("method", "post");
		form.setAttribute("action", " ");

		sb.append(form.renderStart());

		sb.append(tr.getStart(id, styleName, ""));

		sb.append(tr.getRowStart());
		sb.append(tr.getCellStart(""));
		sb.append(getRequestContext().getMessage("org.salespoint.web.tags.login.name", "Name:"));
		sb.append(tr.getCellEnd());

		sb.append(tr.getCellStart(""));
		if (showUsers) {

			select.setAttribute("name", "org.torbelor.web.login.name");
			sb.append(select.renderStart());

			// Each option's value and text are the user's name; renderStartAndClearAttributes
			// empties the option's attributes after each one, so the single option object can be
			// reused for the next user.
			for (User u : UserManager.getInstance().getUsers()) {

				option.setAttribute("value", u.getName());
				sb.append(option.renderStartAndClearAttributes());
				sb.append(u.getName());
				sb.append(option.renderEnd());

			}

			sb.append(select.renderEnd());

		} else {
			// The same input object serves every field below; each render clears its attributes,
			// so one field's type and name do not carry into the next.
			sb.append(input.attr("type", "text").attr("name", "org.torbelor.web.login.name")
					.renderStartWithEndAndClearAttributes());
		}
		sb.append(tr.getCellEnd());
		sb.append(tr.getRowEnd());

		sb.append(tr.getRowStart());
		sb.append(tr.getCellStart(""));
		sb.append(getRequestContext().getMessage("org.salespoint.web.tags.login.password", "Passwort:"));
		sb.append(tr.getCellEnd());
		sb.append(tr.getCellStart(""));
		input.setAttribute("type", "password");
		input.setAttribute("name", "org.torbelor.web.login.password");
		sb.append(input.renderStartWithEndAndClearAttributes());
		sb.append(tr.getCellEnd());
		sb.append(tr.getRowEnd());
		// Posts org_torbelor_web_login=true together with the name and password; it shares the
		// last row with the submit button.
		input.setAttribute("type", "hidden");
		input.setAttribute("name", "org_torbelor_web_login");
		input.setAttribute("value", "true");
		sb.append(tr.getRowStart());
		sb.append(tr.getCellStart(""));
		sb.append(input.renderStartWithEndAndClearAttributes());
		sb.append(tr.getCellEnd());

		input.setAttribute("type", "submit");
		input.setAttribute("value", getRequestContext().getMessage("org.salespoint.web.tags.login.submit", "Login"));
		sb.append(tr.getCellStart(""));
		sb.append(input.renderStartWithEndAndClearAttributes());

		sb.append(tr.getCellEnd());
		sb.append(tr.getRowEnd());
		sb.append(tr.getEnd());
		sb.append(form.renderEnd());

		return sb;

	}

	/**
	 * Whether to display a select box with available users.
	 */
	public void setShowUsers(boolean showUsers) {
		this.showUsers = showUsers;
	}

	@Override
	protected void reset() {
		// A fresh table and showUsers set to true make a reused tag instance render like a new
		// one.
		tr = new NativeHtmlTable(false);
		showUsers = true;
	}

}
