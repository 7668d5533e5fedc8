/*
 * Produces fresh values for users: an eight-digit TAN that no stored customer's password matches,
 * and the lowest numeric user identifier not yet present in UserManager.
 */
package Pizzaservice.model;

import java.security.SecureRandom;
import java.util.Random;

import org.torbelor.core.user.UserIdentifier;

public class Generator {

	private final UserManager userManager;

	public Generator() {
		userManager = new UserManager();
	}

	/**
	 * Generiert eine neue TAN
	 */
	public int generateTAN() {

		boolean tanexists = true;
		int tan = 0;

		final int MINIMUM = (int) (Math.pow(10, 7));
		final int MAXIMUM = (int) (Math.pow(10, 8) - 1);

		Random random = new SecureRandom();

		while (tanexists) {
			tanexists = false;

			// nextInt(90,000,000) gives 0 to 89,999,999, so adding 10,000,000 yields 10,000,000 to
			// 99,999,999.
			tan = random.nextInt((MAXIMUM - MINIMUM) + 1) + MINIMUM;

			// Each customer is checked, and any match forces a new draw.
			for (Customer customer : userManager.find(Customer.class)) {
				if (customer.verifyPassword(String.valueOf(tan))) {
					tanexists = true;
				}
			}
		}
		return tan;
	}

	/**
	 * Generiere eine neue Person ID
	 */
	public int generateID() {
		// Counts up from 0, so with identifiers 0, 1 and 2 taken it returns 3.
		int userNumber = 0;
		boolean testExistenceUser = true;
		while (testExistenceUser) {
			if (!userManager.contains(new UserIdentifier(String.valueOf(userNumber)))) {
				testExistenceUser = false;
			} else {
				userNumber++;
			}
		}
		return userNumber;
	}
}
