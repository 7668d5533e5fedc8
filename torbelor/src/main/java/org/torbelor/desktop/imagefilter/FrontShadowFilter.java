package org.torbelor.desktop.imagefilter;

/**
 * Casts a soft shadow of the image down to the right, as of an object standing in front of a
 * wall lit from the upper left: the image's shape in black at half opacity, moved by 3 percent
 * of the image's smaller side (at least 2 pixels) and blurred over about as many pixels. The
 * delivered image is larger by twice the offset to the right and to the bottom; the image itself
 * stays at the top left, unchanged where it is opaque.
 * <p>
 * Example: a 100 x 120 image gives 106 x 126 with the shadow's core at (3,3)-(102,122).
 */
public class FrontShadowFilter extends BufferingImageFilter {

	private static final float OPACITY = 0.5f;

	private static int offset(int width, int height) {
		// For 100 x 120, 3% of 100 gives 3; very small images still get 2.
		return Math.max(2, Math.round(Math.min(width, height) * 0.03f));
	}

	@Override
	protected int filteredWidth(int width, int height) {
		return width + 2 * offset(width, height);
	}

	@Override
	protected int filteredHeight(int width, int height) {
		return height + 2 * offset(width, height);
	}

	@Override
	protected int[] filter(int[] argb, int width, int height) {
		int d = offset(width, height);
		int fw = width + 2 * d;
		int fh = height + 2 * d;

		// The shadow's alpha: the image's alpha moved by d, then blurred with radius d.
		int[] alpha = new int[fw * fh];
		// The shadow's shape starts at (d,d), while the image itself stays at (0,0).
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
				alpha[(y + d) * fw + x + d] = (argb[y * width + x] >>> 24) & 0xff;
		// Two box blurs come close to a Gaussian one.
		for (int pass = 0; pass < 2; pass++) {
			// For d = 3 the radius is 2, a 5-pixel box; two passes each way soften the edge.
			alpha = blur(alpha, fw, fh, d / 2 + 1, true);
			alpha = blur(alpha, fw, fh, d / 2 + 1, false);
		}

		int[] out = new int[fw * fh];
		for (int y = 0; y < fh; y++) {
			for (int x = 0; x < fw; x++) {
				// The shadow's alpha is at most OPACITY, 0.5.
				float sa = alpha[y * fw + x] * OPACITY / 255f;
				// Outside the source's area the image is transparent, so only the shadow shows
				// there.
				int p = (x < width && y < height) ? argb[y * width + x] : 0;
				float ia = ((p >>> 24) & 0xff) / 255f;
				// The image over the black shadow.
				float ra = ia + sa * (1f - ia);
				// Pixels with neither image nor shadow stay 0, fully transparent.
				if (ra <= 0f)
					continue;
				float k = ia / ra;
				int r = Math.round(((p >> 16) & 0xff) * k);
				int g = Math.round(((p >> 8) & 0xff) * k);
				int b = Math.round((p & 0xff) * k);
				out[y * fw + x] = (Math.round(ra * 255f) << 24) | (r << 16) | (g << 8) | b;
			}
		}
		return out;
	}

	/**
	 * A box blur of the given radius along the rows or the columns; outside is 0.
	 */
	private static int[] blur(int[] in, int w, int h, int radius, boolean rows) {
		int[] out = new int[in.length];
		int lines = rows ? h : w;
		int length = rows ? w : h;
		int step = rows ? 1 : w;
		// Dividing by the full box size even at the ends treats outside as 0, so the blur fades
		// out at the borders.
		int size = 2 * radius + 1;
		for (int line = 0; line < lines; line++) {
			int start = rows ? line * w : line;
			int sum = 0;
			// The first window covers positions 0 to radius.
			for (int i = 0; i <= radius && i < length; i++)
				sum += in[start + i * step];
			for (int i = 0; i < length; i++) {
				// Here sum covers positions i-radius to i+radius; it then moves one step forward.
				out[start + i * step] = sum / size;
				int add = i + radius + 1;
				int drop = i - radius;
				if (add < length)
					sum += in[start + add * step];
				if (drop >= 0)
					sum -= in[start + drop * step];
			}
		}
		return out;
	}
}
