/*
 * Contract for objects that restore their state from named values.
 */
package org.torbelor.core.data.database;

import java.util.Map;

public interface Recoverable
{
	public void recover(Map<String,Object> recoveryValues,Object recoveryContext,boolean rerecover);
}
