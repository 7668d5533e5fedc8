package org.torbelor.web.examples.videoautomat.model;

import java.net.URISyntaxException;

import org.torbelor.core.ResourceManager;
import org.torbelor.core.data.CatalogItemImpl;
import org.torbelor.core.data.Category;
import org.torbelor.core.data.DoubleValue;
import org.torbelor.core.data.database.RecoveryConstructor;
import org.torbelor.core.data.interfaces.Categorizable;

/**
 * <code>Video</code> basic videos
 * 
 */
public class Video extends CatalogItemImpl implements Categorizable {

    /**
     * Used by recovery. This constructor sets neither the value, the image nor the category, so
     * the category stays null.
     */
    @RecoveryConstructor(parameters = "m_sName")
    public Video(String name) {
        super(name);
    }

    /**
     * ctor
     * 
     * @param name name of the video
     * @param pathUnderImages name of the video's icon
     * @param dValue value of the video
     * @param catRef category of the video
     * 
     */
    public Video(String name, String pathUnderImages, double dValue, Category catRef) throws URISyntaxException, NullPointerException {
        // The image is looked up as a "png" resource named "videos." + path, e.g. "videos.alien".
        // The lookup result is turned into a URI.
        super(name, new DoubleValue(dValue), ResourceManager.getInstance().getResource("png", "videos." + pathUnderImages).toURI());
        this.category = catRef;
    }

    @Override
    protected CatalogItemImpl getShallowClone() {
        return null;
    }

    @Override
    public Category getCategory() {
        // May be null. VideoTED shows that case as "Miscellaneous".
        return category;
    }
    
    private Category category = null;

}
