/*
 * Supplies a do-nothing implementation of every HtmlViewRepresentation method, so a subclass
 * overrides only the parts it actually renders. Each has* check returns false and each markup
 * getter returns the empty string. The one piece of state is summary, which setSummary stores and
 * subclasses read when they build their output.
 */
package org.torbelor.web.html.viewrepresentations;

/**
 * Default implemented methods to avoid unrequired methods in every implemented ViewRepresentation
 * 
 * @see HtmlViewRepresentation
 * @see NativeHtmlTable
 * @see NativeHtmlList
 * 
 */
public abstract class DefaultHtmlViewRepresentation implements HtmlViewRepresentation {
	/**
	 * Markup getters return the empty string rather than null, so callers can append any result
	 * directly; in Java string concatenation a null would add the text "null".
	 */
	private static final String EMPTY = "";
	/**
	 * Starts as the empty string, not null, so a subclass can read it even if setSummary was never
	 * called.
	 */
	protected String summary = EMPTY;

	public boolean hasHeader() {
		return false;
	}

	public boolean hasBody() {
		return false;
	}

	public boolean hasFooter() {
		return false;
	}

	public boolean hasSummary() {
		return false;
	}

	public boolean hasCaption() {
		return false;
	}

	/**
	 * Stores the argument unchecked, including null, and does so even though hasSummary returns
	 * false here; the flag does not guard the setter.
	 */
	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getCaption(String style, String styleName) {
		return EMPTY;
	}

	public String getCaptioneEnd() {
		return EMPTY;
	}

	public String getCellEnd() {
		return EMPTY;
	}

	public String getCellStart(String styleName) {
		return EMPTY;
	}

	public String getCol(String width, String span) {
		return EMPTY;
	}

	public String getColEnd() {
		return EMPTY;
	}

	public String getColGroup(String width, String span) {
		return EMPTY;
	}

	public String getColGroupEnd() {
		return EMPTY;
	}

	public String getColXHtml(String width, String span) {
		return EMPTY;
	}

	public String getEnd() {
		return EMPTY;
	}

	public String getHeadEnd() {
		return EMPTY;
	}

	public String getHeadStart(String styleName) {
		return EMPTY;
	}

	public String getRowEnd() {
		return EMPTY;
	}

	public String getRowStart() {
		return EMPTY;
	}

	public String getStart(String id, String styleName, String style) {
		return EMPTY;
	}

	public String getTBody(String style, String styleName) {
		return EMPTY;
	}

	public String getTBodyEnd() {
		return EMPTY;
	}

	public String getTFoot(String style, String styleName) {
		return EMPTY;
	}

	public String getTFootEnd() {
		return EMPTY;
	}

	public String getTHead(String style, String styleName) {
		return EMPTY;
	}

	public String getTHeadEnd() {
		return EMPTY;
	}	
}
