package org.torbelor.web;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TryCatchFinally;

import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockPageContext;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.StaticWebApplicationContext;
import org.torbelor.core.Shop;
import org.torbelor.core.data.CatalogIdentifier;
import org.torbelor.core.data.CatalogImpl;
import org.torbelor.core.data.CatalogItemImpl;
import org.torbelor.core.data.CountingStockImpl;
import org.torbelor.core.data.CountingStockItemDBEntry;
import org.torbelor.core.data.DoubleValue;
import org.torbelor.core.data.StockIdentifier;
import org.torbelor.core.data.StockItemImpl;
import org.torbelor.core.data.database.DefaultDatabaseConnection;
import org.torbelor.core.data.database.PersistenceManager;
import org.torbelor.core.data.database.RecoveryConstructor;
import org.torbelor.core.data.interfaces.CatalogItem;
import org.torbelor.desktop.models.CountingStockTableModel;
import org.torbelor.desktop.teds.AbstractTableEntryDescriptor;

/**
 * What the web tests share: a shop on an emptied database with a catalog of films and a counting
 * stock of them, table entry descriptors like the videoautomat's, and pages run with Spring's mock
 * servlet objects, through {@link TorbelorRequestFilter} where a request is posted.
 */
public class WebShop {

	/** A catalog item like the videoautomat's Video. */
	public static class Film extends CatalogItemImpl {

		/**
		 * The persistence manager rebuilds a Film through this constructor from its stored m_sName
		 * alone.
		 */
		@RecoveryConstructor(parameters = "m_sName")
		public Film(String name) {
			super(name);
		}

		public Film(String name, double price, URI image) {
			super(name, new DoubleValue(price), image);
		}

		@Override
		protected CatalogItemImpl getShallowClone() {
			// The clone keeps name and price but drops the image. The cast holds for films made
			// with a price, whose value is a DoubleValue.
			return new Film(getName(), ((DoubleValue) getValue()).getValue(), null);
		}
	}

	/** Name and price of catalog items; the price is HTML, as in the videoautomat. */
	public static class FilmTED extends AbstractTableEntryDescriptor {

		@Override
		public int getColumnCount() {
			return 2;
		}

		@Override
		public String getColumnName(int nIdx) {
			return nIdx == 0 ? "Name" : "Price";
		}

		@Override
		public Object getValueAt(Object oRecord, int nIdx) {
			CatalogItem ci = (CatalogItem) oRecord;
			// Any index but 0 gives the price as HTML: 2.5 becomes "2.5 &euro;", and the page
			// renders the entity.
			return nIdx == 0 ? ci.getName() : ((DoubleValue) ci.getValue()).getValue() + " &euro;";
		}
	}

	/** Name and count of the rows of a counting stock table model. */
	public static class CountTED extends AbstractTableEntryDescriptor {

		@Override
		public int getColumnCount() {
			return 2;
		}

		@Override
		public String getColumnName(int nIdx) {
			return nIdx == 0 ? "Name" : "Count";
		}

		@Override
		public Object getValueAt(Object oRecord, int nIdx) {
			CountingStockTableModel.Record r = (CountingStockTableModel.Record) oRecord;
			// Any index but 0 gives the record's count.
			return nIdx == 0 ? r.getDescriptor().getName() : r.getCount();
		}
	}

	/** Name and count of the counting stock entries of a data basket. */
	public static class BasketTED extends AbstractTableEntryDescriptor {

		@Override
		public int getColumnCount() {
			return 2;
		}

		@Override
		public String getColumnName(int nIdx) {
			return nIdx == 0 ? "Name" : "Count";
		}

		@Override
		public Object getValueAt(Object oRecord, int nIdx) {
			CountingStockItemDBEntry e = (CountingStockItemDBEntry) oRecord;
			// The name comes from the entry's catalog item and the count from the entry's value.
			return nIdx == 0 ? CountingStockItemDBEntry.DBEtoCatalogItem(e).getName() : e.getValue();
		}
	}

	/** What a page does with its page context: runs its tags. */
	public interface Page {
		void render(PageContext pc) throws Exception;
	}

	public static final ServletContext SERVLET_CONTEXT = new MockServletContext();

