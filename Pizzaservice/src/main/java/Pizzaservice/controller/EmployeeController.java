/*
 * Handles login, logout, the start page and the administration of employees (register, list, edit,
 * remove) for a web front end, and every handler renders the "index" view. Each handler fills a
 * ModelAndView with the employee tied to the current session, read through the shared userManager.
 * It also sets template paths under the keys jspAdmin, jspTele, jspBaker, jspDelivery and
 * jspStore, one for each role slot of the page. Handlers that change data first require the
 * Administrator capability. If that check fails, they hand the request to the matching display
 * handler.
 */
package Pizzaservice.controller;

import Pizzaservice.model.Employee;
import Pizzaservice.model.UserManager;

import javax.servlet.http.HttpSession;

import org.torbelor.core.user.Capability;
import org.torbelor.core.user.UserIdentifier;
import org.torbelor.util.Iterables;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

/**
 * Controller-Klasse der gesamten Mitarbeiterverwaltung. Zu den meisten
 * Seitenaufrufen gehört eine Aktionsmethode, die die Eingaben verarbeitet.
 */
@Controller
public class EmployeeController {

	/**
	 * One UserManager per controller instance, shared by all requests, because Spring controllers
	 * are singletons by default; every lookup, login and change goes through it.
	 */
	private final UserManager userManager = new UserManager();

	/**
	 * Diese Methode ist für die Anmeldemaske gedacht. Sie
	 * überprüft die Anmeldedaten gegenüber den registrierten
	 * Nutzern. Zudem wird nach dem Prüfvorgang entsprechende Rückmeldung an den
	 * Nutzer gegeben.
	 * 
	 * @return Rückgabe der Startseite als mav.
	 */
	@RequestMapping(value = "/login", method = RequestMethod.POST)
	public ModelAndView login(ModelAndView mav, HttpSession session,
			@RequestParam("login_username") String username,
			@RequestParam("login_password") String password) {
		// If the username or the password is empty, no lookup happens and the start page is shown
		// without a loginfail message.
		if (!"".equals(username) && !"".equals(password)) {
			// The id is resolved from the username twice: first to check that it is known, then to
			// load the employee.
			if (userManager.contains(userManager.getIdByUsername(username))) {
				Employee employee = userManager.get(Employee.class,
						userManager.getIdByUsername(username));
				// Only when the password matches is the employee bound to the session; all role
				// slots then show the welcome notice.
				if (employee.verifyPassword(password)) {
					userManager.login(employee, session);
					mav.addObject("jspAdmin", "templates/notice.jsp");
					mav.addObject("jspTele", "templates/notice.jsp");
					mav.addObject("jspBaker", "templates/notice.jsp");
					mav.addObject("jspDelivery", "templates/notice.jsp");
					mav.addObject("jspStore", "templates/notice.jsp");
					mav.addObject("notice",
							"Herzlich willkommen, Sie wurden erfolgreich angemeldet.");
					mav.addObject("employee", employee);
				} else {
					mav.addObject("loginfail",
							"Ihr Passwort ist falsch. Versuchen Sie es erneut.");
				}
			} else {
				mav.addObject("loginfail",
						"Ihr Benutzername ist falsch. Versuchen Sie es erneut.");
			}
		}
		// All three outcomes (success, wrong password, unknown username) end on the same start
		// page; only the model entries differ.
		mav.setViewName("index");
		return mav;
	}

	/**
	 * Die Startseite: die Anmeldemaske, oder das Menü des angemeldeten Mitarbeiters.
	 */
	@RequestMapping("/")
	public ModelAndView index(ModelAndView mav, HttpSession session) {
		// The session's employee goes to the view as it is; the other handlers treat a null result
		// as "not logged in".
		mav.addObject("employee", userManager.getUserByToken(Employee.class, session));
		mav.setViewName("index");
		return mav;
	}

	@RequestMapping("/logout")
	public String logout(HttpSession session) {
		userManager.logout(session);
		// A redirect rather than a view, so the browser loads "/" again with the session already
		// ended.
		return "redirect:/";
	}

