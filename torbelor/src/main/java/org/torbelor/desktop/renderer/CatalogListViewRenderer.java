/*
 * Draws catalog items as list cells that look like a shelf: an image panel with an optional shadow
 * filter sits on top, and a name pane and a currency price label sit below it. The constructors
 * store a shadow style, a locale and a set of bit flags that decide what is shown and how it is
 * laid out. For a new element, render() calls initializeComponents, then
 * initializeComponentValues, then renderRack. When the element is being rerendered, it takes the
 * existing child components back by index and only refreshes their values. The imagePanel, name
 * and price fields are shared by all of these methods and are replaced on each pass.
 */
package org.torbelor.desktop.renderer;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.NumberFormat;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import org.torbelor.core.data.AbstractCurrency;
import org.torbelor.core.data.DoubleValue;
import org.torbelor.core.data.IntegerValue;
import org.torbelor.core.data.NumberValue;
import org.torbelor.core.data.QuoteValue;
import org.torbelor.core.data.interfaces.CatalogItem;
import org.torbelor.desktop.ImagePanel;
import org.torbelor.desktop.imagefilter.FrontShadowFilter;
import org.torbelor.desktop.imagefilter.MirrorShadowFilter;

/**
 * This class uses the shop's management list view rendering to display the products in a well-suited way.
 * A cool frame, that looks like a shelf and clarifies the products values and names.
 *
 * Don't expect the renderer renders transparent.
 *
 */
public class CatalogListViewRenderer extends AbstractListViewRenderer {
    /** Shadow style for the product image */
    public enum ShadowStyle {
        /**
         * FRONT adds a FrontShadowFilter, BEHIND adds a MirrorShadowFilter, and NONE falls to the
         * switch default, so no filter is added.
         */
        FRONT,
        BEHIND,
        NONE
    }

    // Properties for Rendering
    public static int RENDER_LAYOUT_SIDE_BY_SIDE = 0x1;
    /**
     * Each flag is a single bit; callers combine them with | and the code tests them with & and >
     * 0. Layout is checked side by side first, so if both layout bits are set, side by side wins;
     * if neither is set, only the image is added.
     */
    public static int RENDER_LAYOUT_UPON_THE_OTHER = 0x2;
    public static int RENDER_SHOW_NAME = 0x4;
    public static int RENDER_SHOW_PRICE = 0x8;
    public static int RENDER_ORIENTATION_NAME_LEFT = 0x10;
    public static int RENDER_ORIENTATION_NAME_CENTER = 0x20;
    /**
     * No branch tests NAME_LEFT; when neither the center nor the right bit is set, the name's
     * paragraph attributes are left unchanged.
     */
    public static int RENDER_ORIENTATION_NAME_RIGHT = 0x200;
    /**
     * The price orientation bits are only read in the upon-the-other layout; the side-by-side
     * layout anchors the price to the east.
     */
    public static int RENDER_ORIENTATION_PRICE_LEFT = 0x40;
    public static int RENDER_ORIENTATION_PRICE_CENTER = 0x80;
    public static int RENDER_ORIENTATION_PRICE_RIGHT = 0x100;

    /**
     * Must be non-null before initializeComponents, because a switch on a null enum throws
     * NullPointerException.
     */
    protected ShadowStyle shadowStyle = null;
    /**
     * Passed to NumberFormat.getCurrencyInstance, so it picks the currency symbol and separators.
     */
    protected Locale locale = null;
    protected int renderAttributes = 0;
    /**
     * The font size is the component height times the factor, truncated to an int; for example, a
     * height of 200 gives a 16 pt name and a 20 pt price.
     */
    protected float nameScaleFactor = 0.08f;
    protected float priceScalefactor = 0.1f;


    // Rendering components
    protected ImagePanel imagePanel = null;
    protected JTextPane name = null;
    protected JLabel price = null;


    /**
     * Creates a new CatalogListViewRenderer
     */
    public CatalogListViewRenderer() {
        // Uses a mirrored shadow behind the image and the platform default locale.
        this(ShadowStyle.BEHIND, Locale.getDefault());
    }

    /**
     * Creates a new CatalogListViewRenderer
     * Use the local for currency rendering on render binding.
     *
     * @param shadowStyle
     * @param locale
     */
    public CatalogListViewRenderer(ShadowStyle shadowStyle, Locale locale) {
        // The default flags are 0x1|0x4|0x8 = 0xD: side by side, showing both name and price.
        this(shadowStyle, locale, RENDER_LAYOUT_SIDE_BY_SIDE | RENDER_SHOW_NAME | RENDER_SHOW_PRICE);
    }

