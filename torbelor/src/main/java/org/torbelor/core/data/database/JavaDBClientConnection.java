package org.torbelor.core.data.database;

import java.awt.Window;

/**
 * Connection to a database of a JavaDB (Apache Derby) network server. The target is
 * "host[:port]/database"; without a port the server's default port 1527 is used, without a database
 * name {@link #DEFAULT_DATABASE}. The database is created on the server when it does not exist yet
 * (in the server's derby.system.home unless the name is a path).
 * 
 * Parameters are JavaDB URL attributes separated by semicolons ("key1=value1;key2=value2"). Without a
 * user name the client logs on as APP; with or without one the tables go to the APP schema.
 */
public class JavaDBClientConnection extends AbstractJavaDBConnection {

	/**
	 * Class name of JavaDB's network client driver.
	 */
	public static final String DRIVER = "org.apache.derby.jdbc.ClientDriver";

	/**
	 * Protocol of the client driver's connection strings.
	 */
	public static final String PROTOCOL = "jdbc:derby://";

	/**
	 * Database name used when the target names none.
	 */
	public static final String DEFAULT_DATABASE = "torbelor";

	/**
	 * A new connection to the database {@link #DEFAULT_DATABASE} of a server on this machine at
	 * JavaDB's default port.
	 */
	public JavaDBClientConnection() {
		// Same name and description for every new client connection; the user renames it in the
		// configuration dialog.
		super();
		name = "New JavaDB Client Connection";
		description = "JavaDB network server database";
		// This default is what getConnectionString() gets when the user never configures the
		// connection.
		target = "localhost:1527/" + DEFAULT_DATABASE;
	}

	/**
	 * @see org.torbelor.core.data.database.AbstractJavaDBConnection#configure(java.awt.Window)
	 */
	@Override
	public void configure(Window front) {
		new JavaDBConfigurationDialog(this, true).show(front);
	}

	/**
	 * @see org.torbelor.core.data.database.AbstractJavaDBConnection#loadDriver()
	 */
	@Override
	public boolean loadDriver() {
		try {
			// The driver class is instantiated, not only loaded. Any failure, including a missing
			// driver class, gives false and is never thrown.
			Class.forName(DRIVER).getDeclaredConstructor().newInstance();
		} catch (Throwable e) {
			return false;
		}
		return true;
	}

	/**
	 * Returns "jdbc:derby://host[:port]/database[;params]".
	 * 
	 * @see org.torbelor.core.data.database.AbstractJavaDBConnection#getConnectionString()
	 */
	@Override
	public String getConnectionString() {
		// A null target counts as empty. Surrounding blanks are dropped before the checks below.
		String t = target == null ? "" : target.trim();
		// a target of "host:port" alone gets the default database
		if (t.indexOf('/') < 0) t += "/" + DEFAULT_DATABASE;
		else if (t.endsWith("/")) t += DEFAULT_DATABASE;
		// Uses the embedded connection's parameter handling, so " ;create=true; " becomes
		// ";create=true".
		return PROTOCOL + t + JavaDBEmbeddedConnection.attributes(params);
	}

	/**
	 * Nothing to do: the database stays with the server.
	 * 
	 * @see org.torbelor.core.data.database.AbstractJavaDBConnection#onClose()
	 */
	@Override
	public void onClose() {
	}

}
