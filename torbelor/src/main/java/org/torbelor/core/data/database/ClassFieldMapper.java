package org.torbelor.core.data.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

/**
 * The ClassFieldMapper interface is used to encapsulate Java-SQL mapping, used together with
 * {@link org.torbelor.core.data.database.DatabaseConnection}.
 * 
 * @see DatabaseConnection
 */
public interface ClassFieldMapper {

	/**
	 * Set the current {@link org.torbelor.core.data.database.DatabaseConnection} to retrieve current
	 * Type mapping, special commands and so on.
	 * 
	 * @param dbc
	 */
	public void setDataseConnection(DatabaseConnection dbc);


	/**
	 * Return a map of all fields of the specified Java {@link java.lang.Class} and their SQL types.
	 * 
	 * @param c
	 * @param db
	 * @return Map of field names and types
	 */
	public Map<String, String> getSQLFieldMap(Class c, Object db);

	/**
	 * Return map of all fields which are added to distribution
	 * 
	 * @param c
	 * @param db
	 * @return
	 */
	public Map<Field, Boolean> getDistributionMap(Class c, Object db);
	
	/**
	 * Returns relevant fields declared for this class.
	 * 
	 * @param c
	 * @return
	 */
	public List<Field> getRelevantFields(Class c);
	
	/**
	 * Returns the name of a primary Java type to which this class can be broken down, or <code>null</code>
	 * if there is none.
	 *         
	 * @param c
	 * @return
	 *
	 */
	public String isBasicType(Class c);
	
	/**
	 * Return the unique field of the class.
	 * @param c
	 * @return
	 */
	public Field getUniqueField(Class c);
	
	
	/**
	 * Returns the default type to be used for primitive data types.
	 */
	public String getDefaultType();
	
	/**
	 * Returns the type to be used for storing the class name. 
	 */
	public String getClassNameFieldType();
	
	
	/**
	 * Similar to getConstructor, this method is used for classes which do not have a default
	 * constructor. See {@link ClassFieldMapper#getConstructor(Class)} for more information.
	 *
	 * @param c
	 * @return the construction parameters
	 */
	public String[] getConstructionParameters(Class c);
	
	/**
	 * Helps to identify classes to instantiate when they are interfaces or abstract classes.
	 * 
	 * @param context Context class, on behalf of which the search is made
	 * @return Found implementation or null to abort loading
	 */
	public Class getImplementationKey(Class context);
	
	/**
	 * Returns whether the key of the entity is assigned automatically (e.g. auto-increment).
	 * 
	 * @param forEntity, the entity given by source
	 * @return true if a key is auto-assigned
	 */
	public boolean isKeyAutoAssigned(Class forEntity);
	
	/**
	 * Initializes the given class.
	 *
	 */
	public boolean initializeClass(Class c);
	
	/**
	 * Returns the constructor to use for the given class.
	 * 
	 * @param c
	 * @return
	 */
	public Constructor getConstructor(Class c);
}
