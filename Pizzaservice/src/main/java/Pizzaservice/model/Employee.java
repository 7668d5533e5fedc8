/*
 * Employee is a Person that also holds a username, which is kept distinct among all stored
 * employees. setUsername checks the name against UserManager's stored employees before assigning
 * it.
 */
package Pizzaservice.model;

import javax.persistence.Entity;

import org.joda.time.DateTime;
import org.torbelor.core.user.Capability;
import org.torbelor.core.user.UserIdentifier;

@Entity
public class Employee extends Person {

	private String username;

	@Deprecated
	protected Employee() {
	}

	public Employee(UserIdentifier userIdentifier, String userName, String password, Capability roleEmployee, String surname, String forename, String phonenumber, DateTime dateOfRegistration) {
		super(userIdentifier, password, roleEmployee, surname, forename, phonenumber, dateOfRegistration);
		setUsername(userName);
	}

	public String getUsername() {
		return username;
	}

	/**
	 * Returns true without change when the name equals the current one. Otherwise a name held by
	 * any stored employee gives false and leaves the field as it was. The argument must not be
	 * null, as equals is called on it.
	 */
	public boolean setUsername(String username) {
		final UserManager userManager = new UserManager();
		if (username.equals(this.getUsername())) {
			return true;
		} else {
			for (Employee employee : userManager.find(Employee.class)) {
				if (employee.getUsername().equals(username)) {
					return false;
				}
			}
			this.username = username;
		}
		return true;
	}

}
