package org.torbelor.web;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URI;

import javax.imageio.ImageIO;

/**
 * Test images, written as PNG files into target.
 */
public class Images {

	/**
	 * @return the URI of a red PNG of the size given
	 */
	public static URI png(int width, int height) throws IOException {
		// Every pixel is set to red, so a reader can check any pixel, e.g. the bottom-right one.
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				image.setRGB(x, y, Color.RED.getRGB());
			}
		}
		// The size is part of the name, so images of different sizes never overwrite each other;
		// the path is relative to the working directory.
		File file = new File("target/web-test-" + width + "x" + height + ".png");
		ImageIO.write(image, "png", file);
		return file.toURI();
	}
}
