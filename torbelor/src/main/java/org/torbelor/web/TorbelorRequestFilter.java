package org.torbelor.web;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.torbelor.core.users.User;
import org.torbelor.core.users.UserManager;
import org.torbelor.web.html.DoubleView;

/**
 * Handles what the torbelor tags post, before the page or its controller runs:
 * <ul>
 * <li>the login form of the {@code loginDialog} tag: logs the user on through {@link UserManager}
 * if name and password fit, or sets the request attribute {@value #LOGIN_ERROR};</li>
 * <li>the search field of the view tags: puts the search text into the request attribute
 * {@value #SEARCH}, which the view tags read;</li>
 * <li>the form of the {@code doubleView} tag: puts the posted number into the request attribute
 * {@value #COUNT} as an {@link Integer} and carries the move out through the posted
 * {@link DoubleView}; a failed move leaves its message in the request attribute
 * {@value #DOUBLE_VIEW_ERROR}, which the double view shows.</li>
 * </ul>
 * It reads the request parameters, so it must come after a filter that sets the character
 * encoding of the request, if the application has one. The web application registers it for the
 * pages with these tags, e.g. in web.xml:
 * 
 * <pre>
 * &lt;filter&gt;
 *   &lt;filter-name&gt;torbelor&lt;/filter-name&gt;
 *   &lt;filter-class&gt;org.torbelor.web.TorbelorRequestFilter&lt;/filter-class&gt;
 * &lt;/filter&gt;
 * &lt;filter-mapping&gt;
 *   &lt;filter-name&gt;torbelor&lt;/filter-name&gt;
 *   &lt;url-pattern&gt;/*&lt;/url-pattern&gt;
 * &lt;/filter-mapping&gt;
 * </pre>
 */
public class TorbelorRequestFilter implements Filter {

	/** Parameter set to {@code true} by the login form. */
	public static final String LOGIN = "org_torbelor_web_login";
	/** Parameter with the user name of the login form. */
	public static final String LOGIN_NAME = "org.torbelor.web.login.name";
	/** Parameter with the password of the login form. */
	public static final String LOGIN_PASSWORD = "org.torbelor.web.login.password";
	/** Request attribute set to {@link Boolean#TRUE} when a login failed. */
	public static final String LOGIN_ERROR = "org.torbelor.web.login.error";

	/** Parameter and request attribute with the search text. */
	public static final String SEARCH = "org.torbelor.web.searchField.param";
	/** Parameter with the search text the page was rendered with. */
	public static final String SEARCH_PREVIOUS = "org.torbelor.web.searchField.previous";
	/** Name of the search button. */
	public static final String SEARCH_SUBMIT = "org.torbelor.web.searchField.submit";

	/** Parameter with the token of the posted double view. */
	public static final String DOUBLE_VIEW_ID = "org.torbelor.web.doubleView.id";
	/** Parameter and request attribute with the number of items to move. */
	public static final String COUNT = "org.torbelor.web.doubleView.param.count";
	/** Parameter with the selected row of the source view. */
	public static final String SOURCE = "org.torbelor.web.doubleView.param.source";
	/** Parameter with the selected row of the destination view. */
	public static final String DESTINATION = "org.torbelor.web.doubleView.param.destination";
	/** Parameter naming the direction of the move: {@value #TO_DESTINATION} or {@value #TO_SOURCE}. */
	public static final String MOVE = "org.torbelor.web.doubleView.param.move";
	/** Move from the source view to the destination view. */
	public static final String TO_DESTINATION = "toDestination";
	/** Move from the destination view to the source view. */
	public static final String TO_SOURCE = "toSource";
	/** Request attribute with the message of a failed move. */
	public static final String DOUBLE_VIEW_ERROR = "org.torbelor.web.doubleView.error";

	private static final Logger log = Logger.getLogger(TorbelorRequestFilter.class.getName());

	private static final ThreadLocal<HttpServletRequest> CURRENT = new ThreadLocal<HttpServletRequest>();

	/**
	 * @return the request this thread is filtering, or {@code null} outside the filter
	 */
	public static HttpServletRequest currentRequest() {
		return CURRENT.get();
	}

