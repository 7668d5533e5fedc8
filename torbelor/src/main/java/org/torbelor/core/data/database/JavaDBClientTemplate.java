package org.torbelor.core.data.database;

import java.awt.image.BufferedImage;

import org.torbelor.core.ResourceManager;

/**
 * Template offered when choosing a connection type. newInstance() gives a new connection to a
 * JavaDB network server, set to the default database of a server on this machine.
 * 
 * @see JavaDBClientConnection
 */
public class JavaDBClientTemplate implements DatabaseConnectionTemplate {

	public JavaDBClientTemplate() {
	}

	@Override
	public DatabaseConnection newInstance() {
		// Each call gives a separate connection with its own settings, targeting
		// localhost:1527/torbelor.
		return new JavaDBClientConnection();
	}

	@Override
	public BufferedImage getImage() {
		// Same image key the connection uses as its default image.
		return ResourceManager.getInstance().getCachedImageRessource("png", "image.javadb");
	}

	@Override
	public String getName() {
		return "JavaDB Client";
	}

	@Override
	public String getDescription() {
		return "JavaDB Network Client Connection";
	}

	@Override
	public String getDeatiledDescription() {
		// The method name must keep this spelling, since @Override ties it to the interface.
		return "JavaDB Network Client Connection\n\nConnects to a database of a JavaDB (Apache Derby) network server, given as host:port/database. Several shops can share the database through the server.";
	}
}
