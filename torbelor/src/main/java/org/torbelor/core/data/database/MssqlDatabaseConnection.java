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
import java.sql.DriverManager;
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

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.torbelor.core.FormSheet;
import org.torbelor.core.ResourceManager;
import org.torbelor.desktop.JOptionPanel;
import org.torbelor.desktop.formsheets.MessageForm;

/**
 * Connection to a Microsoft SQL Server database through Microsoft's JDBC driver (mssql-jdbc).
 * Settings: host (with "\instance" for a named instance), port, database, user, password (stored, or
 * asked for on connect) and further driver properties ("key1=value1;key2=value2", for instance
 * "encrypt=true;trustServerCertificate=true" for a server with a self-signed certificate).
 * 
 * Tables go to the default schema of the user. Identity columns give the generated keys.
 */
public class MssqlDatabaseConnection implements DatabaseConnection {

	/**
	 * Class name of Microsoft's driver.
	 */
	public static final String DRIVER = "com.microsoft.sqlserver.jdbc.SQLServerDriver";

	/**
	 * Protocol of the driver's connection strings.
	 */
	public static final String PROTOCOL = "jdbc:sqlserver://";

	/**
	 * SQL Server's error number for "There is already an object named ... in the database".
	 */
	public static final int ERROR_OBJECT_EXISTS = 2714;

	/**
	 * Form sheet editing every setting of dbc. Fields are filled from dbc.save() when built, and the
	 * values are written back through recover() only on ok().
	 */
	private class MssqlConfigurationFS extends FormSheet {

		/**
		 * The form edits the connection it is given, which need not be the enclosing instance.
		 */
		private MssqlDatabaseConnection dbc = null;
		private JTextField tfName = null;
		private JTextField tfDesc = null;
		private JFileChooser fcImage = null;
		/**
		 * Built at once and final, because the chooser's listener writes into it.
		 */
		private final JTextField taImage = new JTextField();
		private JTextField tfHost = null;
		private JTextField tfPort = null;
		private JTextField tfUser = null;
		private JPasswordField pfPass = null;
		private JCheckBox cbAskPass = null;
		private JComboBox<Object> cbxDb = null;
		private JTextField tfParams = null;

		public MssqlConfigurationFS(MssqlDatabaseConnection dbc) {
			super("", null);
			this.dbc = dbc;
			setCaption("Configure " + dbc.getName());
			setComponent(getFSComponent());
		}

		@Override
		public void ok() {
			// Starting from save() keeps any key the form does not set.
			Map<String, String> data = dbc.save();

			data.put("name", tfName.getText());
			data.put("description", tfDesc.getText());
			data.put("imagefilename", taImage.getText());
			data.put("host", tfHost.getText());
			data.put("port", tfPort.getText());
			data.put("user", tfUser.getText());
			// When "ask" is checked the field was cleared, so an empty password is stored.
			data.put("pass", String.valueOf(pfPass.getPassword()));
			data.put("askpass", cbAskPass.isSelected() ? "true" : "false");
			// The combo box is editable, so this is the typed text or the chosen list entry.
			data.put("db", cbxDb.getSelectedItem() == null ? "" : cbxDb.getSelectedItem().toString());
			data.put("params", tfParams.getText());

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
			// Guards the equals calls below against a map that lacks the key.
			if (data.get("askpass") == null) data.put("askpass", "false");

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
				// A null name, a text that is no URI or a URI that is not a file all throw. Each
				// of these falls back to the default folder.
				fcImage = new JFileChooser(new File(new URI(data.get("imagefilename"))));
			} catch (Throwable t) {
				fcImage = new JFileChooser();
			}
			fcImage.setFileFilter(new javax.swing.filechooser.FileFilter() {
				@Override
				public boolean accept(File f) {
					if (f.isDirectory()) return true;
					// Matching is on the lower-cased path, so "LOGO.PNG" is accepted. Locale.ROOT
					// keeps that independent of the user's language.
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
			final JFileChooser fFcImage = fcImage;
			btnImage.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (fFcImage.showOpenDialog(null) == JFileChooser.APPROVE_OPTION)
						try {
							// Stored as a canonical file URI, the form the chooser's start folder
							// is read from above.
							taImage.setText(fFcImage.getSelectedFile().getCanonicalFile().toURI().toString());
						} catch (IOException e1) {
							e1.printStackTrace();
						}
				}
			});
			op.addOption("Choose Image", btnImage);