	/**
	 * Zeigt das Formular zur Registrierung eines neuen Mitarbeiters an.
	 * 
	 * @return Startseite mit dem Registrierungsformular
	 */
	@RequestMapping("/registerEmployee")
	public ModelAndView registerEmployee(ModelAndView mav, HttpSession session) {
		Employee employee = userManager.getUserByToken(Employee.class, session);
		mav.addObject("employee", employee);
		// Only the admin slot gets the form; every other slot gets the permission notice set
		// below.
		mav.addObject("jspAdmin", "templates/registerEmployee.jsp");
		String notice = "Zugriff fehlgeschlagen. Ihnen fehlen die Berechtigungen.";
		mav.addObject("notice", notice);
		mav.addObject("jspTele", "templates/notice.jsp");
		mav.addObject("jspBaker", "templates/notice.jsp");
		mav.addObject("jspDelivery", "templates/notice.jsp");
		mav.addObject("jspStore", "templates/notice.jsp");
		mav.setViewName("index");
		return mav;
	}

	/**
	 * Legt einen neuen Mitarbeiter an, sofern alle Angaben vorhanden sind und
	 * der Benutzername noch frei ist.
	 */
	@RequestMapping("/registerNewEmployee")
	public ModelAndView registerNewEmployee(ModelAndView mav, HttpSession session,
			@RequestParam("registerEmployee_username") String username,
			@RequestParam("registerEmployee_password") String password,
			@RequestParam("registerEmployee_capability") Capability capability,
			@RequestParam("registerEmployee_forename") String forename,
			@RequestParam("registerEmployee_surname") String surname,
			@RequestParam("registerEmployee_phonenumber") String phonenumber) {
		Employee employee = userManager.getUserByToken(Employee.class, session);
		mav.addObject("employee", employee);
		// Callers without a session or without Administrator rights get the form or notice page
		// from registerEmployee, and nothing is created.
		if (employee == null || !employee.hasCapability(new Capability("Administrator"))) {
			return registerEmployee(mav, session);
		}
		// Every field must be non-empty, including the password, which the edit handler does not
		// require; the capability is checked through its string form.
		if (!"".equals(username) && !"".equals(password) && !"".equals(capability.toString())
				&& !"".equals(forename) && !"".equals(surname) && !"".equals(phonenumber)) {
			// A false result from addEmployee is reported as a taken username; in both branches
			// the admin slot is refilled.
			if (userManager.addEmployee(username, password, capability,
					surname, forename, phonenumber)) {
				// For forename F and surname S the notice reads "F S wurde erfolgreich
				// hinzugefügt."
				String notice = forename + " " + surname
						+ " wurde erfolgreich hinzugefügt.";
				mav.addObject("jspAdmin", "templates/notice.jsp");
				mav.addObject("notice", notice);
				mav.setViewName("index");
				return mav;
			} else {
				mav.addObject("fail", "Benutzername ist bereits vergeben.");
				mav.addObject("jspAdmin", "templates/registerEmployee.jsp");
				mav.setViewName("index");
				return mav;
			}
		} else {
			mav.addObject("fail", "Ihre Angaben waren unvollständig.");
			mav.addObject("jspAdmin", "templates/registerEmployee.jsp");
			mav.setViewName("index");
			return mav;
		}
	}
	/**
	 * Diese Methode ist für die Anzeige der registrierten Mitarbeiter
	 * gedacht.
	 * 
	 * @return registrierte Mitarbeiter als Tabelle aufgelistet
	 */
	@RequestMapping("/employeeList")
	public ModelAndView employeeList(ModelAndView mav, HttpSession session) {
		boolean existEmployee = false;
		// existEmployee lets the template tell an empty list apart from a missing one; the list is
		// only added when find returns at least one employee.
		existEmployee = !Iterables.isEmpty(userManager.find(Employee.class));
		if (existEmployee) {
			mav.addObject("employeeList", userManager.find(Employee.class));
		}
		Employee employee = userManager.getUserByToken(Employee.class, session);
		mav.addObject("existEmployee", existEmployee);
		mav.addObject("employee", employee);
		mav.addObject("jspAdmin", "templates/employeeList.jsp");
		String notice = "Zugriff fehlgeschlagen. Ihnen fehlen die Berechtigungen.";
		mav.addObject("notice", notice);
		mav.addObject("jspTele", "templates/notice.jsp");
		mav.addObject("jspBaker", "templates/notice.jsp");
		mav.addObject("jspDelivery", "templates/notice.jsp");
		mav.addObject("jspStore", "templates/notice.jsp");
		mav.setViewName("index");
		return mav;
	}

