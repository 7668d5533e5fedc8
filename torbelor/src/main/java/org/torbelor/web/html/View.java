package org.torbelor.web.html;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.torbelor.desktop.models.AbstractTableModel;
import org.torbelor.web.TorbelorRequestFilter;
import org.torbelor.web.enums.PositionOfExtraColumnsType;
import org.torbelor.web.helper.GenericHtmlTag;
import org.torbelor.web.html.viewrepresentations.HtmlViewRepresentation;

/**
 * Renders an {@link AbstractTableModel} as HTML through an {@link HtmlViewRepresentation}: caption,
 * summary, header, one row per record of the model, and the extra columns at the position asked for.
 * <p>
 * With the search field on, a text field is written above the view, and only the rows with a cell
 * that contains the search string (ignoring case) are rendered. The search string comes from the
 * request parameter {@value TorbelorRequestFilter#SEARCH}, which {@link TorbelorRequestFilter} puts
 * into the request attribute of the same name; until the user has searched, the view tags give
 * their searchString attribute.
 * <p>
 * Cell values are written as they are, so a table entry descriptor may return HTML (such as
 * {@code &euro;}); header texts and the caption are escaped.
 * 
 * @param <T>
 *            the type of the records of the model, which the extra columns are given
 */
public class View<T> {

	private final AbstractTableModel model;

	private final HtmlViewRepresentation representation;

	private String id;

	private String styleName;

	private String style;

	private List<AbstractExtraColumn<T>> extraCols;

	private PositionOfExtraColumnsType positionOfExtraColumns;

	private String caption;

	private String summary;

	private boolean searchField;

	private String searchString;

	private boolean insideDoubleView;

	/**
	 * The name of the radio buttons that select a row, set by the {@link DoubleView} showing this
	 * view; {@code null} for no selection column.
	 */
	private String selectionName;

