package org.torbelor.web.taglib;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;

import javax.imageio.ImageIO;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;
import javax.swing.ImageIcon;

import org.torbelor.web.helper.GenericHtmlTag;

/**
 * Renders an image, e.g. the image of a catalog item, as an {@code <img>} element whose source is
 * the image itself, encoded as PNG in a {@code data:} URI, so no servlet has to serve it.
 * <p>
 * It is a JSP tag, and {@link #render()} also works without a page, for an extra column. It draws
 * the image without a screen, so it runs on a headless server.
 */
public class ImageTag extends TagSupport {

	private static final long serialVersionUID = 1L;

	/**
	 * Transient, since Image is not serializable.
	 */
	private transient Image image;

	private String alt;

	private String height;

	private String width;

	/**
	 * @param image
	 *            the image to show; {@code null} renders nothing
	 */
	public void setImage(Image image) {
		this.image = image;
	}

	/**
	 * @param alt
	 *            the text shown instead of the image
	 */
	public void setAlt(String alt) {
		this.alt = alt;
	}

	/**
	 * @param height
	 *            the height attribute, e.g. {@code "60"}
	 */
	public void setHeight(String height) {
		this.height = height;
	}

	/**
	 * @param width
	 *            the width attribute, e.g. {@code "40"}
	 */
	public void setWidth(String width) {
		this.width = width;
	}

	/**
	 * @return the {@code <img>} element, or an empty text if there is no image or it cannot be
	 *         encoded
	 */
	public StringBuffer render() {
		StringBuffer sb = new StringBuffer();
		String png = encode(image);
		if (png != null) {
			GenericHtmlTag img = new GenericHtmlTag("img");
			img.setAttribute("src", "data:image/png;base64," + png);
			// alt is always written, and is empty when unset.
			img.setAttribute("alt", alt == null ? "" : alt);
			img.setAttribute("height", height);
			img.setAttribute("width", width);
			sb.append(img.renderStartWithEnd());
		}
		return sb;
	}

	@Override
	public int doEndTag() throws JspException {
		try {
			pageContext.getOut().append(render());
		} catch (IOException e) {
			throw new JspTagException(e);
		}
		// Cleared after writing so a pooled handler does not show the last image again.
		image = null;
		alt = null;
		height = null;
		width = null;
		return EVAL_PAGE;
	}

	/**
	 * @return the image as Base64 PNG, or {@code null}
	 */
	private static String encode(Image image) {
		if (image == null) {
			return null;
		}
		RenderedImage rendered;
		// A RenderedImage such as a BufferedImage is written as it is, without a copy.
		if (image instanceof RenderedImage) {
			rendered = (RenderedImage) image;
		} else {
			// An image loaded by the toolkit may still be loading; ImageIcon waits for it.
			Image loaded = new ImageIcon(image).getImage();
			// Width and height are -1 while unknown, for example when loading failed; then nothing
			// is rendered.
			int w = loaded.getWidth(null);
			int h = loaded.getHeight(null);
			if (w < 1 || h < 1) {
				return null;
			}
			// ARGB keeps transparency in the PNG.
			BufferedImage copy = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = copy.createGraphics();
			g.drawImage(loaded, 0, 0, null);
			g.dispose();
			rendered = copy;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// false means ImageIO found no PNG writer for this image.
			if (!ImageIO.write(rendered, "png", out)) {
				return null;
			}
		} catch (IOException e) {
			// Any failure gives no image rather than a failed page.
			return null;
		}
		// Base64 grows the PNG by a third: 300 bytes become 400 characters in the page.
		return Base64.getEncoder().encodeToString(out.toByteArray());
	}
}
