/*
 * Loads images from the classpath and converts them to the screen's pixel format, caching each one
 * by URL. A type name such as "png" selects a registered ResourceModule, which supplies a folder
 * and an extension. getFullPath joins these with the resource root and a dotted name, getResource
 * resolves that path through the class loader, and getCachedImageRessource reads and stores the
 * image. The singleton's constructor must register the modules and set the root before it fills
 * the standard resources. The static helpers turn byte arrays or URIs into optimized images or PNG
 * bytes.
 */
package org.torbelor.core;

import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

/* Pfad fuer Grafiken etc. */
public class ResourceManager {

	// Standardressourcen, auf die das Framework selber zurueckgreift
	public enum StandardResource {
		SHOP_BACKGROUND,
		SHOP_LOGO,
		FORMSHEET_BACKGROUND,
		FORMSHEET_BUTTONBAR,
		DEFAULT_FORMSHEET_BACKGROUND,
		DEFAULT_FORMSHEET_LOGO,
		TABLE_HEADER_BACKGROUND,
		STATUSBAR_BACKGROUND,
		USERLIST_BACKGROUND,
		USERLIST_BACKGROUND_HIGHLIGHT,
		DBM_BACKGROUND,
		DBM_BACKGROUND_HIGHLIGHT

	}

	/**
	 * A value here is null when its image file was not found or could not be read, because
	 * getCachedImageRessource returns null in those cases.
	 */
	protected Map<StandardResource, BufferedImage> standardResources = new HashMap<StandardResource, BufferedImage>();
	/**
	 * Keyed by each module's getTypeName, so adding a module whose type name is already registered
	 * replaces the earlier module.
	 */
	private HashMap<String, ResourceModule> moduls = new HashMap<String, ResourceModule>();
	protected String resourceRootPath = "";

	private static ResourceManager instance = null;

	/**
	 * Entries are only ever added, so the same BufferedImage object is handed to every caller that
	 * asks for that URL.
	 */
	private Map<String, BufferedImage> imageCache = new HashMap<String, BufferedImage>();


	public static interface ResourceModule {

		public String getPath();

		public String getExtension();

		public String getTypeName();
	}

	public static final String RESOURCE_GIF = "gif";

	private final static class ResourceModuleGIF implements ResourceModule {

		@Override
		public String getExtension() {
			return "gif";
		}

		@Override
		public String getPath() {
			return "gif";
		}

		@Override
		public String getTypeName() {
			return RESOURCE_GIF;
		}

	}

	public static final String RESOURCE_PNG = "png";
	private final static class ResourceModulePNG implements ResourceModule {

		@Override
		public String getExtension() {
			return "png";
		}

		@Override
		public String getPath() {
			return "png";
		}

		@Override
		public String getTypeName() {
			return RESOURCE_PNG;
		}

	}

	/**
	 * Modules and the root path must be set first, because every lookup below goes through
	 * getFullPath. Without a module, the path would come back as "".
	 */
	protected ResourceManager() {
		addResourceModule(new ResourceModuleGIF());
		addResourceModule(new ResourceModulePNG());
		resourceRootPath = "resource";
		// Type png with "background.windowbgr" resolves to
		// "resource/png/background/windowbgr.png". Several standard resources reuse this file and
		// receive one shared cached image.
		setStandardResource(StandardResource.SHOP_BACKGROUND, getCachedImageRessource(ResourceManager.RESOURCE_PNG, "background.windowbgr"));
		setStandardResource(StandardResource.SHOP_LOGO,getCachedImageRessource(ResourceManager.RESOURCE_PNG, "background.logobright"));
		setStandardResource(StandardResource.DEFAULT_FORMSHEET_BACKGROUND, getCachedImageRessource(ResourceManager.RESOURCE_PNG, "background.windowbgr"));
		setStandardResource(StandardResource.DEFAULT_FORMSHEET_LOGO,getCachedImageRessource(ResourceManager.RESOURCE_PNG, "background.logobright"));
		setStandardResource(StandardResource.FORMSHEET_BACKGROUND, getCachedImageRessource(ResourceManager.RESOURCE_PNG, "background.spbgr"));
		setStandardResource(StandardResource.FORMSHEET_BUTTONBAR, getCachedImageRessource(ResourceManager.RESOURCE_PNG, "background.windowbgr"));
		setStandardResource(StandardResource.TABLE_HEADER_BACKGROUND, getCachedImageRessource(ResourceManager.RESOURCE_PNG, "background.windowbgr"));
		setStandardResource(StandardResource.STATUSBAR_BACKGROUND, getCachedImageRessource(ResourceManager.RESOURCE_PNG, "background.spbgr"));
		setStandardResource(StandardResource.USERLIST_BACKGROUND, getCachedImageRessource(ResourceManager.RESOURCE_PNG, "background.hlbgr"));
		setStandardResource(StandardResource.USERLIST_BACKGROUND_HIGHLIGHT, getCachedImageRessource(ResourceManager.RESOURCE_PNG, "background.spbgr"));
		setStandardResource(StandardResource.DBM_BACKGROUND, getCachedImageRessource(ResourceManager.RESOURCE_PNG, "background.hlbgr"));
		setStandardResource(StandardResource.DBM_BACKGROUND_HIGHLIGHT, getCachedImageRessource(ResourceManager.RESOURCE_PNG, "background.windowbgr"));

	}

	/**
	 * The first call runs the constructor, which loads every standard image.
	 */
	public static ResourceManager getInstance() {
		if (instance == null) {
			instance = new ResourceManager();
		}
		return instance;
	}

