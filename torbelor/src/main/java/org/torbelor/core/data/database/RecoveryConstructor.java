package org.torbelor.core.data.database;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Constructors annotated with this interface will be used to create the object on recovery.
 * The parameters string will be assigned to the objects property with the same name on object creation.
 */
@Target(ElementType.CONSTRUCTOR)
@Retention(RetentionPolicy.RUNTIME)
public @interface RecoveryConstructor
{
	/**
	 * Retained at runtime so annotated constructors can be found by reflection. Empty by default.
	 */
	String[] parameters() default {};
}
