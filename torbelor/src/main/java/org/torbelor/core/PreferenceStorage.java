package org.torbelor.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The shop's settings, kept as key and value in a properties file so they are there again on the
 * next start. The file is the one the system property torbelor.preferences names, by default
 * .torbelor/preferences.properties in the user's home folder.
 */
public class PreferenceStorage {

	private final File file;

	private final Properties properties = new Properties();

	public PreferenceStorage() {
		this(new File(System.getProperty("torbelor.preferences",
				System.getProperty("user.home") + File.separator + ".torbelor" + File.separator + "preferences.properties")));
	}

	public PreferenceStorage(File file) {
		this.file = file;
		// A missing file starts with no settings and is only created by the first save or remove
		// that writes.
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				properties.load(in);
			} catch (IOException e) {
				throw new RuntimeException("Could not read the preferences " + file, e);
			}
		}
	}

	/**
	 * The value stored under the key, or null.
	 */
	public synchronized String loadString(String key) {
		return properties.getProperty(key);
	}

	public synchronized void save(String key, String value) {
		properties.setProperty(key, value);
		// Every save rewrites the whole file.
		write();
	}

	public synchronized void remove(String key) {
		// Removing a key that is not there writes nothing.
		if (properties.remove(key) != null) {
			write();
		}
	}

	private void write() {
		// getAbsoluteFile is needed because a relative file's getParentFile can be null. If the
		// folders cannot be made, the failure shows up as the IOException below.
		file.getAbsoluteFile().getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			properties.store(out, null);
		} catch (IOException e) {
			throw new RuntimeException("Could not write the preferences " + file, e);
		}
	}
}
