package org.torbelor.core.data.database;

import java.awt.image.BufferedImage;

/**
 * Template for a specific DatabaseConnection.
 * 
 * @see DatabaseConnection
 */
public interface DatabaseConnectionTemplate {

	/**
	 * Connections must always return a new instance.
	 * @return
	 */
	public DatabaseConnection newInstance();
	
	/**
	 * Return type of connection image
	 * 
	 * @return
	 */
	public BufferedImage getImage();
	
	/**
	 * A name for this connection
	 * @return
	 */
	public String getName();
	
	/**
	 * A description for this connection
	 * @return
	 */
	public String getDescription();
	
	/**
	 * A detailed description for this connection
	 * @return
	 */
	public String getDeatiledDescription();
	
}
