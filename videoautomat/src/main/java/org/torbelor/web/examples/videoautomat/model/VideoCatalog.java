package org.torbelor.web.examples.videoautomat.model;

import org.torbelor.core.data.CatalogIdentifier;
import org.torbelor.core.data.CatalogImpl;

/**
 * <code>VideoCatalog</code> the catalog that holds information about
 * <code>Video</code>s
 * 
 */
public class VideoCatalog extends CatalogImpl<Video> {

    /**
     * @param id id of the catalog
     * 
     */
    public VideoCatalog(CatalogIdentifier<Video> id) {
        // Catalog of Video entries, identified by the given id.
        super(id);
    }

}
