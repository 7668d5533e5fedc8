package org.torbelor.web.helper;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A small builder for one HTML element.
 * <p>
 * The attributes are written in the order they were first set. An attribute whose value is
 * {@code null} is left out, and every value is escaped for use inside double quotes. The tag keeps
 * its attributes between renders unless a method ending in {@code AndClearAttributes} is used, so
 * one instance can serve many elements of the same name.
 */
public class GenericHtmlTag {

	private final String name;

	/**
	 * A LinkedHashMap keeps the first insertion position when a key is set again, so changing a
	 * value later does not move the attribute in the output.
	 */
	private final Map<String, String> attributes = new LinkedHashMap<String, String>();

	/**
	 * @param name
	 *            the element name, e.g. {@code "td"}
	 */
	public GenericHtmlTag(String name) {
		this.name = name;
	}

	/**
	 * Sets an attribute. A {@code null} value removes it, so it is not rendered.
	 * 
	 * @param name
	 *            the attribute name
	 * @param value
	 *            the unescaped value, or {@code null}
	 */
	public void setAttribute(String name, String value) {
		if (value == null) {
			attributes.remove(name);
		} else {
			attributes.put(name, value);
		}
	}

	/**
	 * Sets an attribute like {@link #setAttribute(String, String)} and returns this tag, so calls can
	 * be chained.
	 */
	public GenericHtmlTag attr(String name, String value) {
		setAttribute(name, value);
		return this;
	}

	/**
	 * @return the start tag with the attributes set, e.g. {@code <td class="x">}
	 */
	public String renderStart() {
		return "<" + name + renderAttributes() + ">";
	}

	/**
	 * Renders the start tag and then removes all attributes.
	 */
	public String renderStartAndClearAttributes() {
		String start = renderStart();
		// The attributes are cleared only after rendering, so the next element built with this
		// instance starts empty and inherits nothing.
		attributes.clear();
		return start;
	}

	/**
	 * @return the end tag, e.g. {@code </td>}
	 */
	public String renderEnd() {
		return "</" + name + ">";
	}

	/**
	 * @return the tag closed in itself, e.g. {@code <input type="text" />}
	 */
	public String renderStartWithEnd() {
		return "<" + name + renderAttributes() + " />";
	}

	/**
	 * Renders the self-closed tag and then removes all attributes.
	 */
	public String renderStartWithEndAndClearAttributes() {
		String tag = renderStartWithEnd();
		attributes.clear();
		return tag;
	}

	private String renderAttributes() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> a : attributes.entrySet()) {
			// Only values are escaped. Attribute names are written as given, so they must be plain
			// names.
			sb.append(' ').append(a.getKey()).append("=\"").append(escape(a.getValue())).append('"');
		}
		return sb.toString();
	}

	/**
	 * Escapes a text for HTML element content or a double-quoted attribute value.
	 * 
	 * @param text
	 *            the text, may be {@code null}
	 * @return the escaped text, or the empty string for {@code null}
	 */
	public static String escape(String text) {
		if (text == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(text.length());
		// Each character is replaced on its own, so text that is already escaped is escaped again:
		// "&amp;" becomes "&amp;amp;". Pass raw text only.
		for (char c : text.toCharArray()) {
			switch (c) {
				case '&':
					sb.append("&amp;");
					break;
				case '<':
					sb.append("&lt;");
					break;
				case '>':
					sb.append("&gt;");
					break;
				// Single quotes pass through unchanged, so the result fits only element content
				// and double-quoted values, which renderAttributes always uses.
				case '"':
					sb.append("&quot;");
					break;
				default:
					sb.append(c);
			}
		}
		return sb.toString();
	}
}
