/*
 * Holds the settings for one MySQL connection as string fields and turns them into a JDBC URL and
 * driver Properties on demand. The settings travel as a string map: save copies the fields out,
 * recover copies them back, and the configuration form edits that map in between. When askpass is
 * "true", beforeConnect prompts for a password and keeps it in tmpPass, and
 * getConnectionProperties then sends it instead of the stored one. The class also supplies the
 * column type names, the command templates and the queries that list tables and columns.
 */
package org.torbelor.core.data.database;

import java.awt.BorderLayout;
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
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileFilter;

import org.torbelor.core.FormSheet;
import org.torbelor.core.JDisplayDialog;
import org.torbelor.core.ResourceManager;
import org.torbelor.desktop.JOptionPanel;
import org.torbelor.desktop.formsheets.MessageForm;

/**
 * Bietet eine Verbindung zu einem MySQL-Server an.
 */
public class MysqlDatabaseConnection implements DatabaseConnection
{

	/**
	 * Opens a centred 400 by 480 dialog that hosts the configuration form for one connection.
	 */
	private class MysqlConfigurationDialog
	{
		private MysqlDatabaseConnection dbc=null;
		public MysqlConfigurationDialog(MysqlDatabaseConnection dbc)
		{
			this.dbc=dbc;
		}

		public void show(Window owner)
		{
			final JDisplayDialog jdd=new JDisplayDialog(owner);

			Dimension screen=Toolkit.getDefaultToolkit().getScreenSize();

			// Centres the dialog, e.g. on a 1920 by 1080 screen the corner lands at (760, 300).
			jdd.setBounds((screen.width-400)/2,(screen.height-480)/2,400,480);
			jdd.setPreferredSize(jdd.getSize());
			jdd.setVisible(true);

			try
			{
				// An InterruptedException from setFormSheet is only printed, and show returns
				// normally either way.
				jdd.setFormSheet(new MysqlConfigurationFS(dbc));
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}

	}

	/**
	 * Form sheet whose fields are filled from save() when its component is built; ok() writes them
	 * back through recover() and closes the sheet.
	 */
	private class MysqlConfigurationFS extends FormSheet
	{
		private MysqlDatabaseConnection dbc=null;

		private JTextField tfName=null;
		private JTextField tfDesc=null;

		private JFileChooser fcImage=null;
		final private JTextField taImage=new JTextField();

		private JTextField tfHost=null;
		private JTextField tfUser=null;
		private JPasswordField pfPass=null;
		private JCheckBox cbAskPass=null;
		private JComboBox cbxDb=null;
		private JTextField tfParams=null;

		public MysqlConfigurationFS(MysqlDatabaseConnection dbc)
		{
			super("",null);
			this.dbc=dbc;

			setCaption("Configure "+dbc.getName());
			setComponent(getFSComponent());
		}

		@Override
		public void ok()
		{
			// Starts from a fresh copy of the current settings; every key that save() writes is
			// then overwritten from the fields below.
			Map<String,String> data=dbc.save();

			data.put("name",tfName.getText());
			data.put("description",tfDesc.getText());
			data.put("imagefilename",taImage.getText());
			data.put("host",tfHost.getText());
			data.put("user",tfUser.getText());
			data.put("pass",String.valueOf(pfPass.getPassword()));
			data.put("askpass",cbAskPass.isSelected()?"true":"false");
			// A null selection, e.g. after a failed list load has emptied the model, is stored as
			// an empty database name.
			data.put("db",cbxDb.getSelectedItem()==null?"":cbxDb.getSelectedItem().toString());
			data.put("params",tfParams.getText());

			dbc.recover(data);

			close();
		}

