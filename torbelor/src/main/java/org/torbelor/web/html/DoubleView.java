package org.torbelor.web.html;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.torbelor.desktop.models.AbstractTableModel;
import org.torbelor.web.TorbelorRequestFilter;
import org.torbelor.web.helper.GenericHtmlTag;
import org.torbelor.web.movestrategies.MoveStrategies;
import org.torbelor.web.movestrategies.MoveStrategy;

/**
 * Renders two {@link View}s side by side in one form that posts back to the page: the source view
 * on the left, the destination view on the right, and between them the buttons that move the
 * selected row's items from one to the other, an optional field for how many to move and an
 * optional back button.
 * <p>
 * Each row of the two views gets a radio button. When rendered within a request that passed
 * {@link TorbelorRequestFilter}, the double view keeps itself in the session under a token that the
 * form posts; the filter finds it there and calls {@link #move(boolean, int, int)}, which carries
 * the move out with the {@link MoveStrategy} that {@link MoveStrategies} finds for the two table
 * models.
 * 
 * @param <T>
 *            the type of the records of both views
 */
public class DoubleView<T> {

	/**
	 * The session attribute holding the double views rendered last, by token.
	 */
	private static final String REGISTRY = "org.torbelor.web.doubleView.registry";

	/**
	 * How many double views a session keeps; older ones can no longer be posted.
	 */
	private static final int REGISTRY_SIZE = 16;

	private static final Logger log = Logger.getLogger(DoubleView.class.getName());

	private final View<T> source;

	private final View<T> destination;

	private String id;

	private String styleName;

	private String style;

	private boolean showNumberField = false;

	private boolean showBackButton = true;

	private String actionUrl;

	/**
	 * The number field starts at 1, the same count that is moved when no field is shown.
	 */
	private int lastNumber = 1;

	/**
	 * The records of the source and the destination view by row, as last rendered: a posted row
	 * names the record the user was shown in it.
	 */
	private final List<Object> sourceRecords = new ArrayList<Object>();

	private final List<Object> destinationRecords = new ArrayList<Object>();