			tfHost = new JTextField(data.get("host"));
			tfHost.setPreferredSize(new Dimension(200, 27));
			op.addOption("Host[\\instance]", tfHost);

			tfPort = new JTextField(data.get("port"));
			tfPort.setPreferredSize(new Dimension(200, 27));
			op.addOption("Port", tfPort);

			tfUser = new JTextField(data.get("user"));
			tfUser.setPreferredSize(new Dimension(200, 27));
			op.addOption("Username", tfUser);

			pfPass = new JPasswordField(data.get("pass"));
			pfPass.setPreferredSize(new Dimension(200, 27));
			pfPass.setEchoChar('\u2022');
			// The password field is disabled while the password is asked for on connect.
			pfPass.setEnabled(!data.get("askpass").equals("true"));
			op.addOption("Password", pfPass);

			cbAskPass = new JCheckBox("Ask for password on connect");
			cbAskPass.setSelected(data.get("askpass").equals("true"));
			final JPasswordField fPfPass = pfPass;
			cbAskPass.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					fPfPass.setEnabled(!((JCheckBox) e.getSource()).isSelected());
					// Clearing the field keeps a stored password from being saved while asking is
					// on.
					if (!fPfPass.isEnabled()) fPfPass.setText("");
				}
			});
			op.addOption("", cbAskPass);

			// Editable, so a database name can be typed without fetching the list.
			cbxDb = new JComboBox<Object>(new Object[] {data.get("db")});
			cbxDb.setSelectedItem(data.get("db"));
			cbxDb.setPreferredSize(new Dimension(200, 27));
			cbxDb.setEditable(true);

			tfParams = new JTextField(data.get("params"));
			tfParams.setPreferredSize(new Dimension(200, 27));

			JButton btnLoadDb = new JButton("Get Database List ...");
			btnLoadDb.setName("getdblist");
			btnLoadDb.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// The result is not checked. A missing driver shows up as the SQLException
					// below.
					dbc.loadDriver();

					String tmpPass = "";
					if (cbAskPass.isSelected()) {
						// Unlike beforeConnect(), this prompts even when the user field is empty.
						// Cancelling fetches nothing.
						tmpPass = MysqlDatabaseConnection.promptPassword();
						if (tmpPass == null) return;
					}

					// Uses the form's current, unsaved values and the server's default database.
					List<Object> rt = new ArrayList<Object>();
					try {
						// No database is named, so the query runs in the login's default database.
						Connection c = DriverManager.getConnection(
								dbc.composeConnectionString(tfHost.getText(), tfPort.getText(), "", tfParams.getText()),
								MysqlDatabaseConnection.composeConnectionProperties(tfUser.getText(), String.valueOf(pfPass.getPassword()), cbAskPass.isSelected() ? "true" : "false", tmpPass));
						try {
							Statement st = c.createStatement();
							ResultSet rs = st.executeQuery("select name from sys.databases order by name");
							while (rs.next())
								rt.add(rs.getString(1));
							rs.close();
							st.close();
						} finally {
							c.close();
						}
					} catch (SQLException e1) {
						// On failure the list is emptied, which also drops a typed database name.
						cbxDb.setModel(new DefaultComboBoxModel<Object>(new Object[] {}));
						new MessageForm(null, "Error", "Could not load database list.\nMessage: " + e1.getMessage(), MessageForm.MessageFormType.OK, MessageForm.MessageFormIcon.ERROR, null).showParallel();
						return;
					}

					// A new non-empty model selects its first name, replacing what was typed.
					cbxDb.setModel(new DefaultComboBoxModel<Object>(rt.toArray()));
				}
			});

			op.addOption("", btnLoadDb);
			op.addOption("Database", cbxDb);

			op.addOption("Parameters", tfParams);
			op.addOption("", "e.g. encrypt=true;trustServerCertificate=true");

			return cmp;
		}
	}

	/**
	 * Maps Java type names to SQL Server column types. "LongString" and "[B" are extra keys besides
	 * the class names.
	 */
	protected Map<String, String> typeMap = new HashMap<String, String>();

	/**
	 * SQL fragments for this dialect. %%tname%% and %%vars%% are placeholders for the table name
	 * and the column definitions.
	 */
	protected Map<String, String> cmds = new HashMap<String, String>();

	/**
	 * The name of the connection.
	 */
	protected String name = "New SQL Server Connection";

	/**
	 * The description of the connection.
	 */
	protected String description = "Microsoft SQL Server database";

	/**
	 * The file name of the connection's image.
	 */
	protected String imageFilename = ResourceManager.getInstance().getFullPath("png", "image.mssql");

	/**
	 * Host name, optionally with "\instance".
	 */
	protected String host = "localhost";

	/**
	 * Optional. TCP port; empty for the driver's default (1433) or a named instance.
	 */
	protected String port = "1433";

	/**
	 * Optional. Database name; empty for the login's default database.
	 */
	protected String db = "";

	/**
	 * Optional. Login name.
	 */
	protected String user = "";

	/**
	 * Optional. Password, saved in plain text!
	 */
	protected String pass = "";

	/**
	 * Ask for the password on connect, "true" or "false".
	 */
	protected String askpass = "false";

	/**
	 * Optional. Further driver properties, key1=value1;key2=value2.
	 */
	protected String params = "";

	/**
	 * The password given at the prompt, when askpass is "true".
	 */
	protected String tmpPass = null;

	public MssqlDatabaseConnection() {
		typeMap.put("int", "int");
		typeMap.put("java.lang.Integer", "int");

		typeMap.put("long", "bigint");
		typeMap.put("java.lang.Long", "bigint");

		// Strings longer than 1024 need the "LongString" key. getTableColumns() reports both types
		// in these exact texts, so they compare equal.
		typeMap.put("java.lang.String", "nvarchar(1024)");
		typeMap.put("LongString", "nvarchar(max)");

		typeMap.put("boolean", "bit");
		typeMap.put("java.lang.Boolean", "bit");

		// SQL Server's plain "decimal" is decimal(18,0), without fraction.
		typeMap.put("java.math.BigDecimal", "decimal(38,10)");

		// float is float(53), a double
		typeMap.put("double", "float");
		typeMap.put("java.lang.Double", "float");

		typeMap.put("float", "real");
		typeMap.put("java.lang.Float", "real");

		typeMap.put("short", "smallint");
		typeMap.put("java.lang.Short", "smallint");

		// datetime2 has no length, so getTableColumns() reports it as plain "datetime2".
		typeMap.put("java.sql.Timestamp", "datetime2");

		// "[B" is the JVM class name of byte[].
		typeMap.put("[B", "varbinary(max)");

		// The identity column starts at 1 and counts up by 1.
		cmds.put("autoincrement", "IDENTITY(1,1)");
		cmds.put("createtable", "create table %%tname%%(%%vars%%)");
		cmds.put("droptable", "drop table %%tname%%");
		// The leading space is needed because the fragment follows the table name. An example is
		// "insert into t default values".
		cmds.put("emptyinsert", " default values");
		// "alter table t alter column col type"
		cmds.put("altermodify", "alter column");
	}

	/**
	 * @see org.torbelor.core.data.database.DatabaseConnection#configure(java.awt.Window)
	 */
	@Override
	public void configure(Window owner) {
		ConnectionSupport.showConfiguration(owner, new MssqlConfigurationFS(this));
	}

	/**
	 * @see org.torbelor.core.data.database.DatabaseConnection#loadDriver()
	 */
	@Override
	public boolean loadDriver() {
		try {
			// Loading the class is enough, because a JDBC 4 driver registers itself with
			// DriverManager.
			Class.forName(DRIVER);
		} catch (Throwable e) {
			return false;
		}
		return true;
	}

	/**
	 * Returns a connection string: "jdbc:sqlserver://host[:port][;databaseName=db][;params]".
	 */
	public String composeConnectionString(String host, String port, String db, String params) {
		StringBuilder cs = new StringBuilder(PROTOCOL);
		cs.append(host == null ? "" : host.trim());
		if (!ConnectionSupport.isEmpty(port)) cs.append(':').append(port.trim());
		// Only the database name is quoted. Semicolons in params still separate properties.
		if (!ConnectionSupport.isEmpty(db)) cs.append(";databaseName=").append(propertyValue(db.trim()));
		if (!ConnectionSupport.isEmpty(params)) {
			String p = params.trim();
			while (p.startsWith(";"))
				p = p.substring(1);
			// Leading semicolons are removed, but trailing ones are passed on as given.
			if (p.length() > 0) cs.append(';').append(p);
		}
		return cs.toString();
	}

	/**
	 * @see org.torbelor.core.data.database.DatabaseConnection#getConnectionString()
	 */
	@Override
	public String getConnectionString() {
		return composeConnectionString(host, port, db, params);
	}

	/**
	 * @see org.torbelor.core.data.database.DatabaseConnection#getConnectionProperties()
	 */
	@Override
	public Properties getConnectionProperties() {
		// tmpPass holds the password from the last prompt and is only relevant when askpass is
		// "true".
		return MysqlDatabaseConnection.composeConnectionProperties(user, pass, askpass, tmpPass);
	}

	/**
	 * Prompts for the password when askpass is "true" and a user is set. Cancelling returns false.
	 * 
	 * @see org.torbelor.core.data.database.DatabaseConnection#beforeConnect()
	 */
	@Override
	public boolean beforeConnect() {
		// Without a user there is no prompt; the connect goes ahead with the stored settings.
		if ("true".equals(askpass) && !ConnectionSupport.isEmpty(user)) {
			tmpPass = MysqlDatabaseConnection.promptPassword();
			// Cancelling stops the connect. A given password stays in tmpPass after connecting.
			if (tmpPass == null) return false;
		}
		return true;
	}

	/**
	 * @see org.torbelor.core.data.database.DatabaseConnection#onConnected(java.sql.Connection)
	 */
	@Override
	public boolean onConnected(Connection con) {
		// Table names the encoder gives in MODE_SHA1 suit SQL Server as well.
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
		// Reuses the JavaDB image loader for the stored file name.
		return AbstractJavaDBConnection.getImage(imageFilename);
	}

	/**
	 * @see org.torbelor.core.data.database.DatabaseConnection#getTypeMapping()
	 */
	@Override
	public Map<String, String> getTypeMapping() {
		// The live map is returned, so a caller's changes alter this connection's mapping.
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
	 * Keys: name, description, imagefilename, host, port, db, user, pass, askpass, params.
	 * 
	 * @see org.torbelor.core.data.database.DatabaseConnection#save()
	 */
	@Override
	public Map<String, String> save() {
		Map<String, String> rt = new HashMap<String, String>();
		rt.put("name", name);
		rt.put("description", description);
		rt.put("imagefilename", imageFilename);
		rt.put("host", host);
		rt.put("port", port);
		rt.put("db", db);
		rt.put("user", user);
		rt.put("pass", pass);
		rt.put("askpass", askpass);
		rt.put("params", params);
		return rt;
	}

	/**
	 * Takes the keys save() writes. A missing key (PersistenceManager does not store empty values)
	 * leaves an empty text, askpass "false".
	 * 
	 * @see org.torbelor.core.data.database.DatabaseConnection#recover(java.util.Map)
	 */
	@Override
	public void recover(Map<String, String> data) {
		// Unlike the fields below, these three become null when the key is missing.
		name = data.get("name");
		description = data.get("description");
		imageFilename = data.get("imagefilename");
		host = ConnectionSupport.orEmpty(data.get("host"));
		port = ConnectionSupport.orEmpty(data.get("port"));
		db = ConnectionSupport.orEmpty(data.get("db"));
		user = ConnectionSupport.orEmpty(data.get("user"));
		pass = ConnectionSupport.orEmpty(data.get("pass"));
		// Anything but exactly "true", "TRUE" included, becomes "false".
		askpass = "true".equals(data.get("askpass")) ? "true" : "false";
		params = ConnectionSupport.orEmpty(data.get("params"));
	}

	/**
	 * Lists the base tables of the user's default schema.
	 * 
	 * @see org.torbelor.core.data.database.DatabaseConnection#getTables(java.sql.Statement)
	 */
	@Override
	public List<String> getTables(Statement st) {
		List<String> rt = new ArrayList<String>();
		try {
			// SCHEMA_NAME() without an argument is the current user's default schema. Views are
			// left out.
			ResultSet rs = st.executeQuery("select TABLE_NAME from INFORMATION_SCHEMA.TABLES where TABLE_TYPE='BASE TABLE' and TABLE_SCHEMA=SCHEMA_NAME() order by TABLE_NAME");
			try {
				while (rs.next())
					rt.add(rs.getString(1));
			} finally {
				rs.close();
			}
		} catch (SQLException e) {
			// The SQLException reaches callers only as the cause of a RuntimeException.
			throw new RuntimeException(e);
		}
		return rt;
	}

	/**
	 * Lists the columns of a table of the user's default schema with their types in lower case,
	 * lengths and precisions included ("nvarchar(1024)", "nvarchar(max)", "decimal(38,10)"). SQL
	 * Server keeps names as they were created. An unknown table gives an empty map.
	 * 
	 * @see org.torbelor.core.data.database.DatabaseConnection#getTableColumns(java.sql.Statement, java.lang.String)
	 */
	@Override
	public Map<String, String> getTableColumns(Statement st, String tname) {
		Map<String, String> rt = new HashMap<String, String>();
		try {
			PreparedStatement ps = st.getConnection().prepareStatement("select COLUMN_NAME, DATA_TYPE, CHARACTER_MAXIMUM_LENGTH, NUMERIC_PRECISION, NUMERIC_SCALE from INFORMATION_SCHEMA.COLUMNS"
					+ " where TABLE_SCHEMA=SCHEMA_NAME() and TABLE_NAME=?");
			ps.setString(1, tname);
			ResultSet rs = ps.executeQuery();
			try {
				while (rs.next()) {
					String type = rs.getString(2).toLowerCase(Locale.ROOT);
					// getObject is used because getInt would turn a null length into 0. A length
					// of -1 marks a max type, so 1024 gives "nvarchar(1024)" and -1 gives
					// "nvarchar(max)".
					Object len = rs.getObject(3);
					if (len != null) {
						int l = ((Number) len).intValue();
						type += l < 0 ? "(max)" : "(" + l + ")";
					} else if (type.equals("decimal") || type.equals("numeric")) {
						// Only exact numerics get precision and scale, so 38 and 10 give
						// "decimal(38,10)". Types like int or float stay bare, matching typeMap.
						type += "(" + rs.getInt(4) + "," + rs.getInt(5) + ")";
					}
					rt.put(rs.getString(1), type);
				}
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
	 * An existing table (error 2714) is no error.
	 * 
	 * @see org.torbelor.core.data.database.DatabaseConnection#handleCreateTableException(java.sql.SQLException)
	 */
	@Override
	public boolean handleCreateTableException(SQLException e) {
		// Only error 2714 is accepted; every other error gives false.
		return e.getErrorCode() == ERROR_OBJECT_EXISTS;
	}

	/**
	 * Converts a value to the field type where the driver returns another one (for instance Short
	 * for a smallint column read into an int field).
	 * 
	 * @see org.torbelor.core.data.database.DatabaseConnection#doAssignmentFixing(java.lang.Class, java.lang.Object)
	 */
	@Override
	public Object doAssignmentFixing(Class target, Object obj) {
		return ConnectionSupport.toFieldType(target, obj);
	}

	/**
	 * A value of the connection string in braces when it holds a semicolon or brace.
	 */
	private static String propertyValue(String v) {
		// For example, "a;b" gives "{a;b}" and "x}y" gives "{x}}y}". A closing brace is doubled
		// inside the braces, and an opening brace is left as it is.
		if (v.indexOf(';') < 0 && v.indexOf('{') < 0 && v.indexOf('}') < 0) return v;
		return "{" + v.replace("}", "}}") + "}";
	}
}
