package org.torbelor.core.data.database;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.torbelor.core.FormSheet;
import org.torbelor.core.ResourceManager;
import org.torbelor.desktop.JOptionPanel;

/**
 * Connection to an SQLite database file through the xerial sqlite-jdbc driver. The target is the
 * database file; it is created on the first connect, together with its folder. An empty target
 * gives a database in memory, which is lost when the connection closes.
 * 
 * Parameters are SQLite pragmas in URL form ("journal_mode=WAL&amp;foreign_keys=on"). SQLite knows no
 * users, so there are no login settings.
 * 
 * SQLite's columns take any value; the type mapping chooses declared types whose affinity keeps
 * the values as written (BigDecimal as text, so its scale survives), and
 * {@link #doAssignmentFixing(Class, Object)} turns the Integer, Long, Double and String values the
 * driver returns back into the field types. Columns can be added and dropped, but SQLite can not
 * change a column's type.
 */
public class SqliteDatabaseConnection implements DatabaseConnection {

	/**
	 * Class name of the sqlite-jdbc driver.
	 */
	public static final String DRIVER = "org.sqlite.JDBC";

	/**
	 * Protocol of the driver's connection strings.
	 */
	public static final String PROTOCOL = "jdbc:sqlite:";

	/**
	 * Form sheet editing every setting of dbc. Fields are filled from dbc.save() when built, and the
	 * values are written back through recover() only on ok().
	 */
	private class SqliteConfigurationFS extends FormSheet {

		/**
		 * The connection being configured. The form reads it once when built and writes to it only
		 * in ok().
		 */
		private SqliteDatabaseConnection dbc = null;
		private JTextField tfName = null;
		private JTextField tfDesc = null;
		private JFileChooser fcImage = null;
		/**
		 * Created with the form sheet and final, so the chooser's listener and ok() always refer
		 * to the same field.
		 */
		private final JTextField taImage = new JTextField();
		private JTextField tfTarget = null;
		private JFileChooser fcTarget = null;
		private JTextField tfParams = null;

		public SqliteConfigurationFS(SqliteDatabaseConnection dbc) {
			super("", null);
			this.dbc = dbc;
			setCaption("Configure " + dbc.getName());
			setComponent(getFSComponent());
		}

		@Override
		public void ok() {
			// Starting from save() keeps every key that recover() reads present, even for settings
			// this form does not show.
			Map<String, String> data = dbc.save();

			data.put("name", tfName.getText());
			data.put("description", tfDesc.getText());
			data.put("imagefilename", taImage.getText());
			data.put("target", tfTarget.getText());
			data.put("params", tfParams.getText());

			// All five values are applied in one call. An empty target field means a database in
			// memory from now on.
			dbc.recover(data);

			close();
		}

