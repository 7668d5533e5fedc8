/*
 * Builds and shows a single dialog for managing persistence connections. It has a list of
 * connection templates taken from PersistenceManager, a list of registered connections backed by a
 * DatabaseConnectionModel, an info panel for the template in focus, and buttons that act on the
 * selected item through PersistenceManager. show() starts a thread that creates the JDisplayDialog
 * and the inner form sheet and then blocks in setFormSheet; isShowing() checks that same thread
 * under a shared lock. Most button actions run on new threads, so their confirmation dialogs and
 * connection work stay off the event dispatch thread. Button states are recomputed from the
 * selection and from PersistenceManager's active and open state. ok() unsubscribes the model
 * before closing the sheet.
 */
package org.torbelor.desktop;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.Caret;
import javax.swing.text.JTextComponent;

import org.torbelor.core.FormSheet;
import org.torbelor.core.JDisplayDialog;
import org.torbelor.core.ResourceManager;
import org.torbelor.core.Shop;
import org.torbelor.core.data.database.DatabaseConnection;
import org.torbelor.core.data.database.DatabaseConnectionTemplate;
import org.torbelor.core.data.database.PersistenceManager;
import org.torbelor.core.events.FormsheetCustomizationListener;
import org.torbelor.desktop.formsheets.MessageForm;
import org.torbelor.desktop.models.DatabaseConnectionModel;

/**
 * Formsheet which is displayed in a JDisplayDialog.<br/>
 * This one displays a prefined layout which lists all connection templates given
 * by SalesPoint and all connection the user configured for his shop.<br/>
 * With this form the user can handle (add, edit, configure, delete) connections,
 * activate connections or initalize data.
 * <p>
 * This class implements the singleton pattern.
 * 
 * @see JDisplayDialog
 * @see FormSheet
 * 
 */
public class DatabaseConnectionForm {

  
  /** Singleton instance */
  private static DatabaseConnectionForm _instance = null;
  
  /** JDisplayDialog instance used to display the formsheet */
  private JDisplayDialog jdd = null;
  
  /** Fomsheet instance */
  private DatabaseConnectionFS dfs = null;

  
  
  /** default constructor (singleton pattern) */
  private DatabaseConnectionForm() {
  }
  
  /** returns the DatabaseConnectionForm singleton instance */
  public static DatabaseConnectionForm getInstance() {
    // The instance is created on the first call, and every later call returns it. Because of that,
    // the showing thread, the lock and the dialog fields are shared by all callers.
    if (_instance == null)
      _instance = new DatabaseConnectionForm();
    return _instance;
  }
  
  /**
   * Calculates the default position and size of the form.
   * 
   * @return Rectangle containing optimal position and size
   */
  private Rectangle calculateDefaultBounds() {
    // Keeps the dialog height at 600 and gives it the screen's aspect ratio, centred. For a
    // 1920x1080 screen: width = 600*1920/1080 = 1066 (integer division, multiply first), x =
    // (1920-1066)/2 = 427, y = (1080-600)/2 = 240.
    Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
    Rectangle rt = new Rectangle();
    rt.height = 600;
    rt.width = rt.height * screen.width/screen.height;
    rt.x = (screen.width - rt.width)/2;
    rt.y = (screen.height - rt.height)/2;
    return rt;
  }
  
  /**
   * Thread, which displays the JDisplayDialog.
   */
  private Thread showing = null;
  
  /** locker object for showing thread */
  private Object lock = new Object();
  
  /**
   * Returns whether the formsheet is displayed or not.
   * 
   * @return true if it is displayed, false otherwise
   */
  public boolean isShowing() {
    // This takes the same lock as show(), so the answer never sees a thread that show() is still
    // in the middle of replacing.
    synchronized (lock) {
      if (showing != null && showing.isAlive()) {
        return true;
      }
      return false;
    }
  }
  