	/**
	 * Diese Methode ist für die Employee Bearbeitung gedacht
	 * 
	 * @return Bearbeitungsfenster
	 */
	@RequestMapping("/editEmployee")
	public ModelAndView editEmployee(ModelAndView mav,
			HttpSession session,
			@RequestParam("userIdentifier") UserIdentifier userIdentifier) {
		// Loads the employee chosen by the request parameter to prefill the form, separate from
		// the logged-in "employee" entry.
		Employee employeeData = userManager.get(Employee.class, userIdentifier);
		mav.addObject("employeeData", employeeData);
		Employee employee = userManager.getUserByToken(Employee.class, session);
		mav.addObject("employee", employee);
		mav.addObject("jspAdmin", "templates/editEmployee.jsp");
		String notice = "Zugriff fehlgeschlagen. Ihnen fehlen die Berechtigungen.";
		mav.addObject("notice", notice);
		mav.addObject("jspTele", "templates/notice.jsp");
		mav.addObject("jspBaker", "templates/notice.jsp");
		mav.addObject("jspDelivery", "templates/notice.jsp");
		mav.addObject("jspStore", "templates/notice.jsp");
		mav.setViewName("index");
		return mav;
	}

	/**
	 * Aktualisiert die übergebenen Daten des Mitarbeiters. Der letzte
	 * Administrator darf seine Berechtigung nicht verlieren.
	 */
	@RequestMapping("/editCurrentEmployee")
	public ModelAndView editCurrentEmployee(ModelAndView mav, HttpSession session,
			@RequestParam("editEmployee_identifier") UserIdentifier userIdentifier,
			@RequestParam("editEmployee_username") String username,
			@RequestParam("editEmployee_password") String password,
			@RequestParam("editEmployee_oldcapability") Capability oldcapability,
			@RequestParam("editEmployee_capability") Capability capability,
			@RequestParam("editEmployee_forename") String forename,
			@RequestParam("editEmployee_surname") String surname,
			@RequestParam("editEmployee_phonenumber") String phonenumber) {
		// The target is loaded before the rights check, but it is used only after that check
		// passes.
		Employee editingEmployee = userManager.get(Employee.class, userIdentifier);
		Employee employeeold = userManager.getUserByToken(Employee.class, session);
		// Without Administrator rights the form is shown again through editEmployee, and nothing
		// is changed.
		if (employeeold == null || !employeeold.hasCapability(new Capability("Administrator"))) {
			return editEmployee(mav, session, userIdentifier);
		}
		// ein leeres Passwort lässt das bisherige Passwort bestehen
		if (!"".equals(username) && !"".equals(capability.toString())
				&& !"".equals(forename) && !"".equals(surname) && !"".equals(phonenumber)) {
			// Counts administrators as currently stored, before this edit applies.
			int adminCount = 0;
			for (Employee searchEmployee : userManager.find(Employee.class)) {
				if (searchEmployee
						.hasCapability(new Capability("Administrator"))) {
					adminCount += 1;
				}
			}

			// Blocks removing the last administrator. Example: old capability Administrator, new
			// capability something else, and adminCount 1, so the request is rejected. With
			// adminCount 2 the change goes through.
			if (oldcapability.toString().equals("Administrator")
					&& capability.toString().equals("Administrator") == false
					&& adminCount <= 1) {
				Employee employeeData = userManager.get(Employee.class, userIdentifier);
				mav.addObject("employeeData", employeeData);
				mav.addObject("fail",
						"Es muss mindestens ein Administrator registriert sein.");
				Employee employee = userManager.getUserByToken(Employee.class, session);
				mav.addObject("employee", employee);
				mav.addObject("jspAdmin", "templates/editEmployee.jsp");
				mav.setViewName("index");
				return mav;
			} else {
				// The username is set first; if setUsername returns false the request ends here,
				// so no other field of the target has been changed yet.
				if (editingEmployee.setUsername(username) == false) {
					Employee employeeData = userManager.get(Employee.class, userIdentifier);
					mav.addObject("employeeData", employeeData);
					mav.addObject("fail", "Benutzername ist bereits vergeben.");
					Employee employee = userManager.getUserByToken(Employee.class, session);
					mav.addObject("employee", employee);
					mav.addObject("jspAdmin", "templates/editEmployee.jsp");
					mav.setViewName("index");
					return mav;
				} else {
					editingEmployee.setForename(forename);
					editingEmployee.setSurname(surname);
					editingEmployee.setPhonenumber(phonenumber);
					// The capability is kept both as a string field here and in the capability set
					// changed below.
					editingEmployee.setEmplCapability(capability.toString());

					// An empty password leaves the stored one in place; otherwise both
					// setEmplPassword and changePassword receive it.
					if (!"".equals(password)) {
						editingEmployee.setEmplPassword(password);
						editingEmployee.changePassword(password);
					}
					// Remove before add: if old and new capability are the same, it stays present,
					// whereas the reverse order would drop it.
					editingEmployee.removeCapability(oldcapability);
					editingEmployee.addCapability(capability);
					// Changes are written back through userManager only after all setters have
					// run.
					userManager.update(editingEmployee);
					// eigene Daten geändert: Sitzung mit den neuen Daten erneuern
					if (editingEmployee.getIdentifier().equals(employeeold.getIdentifier())){
						userManager.logout(session);
						userManager.login(editingEmployee, session);
					}	
					String notice = forename + " " + surname
							+ " wurde erfolgreich bearbeitet.";
					// Read again after a possible re-login, so the view shows the updated
					// employee.
					Employee employee = userManager.getUserByToken(Employee.class, session);
					mav.addObject("employee", employee);
					mav.addObject("jspAdmin", "templates/notice.jsp");
					mav.addObject("notice", notice);
					mav.setViewName("index");
					return mav;
				}
			}
		} else {
			// Incomplete input shows the form again with the stored data, since nothing was
			// changed.
			Employee employeeData = userManager.get(Employee.class, userIdentifier);
			mav.addObject("employeeData", employeeData);
			mav.addObject("fail", "Ihre Angaben waren unvollständig.");
			Employee employee = userManager.getUserByToken(Employee.class, session);
			mav.addObject("employee", employee);
			mav.addObject("jspAdmin", "templates/editEmployee.jsp");
			mav.setViewName("index");
			return mav;
		}
	}

