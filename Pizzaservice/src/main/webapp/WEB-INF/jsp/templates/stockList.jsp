<%@ page pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<h2>Lager</h2>
<c:choose>
<c:when test="${existWare}">
<table border="1">
  <tr><th>Name</th><th>Typ</th><th>Kategorie</th><th>Preis</th><th>Menge</th><th>Minimum</th><th>Maximum</th><th></th></tr>
  <c:forEach var="wi" items="${wareitems}">
  <tr>
    <td>${wi.product.name}</td><td>${wi.product.wareType}</td><td>${wi.product.category}</td><td>${wi.product.price.amount}</td>
    <td>${wi.quantity.amount}</td><td>${wi.product.minCount}</td><td>${wi.product.maxCount}</td>
    <td>
      <a href="<c:url value="editWareItem"><c:param name="wareItemIdentifier" value="${wi.identifier}"/></c:url>">Bearbeiten</a>
      <a href="<c:url value="removeWareItem"><c:param name="wareItemIdentifier" value="${wi.identifier}"/></c:url>">Entfernen</a>
    </td>
  </tr>
  </c:forEach>
</table>
</c:when>
<c:otherwise><p>Keine Waren im Lager.</p></c:otherwise>
</c:choose>
<p><a href="addWareItem">Ware anlegen</a></p>