		/**
		 * Called from the constructor, so the fields that ok() reads exist before the sheet is
		 * shown.
		 */
		public JComponent getFSComponent()
		{
			JPanel cmp=new JPanel();

			cmp.setLayout(new BorderLayout());
			JOptionPanel op=new JOptionPanel("Configure "+dbc.getName(),3,3);
			op.setOpaque(false);
			cmp.add(op,BorderLayout.CENTER);

			Map<String,String> data=dbc.save();

			tfName=new JTextField(data.get("name"));
			tfName.setPreferredSize(new Dimension(200,27));
			op.addOption("Name",tfName);

			tfDesc=new JTextField(data.get("description"));
			tfDesc.setPreferredSize(new Dimension(200,27));
			op.addOption("Description",tfDesc);

			taImage.setText(data.get("imagefilename"));
			taImage.setPreferredSize(new Dimension(200,27));
			op.addOption("Image",taImage);

			try
			{
				// The stored image name is parsed as a URI so the chooser can open at it; a plain
				// resource path or a null name throws here, and the chooser falls back to its
				// default directory.
				fcImage=new JFileChooser(new File(new URI(data.get("imagefilename"))));
			}
			catch(Throwable t)
			{
				//Ignore
				fcImage=new JFileChooser();
			}

			fcImage.setFileFilter(new FileFilter()
			{
				@Override
				public boolean accept(File f)
				{
					if(f.isDirectory())
					{
						return true;
					}

					// Extensions are matched against the lower-cased path, so photo.PNG is
					// accepted while photo.tiff is not.
					String xts[]={"jpg","jpeg","png","gif","bmp"};
					for(String xt:xts)
					{
						if(f.getPath().toLowerCase().endsWith("."+xt))
						{
							return true;
						}
					}
					return false;
				}

				@Override
				public String getDescription()
				{
					return "Images";
				}
			});

			final JButton btnImage=new JButton("Choose Image...");
			btnImage.setName("chooseimage");
			final JFileChooser fFcImage=fcImage;
			
			btnImage.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					if(fFcImage.showOpenDialog(null)==JFileChooser.APPROVE_OPTION)
					{
						try
						{
							// Stores the choice as a canonical file URI, the same form the chooser
							// setup above parses back and getImage can open as a URL.
							taImage.setText(fFcImage.getSelectedFile().getCanonicalFile().toURI().toString());
						}
						catch (IOException e1)
						{
							e1.printStackTrace();
						}
					}
				}
			});

			op.addOption("Choose Image",btnImage);

			tfHost=new JTextField(data.get("host"));
			tfHost.setPreferredSize(new Dimension(200,27));
			op.addOption("Host[:port] ",tfHost);

			tfUser=new JTextField(data.get("user"));
			tfUser.setPreferredSize(new Dimension(200,27));
			op.addOption("Username",tfUser);

			pfPass=new JPasswordField(data.get("pass"));
			pfPass.setPreferredSize(new Dimension(200,27));
			pfPass.setEchoChar('\u2022');
			// Requires askpass to be present in the settings map; the field is disabled when
			// askpass is "true".
			pfPass.setEnabled(!data.get("askpass").equals("true"));
			op.addOption("Password",pfPass);

			cbAskPass=new JCheckBox("Ask for password on connect");
			cbAskPass.setSelected(data.get("askpass").equals("true"));
			final JPasswordField fPfPass=pfPass;
			cbAskPass.addChangeListener(new ChangeListener()
			{
				public void stateChanged(ChangeEvent e)
				{
					// Ticking the box disables and empties the password field; unticking enables
					// it again, still empty.
					fPfPass.setEnabled(!((JCheckBox)e.getSource()).isSelected());
					if(!fPfPass.isEnabled())
					{
						fPfPass.setText("");
					}

				}

			});
			op.addOption("",cbAskPass);

			// Starts with only the stored database name and is editable, so a name can be typed
			// without loading the list.
			cbxDb=new JComboBox(new Object[] {data.get("db")});
			cbxDb.setSelectedItem(data.get("db"));
			cbxDb.setPreferredSize(new Dimension(200,27));
			cbxDb.setEditable(true);

			JButton btnLoadDb=new JButton("Get Database List ...");
			btnLoadDb.setName("getdblist");

			final MysqlDatabaseConnection fDbc=dbc;
			final JComboBox fCbxDb=cbxDb;

			final JTextField fHost=tfHost;
			final JTextField fUser=tfUser;
			final JPasswordField fPass=pfPass;
			final JCheckBox fAskpass=cbAskPass;

			btnLoadDb.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// The boolean result is not checked here.
					dbc.loadDriver();

					String tmpPass="";
					// With askpass ticked the user is prompted on every list load; cancelling
					// returns before the combo is touched.
					if(fAskpass.isSelected())
					{
						tmpPass=fDbc.promptPassword();
						if(tmpPass==null)
						{
							return;
						}
					}
					
