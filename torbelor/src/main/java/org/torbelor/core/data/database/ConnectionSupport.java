package org.torbelor.core.data.database;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Timestamp;

import org.torbelor.core.FormSheet;
import org.torbelor.core.JDisplayDialog;

/**
 * Helpers shared by the JavaDB, SQLite and SQL Server connections: the configuration dialog, empty
 * settings and the conversion of read values to field types.
 */
final class ConnectionSupport {

	private ConnectionSupport() {
	}

	/**
	 * Shows a connection's configuration form sheet in a 400x480 dialog centred on the screen, and
	 * returns when the sheet is closed.
	 */
	static void showConfiguration(Window owner, FormSheet sheet) {
		// Built unparented from the owner window passed in; the dialog's bounds are fixed below
		// and do not depend on the owner's position.
		JDisplayDialog jdd = new JDisplayDialog(owner);
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		// Centred on the primary screen: on 1920x1080 the dialog sits at x=760, y=300.
		jdd.setBounds((screen.width - 400) / 2, (screen.height - 480) / 2, 400, 480);
		// Keeps the preferred size equal to the 400x480 bounds just set.
		jdd.setPreferredSize(jdd.getSize());
		jdd.setVisible(true);
		try {
			jdd.setFormSheet(sheet);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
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
	 * Converts a value read from the database to the type of the field it is assigned to, where the
	 * driver returns another type for the column (SQLite, for instance, returns Integer or Long for
	 * every integer column and Double for every real column). Values that already fit, and values
	 * of unknown pairs of types, are returned unchanged.
	 * 
	 * @param target the field type
	 * @param obj the value read, may be null
	 */
	static Object toFieldType(Class<?> target, Object obj) {
		// isInstance is false for primitive targets, so an Integer for int.class goes on to the
		// conversion below and comes back as an equal Integer.
		if (obj == null || target == null || target.isInstance(obj)) return obj;
		if (obj instanceof Number) {
			Number n = (Number) obj;
			// Narrowing wraps rather than fails: Long 3000000000 becomes Integer -1294967296.
			if (target == int.class || target == Integer.class) return Integer.valueOf(n.intValue());
			if (target == long.class || target == Long.class) return Long.valueOf(n.longValue());
			if (target == short.class || target == Short.class) return Short.valueOf(n.shortValue());
			if (target == byte.class || target == Byte.class) return Byte.valueOf(n.byteValue());
			if (target == double.class || target == Double.class) return Double.valueOf(n.doubleValue());
			if (target == float.class || target == Float.class) return Float.valueOf(n.floatValue());
			// Goes through longValue, so a Double 0.5 truncates to 0 and gives false.
			if (target == boolean.class || target == Boolean.class) return Boolean.valueOf(n.longValue() != 0);
			if (target == BigDecimal.class) {
				if (n instanceof BigInteger) return new BigDecimal((BigInteger) n);
				// Through the decimal text, so Double 0.1 gives BigDecimal 0.1 rather than the
				// exact binary expansion 0.1000000000000000055...
				if (n instanceof Double || n instanceof Float) return new BigDecimal(n.toString());
				// Any other Number goes through longValue, dropping a fraction.
				return BigDecimal.valueOf(n.longValue());
			}
			if (target == BigInteger.class) return BigInteger.valueOf(n.longValue());
			if (target == Timestamp.class) return new Timestamp(n.longValue());
			if (target == String.class) return n.toString();
		}
		if (obj instanceof String) {
			// Trimmed first, so " 12 " parses as 12.
			String s = ((String) obj).trim();
			// NumberFormatException is an IllegalArgumentException, so the catch below covers the
			// number parsers as well as Timestamp.valueOf.
			try {
				if (target == BigDecimal.class) return new BigDecimal(s);
				if (target == int.class || target == Integer.class) return Integer.valueOf(s);
				if (target == long.class || target == Long.class) return Long.valueOf(s);
				if (target == short.class || target == Short.class) return Short.valueOf(s);
				if (target == double.class || target == Double.class) return Double.valueOf(s);
				if (target == float.class || target == Float.class) return Float.valueOf(s);
				// Never fails: any text but "1" or "true" in any case gives false.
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
		// java.sql.Date and java.sql.Time are java.util.Date too and keep their milliseconds.
		if (obj instanceof java.util.Date && target == Timestamp.class) return new Timestamp(((java.util.Date) obj).getTime());
		return obj;
	}
}
