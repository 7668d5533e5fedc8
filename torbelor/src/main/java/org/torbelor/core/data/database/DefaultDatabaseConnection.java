package org.torbelor.core.data.database;

import java.io.File;
import java.util.Map;

/**
 * The connection PersistenceManager adds and selects on a first start, when no connection is
 * stored yet: an embedded JavaDB database in the folder {@link #getDefaultFolder()}, by default
 * <code>.torbelor/database</code> in the user's home folder.
 * 
 * The system property {@value #FOLDER_PROPERTY} names another folder (tests point it at a temporary
 * folder). When it is set it also wins over the folder saved with the connection, so a program run
 * with it never touches the user's database; and it is not saved, so the saved settings keep the
 * folder they had.
 * 
 * PersistenceManager stores the connection like any other and re-creates it through its only,
 * zero-argument constructor; {@link #getInstance()} is the instance of the first start.
 */
public class DefaultDatabaseConnection extends JavaDBEmbeddedConnection {

	/**
	 * System property naming the database folder.
	 */
	public static final String FOLDER_PROPERTY = "torbelor.database.folder";

	private static DefaultDatabaseConnection instance = null;

	/**
	 * The folder saved with the connection or configured, null while the default is used.
	 */
	private String configuredTarget = null;

	/**
	 * The only constructor; PersistenceManager calls it when it loads a saved connection.
	 */
	private DefaultDatabaseConnection() {
		super();
		name = "Default Database";
		description = "Embedded JavaDB database of this shop";
		target = getDefaultFolder();
	}

	/**
	 * Returns the default connection, created on the first call.
	 */
	public static synchronized DefaultDatabaseConnection getInstance() {
		// Synchronized so concurrent first calls share one instance.
		if (instance == null) instance = new DefaultDatabaseConnection();
		return instance;
	}

	/**
	 * The folder of the default database: the value of the system property {@value #FOLDER_PROPERTY},
	 * else <code>.torbelor/database</code> in the user's home folder.
	 */
	public static String getDefaultFolder() {
		String f = System.getProperty(FOLDER_PROPERTY);
		// f is not null here, since isFolderPropertySet() rejects null; a relative value is
		// resolved against the working folder.
		if (isFolderPropertySet()) return new File(f.trim()).getAbsolutePath();
		return new File(new File(System.getProperty("user.home"), ".torbelor"), "database").getAbsolutePath();
	}

	/**
	 * Takes the saved settings. The folder is the one of the system property when that is set, the
	 * saved one otherwise, and the default folder when none was saved.
	 * 
	 * @see org.torbelor.core.data.database.AbstractJavaDBConnection#recover(java.util.Map)
	 */
	@Override
	public void recover(Map<String, String> data) {
		super.recover(data);
		// A blank saved folder counts as none; the saved value is kept for save().
		configuredTarget = ConnectionSupport.isEmpty(target) ? null : target.trim();
		// The system property wins over the saved folder.
		target = isFolderPropertySet() || configuredTarget == null ? getDefaultFolder() : configuredTarget;
		// A saved map without askpass leaves it "false" here.
		if (askpass == null) askpass = "false";
	}

	/**
	 * Saves the settings. While the system property is set, the folder written is the one saved
	 * before (none if there was none), not the property's.
	 * 
	 * @see org.torbelor.core.data.database.AbstractJavaDBConnection#save()
	 */
	@Override
	public Map<String, String> save() {
		Map<String, String> rt = super.save();
		// Overwrites the property's folder with the one saved before, which is null when none was
		// saved.
		if (isFolderPropertySet()) rt.put("target", configuredTarget);
		return rt;
	}

	private static boolean isFolderPropertySet() {
		return !ConnectionSupport.isEmpty(System.getProperty(FOLDER_PROPERTY));
	}
}