	/**
	 * Entfernt einen Mitarbeiter. Der angemeldete Mitarbeiter kann sich nicht
	 * selbst entfernen.
	 */
	@RequestMapping("/removeEmployee")
	public ModelAndView removeEmployee(ModelAndView mav, HttpSession session,
			@RequestParam("userIdentifier") UserIdentifier userIdentifier) {
		boolean existEmployee = false;
		Employee employee = userManager.getUserByToken(Employee.class, session);
		mav.addObject("employee", employee);
		// Without Administrator rights the request falls back to the plain employee list, and
		// nothing is removed.
		if (employee == null || !employee.hasCapability(new Capability("Administrator"))) {
			return employeeList(mav, session);
		}

		// An unknown identifier produces only the generic failure notice below.
		if (userManager.contains(userIdentifier)) {
			Employee deleteEmployee = userManager.get(Employee.class, userIdentifier);
			// An administrator cannot remove themselves; the list is shown again, built as in
			// employeeList, with no separate message.
			if (employee.getIdentifier()
					.equals(deleteEmployee.getIdentifier())) {
				existEmployee = !Iterables.isEmpty(userManager.find(Employee.class));
				if (existEmployee) {
					mav.addObject("employeeList",
							userManager.find(Employee.class));
				}
				mav.addObject("existEmployee", existEmployee);
				mav.addObject("employee", employee);
				mav.addObject("jspAdmin", "templates/employeeList.jsp");
				String notice = "Zugriff fehlgeschlagen. Ihnen fehlen die Berechtigungen.";
				mav.addObject("notice", notice);
				mav.addObject("jspTele", "templates/notice.jsp");
				mav.addObject("jspBaker", "templates/notice.jsp");
				mav.addObject("jspDelivery", "templates/notice.jsp");
				mav.addObject("jspStore", "templates/notice.jsp");
			} else {
				// Removed first; the already loaded deleteEmployee still supplies the names for
				// the notice.
				userManager.remove(userIdentifier);
				String notice = deleteEmployee.getForename() + " "
						+ deleteEmployee.getSurname()
						+ " wurde erfolgreich entfernt.";
				mav.addObject("notice", notice);
				mav.addObject("jspAdmin", "templates/notice.jsp");
			}
		} else {
			String notice = "Vorgang fehlgeschlagen...";
			mav.addObject("notice", notice);
			mav.addObject("jspAdmin", "templates/notice.jsp");
		}
		// All branches converge on the start page.
		mav.setViewName("index");
		return mav;
	}
}