  /**
   * Shows the form.
   * 
   * @see FormSheet
   * @see JDisplayDialog
   */
  public void show() {
    synchronized (lock) {
      // A second call while the form is up returns without effect, so this singleton shows at most
      // one dialog at a time.
      if (showing != null && showing.isAlive()) {
        return;
      }
      // Display runs on its own thread because setFormSheet blocks until the sheet is closed.
      // That blocking is what keeps isAlive() true while the form is shown.
      showing = new Thread("Database Connection Manager") {
        public void run() {
          // The dialog is owned by the shop frame, which may be null.
          jdd = new JDisplayDialog(Shop.getInstance().getShopFrame() == null ? null : Shop.getInstance().getShopFrame());
          // The preferred size is set to match the computed bounds, so the dialog asks for the
          // size it was placed at.
          jdd.setBounds(calculateDefaultBounds());
          jdd.setPreferredSize(jdd.getBounds().getSize());
          // jdd is assigned before the sheet is built, because the sheet's handlers pass jdd as
          // the owner of their message dialogs and of configure(). The constructor also subscribes
          // the connection model.
          dfs = new DatabaseConnectionFS();
          jdd.setVisible(true);
          // The form sheet is closed before being attached; setFormSheet opens it again and
          // returns when it is closed.
          dfs.close();
          try {
            jdd.setFormSheet(dfs);
          } catch (InterruptedException e) {
            // On interruption the stack trace is printed and run() ends, so isShowing() turns
            // false.
            e.printStackTrace();
          }
        }
      };
      showing.start();
    }
  }
  
  /**
   * Our formsheet implementation. This class defines our default layout
   * for handling persistence connections.
   * 
   * @see FormSheet
   */
  @SuppressWarnings("serial")
  private class DatabaseConnectionFS extends FormSheet {

    /**
     * dbcModel is subscribed in getDBComponent and unsubscribed in ok(). The list and the buttons
     * are fields so that updateButtons can reach them after construction.
     */
    DatabaseConnectionModel dbcModel = null;
    JList conList = null;
    JButton btActivate = null;
    JButton btConfig = null;
    JButton btDel = null;
    JButton btClose = null;
    JButton btOpen = null;
    JButton btInit = null;
    /**
     * ipInfo and pInfo are the image and text of the info panel, which setInfoPanelContent
     * rewrites.
     */
    ImagePanel ipInfo = null;
    JTextArea pInfo = null;
    
    /**
     * Constructor which places the internal component. 
     */
    public DatabaseConnectionFS() {
      // setComponent is given the panel from getDBComponent, and that call also fills every field
      // above, so they are non-null once the constructor returns.
      super("Manage Database Connections", null);
      setComponent(getDBComponent());
    }
    
    /**
     * If there are running processes, a warning will occur
     * and the user is asked wheater proceeding or not.
     */
    private boolean checkForGlobalTermination() {
      // Returns true, meaning proceed, when there is no shop or nothing is running. Otherwise a
      // three-way warning decides: ABORT returns false; YES forces global termination and then
      // returns true; NO returns true without stopping anything. It is called only from worker
      // threads, never from the event thread.
      if (Shop.getInstance() != null && Shop.getInstance().checkForRunningProcessesAndUser()) {
        MessageForm.MessageFormResult res = new MessageForm(jdd, "Warning", "You have running processes and/or users logged on to your shop. It is recommended to stop these processes and logoff all users.\nStop processes and logoff users before?", MessageForm.MessageFormType.YES_NO_ABORT, MessageForm.MessageFormIcon.WARNING, "pm.dschange.killall").show();
        if (res == MessageForm.MessageFormResult.ABORT)
          return false;
        if (res == MessageForm.MessageFormResult.YES && Shop.getInstance() != null)
          Shop.getInstance().forceGlobalProcessTermination();
      }
      return true;
    }
    
    /**
     * Replaces the content of the info panel to another one.
     * 
     * @param tpl template whose image and detailed description are shown; ignored if null
     */
    private void setInfoPanelContent(DatabaseConnectionTemplate tpl) {
      // A null template leaves the info panel showing whatever it showed before.
      if (tpl == null)
        return;
      ipInfo.setImage(tpl.getImage());
      pInfo.setText(tpl.getDeatiledDescription());
    }
    
    /**
     * Closes the form and uninstall the model.
     */
    public void ok() {
      // The model is unsubscribed before the sheet closes, ending its link to PersistenceManager.
      if (dbcModel != null)
        dbcModel.unsubscribe();
      close();
    }
    
    /**
     * Updates all buttons instances.
     */
    private void updateButtons() {
      // Enables buttons from the selection. With nothing selected, all six are off. Example: if
      // the selected connection is the active one (reference equality) and it is open, Delete,
      // Configure, Initialize and Close are on, and Activate and Open are off. For a non-active
      // selection, only Delete, Configure and Activate are on.
      DatabaseConnection dbc = (DatabaseConnection) conList.getSelectedValue();
      if (dbc == null) {
        btActivate.setEnabled(false);
        btConfig.setEnabled(false);
        btDel.setEnabled(false);
        btClose.setEnabled(false);
        btOpen.setEnabled(false);
        btInit.setEnabled(false);
        return;
      }
      btDel.setEnabled(true);
      btConfig.setEnabled(true);
      // Compares with ==, so only the very object held by PersistenceManager counts as active, not
      // an equal copy.
      if (dbc == PersistenceManager.getInstance().getDatabaseConnection()) {
        btActivate.setEnabled(false);
        btInit.setEnabled(true);
        if (PersistenceManager.getInstance().isOpen()) {
          btClose.setEnabled(true);
          btOpen.setEnabled(false);
        } else {
          btClose.setEnabled(false);
          btOpen.setEnabled(true);
        }
      } else {
        btActivate.setEnabled(true);
        btClose.setEnabled(false);
        btOpen.setEnabled(false);
        btInit.setEnabled(false);
      }
    }
    
