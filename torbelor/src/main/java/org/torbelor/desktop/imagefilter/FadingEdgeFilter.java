package org.torbelor.desktop.imagefilter;

import java.awt.image.RGBImageFilter;

/**
 * Fades the edges of an image out to transparent: over <code>fadeWidth</code> pixels at the
 * left, right, top and bottom edge the alpha falls linearly towards zero; the corners, where two
 * fades meet, fade by both. The inside keeps its pixels unchanged.
 * <p>
 * The filter is made for one image size, given to the constructor.
 * <p>
 * Usage:
 * <pre>
 * Image faded = component.createImage(new FilteredImageSource(img.getSource(),
 * 		new FadingEdgeFilter(img.getWidth(null), img.getHeight(null), 7)));
 * </pre>
 */
public class FadingEdgeFilter extends RGBImageFilter {

	private final int width;
	private final int height;
	private final int fadeWidth;

	/**
	 * Creates the filter for an image of the given size.
	 * 
	 * @param width The width of the image filtered.
	 * @param height The height of the image filtered.
	 * @param fadeWidth The width of the fading border in pixels; 0 or less leaves the image
	 * unchanged.
	 */
	public FadingEdgeFilter(int width, int height, int fadeWidth) {
		this.width = width;
		this.height = height;
		this.fadeWidth = fadeWidth;
		// The result depends on the pixel position, so a colour table cannot be filtered instead.
		canFilterIndexColorModel = false;
	}

	/**
	 * The share of alpha kept at a pixel d pixels away from the nearest edge of one direction.
	 */
	private float factor(int d) {
		// For a fade of 7, d = 0 keeps 1/14 of the alpha and d >= 7 keeps all of it.
		if (d >= fadeWidth)
			return 1f;
		// A negative distance means the pixel is outside the size given to the constructor; it
		// becomes transparent.
		if (d < 0)
			return 0f;
		// The edge pixel keeps half a step, so a fade of 7 runs 1/14, 3/14, ... 13/14.
		return (d + 0.5f) / fadeWidth;
	}

	public int filterRGB(int x, int y, int rgb) {
		if (fadeWidth <= 0)
			return rgb;
		// The distance is to the nearer of each pair of edges; at the corner pixel of a 7-pixel
		// fade, f = (1/14)^2 = 1/196.
		float f = factor(Math.min(x, width - 1 - x)) * factor(Math.min(y, height - 1 - y));
		if (f >= 1f)
			return rgb;
		int alpha = (rgb >>> 24) & 0xff;
		// Only alpha is scaled; the colour stays, since RGBImageFilter works on non-premultiplied
		// pixels.
		alpha = Math.round(alpha * f);
		return (alpha << 24) | (rgb & 0x00ffffff);
	}
}
