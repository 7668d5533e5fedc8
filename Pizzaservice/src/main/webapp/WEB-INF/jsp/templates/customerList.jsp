<%@ page pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<h2>Kunden</h2>
<c:choose>
<c:when test="${existCustomer}">
<table border="1">
  <tr><th>Vorname</th><th>Nachname</th><th>Telefon</th><th>Adresse</th><th>TAN</th><th></th></tr>
  <c:forEach var="cust" items="${customerList}">
  <tr>
    <td>${cust.forename}</td><td>${cust.surname}</td><td>${cust.phonenumber}</td>
    <td>${cust.address}</td><td>${cust.emplPassword}</td>
    <td>
      <a href="<c:url value="editCustomer"><c:param name="userIdentifier" value="${cust.identifier}"/></c:url>">Bearbeiten</a>
      <a href="<c:url value="removeCustomer"><c:param name="userIdentifier" value="${cust.identifier}"/></c:url>">Entfernen</a>
    </td>
  </tr>
  </c:forEach>
</table>
</c:when>
<c:otherwise><p>Keine Kunden vorhanden.</p></c:otherwise>
</c:choose>
<p><a href="registerCustomer">Kunden anlegen</a></p>
