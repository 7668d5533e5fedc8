package org.torbelor.core.data.database;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Kept at runtime so the persistence code can read these settings from fields by reflection.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface PersistenceProperty
{
	/**
	 * If to follow the variable on create/save/delete
	 * default true
	 * @return
	 */
	boolean follow() default true;
	
	/**
	 * If the variable is unique
	 * default false
	 * @return
	 */
	boolean isUnique() default false;
	
	/**
	 * If the field is set as autoincrement and automatically updated with the assigned value
	 * default false
	 * @return
	 */
	boolean autoAssign() default false;
	
	/**
	 * To force usage of longer strings
	 * default false
	 * @return
	 */
	boolean isLongString() default false;
}
