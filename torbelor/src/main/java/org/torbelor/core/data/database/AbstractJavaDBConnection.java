/*
 * Supplies the JavaDB (Derby) side of a database connection and a Swing form for editing its
 * settings. The constructor fills the type map and the SQL command templates that the rest of the
 * program reads through getTypeMapping and getSpecialCommands. Connecting runs through
 * beforeConnect, which may prompt for a password into tmpPass, then getConnectionProperties and
 * onConnected. Catalogue queries read the sys tables of the APP schema. The settings are kept as a
 * string map through save and recover, and the configuration form edits them by reading save, then
 * writing the changed map back through recover.
 */
package org.torbelor.core.data.database;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.torbelor.core.FormSheet;
import org.torbelor.core.JDisplayDialog;
import org.torbelor.core.ResourceManager;
import org.torbelor.desktop.JOptionPanel;

/**
 * This class provides a basic implementation for JavaDB connections. You may derive from this class to create your
 * own implelmentation.
 * 
 * The class introduces a property map of the connection, a typeMapping from datatypes to SQL-typenames and a
 * special SQL command map.
 */
public abstract class AbstractJavaDBConnection implements DatabaseConnection {

	/**
	 * getImage resolves this first as a class path resource and otherwise as a URL; the form
	 * stores a file URI here.
	 */
	protected String imageFilename = ResourceManager.getInstance().getFullPath("png", "image.javadb");
	protected String name = "New JavaDB Connection";
	protected String description = null;
	protected String target = null;
	protected String params = null;
	protected String user = "";
	protected String pass = "";
	/**
	 * Kept as text; only the exact value "true" makes beforeConnect prompt. tmpPass holds the
	 * prompted password and is never written out by save.
	 */
	protected String askpass = "false";
	protected String tmpPass = null;
	/**
	 * Keys are Java type names plus the extra key "LongString"; values are Derby column types.
	 * getTypeMapping returns this same map instance, not a copy.
	 */
	protected Map<String, String> typeMap = new HashMap<String, String>();
	protected Map<String, String> cmds = new HashMap<String, String>();

	public AbstractJavaDBConnection() {
		super();
		typeMap.put("int", "integer");
		typeMap.put("java.lang.Integer", "integer");
		
		typeMap.put("long", "bigint");
		typeMap.put("java.lang.Long", "bigint");
		
		typeMap.put("java.lang.String", "varchar(1024)");
		typeMap.put("LongString", "varchar(32000)");
		
		typeMap.put("boolean", "smallint");
		typeMap.put("java.lang.Boolean", "smallint");

		// A plain "decimal" would be DECIMAL(5,0), with no fraction.
		typeMap.put("java.math.BigDecimal", "decimal(31,10)");

		// Java double maps to "float"; columnType turns the DOUBLE that Derby reports back into
		// "float", so the written and the read types match.
		typeMap.put("double", "float");
		typeMap.put("java.lang.Double", "float");
		
		typeMap.put("float", "real");
		typeMap.put("java.lang.Float", "real");
		
		typeMap.put("short", "smallint");
		typeMap.put("java.lang.Short", "smallint");
		
		typeMap.put("java.sql.Timestamp", "timestamp");

		// "[B" is the JVM class name of byte[].
		typeMap.put("[B", "blob");
		
		cmds.put("autoincrement", "GENERATED ALWAYS AS IDENTITY (START WITH 1,INCREMENT BY 1)");
		// Once the placeholders are filled, a table "T1" with vars "a integer" gives "create table
		// T1(a integer)".
		cmds.put("createtable", "create table %%tname%%(%%vars%%)");
		cmds.put("droptable", "drop table %%tname%%");
		cmds.put("emptyinsert", " values(default)");
	}

	/**
	 * Prompt to enter password using a Swing dialog box
	 * @return the password or <code>null</code> if dialog is canceled
	 */
	public String promptPassword() {
		final JPasswordField passwordField = new JPasswordField(20);
		passwordField.setEchoChar('\u2022');
		// With a null parent the dialog is not tied to any window; closing it with the window
		// button returns CLOSED_OPTION, which is handled like cancel.
		int action = JOptionPane.showConfirmDialog(null, passwordField, "Enter password for connection", JOptionPane.OK_CANCEL_OPTION);
		if (action == JOptionPane.OK_OPTION) {
			return String.valueOf(passwordField.getPassword());
		}
		else {
			return null;
		} // end if
	}

