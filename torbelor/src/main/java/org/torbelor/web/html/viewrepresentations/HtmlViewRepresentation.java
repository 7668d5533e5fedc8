package org.torbelor.web.html.viewrepresentations;

/**
 * Interface implemented to represent data in an html document.</br>
 * </br>
 * The interface defines which information was presented where (for example table head, table caption, table content)<br>
 * and what begins and close a html document to represent data correctly
 * 
 * 
 */
public interface HtmlViewRepresentation {
	/**
	 * To determine if a representation has or needs a head
	 * 
	 * @return boolean - true if the representation has a head
	 */
	boolean hasHeader();

	/**
	 * To determine if a representation has or needs a body
	 * 
	 * @return boolean - true if the representation has a body
	 */
	boolean hasBody();

	/**
	 * To determine if a representation has or needs a footer
	 * 
	 * @return boolean - true if the representation has a footer
	 */
	boolean hasFooter();

	/**
	 * To determine if a representation has or needs a summary
	 * 
	 * @return boolean - true if the representation has a summary
	 */
	boolean hasSummary();

	/**
	 * To determine if a representation has or needs a caption
	 * 
	 * @return boolean - true if the representation has a caption
	 */
	boolean hasCaption();

	/**
	 * Method used only to register a summary
	 * 
	 * @param summary
	 *            - if needed - the summary description for html output
	 */
	void setSummary(String summary);

	/**
	 * Method to write a html output informations
	 * 
	 * @param id
	 *            - for a uniquely identoffer of this "table"
	 * @param styleName
	 *            - for style-informations to the whole "table"
	 * @param style
	 *            - for special html style attributes
	 * @return String - the start html syntax
	 */
	String getStart(String id, String styleName, String style);

	/**
	 * Method to write a html output informations
	 * 
	 * @return String - the close html syntax
	 */
	String getEnd();

	/**
	 * Method to write a html output informations
	 * 
	 * @param styleName
	 *            - for style-informations to the whole "table"
	 * @return String - the start table-head syntax
	 */
	String getHeadStart(String styleName);

	/**
	 * Method to write a html output informations
	 * 
	 * @return String - the close table-head syntax
	 */
	String getHeadEnd();

	/**
	 * Method to write a html output informations
	 * 
	 * @return String - the start row syntax
	 */
	String getRowStart();

	/**
	 * Method to write a html output informations
	 * 
	 * @return String - the close row syntax
	 */
	String getRowEnd();

	/**
	 * Method to write a html output informations
	 * 
	 * @param styleName
	 *            - for style-informations to the whole "table"
	 * @return String - the start cell syntax
	 */
	String getCellStart(String styleName);

	/**
	 * Method to write a html output informations
	 * 
	 * @return String - the close cell syntax
	 */
	String getCellEnd();

	/**
	 * Method to write a html output informations
	 * 
	 * @param style
	 *            - for style-informations to the caption
	 * @param styleName
	 *            - for style-informations to the whole "table"
	 * @return String - the start caption syntax
	 */
	String getCaption(String style, String styleName);

	/**
	 * Method to write a html output informations
	 * 
	 * @return String - the close caption syntax
	 */
	String getCaptioneEnd();

	/**
	 * Method to write a html output informations
	 * 
	 * @param width
	 *            - for a given column
	 * @param span
	 *            - or the amount of columns that would be merged
	 * @return String - the start col syntax
	 */
	String getCol(String width, String span);

	/**
	 * Method to write a html output informations
	 * 
	 * @return String - the close col syntax
	 */
	String getColEnd();

	/**
	 * Method to write a html output informations the close col syntax in XHTML Styles
	 * 
	 * @param width
	 *            - for a given column
	 * @param span
	 *            - or the amount of columns that would be merged
	 * @return String - the start col syntax for XHTML implementations
	 */
	String getColXHtml(String width, String span);

	/**
	 * Method to write a html output informations
	 * 
	 * @param width
	 *            - for a given column
	 * @param span
	 *            - or the amount of columns that would be merged
	 * @return String - the start colgroup syntax
	 */
	String getColGroup(String width, String span);

	/**
	 * Method to write a html output informations
	 * 
	 * @return String - the close colgroup syntax
	 */
	String getColGroupEnd();

	/**
	 * Method to write a html output informations
	 * 
	 * @param style
	 *            - for style-informations to the special "footer" form this {@link HtmlViewRepresentation}
	 * @param styleName
	 *            - for style-informations to the whole "table"
	 * @return String - the start table-footer syntax
	 */
	String getTFoot(String style, String styleName);

	/**
	 * Method to write a html output informations
	 * 
	 * @return String - the close table-footer syntax
	 */
	String getTFootEnd();

	/**
	 * Method to write a html output informations
	 * 
	 * @param style
	 *            - for style-informations to the special "header" form this {@link HtmlViewRepresentation}
	 * @param styleName
	 *            - for style-informations to the whole "table"
	 * @return String - the start table-header syntax
	 */
	String getTHead(String style, String styleName);

	/**
	 * Method to write a html output informations
	 * 
	 * @return String - the close table-header syntax
	 */
	String getTHeadEnd();

	/**
	 * Method to write a html output informations
	 * 
	 * @param style
	 *            - for style-informations to the special "body" form this {@link HtmlViewRepresentation}
	 * @param styleName
	 *            - for style-informations to the whole "table"
	 * @return String - the start table-body syntax
	 */
	String getTBody(String style, String styleName);

	/**
	 * Method to write a html output informations
	 * 
	 * @return String - the close table-body syntax
	 */
	String getTBodyEnd();
}
