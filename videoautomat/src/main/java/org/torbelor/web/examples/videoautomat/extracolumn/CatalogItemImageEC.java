package org.torbelor.web.examples.videoautomat.extracolumn;

import org.torbelor.core.data.interfaces.CatalogItem;
import org.torbelor.web.html.AbstractExtraColumn;
import org.torbelor.web.taglib.ImageTag;

/**
 * <code>CatalogItemImageEC</code> renders the image of a catalog item.
 * 
 */
public class CatalogItemImageEC extends AbstractExtraColumn<CatalogItem> {

    /**
     * ctor
     * 
     * @param sHeight Height of the image
     * @param sWidth Width of the image
     * 
     */

    public CatalogItemImageEC(String sHeight, String sWidth) {
        // The heading is empty and no style class is passed, so this column renders only the
        // image.
        super("", null);
        this.height = sHeight;
        this.width = sWidth;
    }

    @Override
    public String getCellContent(CatalogItem cid) {

        ImageTag it = new ImageTag();

        // The item's name doubles as the alt text. Height and width are passed through unchanged
        // as strings.
        it.setImage(cid.getImage());
        it.setAlt(cid.getName());                
        it.setHeight(height);
        it.setWidth(width);       
                        
        return it.render().toString();
    }

    private String height;
    private String width;
}
