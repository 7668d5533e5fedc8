package org.torbelor.web.helper;

import java.util.List;

import org.torbelor.web.enums.PositionOfExtraColumnsType;
import org.torbelor.web.html.AbstractExtraColumn;

/**
 * The render settings of a view, filled by a controller and handed to a view tag through its
 * {@code renderSettingsConfigurator} attribute, so one page attribute carries them all.
 * <p>
 * A setting left {@code null} leaves the tag's own attribute in force. For the caption and the
 * summary the configurator's value wins over the tag attribute, for the other settings the tag
 * attribute wins.
 * 
 * @param <T>
 *            the type of the records of the view's table model
 */
public class RenderSettingsConfigurator<T> {

	private String styleName;

	private String style;

	/**
	 * The list is stored as given, without a copy.
	 */
	private List<AbstractExtraColumn<T>> extraCols;

	/**
	 * A null position here leaves the tag's own position in force. View treats null as RIGHT.
	 */
	private PositionOfExtraColumnsType positionOfExtraColumns;

	/**
	 * This caption replaces the tag's caption attribute when it is not null. Most other settings
	 * work the other way round.
	 */
	private String caption;

	private String summary;

	public String getStyleName() {
		return styleName;
	}

	/**
	 * @param styleName
	 *            the CSS class of the view
	 */
	public void setStyleName(String styleName) {
		this.styleName = styleName;
	}

	public String getStyle() {
		return style;
	}

	/**
	 * @param style
	 *            the CSS style of the view
	 */
	public void setStyle(String style) {
		this.style = style;
	}

	public List<AbstractExtraColumn<T>> getExtraCols() {
		return extraCols;
	}

	/**
	 * @param extraCols
	 *            the extra columns of the view
	 */
	public void setExtraCols(List<AbstractExtraColumn<T>> extraCols) {
		this.extraCols = extraCols;
	}

	public PositionOfExtraColumnsType getPositionOfExtraColumns() {
		return positionOfExtraColumns;
	}

	/**
	 * @param positionOfExtraColumns
	 *            where the extra columns are placed
	 */
	public void setPositionOfExtraColumns(PositionOfExtraColumnsType positionOfExtraColumns) {
		this.positionOfExtraColumns = positionOfExtraColumns;
	}

	public String getCaption() {
		return caption;
	}

	/**
	 * @param caption
	 *            the caption of the view
	 */
	public void setCaption(String caption) {
		this.caption = caption;
	}

	public String getSummary() {
		return summary;
	}

	/**
	 * @param summary
	 *            the summary of the view, for representations that have one
	 */
	public void setSummary(String summary) {
		this.summary = summary;
	}
}