	/**
	 * @see org.torbelor.core.data.database.DatabaseConnection#beforeConnect()
	 */
	public boolean beforeConnect() {
		// The prompt appears only for askpass "true" with a non-empty user name; in every other
		// case tmpPass keeps whatever value it had.
		if (askpass != null && (askpass.equals("true") && user != null && user.length() > 0)) {
			tmpPass = promptPassword();
			if (tmpPass == null) return false;
		}

		return true;
	}
	
	/**
	 * @see org.torbelor.core.data.database.DatabaseConnection#configure(java.awt.Window)
	 */
	public abstract void configure(Window front);

	/**
	 * @see org.torbelor.core.data.database.DatabaseConnection#getConnectionProperties()
	 */
	public Properties getConnectionProperties() {
		Properties p = new Properties();

		// Derby's "create=true" attribute creates the database when it does not exist yet.
		p.put("create","true");
		// with a user name, the user and the password (the prompted one when it is asked for)
		p.putAll(MysqlDatabaseConnection.composeConnectionProperties(user, pass, askpass, tmpPass));
		
		return p;
	}

	/**
	 * @see org.torbelor.core.data.database.DatabaseConnection#getConnectionString()
	 */
	public String getConnectionString() { 
 		// The same prefix for every instance; target and params are not part of this string.
 		return "jdbc:derby:"; 
	}

	/**
	 * @see org.torbelor.core.data.database.DatabaseConnection#getDescription()
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @see org.torbelor.core.data.database.DatabaseConnection#getImage()
	 */
	public BufferedImage getImage() {
		return getImage(imageFilename);
	}

