package org.torbelor.web.html.viewrepresentations;

import org.torbelor.web.helper.GenericHtmlTag;

/**
 * Implementation of {@link HtmlViewRepresentation} to present a list of data in an html table
 * 
 * @see HtmlViewRepresentation
 */
public class NativeHtmlTable extends DefaultHtmlViewRepresentation {
	/**
	 * Counts rows since the last getEnd(), and only while zebraStyle is on.
	 */
	private int rowCounter = 0;
	private boolean zebraStyle = false;

	private GenericHtmlTag head;
	private GenericHtmlTag row;
	private GenericHtmlTag cell;

	{
		head = new GenericHtmlTag("th");
		row = new GenericHtmlTag("tr");
		cell = new GenericHtmlTag("td");
	}

	/**
	 * Constructor can only use for table implementation
	 * 
	 * @param zebraStyle
	 *            - if true a class called table-row-odd or table-row-even is added to each row in an <table>
	 * 
	 */
	public NativeHtmlTable(boolean zebraStyle) {
		this.zebraStyle = zebraStyle;
	}

	/*
	 * (non-Javadoc)
	 * @see HtmlViewRepresentation#hasHeader()
	 */
	@Override
	public boolean hasHeader() {
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see HtmlViewRepresentation#hasBody()
	 */
	@Override
	public boolean hasBody() {
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see HtmlViewRepresentation#hasFooter()
	 */
	@Override
	public boolean hasFooter() {
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see HtmlViewRepresentation#hasSummary()
	 */
	@Override
	public boolean hasSummary() {
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see HtmlViewRepresentation#hasCaption()
	 */
	@Override
	public boolean hasCaption() {
		return true;
	}

	/**
	 * To determine if a zebra-style was activated
	 */
	public boolean isZebraStyle() {
		return zebraStyle;
	}

	/**
	 * To set a zebra-style must will be activated
	 */
	public void setZebraStyle(boolean zebraStyle) {
		this.zebraStyle = zebraStyle;
	}

	/*
	 * (non-Javadoc)
	 * @see HtmlViewRepresentation#getStart(String,String,String)
	 */
	@Override
	public String getStart(String id, String styleName, String style) {
		if (id != null) {
			id = id.replaceAll("null", "");
		}
		if (styleName != null) {
			styleName = styleName.replaceAll("null", "");
		}
		if (style != null) {
			style = style.replaceAll("null", "");
		}

		// A new tag is built on each call. The end tag is returned as a literal string by
		// getEnd().
		GenericHtmlTag table = new GenericHtmlTag("table");

		table.setAttribute("id", id);
		table.setAttribute("class", styleName);
		table.setAttribute("style", style != null ? style : "");
		// Uses the summary stored through setSummary(), or the empty default if none was set.
		table.setAttribute("summary", summary);

		return table.renderStart();
	}

	/*
	 * (non-Javadoc)
	 * @see HtmlViewRepresentation#getEnd()
	 */
	@Override
	public String getEnd() {
		rowCounter = 0;
		// Resetting the counter makes the next table's first zebra row odd again.
		return "</table>";
	}

	/*
	 * (non-Javadoc)
	 * @see HtmlViewRepresentation#getHeadStart(String)
	 */
	@Override
	public String getHeadStart(String styleName) {
		head.setAttribute("class", styleName);

		return head.renderStartAndClearAttributes();
	}

	/*
	 * (non-Javadoc)
	 * @see HtmlViewRepresentation#getHeadEnd()
	 */
	@Override
	public String getHeadEnd() {
		return head.renderEnd();
	}

	/*
	 * (non-Javadoc)
	 * @see HtmlViewRepresentation#getRowStart()
	 */
	@Override
	public String getRowStart() {
		// Without zebra style no class attribute is set on the row.
		if (zebraStyle) {
			rowCounter++;
			// Row 1 gets table-row-odd and row 2 gets table-row-even, counting from the last
			// getEnd().
			row.setAttribute("class", "table-row-" + ((rowCounter % 2) == 0 ? "even" : "odd"));
		}
		return row.renderStartAndClearAttributes();
	}

	/*
	 * (non-Javadoc)
	 * @see HtmlViewRepresentation#getRowEnd()
	 */
	@Override
	public String getRowEnd() {
		return row.renderEnd();
	}

	/*
	 * (non-Javadoc)
	 * @see HtmlViewRepresentation#getCellStart(String)
	 */
	@Override
	public String getCellStart(String styleName) {
		cell.setAttribute("class", styleName);

		return cell.renderStartAndClearAttributes();
	}

	/*
	 * (non-Javadoc)
	 * @see HtmlViewRepresentation#getCellEnd()
	 */
	@Override
	public String getCellEnd() {
		return cell.renderEnd();
	}

	/*
	 * (non-Javadoc)
	 * @see HtmlViewRepresentation#getCaption(String,String)
	 */
	@Override
	public String getCaption(String style, String styleName) {
		GenericHtmlTag caption = new GenericHtmlTag("caption");

		caption.setAttribute("style", style);
		caption.setAttribute("class", styleName);

		return caption.renderStart();
	}

	/*
	 * (non-Javadoc)
	 * @see HtmlViewRepresentation#getCaptioneEnd()
	 */
	@Override
	public String getCaptioneEnd() {
		return "</caption>";
	}

	/*
	 * (non-Javadoc)
	 * @see HtmlViewRepresentation#getCol(String,String)
	 */
	@Override
	public String getCol(String width, String span) {
		GenericHtmlTag col = new GenericHtmlTag("col");

		col.setAttribute("width", width);
		col.setAttribute("span", span);

		return col.renderStart();
	}

	/*
	 * (non-Javadoc)
	 * @see HtmlViewRepresentation#getColEnd()
	 */
	@Override
	public String getColEnd() {
		// This is meant to pair with getCol(). getColXHtml() closes the col itself and needs no
		// end.
		return "</col>";
	}

	/*
	 * (non-Javadoc)
	 * @see HtmlViewRepresentation#getColGroup(String,String)
	 */
	@Override
	public String getColGroup(String width, String span) {
		GenericHtmlTag colgroup = new GenericHtmlTag("colgroup");

		colgroup.setAttribute("width", width);
		colgroup.setAttribute("span", span);

		return colgroup.renderStart();
	}

	/*
	 * (non-Javadoc)
	 * @see HtmlViewRepresentation#getColGroupEnd()
	 */
	@Override
	public String getColGroupEnd() {
		return "</colgroup>";
	}

	/*
	 * (non-Javadoc)
	 * @see HtmlViewRepresentation#getColXHtml(String,String)
	 */
	@Override
	public String getColXHtml(String width, String span) {
		GenericHtmlTag col = new GenericHtmlTag("col");

		col.setAttribute("width", width);
		col.setAttribute("span", span);

		// Renders a self-closed col in one string, so getColEnd() must not follow it.
		return col.renderStartWithEnd();
	}

	/*
	 * (non-Javadoc)
	 * @see HtmlViewRepresentation#getTBody(String,String)
	 */
	@Override
	public String getTBody(String style, String styleName) {
		GenericHtmlTag tbody = new GenericHtmlTag("tbody");

		tbody.setAttribute("style", style);
		tbody.setAttribute("class", styleName);

		return tbody.renderStart();
	}

	/*
	 * (non-Javadoc)
	 * @see HtmlViewRepresentation#getTBodyEnd()
	 */
	@Override
	public String getTBodyEnd() {
		return "</tbody>";
	}

	/*
	 * (non-Javadoc)
	 * @see HtmlViewRepresentation#getTFoot(String,String)
	 */
	@Override
	public String getTFoot(String style, String styleName) {
		GenericHtmlTag tfoot = new GenericHtmlTag("tfoot");

		tfoot.setAttribute("style", style);
		tfoot.setAttribute("class", styleName);

		return tfoot.renderStart();
	}

	/*
	 * (non-Javadoc)
	 * @see HtmlViewRepresentation#getTFootEnd()
	 */
	@Override
	public String getTFootEnd() {
		return "</tfoot>";
	}

	/*
	 * (non-Javadoc)
	 * @see HtmlViewRepresentation#getTHead(String,String)
	 */
	@Override
	public String getTHead(String style, String styleName) {
		GenericHtmlTag thead = new GenericHtmlTag("thead");

		thead.setAttribute("style", style);
		thead.setAttribute("class", styleName);

		return thead.renderStart();
	}

	/*
	 * (non-Javadoc)
	 * @see HtmlViewRepresentation#getTHeadEnd()
	 */
	@Override
	public String getTHeadEnd() {
		return "</thead>";
	}
}
