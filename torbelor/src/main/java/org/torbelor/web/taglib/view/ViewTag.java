package org.torbelor.web.taglib.view;

import java.util.List;

import javax.servlet.jsp.tagext.Tag;

import org.torbelor.core.data.interfaces.SpItem;
import org.torbelor.desktop.models.AbstractTableModel;
import org.torbelor.web.enums.PositionOfExtraColumnsType;
import org.torbelor.web.helper.RenderSettingsConfigurator;
import org.torbelor.web.html.AbstractExtraColumn;
import org.torbelor.web.html.View;
import org.torbelor.web.html.viewrepresentations.HtmlViewRepresentation;
import org.torbelor.web.taglib.AbstractTag;
import org.torbelor.web.taglib.doubleview.DoubleViewTag;

/**
 * The base classe of the view-taglib. Creates a {@link View} object to render in body.
 * <p>
 * Use the {@code searchField} to enable the search field for this taglib.
 * <p>
 * Inside a {@link DoubleViewTag} the {@link View} is handed to the enclosing
 * tag instead of being rendered here.
 * <p>
 * <strong>Attention: </strong> This class is programmed as the base class for
 * the view-taglib, but it should not be used that way! Use one of the
 * subclasses to render the tag.
 * 
 * @param <T>
 *            the item type of the internal {@link View}
 * 
 * @see View
 */

public class ViewTag<T extends SpItem> extends AbstractTag {

	private static final long serialVersionUID = 1L;

	/**
	 * The {@link View}
	 */
	private View<T> view;

	/**
	 * The {@link AbstractTableModel} represented in this {@link View}
	 */
	protected AbstractTableModel abstractTableModel;

	/**
	 * The {@link HtmlViewRepresentation}. The renderer rendering the
	 * {@link AbstractTableModel}
	 */
	protected HtmlViewRepresentation viewRepresentation;

	protected RenderSettingsConfigurator<T> renderSettingsConfigurator = new RenderSettingsConfigurator<T>();

	/**
	 * The id
	 */
	protected String id;

	/**
	 * The css style name attribute
	 */
	protected String styleName;

	/**
	 * The css style attribute
	 */
	protected String style;

	/**
	 * The 0..n extra colums
	 * 
	 * @see AbstractExtraColumn
	 */
	protected List<AbstractExtraColumn<T>> extraCols;

	/**
	 * Settings the searchfield active or not.
	 */
	protected boolean searchField = false;

	/**
	 * Optional (predefined) value of the search string.
	 */
	protected String searchString;

	/**
	 * The string titling the table
	 */
	protected String caption;

	/**
	 * The summary string
	 */
	protected String summary;

	/**
	 * The position of the {@link AbstractExtraColumn}
	 * 
	 * @see PositionOfExtraColumnsType
	 */
	protected PositionOfExtraColumnsType positionOfExtraColumns;

	/**
	 * Creates the {@link View} from the configuration getting the parameters from the
	 * tag.
	 */
	@Override
	protected StringBuffer getContent() {
		StringBuffer sb = new StringBuffer();

		// The view must be configured before it is handed off, because DoubleViewTag only renders
		// views and does not configure them.
		configureView();

		// If we are inside a DoubleView, we hand him this view to handle.
		// The DoubleView does the rendering itself.
		Tag doubleView = AbstractTag.findAncestorWithClass(this, DoubleViewTag.class);

		if (doubleView != null) {
			((DoubleViewTag) doubleView).setViewIncrementally(view);
			// The flag is set on the view object after it has been handed over. The DoubleViewTag
			// holds the same reference, so it sees the flag.
			view.setInsideDoubleView(true);
			// The reset clears this tag for reuse without touching the view already given to the
			// ancestor. Nothing is written, so the output stays empty.
			reset();
			return sb;
		}

		return view.render();
	}

