package org.torbelor.core.users;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.torbelor.core.data.database.Recoverable;
import org.torbelor.core.data.database.RecoveryConstructor;

/**
 * A user like the videoautomat's AutomatUser: recovered through a constructor of its own and told
 * so, and remembering the session it is logged on in (kept out of the store).
 */
public class Clerk extends User implements Recoverable {

	/**
	 * Transient, so the store never holds it. loggedOn sets it and loggedOff clears it.
	 */
	transient Object session = null;

	/** "on" and "off", as the user logged on and off. */
	transient List<String> logons = new ArrayList<String>();

	transient boolean recovered = false;

	/**
	 * Recovery builds a Clerk through this constructor from the stored m_sName. UserTest expects
	 * the same field as the construction parameter.
	 */
	@RecoveryConstructor(parameters = "m_sName")
	public Clerk(String sName) {
		super(sName);
	}

	public Clerk(String sName, String sPassWd) {
		this(sName);
		// Only the garbled form is kept, and isPassWd garbles what it is given before comparing.
		setPassWd(garblePassWD(sPassWd));
	}

	@Override
	public void recover(Map<String, Object> data, Object context, boolean bAgain) {
		// This only marks that recovery ran. UsersTest checks it.
		recovered = true;
	}

	@Override
	public void loggedOn(Object oFrom) {
		session = oFrom;
		logons.add("on");
	}

	@Override
	public void loggedOff(Object oTo) {
		session = null;
		logons.add("off");
	}
}
