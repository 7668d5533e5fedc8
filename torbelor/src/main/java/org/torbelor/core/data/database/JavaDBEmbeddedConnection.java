package org.torbelor.core.data.database;

import java.awt.Window;
import java.io.File;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Connection to an embedded JavaDB (Apache Derby) database: the database runs inside this JVM and
 * lives in a folder of the file system, the target. The folder is created on the first connect; it
 * must not exist yet as an ordinary folder, since JavaDB can not create a database in an existing
 * directory.
 * 
 * Parameters are JavaDB URL attributes separated by semicolons ("key1=value1;key2=value2"). The
 * tables are kept in the APP schema, also with a user name. Closing the connection shuts the
 * database down, so its folder can be copied or opened by another process.
 */
public class JavaDBEmbeddedConnection extends AbstractJavaDBConnection {

	/**
	 * Class name of JavaDB's embedded driver.
	 */
	public static final String DRIVER = "org.apache.derby.jdbc.EmbeddedDriver";

	/**
	 * Protocol of the embedded driver's connection strings.
	 */
	public static final String PROTOCOL = "jdbc:derby:";

	/**
	 * A new connection without target; it must be configured before use.
	 */
	public JavaDBEmbeddedConnection() {
		super();
		name = "New JavaDB Connection";
		description = "Embedded JavaDB database";
	}

	/**
	 * @see org.torbelor.core.data.database.AbstractJavaDBConnection#configure(java.awt.Window)
	 */
	@Override
	public void configure(Window front) {
		new JavaDBConfigurationDialog(this, false).show(front);
	}

	/**
	 * Loads and boots the embedded driver. Creating an instance boots JavaDB again after a complete
	 * shut down of the JavaDB system, which merely loading the class would not.
	 * 
	 * Unless the JavaDB system properties say otherwise (derby.system.home, derby.stream.error.*),
	 * JavaDB's log derby.log is written beside the database folder instead of into the working
	 * directory.
	 * 
	 * @see org.torbelor.core.data.database.AbstractJavaDBConnection#loadDriver()
	 */
	@Override
	public boolean loadDriver() {
		try {
			// Derby properties already set in the JVM win; the log is only redirected when none
			// chooses a home or error stream. System properties are global, so the first target
			// that sets the file keeps it for all later connections.
			if (!ConnectionSupport.isEmpty(target) && System.getProperty("derby.system.home") == null
					&& System.getProperty("derby.stream.error.file") == null && System.getProperty("derby.stream.error.field") == null
					&& System.getProperty("derby.stream.error.method") == null) {
				// A relative target is resolved against the working directory. For example,
				// "data/shop" puts the log at "<working dir>/data/derby.log". A root path has no
				// parent.
				File parent = new File(target.trim()).getAbsoluteFile().getParentFile();
				// If the folder can not be made, the log stays at Derby's default and loading
				// still goes on.
				if (parent != null && (parent.isDirectory() || parent.mkdirs()))
					System.setProperty("derby.stream.error.file", new File(parent, "derby.log").getPath());
			}
			Class.forName(DRIVER).getDeclaredConstructor().newInstance();
		} catch (Throwable e) {
			return false;
		}
		return true;
	}

	/**
	 * Returns "jdbc:derby:&lt;folder&gt;[;params]".
	 * 
	 * @see org.torbelor.core.data.database.AbstractJavaDBConnection#getConnectionString()
	 */
	@Override
	public String getConnectionString() {
		return PROTOCOL + (target == null ? "" : target.trim()) + attributes(params);
	}

	/**
	 * Shuts the database down. JavaDB answers a successful shut down with an SQLException of state
	 * 08006, which is expected here; a database that was not booted answers XJ004.
	 * 
	 * @see org.torbelor.core.data.database.AbstractJavaDBConnection#onClose()
	 */
	@Override
	public void onClose() {
		if (ConnectionSupport.isEmpty(target)) return;
		// Shutting down needs the same login as connecting, including a password given at the
		// prompt.
		Properties p = MysqlDatabaseConnection.composeConnectionProperties(user, pass, askpass, tmpPass);
		try {
			// Parameters are left out here; only the folder and the shutdown attribute are sent.
			DriverManager.getConnection(PROTOCOL + target.trim() + ";shutdown=true", p).close();
		} catch (SQLException e) {
			String state = e.getSQLState();
			// 08006 means the database shut down and XJ015 that the whole system did; neither is
			// an error. Other states are only logged, so closing never throws.
			if (!"08006".equals(state) && !"XJ015".equals(state) && !"XJ004".equals(state))
				Logger.getLogger(getClass().getName()).log(Level.WARNING, "Shutting down the JavaDB database " + target + " failed: " + e.getMessage(), e);
		}
	}

	/**
	 * Turns the parameter text into URL attributes: ";key1=value1;key2=value2", or "" without
	 * parameters.
	 */
	static String attributes(String params) {
		// For example, ";;a=1;b=2;" gives ";a=1;b=2", while ";;;" or blanks give "".
		if (ConnectionSupport.isEmpty(params)) return "";
		String p = params.trim();
		while (p.startsWith(";"))
			p = p.substring(1);
		while (p.endsWith(";"))
			p = p.substring(0, p.length() - 1);
		return p.length() == 0 ? "" : ";" + p;
	}
}
