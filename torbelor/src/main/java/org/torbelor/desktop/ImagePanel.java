package org.torbelor.desktop;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageFilter;
import java.awt.image.VolatileImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.torbelor.desktop.imagefilter.FadingEdgeFilter;

/**
 * A basic component to display an image and perform image filtering on it. 
 * 
 */
public class ImagePanel extends JPanel {
	
	protected VolatileImage ci = null;
	protected Image originalImage = null;
	protected BufferedImage processedImage = null;
	protected int fadeWidth = 0;
	protected boolean bindToHeight = false;
	protected List<ImageFilter> filterPipe = new ArrayList<ImageFilter>();
	protected Dimension oldSize = new Dimension(0,0);
	protected boolean hwAccel = true;
	protected boolean keepAR = true;
	
	/**
	 * Creates an image panel with default fade out width of 7 pixels,
	 * not scaling to min height but keeping aspect ratio. 
	 */
	public ImagePanel() {
		this(7, false, true);
	}
	
	/**
	 * Creates an image panel with customized fade width,
	 * not scaling to min height but keeping aspect ratio. 
	 * @param fadeWidth The width in pixels at the edge where the image fades out.
	 */
	public ImagePanel(int fadeWidth) {
		this(fadeWidth, false, true);
	}
	
	/**
	 * 
	 * Constructs an image panel
	 * @param fadeWidth Sets the fade image width in pixels
	 * @param bindToHeight Resizes the panel size so it fits entirely in the minimum 
	 * size the panel has.
	 * @param keepAR Forces the panel to keep the aspect ratio. If false, the 
	 * rendered width will exactly match the size of the panel.
	 */
	public ImagePanel(int fadeWidth, boolean bindToHeight, boolean keepAR) {
		super();
		setOpaque(false);
		setBorder(BorderFactory.createEmptyBorder());
		this.fadeWidth = fadeWidth;
		this.bindToHeight = bindToHeight;
		this.keepAR = keepAR;
	}
	
	/**
	 * Returns the rendering pipeline of filters that can be applied
	 * to the graphics.
	 * @return A list of graphic filters.
	 */
	public List<ImageFilter> getFilterPipe() {
		// The live list is returned, and changes take effect only when the image is next
		// processed, e.g. after setImage or a resize.
		return filterPipe;
	}
	
	/**
	 * Enables or disables basic hardware acceleration. If enabled, on 
	 * each rendering up to two Graphics2D instances will be created. 
	 * To avoid the overhead, the property should be disabled.
	 * @param value The state of hardware acceleration.
	 */
	public void setHwAccel(boolean value) {
		this.hwAccel = value;
	}
	
	/**
	 * Sets the image to be drawn. May cause container layout change. 
	 * @param image The image to set. If you provide a null image, nothing will be drawn unless given some other. 
	 */
	public void setImage(Image image) {
		setImage(image,false);
	}
	
