package org.torbelor.desktop;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.Timer;
import javax.swing.plaf.basic.BasicButtonUI;

import org.torbelor.core.ResourceManager;
import org.torbelor.desktop.formsheets.MessageForm;

/**
 * Usage : Create instance
 * <p>
 * <code>Hint hint = new Hint(icon,"Title","Message text");</code>
 * <p>
 * then add it to a JPanel having a border layout, eg your parent container
 * <p>
 * <code>overlay.add(hint,BorderLayout.SOUTH);</code> // shows up at the bottom
 * <code>overlay.add(hint,BorderLayout.NORTH);</code> // ... at the top
 * <code>overlay.add(hint,BorderLayout.EAST);</code> // ... in the right
 * <code>overlay.add(hint,BorderLayout.WEST);</code> // ... in the left
 * <p>
 * when placing the hint in the centre of the border layout, choose it's size
 * properly. 
 */
public class Hint extends JPanel {
	
	private MessageForm.MessageFormIcon messageFormIcon = null;
	private String messageTitle = null;
	private String message = null;
	private ImagePanel iconPanel = null;
	private JTextPane titlePane = null;
	private JTextPane messagePane = null;
	private JButton closeButton = null;
	private Timer closeTimer = null;
	private boolean showOpaque = false;
	
	/**
	 * Creates a <code>Hint</code> with a title and a tip message
	 * It will not automatically close itself. 
	 * @param icon The icon to be shown
	 * @param title The title
	 * @param message The message
	 */
	public Hint(MessageForm.MessageFormIcon icon,String title,String message) {
		this(icon,title,message,0);
	}
	
