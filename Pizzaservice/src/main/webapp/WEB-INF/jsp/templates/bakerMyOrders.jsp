<%@ page pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<h2>Meine Bestellungen</h2>
<c:choose>
<c:when test="${existOpenOrder}">
<table border="1">
  <tr><th>Nr.</th><th>Bestelldatum</th><th>Kunde</th><th>Positionen</th><th></th></tr>
  <c:forEach var="o" items="${orderList}">
  <tr>
    <td>${o.lfdNr}</td><td>${o.orderingDate.toString('dd.MM.yyyy HH:mm')}</td>
    <td>${o.customer.forename} ${o.customer.surname}</td>
    <td><c:forEach var="ol" items="${o.listOrderlines}">${ol.offerQuantity.amount} x ${ol.offer.name}<br></c:forEach></td>
    <td><a href="<c:url value="resumeOrder"><c:param name="orderIdentifier" value="${o.identifier}"/></c:url>">Fortsetzen</a></td>
  </tr>
  </c:forEach>
</table>
</c:when>
<c:otherwise><p>Sie bearbeiten zurzeit keine Bestellung.</p></c:otherwise>
</c:choose>