	public void addResourceModule(ResourceModule rm) {
		moduls.put(rm.getTypeName(), rm);
	}

	public void removeResourceModule(ResourceModule rm) {
		// Removal uses the type name, so this removes whatever module is registered under that
		// name, even if it is a different instance.
		moduls.remove(rm.getTypeName());
	}

	public URL getResource(String type, String path) {
		// The path is looked up relative to the classpath root, and the result is null if nothing
		// is found there.
		return getClass().getClassLoader().getResource(getFullPath(type, path));
	}

	public void setStandardResource(StandardResource stdres, BufferedImage bi) {
		standardResources.put(stdres, bi);
	}

	public BufferedImage getStandardResource(StandardResource stdres) {
		return standardResources.get(stdres);
	}

	/**
	 * Optimiert und holt ein Bild aud einem byte Array
	 * @param data Das JPG oder PNG als byte array
	 * @return das gefilterte Bild
	 */
	public static BufferedImage createImageFromByteArray(byte[] data) {
		if (data == null) return null;
		// ImageIcon decodes the bytes. optimizeImage gives any result that is not a BufferedImage
		// a translucent target.
		return optimizeImage(new ImageIcon(data).getImage(),false);
	}

	/**
	 * Lade einen Pfad als PNG byte array
	 */
	public static byte[] loadImageAsByteArray(URI uri) {
		// A maxdim of 0 falls into the "maxdim < 1" branch below, so the image is not scaled.
		return loadImageAsByteArray(uri,0);
	}

	/**
	 * Lade einen Pfad als PNG byte array, skaliere ihn auf die max. Dimension seite x seite
	 */
	public static byte[] loadImageAsByteArray(URI uri, int maxdim) {
		// Image laden
		BufferedImage img = null;
		try {
			// Every failure, including a format that no reader recognizes, ends in a null return
			// rather than an exception.
			img = ImageIO.read(uri.toURL());
		} catch (MalformedURLException e1) {
			return null;
		} catch (IOException e1) {
			return null;
		}
		// no reader knows the format
		if (img == null) return null;
		// optimieren
		img = optimizeImage(img,true);
		// skalieren
		BufferedImage scaimg = null;
		if (maxdim < 1) {
			scaimg = img;
		} else {
			int w = img.getWidth();
			int h = img.getHeight();
			// Keeps the aspect ratio and shrinks the longer side to maxdim. For example, 800x600
			// with maxdim 200 gives ar 0.25 and a size of 200x150. Images that already fit keep
			// their size but still pass through getScaledInstance.
			if (w > maxdim || h > maxdim) {
				float ar = 1;
				if (w > h) {
					ar = ((float) maxdim / (float) w);
				} else {
					ar = ((float) maxdim / (float) h);
				}
				// The int cast truncates, so 1000x333 at maxdim 100 becomes 100x33.
				w = (int) (ar * (float) w);
				h = (int) (ar * (float) h);
			}
			// getScaledInstance returns a plain Image, so optimizeImage draws it into a
			// translucent target.
			scaimg = optimizeImage(img.getScaledInstance(w, h,Image.SCALE_AREA_AVERAGING),false);
		}
		// als byte Array speichern
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			// The output is always PNG, whatever format the input had.
			ImageIO.write(scaimg, "png", bos);
		} catch (IOException e) {
			return null;
		}
		// zurueck geben
		return bos.toByteArray();
	}

	/**
	 * Optimiert Bilder. Erstzen Pixelformate, die nicht optimal zur Ausgabe sind
	 */
	public static BufferedImage optimizeImage(Image img,boolean forceTranslucent) {
		// Requires a screen device, because the target format is taken from its default
		// configuration.
		final GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
		final GraphicsConfiguration gc = gd.getDefaultConfiguration();
		boolean istransparent = true;
		if (img instanceof BufferedImage) {
			// forceTranslucent skips the alpha check. Images that are not BufferedImages keep the
			// translucent default.
			istransparent = (forceTranslucent ? true : (((BufferedImage)img)).getColorModel().hasAlpha());
		}
		// A compatible image matches the screen's pixel layout, so drawing it later needs no
		// per-draw conversion.
		final BufferedImage img2 = gc.createCompatibleImage(img.getWidth(null), img.getHeight(null), istransparent ? Transparency.TRANSLUCENT : Transparency.OPAQUE);
		final Graphics2D g = img2.createGraphics();
		g.drawImage(img, 0, 0, null);
		g.dispose();
		return img2;
	}

	public BufferedImage getCachedImageRessource(String type, String path) {
		return getCachedImageRessource(getResource(type, path));
	}

	public BufferedImage getCachedImageRessource(URL url) {
		if (url == null) return null;
		// Two type and path pairs that resolve to the same URL share a single cache entry.
		String cacheKey = url.toString();
		// The key is the full URL string. A failed read, or a format no reader knows, stores
		// nothing, so this call returns null and the read is tried again on the next call.
		if (!imageCache.containsKey(cacheKey)) {
			try {
				BufferedImage img = ImageIO.read(url);
				if (img != null) imageCache.put(cacheKey, optimizeImage(img,false));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return imageCache.get(cacheKey);
	}


	public String getFullPath(String type, String path) {
		// If no module is registered for the type, the method returns "".
		ResourceModule rm = moduls.get(type);
		if (rm != null) {
			String p = resourceRootPath +"/"+rm.getPath();
			// Pfad zusammenbasteln
			final StringTokenizer st = new StringTokenizer(path, ".");
			while (st.hasMoreTokens()) {
				p += "/" + st.nextToken();
			}

			// Extension
			p += "."+rm.getExtension();
			return p;
		}
		return "";
	}

}
