<%@ page pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<h2>Mitarbeiter</h2>
<c:choose>
<c:when test="${existEmployee}">
<table border="1">
  <tr><th>Benutzername</th><th>Vorname</th><th>Nachname</th><th>Telefon</th><th>Rolle</th><th>Eingestellt</th><th></th></tr>
  <c:forEach var="e" items="${employeeList}">
  <tr>
    <td>${e.username}</td><td>${e.forename}</td><td>${e.surname}</td><td>${e.phonenumber}</td>
    <td>${e.emplCapability}</td><td>${e.dateOfRegistration.toString('dd.MM.yyyy')}</td>
    <td>
      <a href="<c:url value="editEmployee"><c:param name="userIdentifier" value="${e.identifier}"/></c:url>">Bearbeiten</a>
      <a href="<c:url value="removeEmployee"><c:param name="userIdentifier" value="${e.identifier}"/></c:url>">Entfernen</a>
    </td>
  </tr>
  </c:forEach>
</table>
</c:when>
<c:otherwise><p>Keine Mitarbeiter vorhanden.</p></c:otherwise>
</c:choose>
<p><a href="registerEmployee">Mitarbeiter anlegen</a></p>