	static {
		// Registered as the root web application context so that code which looks it up through
		// the servlet context finds one. It must be refreshed before use.
		StaticWebApplicationContext wac = new StaticWebApplicationContext();
		wac.setServletContext(SERVLET_CONTEXT);
		wac.refresh();
		SERVLET_CONTEXT.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, wac);
	}

	/**
	 * Starts a shop on an emptied default database (Derby embedded).
	 */
	public static void start() {
		// The preferences file is removed before the shop is made, so the shop starts without it.
		// If torbelor.preferences is unset, new File(null) throws a NullPointerException.
		new File(System.getProperty("torbelor.preferences")).delete();
		new Shop();
		PersistenceManager pm = PersistenceManager.getInstance();
		pm.setDatabaseConnection(DefaultDatabaseConnection.getInstance());
		// Setup fails here if the database cannot be opened. Clearing it gives every test class an
		// empty database.
		assertTrue(pm.forceOpen());
		pm.clearDatabase();
	}

	public static void stop() {
		// The worker is stopped before the connection is closed, the same order as
		// VideoShop.close.
		PersistenceManager.getInstance().stopMTW();
		PersistenceManager.getInstance().close();
	}

	/**
	 * @return a catalog of Alien (2.5, with an image), Heat (3) and Up (1.5)
	 */
	public static CatalogImpl<Film> films() throws IOException {
		CatalogImpl<Film> films = new CatalogImpl<Film>(new CatalogIdentifier<Film>("films"));
		films.add(new Film("Alien", 2.5, Images.png(6, 4)), null);
		films.add(new Film("Heat", 3, null), null);
		films.add(new Film("Up", 1.5, null), null);
		return films;
	}

	/**
	 * @return a counting stock of the films holding 3 Alien and 1 Heat
	 */
	public static CountingStockImpl<StockItemImpl, Film> automat(CatalogImpl<Film> films, String name) {
		CountingStockImpl<StockItemImpl, Film> automat = new CountingStockImpl<StockItemImpl, Film>(
				new StockIdentifier<StockItemImpl, Film>(name), films);
		// Added without a data basket.
		automat.add("Alien", 3, null);
		automat.add("Heat", 1, null);
		return automat;
	}

	/**
	 * @return a page context on a GET of /shop/page.jsp in a new session
	 */
	public static MockPageContext page() {
		MockHttpServletRequest request = new MockHttpServletRequest(SERVLET_CONTEXT, "GET", "/shop/page.jsp");
		return new MockPageContext(SERVLET_CONTEXT, request, new MockHttpServletResponse());
	}

	/**
	 * Runs a tag without body on a page.
	 * 
	 * @return the return value of doStartTag
	 */
	public static int run(Tag tag, PageContext pc, Tag parent) throws JspException {
		tag.setPageContext(pc);
		tag.setParent(parent);
		try {
			// doEndTag runs whatever doStartTag returns, so a body is never evaluated here.
			int rt = tag.doStartTag();
			tag.doEndTag();
			return rt;
		} finally {
			// As a JSP container does, doFinally runs even when doStartTag or doEndTag throws.
			// doCatch is never called, so exceptions reach the caller.
			if (tag instanceof TryCatchFinally) {
				((TryCatchFinally) tag).doFinally();
			}
		}
	}

	/**
	 * @return what the page has written
	 */
	public static String output(PageContext pc) throws IOException {
		// The JspWriter buffers, so without this flush the response would miss what the tags
		// wrote.
		pc.getOut().flush();
		return ((MockHttpServletResponse) pc.getResponse()).getContentAsString();
	}

	/**
	 * Sends a request through the filter to a page.
	 * 
	 * @return what the page wrote
	 */
	public static String request(MockHttpServletRequest request, Page page) throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		HttpServlet servlet = new HttpServlet() {
			private static final long serialVersionUID = 1L;

			@Override
			protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
				MockPageContext pc = new MockPageContext(SERVLET_CONTEXT, req, res);
				try {
					page.render(pc);
				} catch (Exception e) {
					// service may throw only IOException or ServletException, so the page's
					// exception is wrapped.
					throw new IOException(e);
				}
				// Flushed inside service so the response holds the output before the filter chain
				// returns.
				pc.getOut().flush();
			}
		};
		// The filter runs first. The page renders only if the filter passes the request on, and
		// otherwise the result is whatever the filter wrote.
		new MockFilterChain(servlet, new TorbelorRequestFilter()).doFilter(request, response);
		try {
			return response.getContentAsString();
		} catch (UnsupportedEncodingException e) {
			// Thrown only for an unknown response charset. It is turned unchecked because request
			// declares Exception anyway.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @return a POST of /shop/page.jsp in the session
	 */
	public static MockHttpServletRequest post(MockHttpSession session) {
		MockHttpServletRequest request = new MockHttpServletRequest(SERVLET_CONTEXT, "POST", "/shop/page.jsp");
		// Sharing one session across requests carries logon and basket state from one request to
		// the next.
		request.setSession(session);
		return request;
	}

	/**
	 * @return a GET of /shop/page.jsp in the session
	 */
	public static MockHttpServletRequest get(MockHttpSession session) {
		MockHttpServletRequest request = new MockHttpServletRequest(SERVLET_CONTEXT, "GET", "/shop/page.jsp");
		request.setSession(session);
		return request;
	}
}