    /**
     * Creates a new CatalogListViewRenderer
     * Use the local for currency rendering on render binding.
     *
     * @param shadowStyle
     * @param locale
     * @param renderAttributes
     */
    public CatalogListViewRenderer(ShadowStyle shadowStyle, Locale locale, int renderAttributes) {
        // The values are stored unchecked; the flags are read again on every render pass.
        this.shadowStyle = shadowStyle;
        this.locale = locale;
        this.renderAttributes = renderAttributes;
    }

    /**
     * Sets the scale factor for displaying the catalog items name, relative to the component height.
     * The default is 8 percent.
     *
     * @param scale
     */
    public void setNameScaleFactor(float scale) {
        // Not range-checked; it takes effect the next time initializeComponentValues sets the
        // font.
        nameScaleFactor = scale;
    }

    /**
     * Sets the scale factor for displaying the catalog items price, relative to the component height.
     * The default is 10 percent.
     *
     * @param scale
     */
    public void setPriceScaleFactor(float scale) {
        priceScalefactor = scale;
    }




    // Binding methods

    protected CatalogItem getCatalogItem(RenderContext renderContext) {
        // Any object that is not a CatalogItem stops the render pass with a RuntimeException.
        if(renderContext.object instanceof CatalogItem) {
            return (CatalogItem)renderContext.object;
        } else {
            throw new RuntimeException("CatalogItem expected.");
        }
    }



    // Rendering methods

    /** Creates UI components */
    protected void initializeComponents() {
        // A new panel is built on each call, so its filter pipe holds at most one shadow filter.
        imagePanel = new ImagePanel(0);
        switch(shadowStyle) {
            case FRONT:
                imagePanel.getFilterPipe().add(new FrontShadowFilter());
                break;
            case BEHIND:
                imagePanel.getFilterPipe().add(new MirrorShadowFilter());
                break;

            default: break;
        }

        name = new JTextPane();
        name.setBorder(BorderFactory.createEmptyBorder());
        // The fully transparent background together with setOpaque(false) lets the cell behind
        // show through the name pane.
        name.setBackground(new Color(0,0,0,0));
        name.setOpaque(false);
        name.setEditable(false);

        price = new JLabel();
    }

    /** Set the concrete name, price and image for the elements */
    protected void initializeComponentValues() {
        // Throws if the context object is not a CatalogItem; see getCatalogItem.
        CatalogItem ci = getCatalogItem(renderContext);

        // Image
        if(imagePanel.getDisplayedImage() != ci.getImage()) {
            imagePanel.setImage(ci.getImage());
        }

        // Name
        if((renderAttributes & RENDER_SHOW_NAME) > 0) {
            name.setText(ci.getName());

            // If both bits are set, center takes precedence over right.
            if((renderAttributes & RENDER_ORIENTATION_NAME_CENTER) > 0) {
                SimpleAttributeSet sas = new SimpleAttributeSet();
                sas.addAttribute(StyleConstants.Alignment, StyleConstants.ALIGN_CENTER);
                // Alignment covers the range from 0 to the name's length, which is the whole text
                // just set.
                name.getStyledDocument().setParagraphAttributes(0,
                        ci.getName().length(), sas, false);
            } else if((renderAttributes & RENDER_ORIENTATION_NAME_RIGHT) > 0) {
                SimpleAttributeSet sas = new SimpleAttributeSet();
                sas.addAttribute(StyleConstants.Alignment, StyleConstants.ALIGN_RIGHT);
                name.getStyledDocument().setParagraphAttributes(0,
                        ci.getName().length(), sas, false);
            }

            // A null family name is used and only the size is chosen, derived from the current
            // component height.
            name.setFont(new Font(null, Font.BOLD,
                                (int)(renderContext.component.getHeight()*nameScaleFactor)));
        }

        // Price
        if((renderAttributes & RENDER_SHOW_PRICE) > 0) {
            NumberValue nv = null;
            // An IntegerValue is used as is, and a QuoteValue contributes its offer. A DoubleValue
            // is multiplied by 100 before it is wrapped; for example, 12.5 is passed as 1250.0 to
            // IntegerValue.
            if(ci.getValue() instanceof IntegerValue) {
                nv = (NumberValue)ci.getValue();
            } else if(ci.getValue() instanceof QuoteValue) {
                nv = (NumberValue)((QuoteValue)ci.getValue()).getOffer();
            } else if(ci.getValue() instanceof DoubleValue) {
                nv = new IntegerValue(((DoubleValue)ci.getValue()).getValue()*100);
            }

            // The locale's currency format is handed to AbstractCurrency together with the chosen
            // value.
            price.setText(AbstractCurrency.format(NumberFormat.getCurrencyInstance(locale), nv));
            price.setFont(new Font(null, Font.PLAIN,
                                (int)(renderContext.component.getHeight()*priceScalefactor)));
        }
    }