					Connection c=null;
					List<Object> rt=new ArrayList<Object>();
					try
					{
						c=DriverManager.getConnection(
								fDbc.composeConnectionString(fHost.getText(),"",tfParams.getText()),
								fDbc.composeConnectionProperties(fUser.getText(),String.copyValueOf(fPass.getPassword()),(fAskpass.isSelected()?"true":"false"),tmpPass)
								);

						Statement st=c.createStatement();
						ResultSet rs=st.executeQuery("show databases;");

						while(rs.next())
						{
							rt.add(rs.getString(1));
						}

						rs.close();
						st.close();
						c.close();
					}
					catch (SQLException e1)
					{
						// Closing the connection also closes its statement and result set.
						try { if(c!=null) c.close(); } catch (SQLException e2) { }
						// On failure the list is emptied, so the earlier selection is lost, and an
						// error form shows the driver message.
						fCbxDb.setModel(new DefaultComboBoxModel(new Object[] { }));
						new MessageForm(null,"Error","Could not load database list.\nMessage: "+e1.getMessage(),MessageForm.MessageFormType.OK,MessageForm.MessageFormIcon.ERROR,null).showParallel();
						return;
					}

					// The new model selects the first returned name, if there is one.
					fCbxDb.setModel(new DefaultComboBoxModel(rt.toArray()));
				}
			});

			op.addOption("",btnLoadDb);
			op.addOption("Database",cbxDb);

			// Created after the list listener above, which reads tfParams only when clicked, by
			// which time it is set.
			tfParams=new JTextField(data.get("params"));
			tfParams.setPreferredSize(new Dimension(200,27));
			op.addOption("Parameters",tfParams);
			op.addOption("","e.g. key1=value1&key2=key2");			
			
			return cmp;
		}
	}

	/**
	 * Maps Java type names, plus the LongString marker, to column types; getTypeMapping hands out
	 * this same map, so callers' changes show up here.
	 */
	protected Map<String,String> typeMap=new HashMap<String,String>();

	/**
	 * Command fragments by key; createtable holds %%tname%% and %%vars%% placeholders for the
	 * caller to fill.
	 */
	protected Map<String,String> cmds=new HashMap<String,String>();

	/**
	 * Der Name der  Datenbankverbindung.
	 */
	protected String name="New MySQL Connection";

	/**
	 * Die Beschreibung der Datenbankverbindung.
	 */
	protected String description="";

	/**
	 * Der Dateiname des Bildes für die Verbindung.
	 */
	protected String imageFilename=ResourceManager.getInstance().getFullPath("png","image.mysql");	

	/**
	 * Optional. MySQL Host name.
	 */
	protected String host="";
	
	/**
	 * Optional. MySQL Database name.
	 */
	protected String db="";
	
	/**
	 * Optional. MySQL User
	 */
	protected String user="";
	
	/**
	 * Optional. MySQL password. Can save this data in plaintext!
	 */
	protected String pass="";
	
	/**
	 * Optional. Ask for password on connect. Defaults to false.
	 */
	protected String askpass="false";
	
	/**
	 * Optional. Additional connection parameters such as encoding etc. Note that the parameters are not URL encoded so ensure it's valid!  
	 */
	protected String params="";

	/**
	 * The temporary password, if askpass is true
	 */
	protected String tmpPass=null;
	
	/**
	 * Fills the type and command maps; each instance gets its own copies.
	 */
	public MysqlDatabaseConnection()
	{
		typeMap.put("int","int");
		typeMap.put("java.lang.Integer","int");
		
		typeMap.put("long","bigint");
		typeMap.put("java.lang.Long","bigint");
		
		// String columns hold at most 500 characters; the LongString key maps to text instead.
		typeMap.put("java.lang.String","varchar(500) UNICODE");
		typeMap.put("LongString","text");
		
		typeMap.put("boolean","bit");
		typeMap.put("java.lang.Boolean","bit");
		
		// A plain "decimal" would be DECIMAL(10,0), with no fraction.
		typeMap.put("java.math.BigDecimal","decimal(31,10)");
		typeMap.put("double","double");
		typeMap.put("java.lang.Double","double");
		typeMap.put("float","float");
		typeMap.put("java.lang.Float","float");
		
		typeMap.put("short","smallint");
		typeMap.put("java.lang.Short","smallint");

		typeMap.put("java.sql.Timestamp","datetime");
		
		// [B is the JVM class name of byte[], so byte arrays become longblob columns.
		typeMap.put("[B", "longblob");

		cmds.put("autoincrement","AUTO_INCREMENT");
		
		cmds.put("createtable","create table if not exists %%tname%%(%%vars%%);");
	}

	/* (non-Javadoc)
	 * @see org.torbelor.core.data.database.DatabaseConnection#configure(java.awt.Window)
	 */
	@Override
	public void configure(Window owner)
	{
		new MysqlConfigurationDialog(this).show(owner);
	}

	/* (non-Javadoc)
	 * @see org.torbelor.core.data.database.DatabaseConnection#supportsAutoGeneratedKeys()
	 */
	@Override
	public boolean supportsAutoGeneratedKeys()
	{
		return true;
	}
	
	/**
	 * Returns a valid connection string.
	 * @param host
	 * @param db
	 * @param params
	 * @return
	 */
	public String composeConnectionString(String host,String db,String params)
	{
		String cs="jdbc:mysql://"+host+"/"+db;
		
		if(params!=null && params.length()>0)
		{
			cs+="?";
			cs+=params;
		}
		
		return cs;
	}
	
	/**
	 * Returns a valid properties object for the drivermanager
	 * @param user
	 * @param pass
	 * @param askpass
	 * @param tmpPass
	 * @return 
	 */
	public static Properties composeConnectionProperties(String user,String pass,String askpass,String tmpPass)
	{
		// Without a user the Properties stay empty and any password is dropped. With askpass
		// "true" only tmpPass is sent, otherwise only pass, and an empty candidate sets no
		// password key; askpass must not be null.
		Properties p=new Properties();
		
		if(user!=null && user.length()>0)
		{
			p.put("user",user);
			
			if(!askpass.equals("true"))
			{
				if(pass!=null && pass.length()>0)
				{
					p.put("password",pass);
				}	
			}
			else
			{
				if(tmpPass!=null && tmpPass.length()>0)
				{
					p.put("password",tmpPass);
				}
			}
			
		}
		
		return p;
	}
	
	/**
	 * Shows a dialog and prompts for the password. Returns null if cancelled.
	 * @return
	 */
	public static String promptPassword()
	{
		JPasswordField passwordField=new JPasswordField(20);
		passwordField.setEchoChar('\u2022');
		
		// OK returns the typed text even when it is empty; Cancel or closing the dialog returns
		// null.
		if(JOptionPane.showConfirmDialog(null,passwordField,"Enter password for connection",JOptionPane.OK_CANCEL_OPTION)==JOptionPane.OK_OPTION)
		{
			return String.valueOf(passwordField.getPassword());	
		}
		else
		{
			return null;
		}
	}
	
	/* (non-Javadoc)
	 * @see org.torbelor.core.data.database.DatabaseConnection#getConnectionString()
	 */
	@Override
	public String getConnectionString()
	{
		// Uses the stored database name, unlike the list loader in the form, which connects
		// without one.
		return composeConnectionString(host,db,params);		
	}

	/* (non-Javadoc)
	 * @see org.torbelor.core.data.database.DatabaseConnection#getConnectionProperties()
	 */
	@Override
	public Properties getConnectionProperties()
	{
		return composeConnectionProperties(user,pass,askpass,tmpPass);
	}
	
	/* (non-Javadoc)
	 * @see org.torbelor.core.data.database.DatabaseConnection#getDescription()
	 */
	@Override
	public String getDescription()
	{
		return description;
	}

	/* (non-Javadoc)
	 * @see org.torbelor.core.data.database.DatabaseConnection#getImage()
	 */
	@Override
	public BufferedImage getImage()
	{
		// Tries the name as a class-path resource first, then as a URL such as the file URI set by
		// the chooser; a name that is neither yields null.
		if(imageFilename==null)
		{
			return null;
		}
		
		URL fn=getClass().getClassLoader().getResource(imageFilename);
		
		if(fn==null)
		{
			try
			{
				fn=new URL(imageFilename);
			}
			catch (MalformedURLException e)
			{
				//Error
				return null;
			}
		}
		
		return ResourceManager.getInstance().getCachedImageRessource(fn);
	}

	/* (non-Javadoc)
	 * @see org.torbelor.core.data.database.DatabaseConnection#getName()
	 */
	@Override
	public String getName()
	{
		return name;
	}

	/* (non-Javadoc)
	 * @see org.torbelor.core.data.database.DatabaseConnection#getTypeMapping()
	 */
	@Override
	public Map<String, String> getTypeMapping()
	{
		return typeMap;
	}

	/* (non-Javadoc)
	 * @see org.torbelor.core.data.database.DatabaseConnection#loadDriver()
	 */
	@Override
	public boolean loadDriver()
	{
		try
		{
			// Any failure, including a missing driver class, is reported as false instead of being
			// thrown.
			Class.forName("com.mysql.cj.jdbc.Driver");
		}
		catch (Throwable e)
		{
			//Error
			return false;
		}

		return true;
	}

	/* (non-Javadoc)
	 * @see org.torbelor.core.data.database.DatabaseConnection#onConnected(java.sql.Connection)
	 */
	@Override
	public boolean onConnected(Connection con)
	{
		//Configure the ClassNameEncoder to be compatible with MySQL
		DefaultClassNameEncoder.getInstance().setMode(DefaultClassNameEncoder.MODE_SHA1);
		
		// Reports success once the encoder mode has been switched.
		return true;
	}

	/* (non-Javadoc)
	 * @see org.torbelor.core.data.database.DatabaseConnection#recover(java.util.Map)
	 */
	@Override
	public void recover(Map<String, String> data)
	{
		// A key missing from data sets its field to null; the form and getConnectionProperties
		// both expect askpass to be present.
		name=data.get("name");
		description=data.get("description");
		imageFilename=data.get("imagefilename");
		
		host=data.get("host");
		db=data.get("db");
		user=data.get("user");
		pass=data.get("pass");
		askpass=data.get("askpass");
		params=data.get("params");
	}

	/* (non-Javadoc)
	 * @see org.torbelor.core.data.database.DatabaseConnection#save()
	 */
	@Override
	public Map<String, String> save()
	{
		// Returns a new map on each call, so editing it changes nothing until it is passed to
		// recover. tmpPass is never included, so a prompted password is not saved.
		Map<String,String> rt=new HashMap<String,String>();

		rt.put("name",name);
		rt.put("description",description);
		rt.put("imagefilename",imageFilename);

		rt.put("host",host);
		rt.put("db",db);
		rt.put("user",user);
		rt.put("pass",pass);
		rt.put("askpass",askpass);
		rt.put("params",params);
		
		return rt;
	}

	/* (non-Javadoc)
	 * @see org.torbelor.core.data.database.DatabaseConnection#getSpecialCommands()
	 */
	@Override
	public Map<String, String> getSpecialCommands()
	{
		return cmds;
	}

	@Override
	public boolean beforeConnect()
	{
		//Prompt password
		if(askpass!=null && askpass.equals("true") && user!=null && user.length()>0)
		{
			tmpPass=promptPassword();
			if(tmpPass==null)
			{
				return false;
			}
		}
		
		return true;
	}
	
	@Override
	public List<String> getTables(Statement st)
	{
		List<String> rt=new ArrayList<String>();
		
		try
		{
			// Table names come from the first column of SHOW TABLES. Any SQLException gives null
			// rather than a partial list, and the statement is left open for the caller.
			ResultSet rs=st.executeQuery("show tables;");

			while(rs.next())
			{
				rt.add(rs.getString(1));
			}	
			
			rs.close();
		}
		catch (SQLException e)
		{
			return null;
		}
		
		return rt;
	}

	@Override
	public Map<String,String> getTableColumns(Statement st,String tname)
	{
		Map<String,String> rt=new HashMap<String,String>();
		
		try
		{
			// Maps each column name to its declared type text, e.g. varchar(500); the table name
			// is inserted as given, and an SQLException yields null.
			ResultSet rs=st.executeQuery("SHOW COLUMNS FROM "+tname);
			
			while(rs.next())
			{
				rt.put(rs.getString("Field"),rs.getString("Type"));
			}
			
			rs.close();
			
			return rt;
		}
		catch (SQLException e)
		{
			return null;
		}
	}
	
	@Override
	public void onClose()
	{
	}

	@Override
	public boolean handleCreateTableException(SQLException e)
	{
		return false;
	}

	@Override
	public Object doAssignmentFixing(Class target,Object obj)
	{
		// The driver reads a datetime column as LocalDateTime.
		if (target == Timestamp.class && obj instanceof LocalDateTime)
			return Timestamp.valueOf((LocalDateTime) obj);
		// Every other value passes through unchanged.
		return obj;
	}
}