		public JComponent getFSComponent() {
			JPanel cmp = new JPanel();
			cmp.setLayout(new BorderLayout());

			JOptionPanel op = new JOptionPanel("Configure " + dbc.getName(), 3, 3);
			op.setOpaque(false);
			cmp.add(op, BorderLayout.CENTER);

			Map<String, String> data = dbc.save();

			tfName = new JTextField(data.get("name"));
			tfName.setPreferredSize(new Dimension(200, 27));
			op.addOption("Name", tfName);

			tfDesc = new JTextField(data.get("description"));
			tfDesc.setPreferredSize(new Dimension(200, 27));
			op.addOption("Description", tfDesc);

			taImage.setText(data.get("imagefilename"));
			taImage.setPreferredSize(new Dimension(200, 27));
			op.addOption("Image", taImage);

			// The image is stored as a file URI; anything else opens the chooser at its default.
			try {
				fcImage = new JFileChooser(new File(new URI(data.get("imagefilename"))));
			} catch (Throwable t) {
				fcImage = new JFileChooser();
			}
			fcImage.setFileFilter(new javax.swing.filechooser.FileFilter() {
				@Override
				public boolean accept(File f) {
					// Directories have to pass the filter, or the chooser could not be navigated
					// into folders.
					if (f.isDirectory()) return true;
					String[] xts = new String[] {"jpg", "jpeg", "png", "gif", "bmp"};
					for (String xt : xts)
						if (f.getPath().toLowerCase(Locale.ROOT).endsWith("." + xt)) return true;
					return false;
				}

				@Override
				public String getDescription() {
					return "Images";
				}
			});

			JButton btnImage = new JButton("Choose Image...");
			btnImage.setName("chooseimage");
			// The listener works with the chooser built here, even if the field is assigned again
			// later.
			final JFileChooser fFcImage = fcImage;
			btnImage.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (fFcImage.showOpenDialog(null) == JFileChooser.APPROVE_OPTION)
						try {
							// Stored as a canonical file URI, the form the chooser setup above
							// reads back when the form opens again.
							taImage.setText(fFcImage.getSelectedFile().getCanonicalFile().toURI().toString());
						} catch (IOException e1) {
							e1.printStackTrace();
						}
				}
			});
			op.addOption("Choose Image", btnImage);

			tfTarget = new JTextField(data.get("target"));
			tfTarget.setPreferredSize(new Dimension(200, 27));
			op.addOption("Database File", tfTarget);

			// The target is a plain file path; the chooser starts in its folder.
			File current = ConnectionSupport.isEmpty(data.get("target")) ? null : new File(data.get("target")).getAbsoluteFile();
			fcTarget = new JFileChooser(current == null ? null : current.getParentFile());
			if (current != null) fcTarget.setSelectedFile(current);
			fcTarget.setFileSelectionMode(JFileChooser.FILES_ONLY);

			JButton btnTarget = new JButton("Choose Database ...");
			btnTarget.setName("choosedb");
			btnTarget.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// A save dialog, so that a new file name can be typed as well.
					if (fcTarget.showSaveDialog(null) != JFileChooser.APPROVE_OPTION) return;
					try {
						tfTarget.setText(fcTarget.getSelectedFile().getCanonicalPath());
					} catch (IOException e1) {
						// If the canonical path can't be built, the absolute path still names the
						// chosen file.
						tfTarget.setText(fcTarget.getSelectedFile().getAbsolutePath());
					}
				}
			});
			op.addOption("Choose DB", btnTarget);
			op.addOption("", "A missing file is created on connect.");

			tfParams = new JTextField(data.get("params"));
			tfParams.setPreferredSize(new Dimension(200, 27));
			op.addOption("Parameters", tfParams);
			op.addOption("", "e.g. journal_mode=WAL&foreign_keys=on");

			return cmp;
		}
	}

	/**
	 * Maps Java type names to SQLite column types. "LongString" and "[B" are extra keys besides the
	 * class names.
	 */
	protected Map<String, String> typeMap = new HashMap<String, String>();

	/**
	 * Statement templates with the placeholders %%tname%% and %%vars%%, plus SQL fragments for an
	 * auto-increment key and an insert without values.
	 */
	protected Map<String, String> cmds = new HashMap<String, String>();

	/**
	 * The name of the connection.
	 */
	protected String name = "New SQLite Connection";

	/**
	 * The description of the connection.
	 */
	protected String description = "SQLite database file";

	/**
	 * The file name of the connection's image.
	 */
	protected String imageFilename = ResourceManager.getInstance().getFullPath("png", "image.sqlite");

	/**
	 * The database file.
	 */
	protected String target = new File(new File(System.getProperty("user.home"), ".torbelor"), "shop.sqlite").getAbsolutePath();

	/**
	 * Optional. Pragmas in URL form, key1=value1&amp;key2=value2.
	 */
	protected String params = "";

	public SqliteDatabaseConnection() {
		// Only "integer primary key" makes a column SQLite's row id, which AUTOINCREMENT needs; as
		// SQLite's integers have 64 bits, long maps to it too.
		typeMap.put("int", "integer");
		typeMap.put("java.lang.Integer", "integer");

		typeMap.put("long", "integer");
		typeMap.put("java.lang.Long", "integer");

		// One text type for all texts: SQLite does not limit lengths, and can not change a column's
		// type should a field become a long string later.
		typeMap.put("java.lang.String", "text");
		typeMap.put("LongString", "text");

		// A declared type of "boolean" gives numeric affinity, so the value is stored as 0 or 1.
		// It comes back as Integer and doAssignmentFixing turns it into Boolean.
		typeMap.put("boolean", "boolean");
		typeMap.put("java.lang.Boolean", "boolean");

		// Text affinity keeps the decimal as written, scale included; "decimal" would turn it into
		// a double.
		typeMap.put("java.math.BigDecimal", "text");

		// Both "double" and "real" have REAL affinity. Floats come back as Double and are narrowed
		// again by doAssignmentFixing.
		typeMap.put("double", "double");
		typeMap.put("java.lang.Double", "double");

		typeMap.put("float", "real");
		typeMap.put("java.lang.Float", "real");

		// "smallint" contains "int" and so has INTEGER affinity. The value comes back as Integer
		// and is converted to Short.
		typeMap.put("short", "smallint");
		typeMap.put("java.lang.Short", "smallint");

		// stored by the driver as milliseconds
		typeMap.put("java.sql.Timestamp", "timestamp");

		// "[B" is the class name of byte[].
		typeMap.put("[B", "blob");

		// SQLite accepts AUTOINCREMENT only after "integer primary key", which the integer mapping
		// above provides.
		cmds.put("autoincrement", "AUTOINCREMENT");
		cmds.put("createtable", "create table if not exists %%tname%%(%%vars%%)");
		cmds.put("droptable", "drop table if exists %%tname%%");
		// Completes "insert into t" for a row with no given values, e.g. "insert into t default
		// values".
		cmds.put("emptyinsert", " default values");
	}

	/**
	 * @see org.torbelor.core.data.database.DatabaseConnection#configure(java.awt.Window)
	 */
	@Override
	public void configure(Window owner) {
		ConnectionSupport.showConfiguration(owner, new SqliteConfigurationFS(this));
	}

	/**
	 * @see org.torbelor.core.data.database.DatabaseConnection#loadDriver()
	 */
	@Override
	public boolean loadDriver() {
		// Returns false if sqlite-jdbc is not on the classpath. Catching Throwable also covers
		// errors raised while the driver class initialises.
		try {
			Class.forName(DRIVER);
		} catch (Throwable e) {
			return false;
		}
		return true;
	}

	/**
	 * Returns a connection string for the given file and pragmas.
	 * 
	 * @param target the database file; empty for a database in memory
	 * @param params pragmas in URL form, may be empty
	 */
	public String composeConnectionString(String target, String params) {
		// A null or empty target gives "jdbc:sqlite:", a database in memory. Example:
		// "/home/u/shop.sqlite" with "journal_mode=WAL" gives
		// "jdbc:sqlite:/home/u/shop.sqlite?journal_mode=WAL".
		String cs = PROTOCOL + (target == null ? "" : target.trim());
		if (!ConnectionSupport.isEmpty(params)) {
			String p = params.trim();
			// A leading "?" is dropped so that it is not doubled.
			if (p.startsWith("?")) p = p.substring(1);
			// A target that already carries a query, as a file: URI can, gets "&" instead, e.g.
			// "file:a.db?mode=ro&journal_mode=WAL".
			cs += (cs.indexOf('?') < 0 ? "?" : "&") + p;
		}
		return cs;
	}

	/**
	 * @see org.torbelor.core.data.database.DatabaseConnection#getConnectionString()
	 */
	@Override
	public String getConnectionString() {
		return composeConnectionString(target, params);
	}

	/**
	 * No properties: SQLite knows no users.
	 * 
	 * @see org.torbelor.core.data.database.DatabaseConnection#getConnectionProperties()
	 */
	@Override
	public Properties getConnectionProperties() {
		return new Properties();
	}

	/**
	 * Creates the folder of the database file; SQLite creates the file but not its folder.
	 * 
	 * @see org.torbelor.core.data.database.DatabaseConnection#beforeConnect()
	 */
	@Override
	public boolean beforeConnect() {
		// An empty target is a database in memory, so there is no folder to create.
		if (ConnectionSupport.isEmpty(target)) return true;
		String t = target.trim();
		// ":memory:" and "file:" URIs are not plain paths, so no folder is derived from them.
		if (t.startsWith(":memory:") || t.startsWith("file:")) return true;
		File parent = new File(t).getAbsoluteFile().getParentFile();
		// Creates the whole chain of missing folders. Connecting goes ahead either way.
		if (parent != null && !parent.isDirectory()) parent.mkdirs();
		return true;
	}

	/**
	 * @see org.torbelor.core.data.database.DatabaseConnection#onConnected(java.sql.Connection)
	 */
	@Override
	public boolean onConnected(Connection con) {
		// Table names the encoder gives in MODE_SHA1 suit SQLite as well.
		DefaultClassNameEncoder.getInstance().setMode(DefaultClassNameEncoder.MODE_SHA1);
		return true;
	}

	/**
	 * @see org.torbelor.core.data.database.DatabaseConnection#onClose()
	 */
	@Override
	public void onClose() {
	}

	/**
	 * @see org.torbelor.core.data.database.DatabaseConnection#getName()
	 */
	@Override
	public String getName() {
		return name;
	}

	/**
	 * @see org.torbelor.core.data.database.DatabaseConnection#getDescription()
	 */
	@Override
	public String getDescription() {
		return description;
	}

	/**
	 * @see org.torbelor.core.data.database.DatabaseConnection#getImage()
	 */
	@Override
	public BufferedImage getImage() {
		return AbstractJavaDBConnection.getImage(imageFilename);
	}

	/**
	 * @see org.torbelor.core.data.database.DatabaseConnection#getTypeMapping()
	 */
	@Override
	public Map<String, String> getTypeMapping() {
		// Returns the map itself, not a copy; a change made by the caller changes this
		// connection's mapping.
		return typeMap;
	}

	/**
	 * @see org.torbelor.core.data.database.DatabaseConnection#getSpecialCommands()
	 */
	@Override
	public Map<String, String> getSpecialCommands() {
		return cmds;
	}

	/**
	 * Keys: name, description, imagefilename, target, params.
	 * 
	 * @see org.torbelor.core.data.database.DatabaseConnection#save()
	 */
	@Override
	public Map<String, String> save() {
		// A new map on each call, so the form sheet can change it without touching these fields.
		Map<String, String> rt = new HashMap<String, String>();
		rt.put("name", name);
		rt.put("description", description);
		rt.put("imagefilename", imageFilename);
		rt.put("target", target);
		rt.put("params", params);
		return rt;
	}

	/**
	 * Takes the keys save() writes. A missing key (PersistenceManager does not store empty values)
	 * leaves an empty text, for the target a database in memory.
	 * 
	 * @see org.torbelor.core.data.database.DatabaseConnection#recover(java.util.Map)
	 */
	@Override
	public void recover(Map<String, String> data) {
		// A missing name, description or image file name becomes null. Only target and params fall
		// back to an empty text.
		name = data.get("name");
		description = data.get("description");
		imageFilename = data.get("imagefilename");
		target = ConnectionSupport.orEmpty(data.get("target"));
		params = ConnectionSupport.orEmpty(data.get("params"));
	}

	/**
	 * Lists the tables of the database without SQLite's own (sqlite_sequence and the like).
	 * 
	 * @see org.torbelor.core.data.database.DatabaseConnection#getTables(java.sql.Statement)
	 */
	@Override
	public List<String> getTables(Statement st) {
		List<String> rt = new ArrayList<String>();
		try {
			// "_" is a LIKE wildcard, so it is escaped. Unescaped, 'sqlite_%' would also skip a
			// user table such as "sqliteorders".
			ResultSet rs = st.executeQuery("select name from sqlite_master where type='table' and name not like 'sqlite\\_%' escape '\\' order by name");
			try {
				while (rs.next())
					rt.add(rs.getString(1));
			} finally {
				rs.close();
			}
		} catch (SQLException e) {
			// Failures reach the caller unchecked, as a RuntimeException.
			throw new RuntimeException(e);
		}
		return rt;
	}

	/**
	 * Lists the columns of a table with their declared types in lower case; SQLite keeps names as
	 * they were created. An unknown table gives an empty map.
	 * 
	 * @see org.torbelor.core.data.database.DatabaseConnection#getTableColumns(java.sql.Statement, java.lang.String)
	 */
	@Override
	public Map<String, String> getTableColumns(Statement st, String tname) {
		Map<String, String> rt = new HashMap<String, String>();
		try {
			PreparedStatement ps = st.getConnection().prepareStatement("select name, type from pragma_table_info(?)");
			ps.setString(1, tname);
			ResultSet rs = ps.executeQuery();
			try {
				while (rs.next())
					rt.put(rs.getString("name"), String.valueOf(rs.getString("type")).toLowerCase(Locale.ROOT));
			} finally {
				rs.close();
				ps.close();
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		return rt;
	}

	/**
	 * @see org.torbelor.core.data.database.DatabaseConnection#supportsAutoGeneratedKeys()
	 */
	@Override
	public boolean supportsAutoGeneratedKeys() {
		return true;
	}

	/**
	 * Tables are created with "if not exists"; should one exist all the same, that is no error.
	 * 
	 * @see org.torbelor.core.data.database.DatabaseConnection#handleCreateTableException(java.sql.SQLException)
	 */
	@Override
	public boolean handleCreateTableException(SQLException e) {
		// Matched on the message text, e.g. "table x already exists". A null message counts as not
		// handled.
		return e.getMessage() != null && e.getMessage().contains("already exists");
	}

	/**
	 * Converts what the driver returns to the field type: Integer to Long, Short or Boolean, Double
	 * to Float, text to BigDecimal, milliseconds to Timestamp.
	 * 
	 * @see org.torbelor.core.data.database.DatabaseConnection#doAssignmentFixing(java.lang.Class, java.lang.Object)
	 */
	@Override
	public Object doAssignmentFixing(Class target, Object obj) {
		return ConnectionSupport.toFieldType(target, obj);
	}
}
