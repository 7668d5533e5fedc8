package org.torbelor.core.data.database;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

import org.torbelor.core.FormSheet;
import org.torbelor.core.JDisplayDialog;
import org.torbelor.core.ResourceManager;

/**
 * Helpers shared by the JavaDB, SQLite and SQL Server connections: login properties, the password
 * prompt, the JavaDB system table queries and the conversion of read values to field types.
 * 
 * Names of tables and columns are reported in the case PersistenceManager writes them: it creates
 * them unquoted and in lower case (<code>a_&lt;field&gt;</code>, <code>tb&lt;hash&gt;</code>), while
 * JavaDB stores unquoted names upper-case. An upper-case name is therefore reported in lower case;
 * a name holding lower-case letters was created quoted and is reported as it is stored.
 */
final class ConnectionSupport {

	private ConnectionSupport() {
	}

	/**
	 * Adds "user" and "password" to the given properties. Nothing is added without a user name. With
	 * askpass "true" the prompted password is sent, otherwise the stored one; an empty password is
	 * left out.
	 * 
	 * @param p the properties to add to
	 * @param user the user name, may be null
	 * @param pass the stored password, may be null
	 * @param askpass "true" when the password is asked for on connect, may be null
	 * @param tmpPass the password given at the prompt, may be null
	 * @return p
	 */
	static Properties addCredentials(Properties p, String user, String pass, String askpass, String tmpPass) {
		if (user == null || user.length() == 0) return p;
		p.put("user", user);
		String pw = "true".equals(askpass) ? tmpPass : pass;
		if (pw != null && pw.length() > 0) p.put("password", pw);
		return p;
	}

	/**
	 * Shows a modal dialog asking for the password of a connection.
	 * 
	 * @return the password, or <code>null</code> when the dialog is cancelled
	 */
	static String promptPassword() {
		JPasswordField passwordField = new JPasswordField(20);
		passwordField.setEchoChar('\u2022');
		int action = JOptionPane.showConfirmDialog(null, passwordField, "Enter password for connection", JOptionPane.OK_CANCEL_OPTION);
		if (action == JOptionPane.OK_OPTION) return String.valueOf(passwordField.getPassword());
		return null;
	}