    /**
     * Lays out a four-row grid: labels, then the two lists, then the two button panels, then the
     * info panel spanning both columns. It also wires every renderer, listener and button action.
     * The same GridBagConstraints object is reused, so each value stays in force until it is
     * reassigned.
     */
    private JComponent getDBComponent() {
      
      // prepare
      JPanel cmp = new JPanel();
      JPanel left = new JPanel();
      JPanel right = new JPanel();
      JLabel lLeft = new JLabel("Connection Templates");
      JLabel lRight = new JLabel("Registered Connections");
      JPanel oLeft = new JPanel();
      JPanel oRight = new JPanel();
      // The info panel is set non-opaque, so Swing does not clear it; this override fills it with
      // its background colour instead. That colour has alpha 150 of 255, so what lies behind shows
      // through.
      JPanel info = new JPanel() {
        protected void paintComponent(Graphics g) {
          Color old = g.getColor();
          g.setColor(getBackground());
          g.fillRect(0, 0, getSize().width, getSize().height);
          g.setColor(old);
        }
      };
      ipInfo = new ImagePanel();
      pInfo = new JTextArea();
      
      
      // layout
      GridBagLayout grid = new GridBagLayout();
      cmp.setLayout(grid);
      GridBagConstraints ctr = new GridBagConstraints();
      ctr.gridx = 0;
      ctr.gridy = 0;
      ctr.insets = new Insets(5, 10, 0, 5);
      ctr.gridwidth = 1;
      ctr.gridheight = 1;
      ctr.weightx = 0.0;
      ctr.fill = GridBagConstraints.BOTH;
      cmp.add(lLeft, ctr);
      ctr.gridx++;
      ctr.insets = new Insets(5, 5, 0, 10);
      ctr.gridwidth = 1;
      cmp.add(lRight, ctr);
      ctr.insets = new Insets(5, 10, 0, 5);
      ctr.gridx = 0;
      ctr.gridy++;
      ctr.gridwidth = 1;
      // weighty 1 stays set for the right list too, so both lists take all extra height. The
      // 0.8/0.2 weightx splits extra width between templates and connections.
      ctr.weighty = 1;
      ctr.weightx = 0.8f;
      cmp.add(left, ctr);
      ctr.insets = new Insets(5, 5, 0, 10);
      ctr.gridwidth = 1;
      ctr.gridx++;
      ctr.weightx = 0.2f;
      cmp.add(right, ctr);
      ctr.insets = new Insets(0, 10, 0, 5);
      ctr.gridx = 0;
      ctr.gridy++;
      // These weights are reset so the button row and the info row keep their preferred heights.
      ctr.weighty = 0;
      ctr.gridwidth = 1;
      ctr.weightx = 0;
      cmp.add(oLeft, ctr);
      ctr.insets = new Insets(0, 5, 0, 10);
      ctr.gridwidth = 1;
      ctr.gridx++;
      cmp.add(oRight, ctr);
      ctr.insets = new Insets(0, 0, 0, 0);
      ctr.gridx = 0;
      ctr.gridy++;
      ctr.gridwidth = 2;
      ctr.fill = GridBagConstraints.BOTH;
      cmp.add(info, ctr);
      
      
      // infoPanel
      info.setLayout(new GridBagLayout());
      info.setOpaque(false);
      info.setBackground(new Color(51, 84, 111, 150));
      info.setBorder(BorderFactory.createEmptyBorder());
      ctr = new GridBagConstraints();
      ctr.gridx = 0;
      ctr.gridy = 0;
      ctr.gridwidth = 1;
      ctr.gridheight = 1;
      ctr.insets = new Insets(5, 5, 5, 5);
      // The minimum size is set equal to the preferred size, so GridBagLayout keeps the image at
      // 100x100 instead of collapsing it when space is short.
      ipInfo.setPreferredSize(new Dimension(100, 100));
      ipInfo.setMinimumSize(ipInfo.getPreferredSize());
      info.add(ipInfo, ctr);
      ctr.gridx++;
      ctr.weightx = 1;
      ctr.fill = GridBagConstraints.BOTH;
      // A fully transparent background, together with setOpaque(false), lets the translucent info
      // background show behind the text.
      pInfo.setBackground(new Color(0, 0, 0, 0));
      pInfo.setOpaque(false);
      pInfo.setWrapStyleWord(true);
      pInfo.setEditable(false);
      pInfo.setLineWrap(true);
      pInfo.setBorder(BorderFactory.createEmptyBorder());
      pInfo.setForeground(Color.white);
      // This caret does nothing. It never paints, its dot and mark stay at 0, and selection is
      // reported invisible, so the read-only description shows no caret or highlight. setBlinkRate
      // is ignored, and getBlinkRate always reports 10000.
      pInfo.setCaret(new Caret() {
        @Override public void install(JTextComponent c) {}
        @Override public void deinstall(JTextComponent c) {}
        @Override public void paint(Graphics g) {}
        @Override public void addChangeListener(ChangeListener l) {}
        @Override public void removeChangeListener(ChangeListener l) {}
        @Override public boolean isVisible() { return false; }
        @Override public void setVisible(boolean v) {}
        @Override public boolean isSelectionVisible() { return false; }
        @Override public void setSelectionVisible(boolean v) {}
        @Override public Point getMagicCaretPosition() { return new Point(0, 0); }
        @Override public void setBlinkRate(int rate) {}
        @Override public int getBlinkRate() { return 10000; }
        @Override public int getDot() { return 0; }
        @Override public int getMark() { return 0; }
        @Override public void setDot(int dot) {}
        @Override public void moveDot(int dot) {}
        @Override public void setMagicCaretPosition(Point p) {}
      });
      // The scroll pane and its viewport are made non-opaque with empty borders, so scrolled text
      // sits directly on the info panel's background.
      JScrollPane jspi = new JScrollPane(pInfo);
      jspi.setBorder(BorderFactory.createEmptyBorder());
      jspi.setViewportBorder(BorderFactory.createEmptyBorder());
      jspi.getViewport().setOpaque(false);
      jspi.setOpaque(false);
      info.add(jspi, ctr);
      
      
      // style
      lLeft.setFont(new Font(null, Font.PLAIN, 14));
      lRight.setFont(new Font(null, Font.PLAIN, 14));
      oLeft.setOpaque(false);
      oRight.setOpaque(false);
      left.setOpaque(false);
      right.setOpaque(false);
      
      
      // left controls
      final JList ctList= new JList(PersistenceManager.getInstance().getConnectionTemplates().toArray());
      ctList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      
      
      // custom renderer
      ctList.setCellRenderer(new ListCellRenderer() {
        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
          // Any value that is not a template renders as an empty panel.
          if (!(value instanceof DatabaseConnectionTemplate)) {
            return new JPanel();
          }
          final boolean fIsSelected = isSelected;
          DatabaseConnectionTemplate dbct = (DatabaseConnectionTemplate) value;
          // isFirst and isLast shift the cell border so that adjacent cells share one separator
          // line.
          final boolean isLast = index == list.getModel().getSize()-1;
          final boolean isFirst = index == 0;
          JPanel rt = new JPanel() {
            protected void paintComponent(Graphics g) {
              super.paintComponent(g);
              ((Graphics2D) g).setRenderingHint(
                  RenderingHints.KEY_ANTIALIASING,
                  RenderingHints.VALUE_ANTIALIAS_ON);
              ((Graphics2D) g).setRenderingHint(
                  RenderingHints.KEY_TEXT_ANTIALIASING,
                  RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
              Dimension dim = getPreferredSize();
              if (fIsSelected) {
                BufferedImage bgr = ResourceManager.getInstance().getStandardResource(ResourceManager.StandardResource.DBM_BACKGROUND_HIGHLIGHT);
                if (bgr != null) {
                  // The background image is scaled to fill the whole cell. The highlight image is
                  // used for the selected row and the plain one otherwise, and nothing is drawn if
                  // the resource is missing.
                  g.drawImage(bgr, 0, 0, dim.width, dim.height, 0, 0, bgr.getWidth()-1, bgr.getHeight()-1, null);
                }
              } else {
                BufferedImage bgr = ResourceManager.getInstance().getStandardResource(ResourceManager.StandardResource.DBM_BACKGROUND);
                if (bgr != null) {
                  g.drawImage(bgr, 0, 0, dim.width, dim.height, 0, 0, bgr.getWidth()-1, bgr.getHeight()-1, null);
                }
              }
              g.setColor(Color.white);
              
              g.setColor(Color.darkGray);
              // The rectangle starts at x = -1 and is width+1 wide, so its side edges fall outside
              // the cell. For a 300x70 middle cell it is (-1,0,301,70): the top line at y=0 shows,
              // and the bottom line at y=70 is clipped. The first cell starts at y=-1, which hides
              // its top line. The last cell is 69 high, so its bottom line shows at y=69.
              g.drawRect(-1, isFirst ? -1 : 0, dim.width+1, dim.height + (isLast ? -1 : 0) + (isFirst ? 1 : 0));
              
            }
          };
          // Each cell is as wide as the list and a fixed 70 pixels high. With a null layout, every
          // child is placed by the absolute bounds set below.
          Dimension dim = list.getSize();
          Dimension mydim = new Dimension(dim.width, 70);
          rt.setPreferredSize(mydim);
          rt.setLayout(null);
          ImagePanel imgp = new ImagePanel();
          // The icon is a 68x68 square inset by one pixel, so it fits inside the 70-pixel row.
          imgp.setBounds(1, 1, mydim.height-2, mydim.height-2);
          imgp.setImage(dbct.getImage());
          rt.add(imgp);
          JLabel lName = new JLabel(dbct.getName());
          // The text starts at x = 70 + 10 = 80 and leaves 10 pixels on the right. With a 300-wide
          // list, the name is 210 wide.
          lName.setBounds(mydim.height + 10,
                          7,
                          mydim.width - 10 - 10 - mydim.height,
                          20);
          lName.setFont(new Font(null, Font.BOLD, 16));
          lName.setForeground(isSelected ? Color.white : Color.black);
          rt.add(lName);
          JTextArea taDesc = new JTextArea(dbct.getDescription());
          taDesc.setEditable(false);
          taDesc.setOpaque(false);
          taDesc.setBorder(BorderFactory.createEmptyBorder());
          taDesc.setLineWrap(true);
          taDesc.setWrapStyleWord(true);
          taDesc.setBackground(new Color(0,0,0,0));
          // The description starts at y=34 and is 70 - 5 - 34 = 31 pixels high, leaving 5 pixels
          // of margin at the bottom of the cell.
          taDesc.setBounds(mydim.height + 10,
                           34,
                           mydim.width - 10 - 10 - mydim.height,
                           mydim.height - 5 - 34);
          taDesc.setFont(new Font(null, Font.PLAIN, 12));
          taDesc.setForeground(isSelected ? Color.white : Color.black);
          rt.add(taDesc);
          return rt;
        }
      });
      
      
      // doubleclick listener
      ctList.addMouseListener(new MouseListener() {
        public void mouseClicked(MouseEvent e) {
          // A double click registers a new instance of the selected template, the same effect as
          // the Create Connection button; like that button, it skips a null instance.
          if (e.getClickCount() == 2) {
            DatabaseConnectionTemplate dbct = (DatabaseConnectionTemplate) ctList.getSelectedValue();
            if (dbct == null) {
              return;
            } else {
              DatabaseConnection nCon = dbct.newInstance();
              if (nCon != null)
                PersistenceManager.getInstance().registerConnection(nCon);
            }
          }
        }
        public void mouseEntered(MouseEvent e) {}
        public void mouseExited(MouseEvent e) {}
        public void mousePressed(MouseEvent e) {}
        public void mouseReleased(MouseEvent e) {}
      });
      
      
      // bind JScrollPane
      JDefaultScrollPane jscLeft = new JDefaultScrollPane(ctList, Color.white, 0, 0, 0, 0);
      jscLeft.initializeBackground();
      jscLeft.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
      left.setLayout(new BorderLayout());
      left.add(jscLeft, BorderLayout.CENTER);
      
      // right controls
      dbcModel = new DatabaseConnectionModel();
      // Subscribing here pairs with the unsubscribe in ok(), so the model stays subscribed only
      // while the sheet is built and not yet closed with OK.
      dbcModel.subscribe();
      // updateButtons runs after every repaint of the list, not only on selection changes. A
      // change of the active connection or its open state is therefore reflected in the buttons
      // the next time the list paints.
      conList = new JList(dbcModel) {
        protected void paintComponent(Graphics g) {
          super.paintComponent(g);
          updateButtons();
        }
      };
      conList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      conList.setCellRenderer(new ListCellRenderer() {
        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
          if (!(value instanceof DatabaseConnection)) {
            return new JPanel();
          }
          final boolean fIsSelected = isSelected;
          DatabaseConnection dbct = (DatabaseConnection) value;
          final boolean isLast = index == list.getModel().getSize()-1;
          final boolean isFirst = index == 0;
          JPanel rt = new JPanel() {
            protected void paintComponent(Graphics g) {
              super.paintComponent(g);
              ((Graphics2D) g).setRenderingHint(
                  RenderingHints.KEY_ANTIALIASING,
                  RenderingHints.VALUE_ANTIALIAS_ON);
              ((Graphics2D) g).setRenderingHint(
                  RenderingHints.KEY_TEXT_ANTIALIASING,
                  RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
              Dimension dim = getPreferredSize();
              if (fIsSelected) {
                BufferedImage bgr = ResourceManager.getInstance().getStandardResource(ResourceManager.StandardResource.DBM_BACKGROUND_HIGHLIGHT);
                if (bgr != null) {
                  g.drawImage(bgr, 0, 0, dim.width, dim.height, 0, 0, bgr.getWidth()-1, bgr.getHeight()-1, null);
                }
              } else {
                BufferedImage bgr = ResourceManager.getInstance().getStandardResource(ResourceManager.StandardResource.DBM_BACKGROUND);
                if (bgr != null) {
                  g.drawImage(bgr, 0, 0, dim.width, dim.height, 0, 0, bgr.getWidth()-1, bgr.getHeight()-1, null);
                }
              }
              
              g.setColor(Color.darkGray);
              g.drawRect(-1, isFirst ? -1 : 0, dim.width+1, dim.height + (isLast ? -1 : 0) + (isFirst ? 1 : 0));
              
            }
          };
          Dimension dim = list.getSize();
          Dimension mydim = new Dimension(dim.width, 70);
          rt.setPreferredSize(mydim);
          rt.setLayout(null);
          ImagePanel imgp = new ImagePanel();
          imgp.setBounds(1, 1, mydim.height-2, mydim.height-2);
          imgp.setImage(dbct.getImage());
          rt.add(imgp);
          JLabel lName = new JLabel(dbct.getName());
          lName.setBounds(mydim.height + 10,
                          7,
                          mydim.width - 10 - 10 - mydim.height,
                          20);
          lName.setFont(new Font(null, Font.BOLD, 16));
          lName.setForeground(isSelected ? Color.white : Color.black);
          rt.add(lName);
          JTextArea taDesc = new JTextArea(dbct.getDescription());
          taDesc.setEditable(false);
          taDesc.setOpaque(false);
          taDesc.setBorder(BorderFactory.createEmptyBorder());
          // Unlike the template cells, connection descriptions do not wrap, so the description
          // takes a single line above the state row.
          taDesc.setLineWrap(false);
          taDesc.setWrapStyleWord(true);
          taDesc.setBackground(new Color(0,0,0,0));
          taDesc.setBounds(mydim.height + 10,
                           34,
                           mydim.width - 10 - 10 - mydim.height,
                           mydim.height - 5 - 34);
          taDesc.setFont(new Font(null, Font.PLAIN, 12));
          taDesc.setForeground(isSelected ? Color.white : Color.black);
          rt.add(taDesc);
          // The state row puts the "State:" label at x=80, 40 wide, and its value right after it
          // at x=120.
          JLabel lstate = new JLabel("State:");
          lstate.setBounds(mydim.height + 10,
              48,
              40,
              20);
          lstate.setFont(new Font(null, Font.PLAIN, 12));
          lstate.setForeground(isSelected ? Color.white : Color.black);
          rt.add(lstate);
          JLabel lstateV = new JLabel();
          lstateV.setBounds(mydim.height + 10 + 40,
              48,
              100,
              20);
          lstateV.setFont(new Font(null, Font.PLAIN, 12));
          // There are three states. The active connection shows "opened" or "active", depending on
          // PersistenceManager.isOpen(). Every other connection shows "not active", because the
          // open flag describes only the active connection. Selected rows draw all text in white.
          boolean isAc = PersistenceManager.getInstance().getDatabaseConnection() == dbct;
          boolean isOpen = PersistenceManager.getInstance().isOpen();
          if (isAc) {
            if (isOpen) {
              lstateV.setText("opened");
              lstateV.setForeground(isSelected ? Color.white : new Color(0, 127, 70));
            } else {
              lstateV.setText("active");
              lstateV.setForeground(isSelected ? Color.white : new Color(127, 70, 0));
            }
          } else {
            lstateV.setText("not active");
            lstateV.setForeground(isSelected ? Color.white : new Color(128, 0, 0));
          }
          rt.add(lstateV);
          return rt;
        }
      });
      // bind JScrollPane
      JDefaultScrollPane jscRight = new JDefaultScrollPane(conList, Color.white, 0, 0, 0, 0);
      jscRight.initializeBackground();
      jscRight.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
      right.setLayout(new BorderLayout());
      right.add(jscRight, BorderLayout.CENTER);
      
      
      // others
      JButton btRespwan = new JButton("Create Connection");
      btRespwan.setName("createconnection");
      btRespwan.setEnabled(false);
      btRespwan.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          DatabaseConnectionTemplate dbct = (DatabaseConnectionTemplate) ctList.getSelectedValue();
          if (dbct == null)
            return;
          // Clicking with a template selected creates an instance and registers it; if
          // newInstance() yields null, nothing is registered.
          DatabaseConnection nCon = dbct.newInstance();
          if (nCon == null)
            return;
          
            PersistenceManager.getInstance().registerConnection(nCon);
          }
        });
      oLeft.add(btRespwan);
      
      btConfig = new JButton("Configure");
      btConfig.setName("configure");
      btConfig.setEnabled(false);
      btConfig.addActionListener(new ActionListener() {  
        @Override
        public void actionPerformed(ActionEvent e) {
          // aktuelle Verbindung abfragen und evtl. hiervon Reconfigure in Thread starten.
          final DatabaseConnection dbc = (DatabaseConnection) conList.getSelectedValue();
          if (dbc == null)
            return;
          // Configuration runs on its own thread with jdd as the owner of any dialog it opens. All
          // connections are saved only after configure() returns.
          new Thread("DBM Configure Dispatcher: "+dbc.getName()) {
            public void run() {
              dbc.configure(jdd);
              PersistenceManager.getInstance().saveConnections();
            };
          }.start();
        }
      });
      oRight.add(btConfig);
      
      btDel = new JButton("Delete");
      btDel.setName("delete");
      btDel.setEnabled(false);
      btDel.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          final DatabaseConnection dbc = (DatabaseConnection) conList.getSelectedValue();
          if (dbc == null)
            return;
          // The confirmation runs on a worker thread, and only a YES answer unregisters the
          // connection.
          new Thread("DBM Delete Action Dispatcher") {
            public void run() {
              if (new MessageForm(jdd, "Delete "+dbc.getName()+" ?", "Sure, you want to delete this Connection?", MessageForm.MessageFormType.YES_NO, MessageForm.MessageFormIcon.QUESTION, null).show() != MessageForm.MessageFormResult.YES)
                return;
              PersistenceManager.getInstance().unregisterConnection(dbc);
            }
          }.start();
        }
      });
      oRight.add(btDel);
      
      btActivate = new JButton("Activate");
      btActivate.setName("activate");
      btActivate.setEnabled(false);
      btActivate.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          final DatabaseConnection dbc = (DatabaseConnection) conList.getSelectedValue();
          if (dbc == null)
            return;
          // Switching is skipped when the user aborts the running-process warning. NO or YES both
          // lead to setDatabaseConnection.
          new Thread("DBM: change dbc dispatcher") {
            public void run() {
              if (!checkForGlobalTermination())
                return;
              PersistenceManager.getInstance().setDatabaseConnection(dbc);
            }
          }.start();
        }
      });
      oRight.add(btActivate);
      
      btClose = new JButton("Close");
      btClose.setName("close");
      btClose.setEnabled(false);
      btClose.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          final DatabaseConnection dbc = (DatabaseConnection) conList.getSelectedValue();
          if (dbc == null)
            return;
          // Unlike the other actions, this one runs on the event thread. It closes
          // PersistenceManager's current connection; the selection is checked only for null, and
          // updateButtons enables this button only when the selected connection is the active,
          // open one.
          PersistenceManager.getInstance().close();
        }
      });
      oRight.add(btClose);
      
      btOpen = new JButton("Open");
      btOpen.setName("open");
      btOpen.setEnabled(false);
      btOpen.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          final DatabaseConnection dbc = (DatabaseConnection) conList.getSelectedValue();
          if (dbc == null)
            return;
          new Thread("DBM: open disptacher") {
            public void run() {
              // forceOpen acts on PersistenceManager's current connection. updateButtons enables
              // Open only when the selection is that connection and it is closed.
              PersistenceManager.getInstance().forceOpen();
            }
          }.start();
        }
      });
      oRight.add(btOpen);
      
      btInit = new JButton("Initialize Data");
      btInit.setName("initdata");
      btInit.setEnabled(false);
      btInit.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          final DatabaseConnection dbc = (DatabaseConnection) conList.getSelectedValue();
          if (dbc == null)
            return;
          new Thread("DBM Initialize Data dispatcher") {
            public void run() {
              // The steps run in order: the running-process check, then a confirmation naming the
              // connection, then clearDatabase before initalizeData. Declining either dialog
              // leaves the data untouched.
              if (!checkForGlobalTermination())
                return;
              if (new MessageForm(jdd, "Initalize Data", "This action will clear all tables in "+dbc.getName()+"\nContinue?", MessageForm.MessageFormType.YES_NO, MessageForm.MessageFormIcon.WARNING, null).show() == MessageForm.MessageFormResult.YES) {
                PersistenceManager.getInstance().clearDatabase();
                PersistenceManager.getInstance().initalizeData();
              }
            }
          }.start();
        }
      });
      oRight.add(btInit);
      
      // selection listener
      ctList.addListSelectionListener(new ListSelectionListener() {
        // Deselecting disables Create Connection but keeps the last info text. Selecting a
        // template enables the button and shows that template's details.
        public void valueChanged(ListSelectionEvent e) {
          DatabaseConnectionTemplate dbct = (DatabaseConnectionTemplate) ctList.getSelectedValue();
          if (dbct == null) {
            btRespwan.setEnabled(false);
          } else {
            btRespwan.setEnabled(true);
            setInfoPanelContent(dbct);
          }
        }
      });
      ctList.addMouseMotionListener(new MouseAdapter() {
        // Hovering updates the info panel with the template under the pointer, so details can be
        // previewed without changing the selection.
        public void mouseMoved(MouseEvent me) {
          Point p = new Point(me.getX(), me.getY());
          setInfoPanelContent((DatabaseConnectionTemplate)ctList.getModel().getElementAt(ctList.locationToIndex(p)));
        }
      });
      // Selection changes refresh the buttons at once, in addition to the refresh done on every
      // repaint.
      conList.addListSelectionListener(new ListSelectionListener() {
        public void valueChanged(ListSelectionEvent e) {
          updateButtons();
        }
      });
      conList.addMouseListener(new MouseListener() {
        public void mouseClicked(MouseEvent e) {
          if (e.getClickCount() == 2) {
            final DatabaseConnection dbc = (DatabaseConnection) conList.getSelectedValue();
            if (dbc == null)
              return;
            // A double click on the active connection does nothing. On any other connection it
            // starts the same guarded switch as the Activate button.
            if (dbc != PersistenceManager.getInstance().getDatabaseConnection()) {
              SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                  new Thread("DBM: swtich connection dispatcher") {
                    public void run() {
                      if (!checkForGlobalTermination())
                        return;
                      PersistenceManager.getInstance().setDatabaseConnection(dbc);
                    }
                  }.start();
                }
              });
            }
          }
        }
        public void mouseEntered(MouseEvent e) {}
        public void mouseExited(MouseEvent e) {}
        public void mousePressed(MouseEvent e) {}
        public void mouseReleased(MouseEvent e) {}
      });
      
      setButtonbarPosition(40);
      setFormsheetCustomizationListener(new FormsheetCustomizationListener() {

        public void paintComponentsBackground(Graphics2D g, JComponent c) {}
        public void paintButtonBarBackground(Graphics2D g, JComponent c) {}
        
        // The bar gets two rows: a filler in row 0 with weighty 1 takes all extra height, and the
        // one-cell panel bbp in row 1 keeps its preferred size. bbp is returned, so whatever is
        // placed in it sits at the bottom of the bar.
        public JPanel setupButtonBar(JPanel bb) {
          bb.setLayout(new GridBagLayout());
          GridBagConstraints ctr = new GridBagConstraints();
          JPanel bbp = new JPanel();
          bbp.setLayout(new GridLayout(1, 1));
          bbp.setOpaque(false);
          JPanel bbfix = new JPanel();
          bbfix.setOpaque(false);
          ctr.weighty = 1.0;
          ctr.gridwidth = 1;
          ctr.gridx = 0;
          ctr.gridy = 0;
          ctr.fill = GridBagConstraints.BOTH;
          ctr.insets = new Insets(0, 3, 5, 3);
          bb.add(bbfix, ctr);
          ctr.weighty = 0.0;
          ctr.gridx = 0;
          ctr.gridy = 1;
          ctr.fill = GridBagConstraints.NONE;
          bb.add(bbp, ctr);
          // Validation is queued on the event thread, so it runs after the current layout setup
          // has finished.
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              bb.validate();
            }
          });
          return bbp;
        }
      });
      // Only OK stays in the button bar; the buttons for the connections are the ones added to
      // oLeft and oRight above.
      removeButton(BTNID_CANCEL);
      
      // The assembled panel is validated later on the event thread, after getDBComponent has
      // returned it and setComponent has attached it.
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          cmp.validate();
        }
      });
      return cmp;
    }
    
  };
  
}
