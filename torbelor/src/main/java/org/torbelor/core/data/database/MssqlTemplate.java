package org.torbelor.core.data.database;

import java.awt.image.BufferedImage;

import org.torbelor.core.ResourceManager;

/**
 * Template offered when choosing a connection type. newInstance() gives a new connection to a
 * Microsoft SQL Server on this machine at the default port, to be configured with database and
 * login.
 * 
 * @see MssqlDatabaseConnection
 */
public class MssqlTemplate implements DatabaseConnectionTemplate {

	public MssqlTemplate() {
	}

	@Override
	public DatabaseConnection newInstance() {
		// The new connection has host localhost, port 1433, no database and no login until it is
		// configured.
		return new MssqlDatabaseConnection();
	}

	@Override
	public BufferedImage getImage() {
		// Same image key the connection uses as its default image.
		return ResourceManager.getInstance().getCachedImageRessource("png", "image.mssql");
	}

	@Override
	public String getName() {
		return "SQL Server";
	}

	@Override
	public String getDescription() {
		return "Microsoft SQL Server Database Connection";
	}

	@Override
	public String getDeatiledDescription() {
		// The method name must keep this spelling, since @Override ties it to the interface.
		return "Microsoft SQL Server Database Connection\n\nConnects to a database of a Microsoft SQL Server through Microsoft's JDBC driver, with SQL Server login and password. Further driver settings, such as encryption, go into the parameters.";
	}
}
