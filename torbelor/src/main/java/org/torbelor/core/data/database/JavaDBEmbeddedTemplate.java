package org.torbelor.core.data.database;

import java.awt.image.BufferedImage;

import org.torbelor.core.ResourceManager;

/**
 * Template offered when choosing a connection type. newInstance() gives a new, not yet configured
 * connection to an embedded JavaDB database.
 * 
 * @see JavaDBEmbeddedConnection
 */
public class JavaDBEmbeddedTemplate implements DatabaseConnectionTemplate {

	public JavaDBEmbeddedTemplate() {
	}

	@Override
	public DatabaseConnection newInstance() {
		// The new connection has no target, so it must be configured before it can connect.
		return new JavaDBEmbeddedConnection();
	}

	@Override
	public BufferedImage getImage() {
		// Same image key the connection uses as its default image.
		return ResourceManager.getInstance().getCachedImageRessource("png", "image.javadb");
	}

	@Override
	public String getName() {
		return "JavaDB";
	}

	@Override
	public String getDescription() {
		return "JavaDB Embedded Database Connection";
	}

	@Override
	public String getDeatiledDescription() {
		// The method name must keep this spelling, since @Override ties it to the interface.
		return "JavaDB Embedded Database Connection\n\nJavaDB (Apache Derby) runs inside the shop's own process and keeps the database in a folder on this computer. No server needs to be installed. Only one program at a time can open the database.";
	}
}