    /** Paints the elements */
    protected void renderRack() {
        // The layout is replaced with a new GridBagLayout before the children are added; the order
        // of the adds fixes the child indices that render() relies on.
        RenderComponent cmp = workingComponent;
        cmp.setLayout(new GridBagLayout());
        GridBagConstraints ctr = new GridBagConstraints();

        // The image row spans both columns and has weight 1 in both directions, so it takes all
        // the extra space.
        ctr.insets = new Insets(10,10,3,10);
        ctr.gridx = 0;
        ctr.gridy = 0;
        ctr.gridwidth = 2;
        ctr.fill = GridBagConstraints.BOTH;
        ctr.weightx = 1.0;
        ctr.weighty = 1.0;
        cmp.add(imagePanel, ctr);

        // Name and price together in one row
        if((renderAttributes & RENDER_LAYOUT_SIDE_BY_SIDE) > 0) {
            // In the second row, the name in column 0 grows horizontally, while the price in
            // column 1 has weightx 0, so it keeps its preferred width at the east edge.
            ctr.insets = new Insets(0,10,5,5);
            ++ctr.gridy;
            ctr.weightx = 1.0;
            ctr.weighty = 0.0;
            ctr.gridwidth = 1;
            ctr.anchor = GridBagConstraints.WEST;
            ctr.fill = GridBagConstraints.HORIZONTAL;
            if ((renderAttributes & RENDER_SHOW_NAME) > 0) {
                cmp.add(name, ctr);
            }
            ctr.insets = new Insets(0,5,5,10);
            ++ctr.gridx;
            ctr.weightx = 0.0;
            ctr.anchor = GridBagConstraints.EAST;
            if ((renderAttributes & RENDER_SHOW_PRICE) > 0) {
                cmp.add(price, ctr);
            }
        }
        // Name and price upon the other in two rows
        else if((renderAttributes & RENDER_LAYOUT_UPON_THE_OTHER) > 0) {
            // The name row spans both columns; when a price row follows, its bottom inset is 0 so
            // the two rows sit close together.
            ctr.insets = new Insets(0,10,5,10);
            ++ctr.gridy;
            ctr.weightx = 1.0;
            ctr.weighty = 0.0;
            ctr.gridwidth = 2;
            ctr.anchor = GridBagConstraints.CENTER;
            ctr.fill = GridBagConstraints.HORIZONTAL;
            if ((renderAttributes & RENDER_SHOW_NAME) > 0) {
                if ((renderAttributes & RENDER_SHOW_PRICE) > 0) {
                    ctr.insets = new Insets(0,10,0,10);
                }
                cmp.add(name, ctr);
                // gridy only advances when the name was added, so without a name the price sits
                // directly under the image.
                ++ctr.gridy;
            }
            ctr.insets = new Insets(0,10,5,10);
            ctr.weightx = 1.0;
            ctr.anchor = GridBagConstraints.CENTER;
            ctr.fill = GridBagConstraints.HORIZONTAL;
            if ((renderAttributes & RENDER_SHOW_PRICE) > 0) {
                // Center beats right, and any other setting aligns the price left.
                if((renderAttributes & RENDER_ORIENTATION_PRICE_CENTER) > 0) {
                    price.setHorizontalAlignment(SwingConstants.CENTER);
                } else if((renderAttributes & RENDER_ORIENTATION_PRICE_RIGHT) > 0) {
                    price.setHorizontalAlignment(SwingConstants.RIGHT);
                } else {
                    price.setHorizontalAlignment(SwingConstants.LEFT);
                }
                cmp.add(price, ctr);
            }
        }
    }

    @Override
    protected void render() {
        // Binding (element type 10: list element)
        if(workingComponent.renderContext.elementType == RenderContext.ELEMENT) {
            // The children are recovered in add order: image at 0, then the name at 1 if shown,
            // then the price. The flags must match those used when the cell was built, or the
            // casts hit the wrong child.
            if (workingComponent.renderContext.rerender) {
                imagePanel = (ImagePanel) workingComponent.getComponent(0);
                if((renderAttributes & RENDER_SHOW_NAME) > 0) {
                    name = (JTextPane)workingComponent.getComponent(1);
                    if((renderAttributes & RENDER_SHOW_PRICE) > 0) {
                        price = (JLabel)workingComponent.getComponent(2);
                    }
                } else if((renderAttributes & RENDER_SHOW_PRICE) > 0) {
                    price = (JLabel)workingComponent.getComponent(1);
                }
                initializeComponentValues();

                // The return skips rebuilding, so only the values change on a rerender.
                return;
            }
        }

        // Rendering (element type 20: separator)
        if(workingComponent.renderContext.elementType == RenderContext.ELEMENT) {
            // The order is required: the values need the components to exist, and the layout adds
            // those filled components.
            initializeComponents();
            initializeComponentValues();
            renderRack();
        } else if(workingComponent.renderContext.elementType == RenderContext.SEPARATOR) {
            // Separators are drawn by the inherited renderSeperator.
            renderSeperator();
        }
    }
}