	@Override
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
			throws IOException, ServletException {
		// A non-HTTP request passes straight on and sets no current request.
		if (!(req instanceof HttpServletRequest)) {
			chain.doFilter(req, res);
			return;
		}
		HttpServletRequest request = (HttpServletRequest) req;
		// Login and move act only on POST. The search text is taken from any method.
		boolean post = "POST".equalsIgnoreCase(request.getMethod());
		if (post && "true".equals(request.getParameter(LOGIN))) {
			logOn(request);
		}
		String[] search = request.getParameterValues(SEARCH);
		if (search != null) {
			// There are several values when both views of a double view post a search field.
			request.setAttribute(SEARCH, changedValue(search, request.getParameter(SEARCH_PREVIOUS)));
		}
		if (post && request.getParameter(DOUBLE_VIEW_ID) != null) {
			move(request);
		}

		// The outer request is kept so that a nested pass through this filter, such as a forward,
		// restores it afterwards.
		HttpServletRequest outer = CURRENT.get();
		CURRENT.set(request);
		try {
			chain.doFilter(req, res);
		} finally {
			// Restored in finally, so a pooled thread does not keep this request after an
			// exception.
			CURRENT.set(outer);
		}
	}

	/**
	 * Two views of a double view may both have a search field; the one the user changed wins.
	 */
	private static String changedValue(String[] values, String previous) {
		for (String value : values) {
			// A null previous text never matches, so the first value wins. If every value equals
			// the previous text, the first is returned as well.
			if (!value.equals(previous)) {
				return value;
			}
		}
		return values[0];
	}

	private static void logOn(HttpServletRequest request) {
		String name = request.getParameter(LOGIN_NAME);
		String password = request.getParameter(LOGIN_PASSWORD);
		UserManager um = UserManager.getInstance();
		User user = um.getUser(name);
		// logOn() on the manager runs only after the user is found and the password fits.
		if (user == null || !user.isPassWd(password) || !um.logOn(user, request.getSession())) {
			request.setAttribute(LOGIN_ERROR, Boolean.TRUE);
		}
	}

	private static void move(HttpServletRequest request) {
		// Without a count parameter, one item is moved. An unparsable count becomes 0 and is
		// reported below.
		Integer count = 1;
		String countParam = request.getParameter(COUNT);
		if (countParam != null) {
			try {
				count = Integer.valueOf(countParam.trim());
			} catch (NumberFormatException e) {
				count = 0;
			}
			if (count > 0) {
				// Only a positive count is passed to the page.
				request.setAttribute(COUNT, count);
			}
		}
		String direction = request.getParameter(MOVE);
		// Without a known direction nothing is moved and no error is set, for example when the
		// form was posted by its search button.
		if (!TO_DESTINATION.equals(direction) && !TO_SOURCE.equals(direction)) {
			return;
		}
		boolean toDestination = TO_DESTINATION.equals(direction);
		String row = request.getParameter(toDestination ? SOURCE : DESTINATION);
		// getSession(false) creates no session, so a request without one finds no view and reads
		// as expired.
		DoubleView<?> doubleView = DoubleView.lookup(request.getSession(false), request.getParameter(DOUBLE_VIEW_ID));
		if (doubleView == null) {
			request.setAttribute(DOUBLE_VIEW_ERROR, "The page has expired; nothing was moved.");
		} else if (count < 1) {
			// count is below 1 only when the parameter was given, so countParam is never null
			// here. For example, "0", "-3" or "abc".
			request.setAttribute(DOUBLE_VIEW_ERROR, "Not a number of items: " + countParam);
		} else if (row == null) {
			request.setAttribute(DOUBLE_VIEW_ERROR, "Select the row whose items are to be moved.");
		} else {
			try {
				// A row that is not a number throws NumberFormatException, which is caught below
				// and shown as the move's error.
				doubleView.move(toDestination, Integer.parseInt(row), count);
			} catch (RuntimeException e) {
				log.log(Level.INFO, "move failed", e);
				request.setAttribute(DOUBLE_VIEW_ERROR, e.getMessage());
			}
		}
	}
}