	/**
	 * Creates a <code>Hint</code> with a title and a tip message 
	 * @param icon The icon to be shown
	 * @param title The title
	 * @param message The message
	 * @param autoclose When greater than 0, specifies the number of milliseconds for the hint to close itself. 
	 */
	public Hint(MessageForm.MessageFormIcon icon,String title,String message,int autoclose) {
		this.messageFormIcon = icon;
		this.messageTitle = title;
		this.message = message;
		initialze();
		// With autoclose 0 or less no timer exists, so startCloseTimer and the hover handling do
		// nothing and the hint stays until clicked.
		if (autoclose > 0) {
			closeTimer = new Timer(autoclose,new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Closing through doClick runs the same listener as a user click, which also
					// stops the timer.
					if (closeButton != null) closeButton.doClick();
				}
			});
			closeTimer.setInitialDelay(autoclose);
		
		}
	}
	
	/**
	 * Manually start the auto-close timer. It will stop itself on mouse hover event, 
	 * and start again when the mouse leaves. 
	 */
	public void startCloseTimer() {
		// The constructor never starts the timer, so without this call the hint does not close by
		// itself.
		if (closeTimer != null) closeTimer.start();
	}
	
	private void initialze() {
		setOpaque(false);
		setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
		setLayout(new GridBagLayout());
		
		// The icon is painted into an ARGB image so ImagePanel can scale it, and fade width 0
		// leaves its edges unfaded.
		Icon icon = MessageForm.getIcon(messageFormIcon);
		BufferedImage img = new BufferedImage(icon.getIconWidth(),icon.getIconHeight(),BufferedImage.TYPE_INT_ARGB);
		img = ResourceManager.optimizeImage(img, true);
		Graphics2D g = img.createGraphics();
		icon.paintIcon(null,g,0,0);
		g.dispose();
		iconPanel = new ImagePanel(0);
		iconPanel.setImage(img);
		iconPanel.setPreferredSize(new Dimension(30,30));
		iconPanel.setMinimumSize(new Dimension(30,30));
		
		titlePane = new JTextPane();
		titlePane.setBorder(BorderFactory.createEmptyBorder());
		titlePane.setOpaque(false);
		titlePane.setBackground(new Color(0,0,0,0));
		titlePane.setText(messageTitle);
		titlePane.setFont(new Font(null,Font.BOLD,12));
		titlePane.setEditable(false);
		
		messagePane = new JTextPane();
		messagePane.setBorder(BorderFactory.createEmptyBorder());
		messagePane.setOpaque(false);
		messagePane.setBackground(new Color(0,0,0,0));
		messagePane.setText(message);
		messagePane.setFont(new Font(null,Font.PLAIN,11));
		messagePane.setEditable(false);
		
		closeButton = new CloseButton(14);
		closeButton.setMinimumSize(new Dimension(14,14));
		closeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (closeTimer != null) closeTimer.stop();
				if (getParent() == null) return;
				
				Container parent = getParent();
				parent.remove(Hint.this);
				parent.revalidate();
				parent.repaint();
			}
		});
		
		// The same constraints object is reused, so every field set for one child carries over to
		// the next, and the order of the four add calls matters. The icon is at column 0 over both
		// rows, the title at column 1 and the close button at column 2. The message sits in row 1
		// across columns 1 and 2.
		GridBagConstraints constraints = new GridBagConstraints();
		
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.gridheight = 2;
		constraints.weighty = 1.0d;
		constraints.weightx = 0.0d;
		constraints.insets = new Insets(10,5,15,5);
		add(iconPanel,constraints);
		
		constraints.gridx += 2;
		constraints.weighty = 0.0d;
		constraints.weightx = 0.0d;
		constraints.gridheight = 1;
		constraints.anchor = GridBagConstraints.NORTHEAST;
		constraints.insets = new Insets(2,2,2,2);
		add(closeButton,constraints);
		
		constraints.gridx--;
		constraints.weightx = 1.0d;
		constraints.weighty = 0.0d;
		constraints.anchor = GridBagConstraints.NORTHWEST;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		add(titlePane,constraints);
		
		constraints.gridy++;
		constraints.gridwidth = 2;
		constraints.weighty = 1.0d;
		add(messagePane,constraints);
		
		addMouseListener(new MouseAdapter() {
			public void mouseEntered(MouseEvent e) {
				showOpaque = true;
				repaint();
				if (closeTimer != null) closeTimer.stop();
			}
			public void mouseExited(MouseEvent e) {
				// Swing also reports an exit when the pointer moves onto a child such as the title
				// pane or close button. Exits whose point lies strictly inside the bounds are
				// ignored, so with width 200 an exit at x 100 keeps the hint opaque and the timer
				// stopped, while x 0 or 199 counts as leaving.
				if (e.getPoint().x > 0 && e.getPoint().x < getWidth() - 1 && e.getPoint().y > 0 && e.getPoint().y < getHeight() - 1) return;
				showOpaque = false;
				repaint();
				// restart begins the full delay again, so the hint closes autoclose milliseconds
				// after the pointer leaves.
				if (closeTimer != null) closeTimer.restart();
			}
		});
	}
	
	protected void paintComponent(Graphics g) {
		Graphics2D g2d = (Graphics2D) g;
		Color oldColor = g2d.getColor();
		// The hint is drawn at 85 percent opacity until the pointer enters, then fully opaque.
		if (!showOpaque) 
			g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.85f));
		else
			g2d.setComposite(AlphaComposite.SrcOver);
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setPaint(new GradientPaint(0.0f, 0.0f, Color.white, 0.0f, getHeight(), new Color(228,229,240))); 
		g2d.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 7, 7);
		g2d.setColor(new Color(118,118,118));
		g2d.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 7, 7);
		g2d.setColor(oldColor);
	}
	
	/**
	 * A small close button drawn as a cross.
	 */
	private class CloseButton extends JButton {
		public CloseButton(int size) {
			super();
			setPreferredSize(new Dimension(size,size));
			setUI(new BasicButtonUI());
			setContentAreaFilled(false); 
			setFocusable(false);
			setBorder(BorderFactory.createEtchedBorder());
			setBorderPainted(false);
			setRolloverEnabled(true);
			setName("closebutton");
		}
		
		/**
		 * Left empty so a look-and-feel change cannot replace the BasicButtonUI set in the
		 * constructor.
		 */
		public void updateUI() {
			// keeps the UI set in the constructor
		}
		
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			
			// Works on a copy so the translation and stroke do not leak into the caller's
			// graphics. The copy is disposed at the end.
			Graphics2D g2d = (Graphics2D) g.create();
			if (getModel().isPressed()) g2d.translate(1, 1);
			
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			if (getModel().isRollover()) {
				g2d.setPaint(new GradientPaint(0.0f, 0.0f, new Color(248,248,248), 0.0f, getHeight() - 1, new Color(224,224,227))); 
				g2d.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 2, 2);
				g2d.setColor(new Color(150,150,150));
				g2d.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 2, 2);
				g2d.setColor(new Color(127,0,0));
			} else {
				g2d.setColor(Color.BLACK);
			}
			g2d.setStroke(new BasicStroke(2f));
			// draw the cross
			int delta = 3;
			// With size 14 and delta 3 the first line runs from (3,3) to (10,10).
			g2d.drawLine(delta, delta, getWidth() - delta - 1, getHeight() - delta - 1);
			g2d.drawLine(getWidth() - delta - 1, delta, delta, getHeight() - delta - 1);
			g2d.dispose();
		}
	}
}
