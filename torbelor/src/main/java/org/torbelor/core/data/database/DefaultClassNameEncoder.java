package org.torbelor.core.data.database;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The default {@link ClassNameEncoder}: turns a class, a class plus a list key, or a raw list id into
 * a table name.
 * <p>
 * The table name for a raw name <code>s</code> is <code>"TB"</code> followed by the 40 upper-case
 * hexadecimal digits of the SHA-1 hash of <code>s</code> in UTF-8, e.g. <code>TB3F0C...</code>
 * (42 characters). Such a name
 * <ul>
 * <li>is a valid unquoted SQL identifier in every supported back end (letters and digits only,
 * starting with a letter, no reserved word),</li>
 * <li>fits the 64 characters of MySQL as well as the 128 characters of Derby, SQL Server and
 * SQLite,</li>
 * <li>depends on nothing but the raw name, so it is the same in every JVM run and on every
 * machine,</li>
 * <li>is upper-case, which is how Derby stores unquoted identifiers: the name PersistenceManager
 * puts into its statements is the very name Derby reports in <code>sys.systables</code>, so
 * look-ups of a table's columns by its name find it. MySQL, which keeps the case of table names
 * as written, always gets the same upper-case spelling too.</li>
 * </ul>
 * The raw name of a class is {@link Class#getName()}; the raw name of a list is the class name
 * followed by the list key. Hence
 * <code>encode(c) == encodeRaw(c.getName())</code> and
 * <code>encode(c, key) == encodeRaw(c.getName() + key)</code>, which PersistenceManager relies on
 * when it matches listeners registered under raw list ids with the encoded table names of changed
 * lists.
 * <p>
 * Use the shared instance returned by {@link #getInstance()}. The class is thread-safe.
 */
public class DefaultClassNameEncoder implements ClassNameEncoder {

	/**
	 * Mode 10: "TB" plus the SHA-1 hash of the raw name in 40 upper-case hexadecimal digits. This
	 * is the only mode and the default, so names are the same before and after a connection has
	 * set it (both the JavaDB and the MySQL connections request it on connecting).
	 */
	public static final int MODE_SHA1 = 10;

	/**
	 * Prefix of every table name; it makes the name start with a letter.
	 */
	public static final String PREFIX = "TB";

	/**
	 * Upper-case digits keep the whole table name upper-case.
	 */
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/**
	 * Created eagerly; the class has no state, so one instance serves every thread.
	 */
	private static final DefaultClassNameEncoder INSTANCE = new DefaultClassNameEncoder();

	/**
	 * Use {@link #getInstance()}; this constructor is open for subclasses only.
	 */
	protected DefaultClassNameEncoder() {
		super();
	}

	/**
	 * Returns the shared instance.
	 * 
	 * @return the encoder used by the persistence manager and the database connections
	 */
	public static DefaultClassNameEncoder getInstance() {
		return INSTANCE;
	}

	/**
	 * Selects the naming scheme. Only {@link #MODE_SHA1} (10) exists; it is also the default, so
	 * this changes nothing.
	 * 
	 * @param mode the mode, 10
	 */
	public void setMode(int mode) {
	}

	/**
	 * Returns the table name of the objects of class c.
	 * 
	 * @param c the class
	 * @return <code>encodeRaw(c.getName())</code>
	 * @see org.torbelor.core.data.database.ClassNameEncoder#encode(java.lang.Class)
	 */
	public String encode(Class c) {
		if (c == null) throw new IllegalArgumentException("Cannot encode the table name of class null");
		return encodeRaw(c.getName());
	}

	/**
	 * Returns the table name of the list with the given key in the scope of class c.
	 * 
	 * @param c the class, e.g. the list's class
	 * @param key the list key, e.g. <code>":host.Class:7:items"</code>; <code>null</code> counts as
	 *            the empty key
	 * @return <code>encodeRaw(c.getName() + key)</code>
	 * @see org.torbelor.core.data.database.ClassNameEncoder#encode(java.lang.Class, java.lang.String)
	 */
	public String encode(Class c, String key) {
		if (c == null) throw new IllegalArgumentException("Cannot encode the table name of class null");
		// A null key gives the same name as encode(c).
		return encodeRaw(key == null ? c.getName() : c.getName() + key);
	}

	/**
	 * Returns the table name of a raw name: "TB" and the SHA-1 hash of str in upper-case
	 * hexadecimal digits.
	 * 
	 * @param str the raw name, a class name or a class name followed by a list key
	 * @return the table name, 42 characters
	 * @see org.torbelor.core.data.database.ClassNameEncoder#encodeRaw(java.lang.String)
	 */
	public String encodeRaw(String str) {
		if (str == null) throw new IllegalArgumentException("Cannot encode the table name of null");
		// UTF-8 rather than the platform charset, so the same raw name hashes alike on every
		// machine.
		byte[] hash = sha1().digest(str.getBytes(StandardCharsets.UTF_8));
		// 2 prefix characters plus 2 hex digits for each of SHA-1's 20 bytes: 42.
		char[] rt = new char[PREFIX.length() + hash.length * 2];
		PREFIX.getChars(0, PREFIX.length(), rt, 0);
		int i = PREFIX.length();
		for (byte b : hash) {
			// The shift sign-extends negative bytes, and the mask keeps 0..15: byte 0xAF (-81)
			// shifted is -6, masked 10, giving 'A', and the low nibble gives 'F'.
			rt[i++] = HEX[(b >> 4) & 0x0F];
			rt[i++] = HEX[b & 0x0F];
		}
		return new String(rt);
	}

	/**
	 * A new digest per call, since MessageDigest instances are not thread-safe.
	 */
	private static MessageDigest sha1() {
		try {
			return MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			// every Java platform has to provide SHA-1
			throw new IllegalStateException("SHA-1 is not available", e);
		}
	}
}
