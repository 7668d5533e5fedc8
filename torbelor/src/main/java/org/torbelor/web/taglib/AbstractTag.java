package org.torbelor.web.taglib;

import java.io.IOException;
import java.util.logging.Logger;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

import org.springframework.web.servlet.tags.RequestContextAwareTag;

/**
 * Base class of the torbelor JSP tags that write HTML.
 * <p>
 * The start of the tag includes its body, so that tags nested in it (the views of a double view)
 * run first. The end of the tag writes {@link #getContent()} to the page and then calls
 * {@link #reset()}, so that a pooled tag handler starts the next use clean.
 * <p>
 * Through {@link RequestContextAwareTag} the tag has Spring's request context for messages and the
 * request URI; the page must therefore run in a web application with a Spring
 * WebApplicationContext (DispatcherServlet or ContextLoaderListener).
 */
public abstract class AbstractTag extends RequestContextAwareTag {

	private static final long serialVersionUID = 1L;

	/**
	 * Transient, since Logger is not serializable.
	 */
	protected final transient Logger log = Logger.getLogger(getClass().getName());

	/**
	 * The CSS class of the element the tag writes.
	 */
	protected String styleName;

	/**
	 * @param styleName
	 *            the CSS class of the element the tag writes
	 */
	public void setStyleName(String styleName) {
		this.styleName = styleName;
	}

	/**
	 * Includes the body of the tag.
	 */
	@Override
	protected int doStartTagInternal() {
		return EVAL_BODY_INCLUDE;
	}

	/**
	 * Writes the content of the tag, if any, and resets the tag.
	 */
	@Override
	public int doEndTag() throws JspException {
		try {
			StringBuffer content = getContent();
			if (content != null) {
				// A null content writes nothing, not the text null.
				pageContext.getOut().append(content);
			}
		} catch (IOException e) {
			throw new JspTagException(e);
		} finally {
			// In finally, so the attributes are cleared even when writing fails.
			reset();
		}
		return EVAL_PAGE;
	}

	/**
	 * @return the HTML the tag writes, or {@code null} for none
	 */
	protected abstract StringBuffer getContent();

	/**
	 * Clears the attributes of the tag after it was written. Subclasses clear their own.
	 */
	protected void reset() {
		// Clears the inherited TagSupport id. Subclasses that hide id or styleName with their own
		// fields must clear those too.
		id = null;
		styleName = null;
	}
}
