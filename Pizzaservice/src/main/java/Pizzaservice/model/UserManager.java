package Pizzaservice.model;

import org.torbelor.core.user.Capability;
import org.torbelor.core.user.PersistentUserManager;
import org.torbelor.core.user.UserIdentifier;

/**
 * Manage persistent users within the pizzaservice.
 */
public class UserManager extends PersistentUserManager {
	
	/** The time manager. */
	private final TimeManager timeManager = new TimeManager();
	
	/**
	 * Add new Employee.
	 *
	 * @param username the username
	 * @param password the password
	 * @param capability the capability
	 * @param surname the surname
	 * @param forename the forename
	 * @param phonenumber the phonenumber
	 * @return true if the employee was added, false if the username is already taken
	 */
	public boolean addEmployee(final String username,
								final String password,
								final Capability capability,
								final String surname, 
								final String forename,
								final String phonenumber) {
		// Usernames are compared case-sensitively across all employees. Customers are not checked.
		Iterable<Employee> allEmployees = this.find(Employee.class);
		for (Employee employee:allEmployees) {
			if (employee.getUsername().equals(username)) {
				return false;
			}
		}
		
		// Uniqueness of the generated ID is not checked here.
		Generator code = new Generator();
		
		String ID = String.valueOf(code.generateID());
		
		UserIdentifier userIdentifier = new UserIdentifier(ID);
		
		Employee employee = new Employee(userIdentifier, 
										username,
										password,
										capability,
										surname,
										forename, 
										phonenumber, 
										this.timeManager.getDateTime());
		
		this.add(employee);
		return true;
	}

	/**
	 * Add new Customer.
	 *
	 * @param surname the surname
	 * @param forename the forename
	 * @param phonenumber the phonenumber
	 * @param address the address
	 */
	public void addCustomer(final String surname,
							final String forename,
							final String phonenumber,
							final String address) {
		Generator code = new Generator();
		
		String ID = String.valueOf(code.generateID());
		UserIdentifier userIdentifier = new UserIdentifier(ID);
		
		// A customer gets a TAN but no username or password.
		String currentTAN = String.valueOf(code.generateTAN());
		
		// Every customer receives the capability "Kunde".
		Capability capability= new Capability("Kunde");
		
		Customer customer = new Customer(userIdentifier,
										currentTAN,
										capability,
										surname,
										forename, 
										phonenumber, 
										address, 
										this.timeManager.getDateTime());
		
		this.add(customer);
	}
	
	/**
	 * Get ID by username.
	 *
	 * @param username the username
	 * @return the user identifier
	 */
	public UserIdentifier getIdByUsername(final String username){
		// If nothing matches, a fresh identifier is returned instead of null, so callers cannot
		// tell a miss from a match by null.
		UserIdentifier userIdentifier = new UserIdentifier();
		
		Iterable<Employee> allEmployees = this.find(Employee.class);
		for (Employee employee:allEmployees) {
			if (employee.getUsername().equals(username)) {
				userIdentifier = employee.getIdentifier();
				break;
			}
		}
		return userIdentifier;
		
	}

	/**
	 * Gets the ID by customer data.
	 *
	 * @param forename the forename
	 * @param surname the surname
	 * @param phonenumber the phonenumber
	 * @return the ID by customer data
	 */
	public UserIdentifier getIdByCustomerData(final String forename, 
												final String surname, 
												final String phonenumber){
		UserIdentifier userIdentifier = new UserIdentifier();
		
		Iterable<Customer> allCustomers = this.find(Customer.class);
		for (Customer customer:allCustomers) {
			// The first match on all three fields wins. Duplicates beyond that are ignored.
			if (customer.getForename().equals(forename) &&
				customer.getSurname().equals(surname) &&
				customer.getPhonenumber().equals(phonenumber)) {
				
				userIdentifier = customer.getIdentifier();
				break;
			}
		}
		return userIdentifier;
		
	}
	
}
