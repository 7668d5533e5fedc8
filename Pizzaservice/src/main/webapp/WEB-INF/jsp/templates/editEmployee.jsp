<%@ page pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<h2>Mitarbeiter bearbeiten</h2>
<p>${fail}</p>
<form method="post" action="editCurrentEmployee">
<input type="hidden" name="editEmployee_identifier" value="${employeeData.identifier}">
<input type="hidden" name="editEmployee_oldcapability" value="${employeeData.emplCapability}">
<table border="1">
  <tr><td>Benutzername</td><td><input name="editEmployee_username" value="<c:out value="${employeeData.username}"/>"></td></tr>
  <tr><td>Passwort (leer: unverändert)</td><td><input type="password" name="editEmployee_password"></td></tr>
  <tr><td>Rolle</td><td><select name="editEmployee_capability">
    <c:forEach var="r" items="Administrator,Telefonist,Bäcker,Lieferbote,Lagerverwalter"><option<c:if test="${r == employeeData.emplCapability}"> selected</c:if>>${r}</option></c:forEach>
  </select></td></tr>
  <tr><td>Vorname</td><td><input name="editEmployee_forename" value="<c:out value="${employeeData.forename}"/>"></td></tr>
  <tr><td>Nachname</td><td><input name="editEmployee_surname" value="<c:out value="${employeeData.surname}"/>"></td></tr>
  <tr><td>Telefon</td><td><input name="editEmployee_phonenumber" value="<c:out value="${employeeData.phonenumber}"/>"></td></tr>
</table>
<input type="submit" value="Speichern">
</form>
