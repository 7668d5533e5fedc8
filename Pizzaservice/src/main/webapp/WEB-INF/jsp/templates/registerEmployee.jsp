<%@ page pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<h2>Mitarbeiter anlegen</h2>
<p>${fail}</p>
<form method="post" action="registerNewEmployee">
<table border="1">
  <tr><td>Benutzername</td><td><input name="registerEmployee_username"></td></tr>
  <tr><td>Passwort</td><td><input type="password" name="registerEmployee_password"></td></tr>
  <tr><td>Rolle</td><td><select name="registerEmployee_capability">
    <c:forEach var="r" items="Administrator,Telefonist,Bäcker,Lieferbote,Lagerverwalter"><option>${r}</option></c:forEach>
  </select></td></tr>
  <tr><td>Vorname</td><td><input name="registerEmployee_forename"></td></tr>
  <tr><td>Nachname</td><td><input name="registerEmployee_surname"></td></tr>
  <tr><td>Telefon</td><td><input name="registerEmployee_phonenumber"></td></tr>
</table>
<input type="submit" value="Anlegen">
</form>
