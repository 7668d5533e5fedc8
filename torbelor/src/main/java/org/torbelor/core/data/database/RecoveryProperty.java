/*
 * Runtime type annotation with recovery options: initialize, an implementation key class that
 * defaults to Integer, and revertLastKey.
 */
package org.torbelor.core.data.database;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface RecoveryProperty
{
	public boolean initialize() default true;
	public Class implementationKey() default Integer.class; 
	
	public boolean revertLastKey() default false;
}
