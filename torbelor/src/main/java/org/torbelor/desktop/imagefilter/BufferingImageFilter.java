package org.torbelor.desktop.imagefilter;

import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageFilter;

/**
 * An image filter that collects the whole image, as ARGB pixels, and then delivers an image of
 * another size made from it. Subclasses say the new size and make its pixels.
 */
abstract class BufferingImageFilter extends ImageFilter {

	private int width;
	private int height;
	private int[] pixels;

	/**
	 * @return The width of the image delivered for a source of the given size.
	 */
	protected abstract int filteredWidth(int width, int height);

	/**
	 * @return The height of the image delivered for a source of the given size.
	 */
	protected abstract int filteredHeight(int width, int height);

	/**
	 * Makes the delivered image.
	 * 
	 * @param argb The source's pixels, non-premultiplied ARGB, row by row.
	 * @param width The source's width.
	 * @param height The source's height.
	 * @return The delivered pixels, filteredWidth x filteredHeight, in the same form.
	 */
	protected abstract int[] filter(int[] argb, int width, int height);

	@Override
	public void setDimensions(int width, int height) {
		this.width = width;
		this.height = height;
		// The consumer gets the filtered size here, before any pixels arrive.
		this.pixels = new int[width * height];
		consumer.setDimensions(filteredWidth(width, height), filteredHeight(width, height));
	}

	@Override
	public void setColorModel(ColorModel model) {
		// Whatever the source's model, pixels are delivered as default ARGB; the source's model is
		// used only to convert incoming pixels.
		consumer.setColorModel(ColorModel.getRGBdefault());
	}

	@Override
	public void setHints(int hints) {
		// The image is sent in one piece at the end, top-down in full lines; only SINGLEFRAME is
		// passed on from the source.
		consumer.setHints(ImageConsumer.TOPDOWNLEFTRIGHT | ImageConsumer.COMPLETESCANLINES
				| ImageConsumer.SINGLEPASS | (hints & ImageConsumer.SINGLEFRAME));
	}

	@Override
	public void setPixels(int x, int y, int w, int h, ColorModel model, byte[] src, int off, int scansize) {
		for (int row = 0; row < h; row++) {
			int s = off + row * scansize;
			int d = (y + row) * width + x;
			// Each pixel is stored converted to ARGB; the mask turns the signed byte into an index
			// from 0 to 255.
			for (int col = 0; col < w; col++)
				pixels[d + col] = model.getRGB(src[s + col] & 0xff);
		}
	}

	@Override
	public void setPixels(int x, int y, int w, int h, ColorModel model, int[] src, int off, int scansize) {
		for (int row = 0; row < h; row++) {
			int s = off + row * scansize;
			int d = (y + row) * width + x;
			for (int col = 0; col < w; col++)
				pixels[d + col] = model.getRGB(src[s + col]);
		}
	}

	@Override
	public void imageComplete(int status) {
		// After an error or abort, or if no size has arrived, only the status is passed on.
		if (pixels != null && status != IMAGEERROR && status != IMAGEABORTED) {
			int fw = filteredWidth(width, height);
			int fh = filteredHeight(width, height);
			// The scan size is the filtered width, since the rows are packed.
			consumer.setPixels(0, 0, fw, fh, ColorModel.getRGBdefault(), filter(pixels, width, height), 0, fw);
		}
		consumer.imageComplete(status);
	}
}