	/**
	 * The image of a connection, also of the SQLite and SQL Server ones.
	 */
	static BufferedImage getImage(String imageFilename) {
		
		// Lookup order: the class path first, then the name read as a URL; a name that is neither
		// gives null. A value such as "file:/home/x/db.png" is not on the class path and takes the
		// URL branch.
		if (imageFilename == null) return null;
		URL fn = AbstractJavaDBConnection.class.getClassLoader().getResource(imageFilename);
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
	 * @see org.torbelor.core.data.database.DatabaseConnection#getName()
	 */
	public String getName() {
		return name;
	}

	/**
	 * @see org.torbelor.core.data.database.DatabaseConnection#getSpecialCommands()
	 */
	public Map<String, String> getSpecialCommands() {
		return cmds;
	}

	/**
	 * @see org.torbelor.core.data.database.DatabaseConnection#getTableColumns(java.sql.Statement, java.lang.String)
	 */
	public Map<String, String> getTableColumns(Statement st, String tname) {
		// Maps each column name to its type, normalized by columnType.
		Map<String, String> rt = new HashMap<String, String>();
		// JavaDB stores the unquoted names that PersistenceManager writes upper-case.
		tname = String.valueOf(tname).toUpperCase(Locale.ROOT);
		try {
			// single quotes are doubled so the table name stays inside the SQL string literal
			ResultSet rs = st.executeQuery("select C.columnname, C.columndatatype from sys.syscolumns C, sys.systables T where C.referenceid=T.tableid and T.tablename='"+tname.replace("'", "''")+"'");
			while (rs.next())
				rt.put(rs.getString(1), columnType(rs.getString(2)));
			rs.close();
			
			return rt;
			
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Turns a JavaDB column type as the system tables give it ("INTEGER NOT NULL", "DOUBLE",
	 * "VARCHAR(1024)") into the words of the type mapping: lower case, without "not null", and
	 * "double" as "float", since JavaDB stores a "float" column as DOUBLE.
	 */
	private static String columnType(String t) {
		// Example: "INTEGER NOT NULL" becomes "integer not null", then "integer"; "DOUBLE" becomes
		// "double", then "float".
		String r = t.trim().toLowerCase(Locale.ROOT);
		if (r.endsWith(" not null")) r = r.substring(0, r.length() - " not null".length()).trim();
		if (r.equals("double")) r = "float";
		return r;
	}

	/**
	 * @see org.torbelor.core.data.database.DatabaseConnection#getTables(java.sql.Statement)
	 */
	public List<String> getTables(Statement st) {
		List<String> rt = new ArrayList<String>();
		try {
			// Only tables of the APP schema are listed, the schema onConnected selects.
			ResultSet rs = st.executeQuery("select T.tablename  from sys.systables T, sys.sysschemas S where T.schemaid=S.schemaid and S.schemaname='APP'");
			while (rs.next())
				rt.add(rs.getString(1));
			rs.close();
			
			return rt;
			
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * @see org.torbelor.core.data.database.DatabaseConnection#getTypeMapping()
	 */
	public Map<String, String> getTypeMapping() {
		return typeMap;
	}

	/**
	 * @see org.torbelor.core.data.database.DatabaseConnection#supportsAutoGeneratedKeys()
	 */
	public boolean supportsAutoGeneratedKeys() {
		return true;
	}

	/**
	 * @see org.torbelor.core.data.database.DatabaseConnection#loadDriver()
	 */
	public abstract boolean loadDriver();

	/**
	 * @see org.torbelor.core.data.database.DatabaseConnection#onClose()
	 */
	public abstract void onClose();

	/**
	 * @see org.torbelor.core.data.database.DatabaseConnection#onConnected(java.sql.Connection)
	 */
	public boolean onConnected(Connection con) {
		// Returns false, which aborts the connection, only if the APP schema can not be set.
		DefaultClassNameEncoder.getInstance().setMode(DefaultClassNameEncoder.MODE_SHA1);
		// With a user name JavaDB starts in the user's schema; the tables are kept in APP, the
		// schema getTables lists.
		try {
			// Connection.setSchema is a JDBC 4.1 method; it needs a driver that supports it.
			con.setSchema("APP");
		} catch (SQLException e) {
			return false;
		}
		return true;
	}

	/**
	 * @see org.torbelor.core.data.database.DatabaseConnection#recover(java.util.Map)
	 */
	public void recover(Map<String, String> data) {
		// A key missing from data sets its field to null; beforeConnect and getFSComponent both
		// cope with a null askpass.
		this.imageFilename = data.get("imagefilename");
		this.name = data.get("name");
		this.description = data.get("description");
		this.target = data.get("target");
		this.params = data.get("params");
		this.user = data.get("user");
		this.pass = data.get("pass");
		this.askpass = data.get("askpass");
	}

	/**
	 * @see org.torbelor.core.data.database.DatabaseConnection#save()
	 */
	public Map<String, String> save() {
		// tmpPass is left out, so a prompted password lasts only for the running instance.
		Map<String, String> rt = new HashMap<String, String>();
		
		rt.put("name", this.name);
		rt.put("description", this.description);
		rt.put("imagefilename", this.imageFilename);
		rt.put("target", this.target);
		rt.put("params", this.params);
		rt.put("user", this.user);
		rt.put("pass", this.pass);
		rt.put("askpass", this.askpass);
		
		return rt;
	}

	/**
	 * @see org.torbelor.core.data.database.DatabaseConnection#handleCreateTableException(java.sql.SQLException)
	 */
	public boolean handleCreateTableException(SQLException e) {
		// Only this one SQLState counts as handled; every other state gives false.
		if (e.getSQLState().equals("X0Y32")) return true;
		else return false;
	}
	
	/**
	 * @see org.torbelor.core.data.database.DatabaseConnection#doAssignmentFixing(java.lang.Class, java.lang.Object)
	 */
	public Object doAssignmentFixing(Class target, Object obj) {
		// JavaDB needs no conversion, so the value passes through unchanged.
		return obj;
	}
	
	/**
	 * FormSheet-Interfaces for the Derby JavaDB database setup.
	 */
	protected class JavaDBConfigurationDialog {

		private AbstractJavaDBConnection dbc = null;
		private boolean remote = false;
		
		public JavaDBConfigurationDialog(AbstractJavaDBConnection dbc, boolean remote) {
			this.remote = remote;
			this.dbc = dbc;
		}
		
		public void show(Window owner) {
			JDisplayDialog jdd = new JDisplayDialog(owner);
			
			Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
	
			// Centers a 400x480 window; on a 1920x1080 screen it is placed at x=760, y=300.
			jdd.setBounds((screen.width - 400) / 2, (screen.height - 480) / 2, 400, 480);
			jdd.setPreferredSize(jdd.getSize());
			jdd.setVisible(true);
			
			try {
				// The form sheet is set after the dialog is shown; if this is interrupted, the
				// trace is printed and the dialog stays without a form.
				jdd.setFormSheet(new JavaDBConfigurationFS(dbc, remote));
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}	

	/**
	 * Formsheet for configuring this DatabaseConnection.
	 */
	protected class JavaDBConfigurationFS extends FormSheet {
	
		private AbstractJavaDBConnection dbc = null;
		private boolean remote;
		private JTextField tfName = null;
		private JTextField tfDesc = null;
		private JFileChooser fcImage = null;
		private JTextField taImage = new JTextField();
		private JTextField tfTarget = null;
		private JFileChooser fcTarget = null;
		private JTextField tfUser = null;
		private JPasswordField pfPass = null;
		private JCheckBox cbAskPass = null;
		private JTextField tfParams = null;
		
		public JavaDBConfigurationFS(AbstractJavaDBConnection dbc, boolean remote) {
			super("", null);
			this.dbc = dbc;
			this.remote = remote;
			// The caption uses the name at construction time; a name edited later does not change
			// it.
			this.setCaption("Configure "+dbc.getName());
			this.setComponent(this.getFSComponent());
		}
		
		public void ok() {
			
			// All eight saved keys are overwritten below and handed to recover; tmpPass is left as
			// it is.
			Map<String, String> data = this.dbc.save();
			
			data.put("name", this.tfName.getText());
			data.put("description", this.tfDesc.getText());
			data.put("imagefilename", this.taImage.getText());
			data.put("target", this.tfTarget.getText());
			data.put("user", this.tfUser.getText());
			// When asking on connect is checked, the field is disabled and cleared, so an empty
			// password is stored.
			data.put("pass", String.valueOf(this.pfPass.getPassword()));
			data.put("askpass", this.cbAskPass.isSelected()?"true":"false");
			data.put("params", this.tfParams.getText());
			
			this.dbc.recover(data);
			
			close();
			
		}
	
		public JComponent getFSComponent() {
	
			
			JPanel cmp = new JPanel();
			cmp.setLayout(new BorderLayout());
			
			JOptionPanel op = new JOptionPanel("Configure "+dbc.getName(), 3, 3);
			op.setOpaque(false);
			
			cmp.add(op, BorderLayout.CENTER);
			
			Map<String, String> data = dbc.save();
			
			// Gives askpass a value so the equals calls further down do not fail on a null.
			if (data.get("askpass") == null) data.put("askpass", "false");
			
			this.tfName = new JTextField(data.get("name"));
			this.tfName.setPreferredSize(new Dimension(200, 27));
			op.addOption("Name", this.tfName);
	
			this.tfDesc = new JTextField(data.get("description"));
			this.tfDesc.setPreferredSize(new Dimension(200, 27));
			op.addOption("Description", this.tfDesc);
	
			this.taImage.setText(data.get("imagefilename"));
			this.taImage.setPreferredSize(new Dimension(200, 27));
			op.addOption("Image", this.taImage);
	
			
			try {
				// The stored value is read as a URI; a null, relative or non-file value makes this
				// throw, and the catch falls back to a chooser in its default directory.
				this.fcImage = new JFileChooser(new File(new URI(data.get("imagefilename")))); 
			} catch (Throwable e) {
				this.fcImage = new JFileChooser();
			}
			
			this.fcImage.setFileFilter(new javax.swing.filechooser.FileFilter() {
				@Override
				public boolean accept(File f) {
					
					if (f.isDirectory()) return true;
					
					String[] xts = new String[] {"jpg", "jpeg", "png", "gif", "bmp"};
					// The check ignores case, so "Photo.PNG" is accepted.
					for (String xt: xts)
						if (f.getPath().toLowerCase().endsWith("."+xt)) return true;
					
					return false;
				}

				@Override
				public String getDescription() {
					return "Images";
				}
			});
			
			JButton btnImage = new JButton("Choose Image...");
			btnImage.setName("ChooseImage");
			final JFileChooser fFcImage = this.fcImage;
			btnImage.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (fFcImage.showOpenDialog(null) == JFileChooser.APPROVE_OPTION)
						try {
							// Stored as a canonical file URI, the form that the URI parsing above
							// and getImage's URL fallback expect.
							taImage.setText(fFcImage.getSelectedFile().getCanonicalFile().toURI().toString());
						} catch (IOException e1) {
							e1.printStackTrace();
						}
				}
			});
			
			op.addOption("Choose Image", btnImage);
	
			
			this.tfTarget = new JTextField(data.get("target"));
			this.tfTarget.setPreferredSize(new Dimension(200, 27));
			// For a remote connection the target holds host:port, so the directory chooser and the
			// warning are not added.
			if (remote)
				op.addOption("host:port ", this.tfTarget);
			else 
				op.addOption("DB Directory  ", this.tfTarget);
	
			JButton bChooseTarget = null;
			JTextPane warning = null;
			if (!remote) {
			
				try {
					// The target is passed as a path string; the catch covers any failure by using
					// the default directory.
					this.fcTarget = new JFileChooser(data.get("target")); 
				} catch (Throwable e) {
					this.fcTarget = new JFileChooser();
				}
				
				this.fcTarget.setFileFilter(new javax.swing.filechooser.FileFilter() {
					@Override
					public boolean accept(File f) {
						
						if (f.isDirectory()) return true;
							
						return false;
					}
	
					@Override
					public String getDescription() {
						return "JavaDB Directory";
					}
				});
				
				// Only directories can be picked, since a Derby database is a directory.
				this.fcTarget.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				
				bChooseTarget = new JButton("Choose Database ...");
				bChooseTarget.setName("choosedb");
				bChooseTarget.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						
						if (fcTarget.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) return;
						
						try {
							// On an IOException the target field keeps its text.
							tfTarget.setText(fcTarget.getSelectedFile().getCanonicalPath());
						} catch (IOException e1) {}
					}
				});
				
				op.addOption("Choose DB", bChooseTarget);
	
	
				warning = new JTextPane();
				warning.setText("JavaDB can not create new databases\nin existing directories.");
				warning.setOpaque(false);
				warning.setBackground(new Color(0, 0, 0, 0));
				warning.setBorder(BorderFactory.createEmptyBorder());
				
				op.addOption("", warning);
			}
	
			this.tfUser = new JTextField(data.get("user"));
			this.tfUser.setPreferredSize(new Dimension(200, 27));
			op.addOption("Username", this.tfUser);
	
			this.pfPass = new JPasswordField(data.get("pass"));
			this.pfPass.setPreferredSize(new Dimension(200, 27));
			this.pfPass.setEchoChar('\u2022');
			// The password field is disabled while the password is asked for on connect.
			this.pfPass.setEnabled(!data.get("askpass").equals("true"));
	
			op.addOption("Password", this.pfPass);
			
			this.cbAskPass = new JCheckBox("Ask for password on connect");
			this.cbAskPass.setSelected(data.get("askpass").equals("true"));
			final JPasswordField fPfPass = this.pfPass;
			this.cbAskPass.addChangeListener(new ChangeListener() {
			
				public void stateChanged(ChangeEvent e) {
					fPfPass.setEnabled(!((JCheckBox)e.getSource()).isSelected());
					// Clearing means ok() stores an empty password once asking is switched on.
					if (!fPfPass.isEnabled()) fPfPass.setText("");
				}
			});
			
			op.addOption("", this.cbAskPass);
	
			
			this.tfParams = new JTextField(data.get("params"));
			this.tfParams.setPreferredSize(new Dimension(200, 27));
			op.addOption("Parameters", this.tfParams);
			// A hint line below the parameters field, in key=value pairs separated by semicolons.
			op.addOption("", "e.g. key1=value1;key2=key2;");
			
			return cmp;
		}
	}
}
