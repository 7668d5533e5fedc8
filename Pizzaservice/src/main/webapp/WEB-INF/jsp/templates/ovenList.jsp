<%@ page pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<h2>Öfen</h2>
<p>${info}</p>
<c:choose>
<c:when test="${existOven}">
<table border="1">
  <tr><th>Name</th><th>Zustand</th><th>Hinzugefügt</th><th></th></tr>
  <c:forEach var="oven" items="${ovenList}" varStatus="s">
  <tr>
    <td>${oven.ovenName}</td>
    <td><c:choose><c:when test="${oven.available}">Frei</c:when><c:when test="${oven.baking}">Backt</c:when><c:otherwise>Deaktiviert</c:otherwise></c:choose></td>
    <td>${oven.addingDate.toString('dd.MM.yyyy HH:mm')}</td>
    <td>
      <c:if test="${oven.deactivated}"><a href="<c:url value="activateOven"><c:param name="ovenId" value="${oven.ovenId}"/></c:url>">Aktivieren</a></c:if>
      <c:if test="${oven.available}"><a href="<c:url value="deactivateOven"><c:param name="ovenId" value="${oven.ovenId}"/></c:url>">Deaktivieren</a></c:if>
      <c:if test="${s.last}"><a href="<c:url value="removeOven"><c:param name="ovenId" value="${oven.ovenId}"/></c:url>">Entfernen</a></c:if>
    </td>
  </tr>
  </c:forEach>
</table>
</c:when>
<c:otherwise><p>Keine Öfen vorhanden.</p></c:otherwise>
</c:choose>
<p><a href="addOven">Ofen anlegen</a></p>