	/**
	 * Sets the image to be drawn. May cause container layout change. 
	 * @param image The image to set. If you provide a null image, nothing will be drawn unless given some other. 
	 * @param realign Realigns all containers up on the hierarchy according to their layout managers. 
	 */
	public void setImage(Image image,boolean realign) {
		this.originalImage = image;
		if (ci != null) ci.flush();
		// Dropping the cache makes the next paint process the image again.
		ci = null;
		if (realign) {
			// Queues validate and repaint on the event dispatch thread for this panel and every
			// ancestor up to the root.
			Container container = this;
			while (container != null) {
				final Container target = container;
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						target.validate();
						target.repaint();
					}
				});
				if (container.getParent() != null)
					container = container.getParent();
				else
					container = null;
			}
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					validate();
					repaint();
				}
			});
		}
	}
	
	/**
	 * Resizes the original image to the desired bounds of the image (whether it should rather be limited by width or height)
	 * and then scales it to the image component bounds. <br><br>
	 * 
	 * Does not use the more native method of java.awt.Graphics2D.scale().
	 * There is simple scanline transparency fade in for the sides of the image. 
	 */
	private void processImage() {
		if (ci != null) ci.flush();
		
		if (originalImage != null) {
			Image img = originalImage;
			
			// Filters run in list order, each on the output of the previous one.
			for (ImageFilter filter : filterPipe) {
				img = createImage(new FilteredImageSource(img.getSource(), filter));
			}
			
			// resize the image to min height and adjust component size
			if (bindToHeight) {
				// The width follows the minimum height with the aspect ratio kept. A minimum
				// height of 30 and a 60x120 image give a scale of 0.25 and a width of 15.
				float ar = (float) getMinimumSize().height / img.getHeight(null);
				setMinimumSize(new Dimension((int) (ar * img.getWidth(null)), getMinimumSize().height));
				setPreferredSize(getMinimumSize());
				setSize(getMinimumSize());
			}
			
			int imgHeight = img.getHeight(null);
			int imgWidth = img.getWidth(null);
			
			// shrink to max available size
			float ratio = 0.0f;
			// Fits the image into the panel by its longer side, then clamps the other side. For a
			// 100x50 panel and a 400x300 image, the width rules and ratio 0.25 gives 100x75. Since
			// 75 exceeds 50, ratio 0.667 then gives 66x50.
			if (imgHeight > imgWidth) {
				ratio = (float) getSize().height / imgHeight;
				imgHeight = getSize().height;
				imgWidth = (int) (imgWidth * ratio);
			} else {
				ratio = (float) getSize().width / imgWidth;
				imgWidth = getSize().width;
				imgHeight = (int) (imgHeight * ratio);
			}
			
			if (imgHeight > getSize().height) {
				ratio = (float) getSize().height / imgHeight;
				imgHeight = getSize().height;
				imgWidth = (int) (imgWidth * ratio);
			}
			
			if (imgWidth > getSize().width) {
				ratio = (float) getSize().width / imgWidth;
				imgWidth = getSize().width;
				imgHeight = (int) (imgHeight * ratio);
			}
			
			if (!keepAR) {
				imgWidth = (int) getSize().getWidth();
				imgHeight = (int) getSize().getHeight();
			}
			
			// Keeps the cache at least 1x1, e.g. while the panel still has zero size.
			if (imgHeight < 1) imgHeight = 1;
			if (imgWidth < 1) imgWidth = 1;
			
			// scaling
			ci = getGraphicsConfiguration().createCompatibleVolatileImage(imgWidth, imgHeight, Transparency.TRANSLUCENT);
			Image filteredImage = null;
			
			if (hwAccel) {
				VolatileImage vi = getGraphicsConfiguration().createCompatibleVolatileImage(img.getWidth(null), img.getHeight(null), Transparency.TRANSLUCENT);
				Graphics2D g2d = (Graphics2D) vi.getGraphics();
				// Src writes the transparent colour as is instead of blending over it, which
				// clears whatever the new image contained.
				g2d.setComposite(AlphaComposite.Src);
				g2d.setColor(new Color(0,0,0,0));
				g2d.fillRect(0, 0, vi.getWidth(), vi.getHeight());
				g2d.drawImage(img, 0, 0, null);
				g2d.dispose();
				
				g2d = (Graphics2D) ci.getGraphics();
				g2d.setComposite(AlphaComposite.Src);
				g2d.setColor(new Color(0,0,0,0));
				g2d.fillRect(0, 0, ci.getWidth(), ci.getHeight());
				g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				g2d.drawImage(vi, 0, 0, ci.getWidth(), ci.getHeight(), 0, 0, vi.getWidth(), vi.getHeight(), null);
				g2d.dispose();
				vi.flush();
				
				filteredImage = ci;
			} else {
				filteredImage = img.getScaledInstance(imgWidth, imgHeight, Image.SCALE_AREA_AVERAGING);
			}
			
			// appliy fade
			if (fadeWidth > 0) {
				filteredImage = createImage(new FilteredImageSource(filteredImage.getSource(),
						new FadingEdgeFilter(filteredImage.getWidth(null), filteredImage.getHeight(null), fadeWidth)));
			}
			
			// convert to buffered image
			processedImage = getGraphicsConfiguration().createCompatibleImage(filteredImage.getWidth(null), filteredImage.getHeight(null), Transparency.TRANSLUCENT);
			Graphics2D processedGraphics = (Graphics2D) processedImage.getGraphics();
			processedGraphics.setComposite(AlphaComposite.Src);
			processedGraphics.setColor(new Color(0,0,0,0));
			processedGraphics.fillRect(0, 0, filteredImage.getWidth(null), filteredImage.getHeight(null));
			processedGraphics.drawImage(filteredImage, 0, 0, null);
			processedGraphics.dispose();
			// In the accelerated path without fading, ci already holds the result; otherwise the
			// result is copied into it.
			if (filteredImage != ci) rewriteVolatileImage();
			// Stored so paintComponent can detect a resize.
			oldSize = getSize();
		}
	}
	
	/**
	 * Draw the processed image onto the cache, considering non-deterministic cache loss
	 */
	private void rewriteVolatileImage() {
		// There is nothing to restore before the first processing.
		if (ci == null) return;
		
		Graphics2D g2d = (Graphics2D) ci.getGraphics();
		g2d.setComposite(AlphaComposite.Src);
		g2d.setColor(new Color(0,0,0,0));
		g2d.fillRect(0, 0, processedImage.getWidth(), processedImage.getHeight());
		g2d.clearRect(0, 0, processedImage.getWidth(), processedImage.getHeight());
		g2d.drawImage(processedImage, 0, 0, null);
		g2d.dispose();
	}

	/**
	 * Returns the <code>Image</code> that has been assigned to the 
	 * <code>ImagePanel</code>.
	 * @return The displayed image
	 */
	public Image getDisplayedImage() {
		return originalImage;
	}
	
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		Dimension d = getSize();
		
		// enable anti aliasing
		((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		
		// clear the background
		g.setColor(new Color(0,0,0,0));
		g.fillRect(0, 0, d.width, d.height);
		
		// either we do have an original image to render to the cache, or a cached image. 
		if (originalImage != null) {
			if (ci == null) {
				processImage();
			} else {
				// The cache is rebuilt from scratch when its contents were lost or the size
				// changed since the last processing. Otherwise validate decides: an incompatible
				// cache is rebuilt, while a restored one only gets processedImage copied back
				// because its contents are undefined.
				if (ci.contentsLost() || oldSize.width != d.width || oldSize.height != d.height) {
					processImage();
				} else {
					int valid = ci.validate(getGraphicsConfiguration());
					if (valid == VolatileImage.IMAGE_INCOMPATIBLE)
						processImage();
					else if (valid == VolatileImage.IMAGE_RESTORED)
						rewriteVolatileImage();
				}
			}
			if (ci == null) return;
			// The image is centred in the panel, so a 66x50 image in a 100x50 panel is drawn at x
			// 17.
			g.drawImage(ci, (d.width - ci.getWidth()) / 2, (d.height - ci.getHeight()) / 2, ci.getWidth(), ci.getHeight(), this);
		}
	}
}
