<%@ page pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<h2>Bestellungen</h2>
<p>${info}</p>
<c:choose>
<c:when test="${existOrder}">
<table border="1">
  <tr><th>Nr.</th><th>Datum</th><th>Kunde</th><th>Status</th><th>Preis</th><th></th></tr>
  <c:forEach var="o" items="${orderList}">
  <tr>
    <td>${o.lfdNr}</td><td>${o.orderingDate.toString('dd.MM.yyyy HH:mm')}</td>
    <td>${o.customer.forename} ${o.customer.surname}</td><td>${o.orderState}</td><td>${o.priceString}</td>
    <td>
      <a href="<c:url value="showOrder"><c:param name="orderIdentifier" value="${o.identifier}"/></c:url>">Anzeigen</a>
      <a href="<c:url value="cancelOrder"><c:param name="orderIdentifier" value="${o.identifier}"/></c:url>">Stornieren</a>
    </td>
  </tr>
  </c:forEach>
</table>
</c:when>
<c:otherwise><p>Keine Bestellungen vorhanden.</p></c:otherwise>
</c:choose>