	/**
	 * @param source
	 *            the left view
	 * @param destination
	 *            the right view
	 */
	public DoubleView(View<T> source, View<T> destination) {
		this.source = source;
		this.destination = destination;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setStyleName(String styleName) {
		this.styleName = styleName;
	}

	public void setStyle(String style) {
		this.style = style;
	}

	/**
	 * @param showNumberField
	 *            whether a field tells how many items to move; without it one item is moved
	 */
	public void setShowNumberField(boolean showNumberField) {
		this.showNumberField = showNumberField;
	}

	/**
	 * @param showBackButton
	 *            whether a button leads back to the previous page
	 */
	public void setShowBackButton(boolean showBackButton) {
		this.showBackButton = showBackButton;
	}

	/**
	 * @param actionUrl
	 *            the URL the form posts to, normally the page's own
	 */
	public void setActionUrl(String actionUrl) {
		this.actionUrl = actionUrl;
	}

	/**
	 * @param lastNumber
	 *            the number the number field shows
	 */
	public void setLastNumber(int lastNumber) {
		this.lastNumber = lastNumber;
	}

	/**
	 * @return the HTML of the double view
	 */
	public StringBuffer render() {
		StringBuffer sb = new StringBuffer();
		// Outside a request that passed the filter this is null. No token is written then, so
		// posted moves cannot reach this instance.
		HttpServletRequest request = TorbelorRequestFilter.currentRequest();
		GenericHtmlTag div = new GenericHtmlTag("div");
		GenericHtmlTag input = new GenericHtmlTag("input");
		GenericHtmlTag button = new GenericHtmlTag("button");
		GenericHtmlTag form = new GenericHtmlTag("form").attr("method", "post").attr("action", actionUrl);

		sb.append(div.attr("id", id).attr("class", styleName == null ? "double-view" : "double-view " + styleName)
				.attr("style", style).renderStartAndClearAttributes());
		// The error text is escaped, so it is shown as text, never as markup.
		if (request != null && request.getAttribute(TorbelorRequestFilter.DOUBLE_VIEW_ERROR) != null) {
			sb.append(div.attr("class", "error").renderStartAndClearAttributes())
					.append(GenericHtmlTag.escape(request.getAttribute(TorbelorRequestFilter.DOUBLE_VIEW_ERROR).toString()))
					.append(div.renderEnd());
		}
		sb.append(form.renderStart());
		// Every render registers a new token. After 16 more renders in the same session, this
		// page's token has been evicted.
		String token = request == null ? null : register(request);
		if (token != null) {
			sb.append(input.attr("type", "hidden").attr("name", TorbelorRequestFilter.DOUBLE_VIEW_ID).attr("value", token)
					.renderStartWithEndAndClearAttributes());
		}
		// Enter in a search field submits the first submit button of the form; this one moves
		// nothing.
		sb.append(input.attr("type", "submit").attr("name", TorbelorRequestFilter.SEARCH_SUBMIT).attr("value", "")
				.attr("tabindex", "-1").attr("style", "position:absolute;left:-9999px;")
				.renderStartWithEndAndClearAttributes());

		String column = "display:inline-block;vertical-align:top;";
		source.setInsideDoubleView(true);
		source.setSelectionName(TorbelorRequestFilter.SOURCE);
		// The snapshot is taken just before rendering and holds every model row, including those
		// the search hides. The radio value is the model row index, so a posted index maps to the
		// record that was shown.
		keep(sourceRecords, source.getModel());
		sb.append(div.attr("class", "double-view-source").attr("style", column).renderStartAndClearAttributes())
				.append(source.render()).append(div.renderEnd());

		sb.append(div.attr("class", "double-view-buttons").attr("style", column).renderStartAndClearAttributes());
		if (showNumberField) {
			sb.append(input.attr("type", "text").attr("name", TorbelorRequestFilter.COUNT).attr("size", "3")
					.attr("value", String.valueOf(lastNumber)).renderStartWithEndAndClearAttributes());
		}
		// Both buttons share one name. Only the clicked button's value is posted, and that tells
		// the direction.
		sb.append(button.attr("type", "submit").attr("name", TorbelorRequestFilter.MOVE)
				.attr("value", TorbelorRequestFilter.TO_DESTINATION).renderStartAndClearAttributes()).append("&gt;&gt;")
				.append(button.renderEnd());
		sb.append(button.attr("type", "submit").attr("name", TorbelorRequestFilter.MOVE)
				.attr("value", TorbelorRequestFilter.TO_SOURCE).renderStartAndClearAttributes()).append("&lt;&lt;")
				.append(button.renderEnd());
		if (showBackButton) {
			sb.append(input.attr("type", "button").attr("value", "Back").attr("onclick", "history.back();")
					.renderStartWithEndAndClearAttributes());
		}
		sb.append(div.renderEnd());

		destination.setInsideDoubleView(true);
		destination.setSelectionName(TorbelorRequestFilter.DESTINATION);
		keep(destinationRecords, destination.getModel());
		sb.append(div.attr("class", "double-view-destination").attr("style", column).renderStartAndClearAttributes())
				.append(destination.render()).append(div.renderEnd());

		sb.append(form.renderEnd());
		sb.append(div.renderEnd());
		return sb;
	}

	/**
	 * Moves items of one row from one view to the other.
	 * 
	 * @param toDestination
	 *            true to move from the source view to the destination view, false for back
	 * @param row
	 *            the row, as last rendered, of the view the items are taken from
	 * @param count
	 *            how many items to move
	 * @throws IllegalArgumentException
	 *             if the row does not exist or no strategy moves between the two models
	 */
	public void move(boolean toDestination, int row, int count) {
		// "from" and "to" swap with the direction, so one strategy lookup covers both buttons.
		AbstractTableModel from = (toDestination ? source : destination).getModel();
		AbstractTableModel to = (toDestination ? destination : source).getModel();
		List<Object> shown = toDestination ? sourceRecords : destinationRecords;
		// The record comes from the snapshot of the last render, not from the model now. A model
		// that changed since still yields the record the user picked. A null record, whether out
		// of range or null in the model, is rejected.
		Object record = row >= 0 && row < shown.size() ? shown.get(row) : null;
		if (record == null) {
			throw new IllegalArgumentException("there is no row " + row + " to move from");
		}
		MoveStrategy strategy = MoveStrategies.find(from, to);
		if (strategy == null) {
			throw new IllegalArgumentException("no move strategy moves from " + from.getClass().getName() + " to "
					+ to.getClass().getName());
		}
		// The count is passed on unchecked. Zero, negative or too large counts are left to the
		// strategy.
		strategy.move(from, to, record, count);
	}

	private static void keep(List<Object> records, AbstractTableModel model) {
		// The list is cleared first, so records from a model that has shrunk do not linger at
		// higher indexes.
		records.clear();
		for (int r = 0; r < model.getRowCount(); r++) {
			records.add(model.getRecord(r));
		}
	}

	/**
	 * Keeps this double view in the session of the request.
	 * 
	 * @return the token the form posts, or {@code null} if the session could not be had
	 */
	private String register(HttpServletRequest request) {
		HttpSession session;
		try {
			// getSession() creates a session if needed. The servlet API throws
			// IllegalStateException when that happens after the response is committed.
			session = request.getSession();
		} catch (IllegalStateException e) {
			log.log(Level.WARNING, "no session for the double view: its moves cannot be posted", e);
			return null;
		}
		// A fresh UUID makes each render's token distinct, so two open pages in one session do not
		// share a slot.
		String token = UUID.randomUUID().toString();
		// The check-then-create in registry() must not interleave between concurrent requests.
		// Otherwise two maps could be created and one request's token lost.
		synchronized (session) {
			registry(session, true).put(token, this);
		}
		return token;
	}

	/**
	 * Finds a double view kept in the session.
	 * 
	 * @param session
	 *            the session, may be {@code null}
	 * @param token
	 *            the token the form posted
	 * @return the double view, or {@code null} if the session keeps none under the token
	 */
	public static DoubleView<?> lookup(HttpSession session, String token) {
		// A missing session or token simply finds nothing. It is not an error here.
		if (session == null || token == null) {
			return null;
		}
		synchronized (session) {
			Map<String, DoubleView<?>> registry = registry(session, false);
			return registry == null ? null : registry.get(token);
		}
	}

	@SuppressWarnings("unchecked")
	private static Map<String, DoubleView<?>> registry(HttpSession session, boolean create) {
		Map<String, DoubleView<?>> registry = (Map<String, DoubleView<?>>) session.getAttribute(REGISTRY);
		if (registry == null && create) {
			// The map keeps insertion order, not access order. After each put, removeEldestEntry
			// drops the oldest registered view once the size passes 16, so lookups do not keep a
			// view alive.
			registry = Collections.synchronizedMap(new LinkedHashMap<String, DoubleView<?>>() {
				private static final long serialVersionUID = 1L;

				@Override
				protected boolean removeEldestEntry(Map.Entry<String, DoubleView<?>> eldest) {
					return size() > REGISTRY_SIZE;
				}
			});
			session.setAttribute(REGISTRY, registry);
		}
		return registry;
	}
}