	/**
	 * Shows a connection's configuration form sheet in a 400x480 dialog centred on the screen, and
	 * returns when the sheet is closed.
	 */
	static void showConfiguration(Window owner, FormSheet sheet) {
		JDisplayDialog jdd = new JDisplayDialog(owner);
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		jdd.setBounds((screen.width - 400) / 2, (screen.height - 480) / 2, 400, 480);
		jdd.setPreferredSize(jdd.getSize());
		jdd.setVisible(true);
		try {
			jdd.setFormSheet(sheet);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The image of a connection: the file name tried as a class path resource first, then as a URL.
	 */
	static BufferedImage image(String imageFilename) {
		if (imageFilename == null) return null;
		URL fn = ConnectionSupport.class.getClassLoader().getResource(imageFilename);
		if (fn == null) {
			try {
				fn = new URL(imageFilename);
			} catch (MalformedURLException e) {
				return null;
			}
		}
		return ResourceManager.getInstance().getCachedImageRessource(fn);
	}

	/**
	 * The text, or "" for null.
	 */
	static String orEmpty(String s) {
		return s == null ? "" : s;
	}

	/**
	 * True for null or an empty or blank text.
	 */
	static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}

	/**
	 * Quotes a text as SQL string literal.
	 */
	static String literal(String s) {
		return "'" + String.valueOf(s).replace("'", "''") + "'";
	}

	/**
	 * The name under which a table or column is reported: an upper-case name (an unquoted identifier)
	 * in lower case, any other name as stored.
	 */
	static String reportedName(String stored) {
		if (stored == null) return null;
		if (stored.equals(stored.toUpperCase(Locale.ROOT))) return stored.toLowerCase(Locale.ROOT);
		return stored;
	}

	/**
	 * The name under which JavaDB stores an identifier written as given: unquoted names upper-case,
	 * a name in double quotes as it is inside the quotes.
	 */
	static String derbyStoredName(String name) {
		String n = String.valueOf(name).trim();
		if (n.length() >= 2 && n.startsWith("\"") && n.endsWith("\"")) return n.substring(1, n.length() - 1).replace("\"\"", "\"");
		return n.toUpperCase(Locale.ROOT);
	}

	/**
	 * Lists the tables of the current schema of a JavaDB database (the schema unqualified names
	 * refer to: APP without a user, else the user's schema). Upper-case names come back in lower case;
	 * names that were created quoted with lower-case letters come back quoted, so that they can be
	 * used in SQL as they are.
	 */
	static List<String> derbyTables(Statement st) throws SQLException {
		List<String> rt = new ArrayList<String>();
		ResultSet rs = st.executeQuery("select T.tablename from sys.systables T, sys.sysschemas S where T.schemaid=S.schemaid and T.tabletype='T' and S.schemaname=CURRENT SCHEMA");
		try {
			while (rs.next()) {
				String n = rs.getString(1);
				String r = reportedName(n);
				rt.add(r.equals(n) && !n.equals(n.toUpperCase(Locale.ROOT)) ? "\"" + n.replace("\"", "\"\"") + "\"" : r);
			}
		} finally {
			rs.close();
		}
		return rt;
	}

	/**
	 * Lists the columns of a JavaDB table in the current schema, with their types in the words of
	 * the type mapping (see {@link #derbyType(String)}). An unknown table gives an empty map.
	 * 
	 * @param tname the table name as used in SQL (unquoted, or in double quotes)
	 */
	static Map<String, String> derbyColumns(Statement st, String tname) throws SQLException {
		Map<String, String> rt = new HashMap<String, String>();
		ResultSet rs = st.executeQuery("select C.columnname, C.columndatatype from sys.syscolumns C, sys.systables T, sys.sysschemas S"
				+ " where C.referenceid=T.tableid and T.schemaid=S.schemaid and S.schemaname=CURRENT SCHEMA and T.tablename=" + literal(derbyStoredName(tname)));
		try {
			while (rs.next())
				rt.put(reportedName(rs.getString(1)), derbyType(String.valueOf(rs.getObject(2))));
		} finally {
			rs.close();
		}
		return rt;
	}

	/**
	 * Turns a JavaDB column type as the system tables give it ("INTEGER NOT NULL", "DOUBLE",
	 * "VARCHAR(1024)") into the words of the type mapping: lower case, without "not null", and
	 * "double" as "float", since JavaDB stores a "float" column as DOUBLE.
	 */
	static String derbyType(String t) {
		String r = t.trim().toLowerCase(Locale.ROOT);
		if (r.endsWith(" not null")) r = r.substring(0, r.length() - " not null".length()).trim();
		if (r.equals("double") || r.equals("double precision")) r = "float";
		return r;
	}

	/**
	 * Converts a value read from the database to the type of the field it is assigned to, where the
	 * driver returns another type for the column (SQLite, for instance, returns Integer or Long for
	 * every integer column and Double for every real column). Values that already fit, and values
	 * of unknown pairs of types, are returned unchanged.
	 * 
	 * @param target the field type
	 * @param obj the value read, may be null
	 */
	static Object toFieldType(Class<?> target, Object obj) {
		if (obj == null || target == null || target.isInstance(obj)) return obj;
		if (obj instanceof Number) {
			Number n = (Number) obj;
			if (target == int.class || target == Integer.class) return Integer.valueOf(n.intValue());
			if (target == long.class || target == Long.class) return Long.valueOf(n.longValue());
			if (target == short.class || target == Short.class) return Short.valueOf(n.shortValue());
			if (target == byte.class || target == Byte.class) return Byte.valueOf(n.byteValue());
			if (target == double.class || target == Double.class) return Double.valueOf(n.doubleValue());
			if (target == float.class || target == Float.class) return Float.valueOf(n.floatValue());
			if (target == boolean.class || target == Boolean.class) return Boolean.valueOf(n.longValue() != 0);
			if (target == BigDecimal.class) {
				if (n instanceof BigInteger) return new BigDecimal((BigInteger) n);
				if (n instanceof Double || n instanceof Float) return new BigDecimal(n.toString());
				return BigDecimal.valueOf(n.longValue());
			}
			if (target == BigInteger.class) return BigInteger.valueOf(n.longValue());
			if (target == Timestamp.class) return new Timestamp(n.longValue());
			if (target == String.class) return n.toString();
		}
		if (obj instanceof String) {
			String s = ((String) obj).trim();
			try {
				if (target == BigDecimal.class) return new BigDecimal(s);
				if (target == int.class || target == Integer.class) return Integer.valueOf(s);
				if (target == long.class || target == Long.class) return Long.valueOf(s);
				if (target == short.class || target == Short.class) return Short.valueOf(s);
				if (target == double.class || target == Double.class) return Double.valueOf(s);
				if (target == float.class || target == Float.class) return Float.valueOf(s);
				if (target == boolean.class || target == Boolean.class) return Boolean.valueOf(s.equals("1") || s.equalsIgnoreCase("true"));
				if (target == Timestamp.class) return Timestamp.valueOf(s);
			} catch (IllegalArgumentException e) {
				// not convertible: handed on unchanged, the assignment reports it
				return obj;
			}
		}
		if (obj instanceof Boolean) {
			boolean b = ((Boolean) obj).booleanValue();
			if (target == int.class || target == Integer.class) return Integer.valueOf(b ? 1 : 0);
			if (target == short.class || target == Short.class) return Short.valueOf((short) (b ? 1 : 0));
			if (target == long.class || target == Long.class) return Long.valueOf(b ? 1 : 0);
		}
		if (obj instanceof java.util.Date && target == Timestamp.class) return new Timestamp(((java.util.Date) obj).getTime());
		return obj;
	}
}
