package org.torbelor.desktop.imagefilter;

/**
 * Puts a mirror image below the image, as on a polished shelf: the image turned upside down,
 * starting at 35 percent of its opacity and fading out linearly, one third of the image's
 * height tall. The delivered image is that much taller; the image itself is unchanged.
 * <p>
 * Example: a 90 x 120 image gives 90 x 160, its bottom row mirrored into row 120.
 */
public class MirrorShadowFilter extends BufferingImageFilter {

	private static final float OPACITY = 0.35f;

	private static int mirrorHeight(int height) {
		// Integer division: an image under 3 rows tall gets no mirror rows, and filter then
		// returns a plain copy.
		return height / 3;
	}

	@Override
	protected int filteredWidth(int width, int height) {
		return width;
	}

	@Override
	protected int filteredHeight(int width, int height) {
		return height + mirrorHeight(height);
	}

	@Override
	protected int[] filter(int[] argb, int width, int height) {
		int mh = mirrorHeight(height);
		int[] out = new int[width * (height + mh)];
		System.arraycopy(argb, 0, out, 0, width * height);
		for (int k = 0; k < mh; k++) {
			// Opacity falls linearly from 0.35 at k = 0 and never reaches zero; with mh = 40, row
			// 20 gets 0.175 and the last row 0.35 / 40.
			float f = OPACITY * (1f - (float) k / mh);
			int s = (height - 1 - k) * width;
			int d = (height + k) * width;
			for (int x = 0; x < width; x++) {
				int p = argb[s + x];
				// Only alpha is scaled; the colour bits are copied unchanged.
				int a = Math.round(((p >>> 24) & 0xff) * f);
				out[d + x] = (a << 24) | (p & 0x00ffffff);
			}
		}
		return out;
	}
}
