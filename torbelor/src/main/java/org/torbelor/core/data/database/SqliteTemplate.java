package org.torbelor.core.data.database;

import java.awt.image.BufferedImage;

import org.torbelor.core.ResourceManager;

/**
 * Template offered when choosing a connection type. newInstance() gives a new connection to an
 * SQLite database file, by default <code>.torbelor/shop.sqlite</code> in the user's home folder.
 * 
 * @see SqliteDatabaseConnection
 */
public class SqliteTemplate implements DatabaseConnectionTemplate {

	public SqliteTemplate() {
	}

	@Override
	public DatabaseConnection newInstance() {
		// Each call gives a fresh connection with the class defaults, including the database file
		// in the home folder.
		return new SqliteDatabaseConnection();
	}

	@Override
	public BufferedImage getImage() {
		// Same image key the connection uses as its default image.
		return ResourceManager.getInstance().getCachedImageRessource("png", "image.sqlite");
	}

	@Override
	public String getName() {
		return "SQLite";
	}

	@Override
	public String getDescription() {
		return "SQLite Database File Connection";
	}

	@Override
	public String getDeatiledDescription() {
		return "SQLite Database File Connection\n\nSQLite keeps the whole database in a single file on this computer and needs no server. Columns can be added and removed, but SQLite can not change the type of a column: after such a change of a persisted class, drop or reinitialize its table.";
	}
}
