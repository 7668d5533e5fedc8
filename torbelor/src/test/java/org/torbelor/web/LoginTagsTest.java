/*
 * Renders LoginDialogTag and posts its form fields through WebShop. The checks cover the user
 * manager's current user for the shared session, the LOGIN_ERROR attribute the page prints, and
 * the return values of the login tags. Before each test the database is cleared, ann and bob are
 * added, and ann gets an "admin" capability and a "refund" capability built with false. postLogin
 * and start use the same session, so a logon made by one shows in later tag runs.
 */
package org.torbelor.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.tagext.Tag;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockPageContext;
import org.torbelor.core.data.database.PersistenceManager;
import org.torbelor.core.users.Capability;
import org.torbelor.core.users.User;
import org.torbelor.core.users.UserManager;
import org.torbelor.web.taglib.login.HasCapabilityTag;
import org.torbelor.web.taglib.login.LoggedInTag;
import org.torbelor.web.taglib.login.LoginDialogTag;

/**
 * Job 4: the loginDialog renders the login form, whose post logs the user on; then the rules of the
 * login tags.
 */
class LoginTagsTest {

	/** A user that remembers where it was logged on from, like the videoautomat's AutomatUser. */
	static class Customer extends User {

		/**
		 * Collects every object passed to loggedOn; a successful login is expected to add the
		 * session once.
		 */
		final List<Object> logons = new ArrayList<Object>();

		Customer(String name, String password) {
			super(name);
			// The password is stored in the form garblePassWD gives, while the login posts send
			// the plain text.
			setPassWd(garblePassWD(password));
		}

		@Override
		public void loggedOn(Object oFrom) {
			logons.add(oFrom);
		}
	}

	private static UserManager um;

	private Customer ann;

	private final MockHttpSession session = new MockHttpSession();

	@BeforeAll
	static void start() {
		WebShop.start();
		um = UserManager.getInstance();
	}

	@AfterAll
	static void stop() {
		WebShop.stop();
	}

	@BeforeEach
	void users() {
		PersistenceManager.getInstance().clearDatabase();
		ann = new Customer("ann", "secret");
		um.addUser(ann);
		um.addUser(new Customer("bob", "bob's"));
		// The second argument decides the outcome: admin shows the tag body, refund created with
		// false does not.
		ann.setCapability(new Capability("admin", true));
		ann.setCapability(new Capability("refund", false));
	}

	private String postLogin(String name, String password) throws Exception {
		MockHttpServletRequest post = WebShop.post(session);
		post.addParameter(TorbelorRequestFilter.LOGIN, "true");
		post.addParameter(TorbelorRequestFilter.LOGIN_NAME, name);
		post.addParameter(TorbelorRequestFilter.LOGIN_PASSWORD, password);
		// On success the page prints "null", because the error attribute is unset; a failed login
		// prints "true".
		return WebShop.request(post, pc -> pc.getOut().print(pc.getRequest().getAttribute(TorbelorRequestFilter.LOGIN_ERROR)));
	}

	/**
	 * Runs one tag on a fresh page context whose request carries the given session, and returns
	 * what WebShop.run gives for comparison with the Tag constants.
	 */
	private int start(Tag tag, HttpSession session) throws Exception {
		MockPageContext pc = WebShop.page();
		((MockHttpServletRequest) pc.getRequest()).setSession(session);
		return WebShop.run(tag, pc, null);
	}

	@Test
	void theLoginFormsPostLogsTheUserOn() throws Exception {
		MockPageContext pc = WebShop.page();
		LoginDialogTag dialog = new LoginDialogTag();
		WebShop.run(dialog, pc, null);

		// With the default settings the names are offered in a select holding both users, ann then
		// bob.
		assertEquals("<form method=\"post\" action=\" \"><table style=\"\" summary=\"\">"
				+ "<tr><td class=\"\">Name:</td><td class=\"\"><select name=\"org.torbelor.web.login.name\">"
				+ "<option value=\"ann\">ann</option><option value=\"bob\">bob</option></select></td></tr>"
				+ "<tr><td class=\"\">Passwort:</td><td class=\"\"><input type=\"password\" name=\"org.torbelor.web.login.password\" /></td></tr>"
				+ "<tr><td class=\"\"><input type=\"hidden\" name=\"org_torbelor_web_login\" value=\"true\" /></td>"
				+ "<td class=\"\"><input type=\"submit\" value=\"Login\" /></td></tr></table></form>", WebShop.output(pc));

		// The logon records this session both as ann's current session and in her logons list.
		assertEquals("null", postLogin("ann", "secret"));
		assertSame(ann, um.getCurrentUser(session));
		assertEquals(List.of(session), ann.logons);
	}

	@Test
	void aWrongPasswordOrAnUnknownNameLogsNobodyOn() throws Exception {
		// The password check is case-sensitive, and an unknown name fails the same way; neither
		// sets a current user.
		assertEquals("true", postLogin("ann", "Secret"));
		assertEquals("true", postLogin("carl", "secret"));
		assertNull(um.getCurrentUser(session));
		assertTrue(ann.logons.isEmpty());
	}

	@Test
	void withoutTheUserListTheNameIsTyped() throws Exception {
		MockPageContext pc = WebShop.page();
		LoginDialogTag dialog = new LoginDialogTag();
		// Without the user list, the name becomes a text input, and the id lands on the table.
		dialog.setShowUsers(false);
		dialog.setId("login");
		WebShop.run(dialog, pc, null);

		String html = WebShop.output(pc);
		assertTrue(html.contains("<table id=\"login\" style=\"\" summary=\"\">"), html);
		assertTrue(html.contains("<input type=\"text\" name=\"org.torbelor.web.login.name\" />"), html);
	}

	@Test
	void loggedInShowsItsBodyByWhetherAUserIsLoggedOn() throws Exception {
		LoggedInTag loggedIn = new LoggedInTag();
		LoggedInTag anonymous = new LoggedInTag();
		// Status false inverts the tag, so it shows its body only while nobody is logged on.
		anonymous.setStatus(false);
		assertEquals(Tag.SKIP_BODY, start(loggedIn, session));
		assertEquals(Tag.EVAL_BODY_INCLUDE, start(anonymous, session));

		postLogin("bob", "bob's");
		assertEquals(Tag.EVAL_BODY_INCLUDE, start(loggedIn, session));
		assertEquals(Tag.SKIP_BODY, start(anonymous, session));
	}

	@Test
	void hasCapabilityShowsItsBodyForAGrantedCapabilityOfTheCurrentUser() throws Exception {
		HasCapabilityTag admin = new HasCapabilityTag();
		admin.setCapabilityName("admin");
		HasCapabilityTag refund = new HasCapabilityTag();
		refund.setCapabilityName("refund");
		HasCapabilityTag unknown = new HasCapabilityTag();
		unknown.setCapabilityName("fly");
		// Nobody is logged on yet, so even admin is skipped.
		assertEquals(Tag.SKIP_BODY, start(admin, session));

		postLogin("ann", "secret");
		assertEquals(Tag.EVAL_BODY_INCLUDE, start(admin, session));
		assertEquals(Tag.SKIP_BODY, start(refund, session));
		// A capability the user never got is treated like one not granted.
		assertEquals(Tag.SKIP_BODY, start(unknown, session));

		postLogin("bob", "bob's");
		// The check follows the current user of the session; bob has no admin capability.
		assertEquals(Tag.SKIP_BODY, start(admin, session));
	}
}
