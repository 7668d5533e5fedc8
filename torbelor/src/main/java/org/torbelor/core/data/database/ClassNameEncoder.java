package org.torbelor.core.data.database;

/**
 * Encodes class names to strings safe for SQL table names.
 */
public interface ClassNameEncoder {

	/**
	 * Encode a class name to a String which uniquely identifies the source class name.
	 * 
	 * @param c
	 * @return
	 */
	public String encode(Class c );
	
	/**
	 * Encode a class and a supplementary key to a String. Using this method
	 * it is possible to create a second scope for each class.
	 * 
	 * @param c
	 * @param key
	 * @return
	 */
	public String encode(Class c, String key);
	
	/**
	 * Encodes a raw string
	 * 
	 * @param str
	 * @return
	 */
	public String encodeRaw(String str);
}