	private void configureView() {
		// A View supplied through setView takes precedence. In that case the table model and the
		// representation are ignored.
		if (view == null) {
			view = new View<T>(abstractTableModel, viewRepresentation);
		}

		// For styleName, style, extraCols and position, the tag attribute wins. The configurator's
		// value is used only when the attribute is null.
		if (styleName == null && renderSettingsConfigurator.getStyleName() != null) {
			view.setStyleName(renderSettingsConfigurator.getStyleName());
		}
		else {
			view.setStyleName(styleName);
		}

		if (style == null && renderSettingsConfigurator.getStyle() != null) {
			view.setStyle(renderSettingsConfigurator.getStyle());
		}
		else {
			view.setStyle(style);
		}

		if (extraCols == null && renderSettingsConfigurator.getExtraCols() != null) {
			view.setExtraCols(renderSettingsConfigurator.getExtraCols());
		}
		else {
			view.setExtraCols(extraCols);
		}

		if (positionOfExtraColumns == null && renderSettingsConfigurator.getPositionOfExtraColumns() != null) {
			view.setPositionOfExtraColumns(renderSettingsConfigurator.getPositionOfExtraColumns());
		}
		else {
			view.setPositionOfExtraColumns(positionOfExtraColumns);
		}

		// For caption and summary the priority is reversed: the configurator's value wins whenever
		// it is non-null, and the tag attribute is used only otherwise.
		if (caption != null && renderSettingsConfigurator.getCaption() == null) {
			view.setCaption(caption);
		}
		else {
			view.setCaption(renderSettingsConfigurator.getCaption());
		}

		if (summary != null && renderSettingsConfigurator.getSummary() == null) {
			view.setSummary(summary);
		}
		else {
			view.setSummary(renderSettingsConfigurator.getSummary());
		}

		view.setId(id);
		view.setSearchField(searchField);

		// The search string comes from the scoped request parameter; until the user has searched,
		// the searchString attribute is used.
		String posted = (String) pageContext.findAttribute("org.torbelor.web.searchField.param");
		view.setSearchString(posted != null ? posted : searchString);
	}

	/**
	 * Sets the {@link View}-object, that has to be rendered in the body of
	 * this tag.
	 * <p>
	 * If only the {@link AbstractTableModel} is set, the tag will use the
	 * {@link HtmlViewRepresentation}.
	 */
	public void setView(View<T> view) {
		this.view = view;
	}

	/**
	 * The {@link AbstractTableModel} the view should be rendered by a
	 * {@link HtmlViewRepresentation}
	 * 
	 * @see #viewRepresentation
	 */
	public void setAbstractTableModel(AbstractTableModel abstractTableModel) {
		this.abstractTableModel = abstractTableModel;
	}

	/**
	 * The {@link HtmlViewRepresentation} instance representing the
	 * {@link AbstractTableModel} of the {@link View}
	 */
	public void setViewRepresentation(HtmlViewRepresentation viewRepresentation) {
		this.viewRepresentation = viewRepresentation;
	}

	/**
	 * The current {@link RenderSettingsConfigurator} instance assigned to this view tag
	 * 
	 * @see RenderSettingsConfigurator
	 */
	public void setRenderSettingsConfigurator(RenderSettingsConfigurator<T> renderSettingsConfigurator) {
		this.renderSettingsConfigurator = renderSettingsConfigurator;
	}

	@Override
	public void setId(String id) {
		this.id = id;
	}

	@Override
	public void setStyleName(String styleName) {
		this.styleName = styleName;
	}

	public void setStyle(String style) {
		this.style = style;
	}

	/**
	 * The extra columns are used for adding the support for actions in a
	 * {@link View}.
	 * 
	 * @param extraCols
	 *            an {@link List} of {@link AbstractExtraColumn}-instances
	 */
	public void setExtraCols(List<AbstractExtraColumn<T>> extraCols) {
		this.extraCols = extraCols;
	}

	/**
	 * Sets whether a searchfield is rendered or not.
	 */
	public void setSearchField(boolean searchField) {
		this.searchField = searchField;
	}

	/**
	 * Sets the String that is used to filter the given {@link AbstractTableModel}
	 */
	public void setSearchString(String searchString) {
		this.searchString = searchString;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	/**
	 * grabs position attribute, converts it to corresponding enum
	 * 
	 * @param positionOfExtraColumns position of extra cols as String
	 */
	public void setPositionOfExtraColumns(String positionOfExtraColumns) {

		// convert string to corresponding enum
		this.positionOfExtraColumns = Enum.valueOf(PositionOfExtraColumnsType.class, positionOfExtraColumns.toUpperCase());

	}

	@Override
	protected void reset() {
		view = null;
		abstractTableModel = null;
		viewRepresentation = null;
		// A new configurator replaces the old one so that settings do not leak from one use of a
		// pooled tag to the next.
		renderSettingsConfigurator = new RenderSettingsConfigurator<T>();
		id = null;
		styleName = null;
		style = null;
		extraCols = null;
		searchField = false;
		searchString = null;
		caption = null;
		summary = null;
		positionOfExtraColumns = null;
	}
}