	/**
	 * @param model
	 *            the table model to render
	 * @param representation
	 *            the representation to render it with
	 */
	public View(AbstractTableModel model, HtmlViewRepresentation representation) {
		// Both are required up front, because render() uses them without null checks.
		if (model == null || representation == null) {
			throw new IllegalArgumentException("a view needs a table model and a representation");
		}
		this.model = model;
		this.representation = representation;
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
	 * @param extraCols
	 *            the extra columns, or {@code null} for none
	 */
	public void setExtraCols(List<AbstractExtraColumn<T>> extraCols) {
		this.extraCols = extraCols;
	}

	/**
	 * @param positionOfExtraColumns
	 *            where the extra columns go; {@code null} means {@link PositionOfExtraColumnsType#RIGHT}
	 */
	public void setPositionOfExtraColumns(PositionOfExtraColumnsType positionOfExtraColumns) {
		this.positionOfExtraColumns = positionOfExtraColumns;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	/**
	 * @param searchField
	 *            whether the search field is written and filters the rows
	 */
	public void setSearchField(boolean searchField) {
		this.searchField = searchField;
	}

	/**
	 * @param searchString
	 *            the text the rows are filtered by, or {@code null}
	 */
	public void setSearchString(String searchString) {
		this.searchString = searchString;
	}

	/**
	 * @param insideDoubleView
	 *            whether the view is rendered inside the form of a {@link DoubleView}, so that it
	 *            writes no form of its own
	 */
	public void setInsideDoubleView(boolean insideDoubleView) {
		this.insideDoubleView = insideDoubleView;
	}

	void setSelectionName(String selectionName) {
		this.selectionName = selectionName;
	}

	AbstractTableModel getModel() {
		return model;
	}

	/**
	 * @return the HTML of the view
	 */
	public StringBuffer render() {
		StringBuffer sb = new StringBuffer();
		HtmlViewRepresentation rep = representation;
		// A null list renders like an empty one: no extra heads or cells.
		List<AbstractExtraColumn<T>> cols = extraCols == null ? Collections.<AbstractExtraColumn<T>> emptyList()
				: extraCols;
		// Any value but LEFT, including null, puts the extra columns on the right.
		boolean extraLeft = positionOfExtraColumns == PositionOfExtraColumnsType.LEFT;

		if (searchField) {
			renderSearchField(sb);
		}

		// The representation reads the summary when it writes its start.
		rep.setSummary(summary == null ? "" : summary);
		sb.append(rep.getStart(id, styleName, style));

		// Nothing is written for a null caption or for a representation without a caption. The
		// text is escaped.
		if (caption != null && rep.hasCaption()) {
			sb.append(rep.getCaption(null, null)).append(GenericHtmlTag.escape(caption)).append(rep.getCaptioneEnd());
		}

		if (rep.hasHeader()) {
			sb.append(rep.getTHead(null, null)).append(rep.getRowStart());
			// An empty head cell above the radio column keeps the header aligned with the rows.
			if (selectionName != null) {
				sb.append(rep.getHeadStart(null)).append(rep.getHeadEnd());
			}
			if (extraLeft) {
				renderExtraHeads(sb, cols);
			}
			for (int c = 0; c < model.getColumnCount(); c++) {
				sb.append(rep.getHeadStart(null)).append(GenericHtmlTag.escape(model.getColumnName(c)))
						.append(rep.getHeadEnd());
			}
			if (!extraLeft) {
				renderExtraHeads(sb, cols);
			}
			sb.append(rep.getRowEnd()).append(rep.getTHeadEnd());
		}

		sb.append(rep.getTBody(null, null));
		int rows = model.getRowCount();
		for (int r = 0; r < rows; r++) {
			// Skipped rows keep their model index r. The radio values therefore skip numbers, e.g.
			// 0, 2, 5, instead of counting the shown rows.
			if (!matchesSearch(r)) {
				continue;
			}
			@SuppressWarnings("unchecked")
			T record = (T) model.getRecord(r);

			sb.append(rep.getRowStart());
			if (selectionName != null) {
				GenericHtmlTag radio = new GenericHtmlTag("input").attr("type", "radio").attr("name", selectionName)
						.attr("value", String.valueOf(r));
				sb.append(rep.getCellStart("selection")).append(radio.renderStartWithEnd()).append(rep.getCellEnd());
			}
			if (extraLeft) {
				renderExtraCells(sb, cols, record);
			}
			for (int c = 0; c < model.getColumnCount(); c++) {
				Object value = model.getValueAt(r, c);
				// Cell values are not escaped. A null value gives an empty cell.
				sb.append(rep.getCellStart(null)).append(value == null ? "" : value.toString()).append(rep.getCellEnd());
			}
			if (!extraLeft) {
				renderExtraCells(sb, cols, record);
			}
			sb.append(rep.getRowEnd());
		}
		sb.append(rep.getTBodyEnd());

		sb.append(rep.getEnd());
		return sb;
	}

	private void renderExtraHeads(StringBuffer sb, List<AbstractExtraColumn<T>> cols) {
		for (AbstractExtraColumn<T> col : cols) {
			sb.append(representation.getHeadStart(col.getStyleClass())).append(GenericHtmlTag.escape(col.getHeading()))
					.append(representation.getHeadEnd());
		}
	}

	private void renderExtraCells(StringBuffer sb, List<AbstractExtraColumn<T>> cols, T record) {
		for (AbstractExtraColumn<T> col : cols) {
			String content = col.getCellContent(record);
			sb.append(representation.getCellStart(col.getStyleClass())).append(content == null ? "" : content)
					.append(representation.getCellEnd());
		}
	}

	/**
	 * Writes the search field. Outside a double view it gets a form of its own that sends the search
	 * text with GET to the page; inside one it is part of the double view's form.
	 */
	private void renderSearchField(StringBuffer sb) {
		// HTML does not allow nested forms, so inside a double view the field is a plain div, and
		// the double view's form submits it.
		GenericHtmlTag container = new GenericHtmlTag(insideDoubleView ? "div" : "form");
		container.setAttribute("class", "search-field");
		if (!insideDoubleView) {
			container.setAttribute("method", "get");
		}
		GenericHtmlTag input = new GenericHtmlTag("input");
		sb.append(container.renderStart());
		sb.append(input.attr("type", "text").attr("name", TorbelorRequestFilter.SEARCH)
				.attr("value", searchString == null ? "" : searchString).renderStartWithEndAndClearAttributes());
		// Posts the search string this render used, alongside the text the user may have edited in
		// the field above.
		sb.append(input.attr("type", "hidden").attr("name", TorbelorRequestFilter.SEARCH_PREVIOUS)
				.attr("value", searchString == null ? "" : searchString).renderStartWithEndAndClearAttributes());
		sb.append(input.attr("type", "submit").attr("name", TorbelorRequestFilter.SEARCH_SUBMIT).attr("value", "Search")
				.renderStartWithEndAndClearAttributes());
		sb.append(container.renderEnd());
	}

	/**
	 * @return whether the row is shown: always without a search field or search string, otherwise
	 *         when one of its cells contains the search string, ignoring case
	 */
	private boolean matchesSearch(int row) {
		// A string of only spaces counts as no search and shows every row.
		if (!searchField || searchString == null || searchString.trim().isEmpty()) {
			return true;
		}
		// Locale.ROOT keeps case folding independent of the server's default locale. The trim
		// means "  Tea " searches for "tea".
		String wanted = searchString.trim().toLowerCase(Locale.ROOT);
		for (int c = 0; c < model.getColumnCount(); c++) {
			Object value = model.getValueAt(row, c);
			// The match runs on the raw cell text, which may hold HTML. A search for "euro"
			// matches a cell containing "&euro;".
			if (value != null && value.toString().toLowerCase(Locale.ROOT).contains(wanted)) {
				return true;
			}
		}
		return false;
	}
}
