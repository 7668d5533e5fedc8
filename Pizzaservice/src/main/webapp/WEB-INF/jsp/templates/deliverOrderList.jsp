<%@ page pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<h2>Fertige Bestellungen</h2>
<c:choose>
<c:when test="${activeDelivery}">
<p>Sie haben noch eine laufende Lieferung.</p>
<p><a href="openMyDeliveredOrders">Meine Lieferungen</a></p>
</c:when>
<c:when test="${existOpenOrder}">
<table border="1">
  <tr><th>Nr.</th><th>Kunde</th><th>Lieferadresse</th><th>Preis</th></tr>
  <c:forEach var="o" items="${orderList}">
  <tr><td>${o.lfdNr}</td><td>${o.customer.forename} ${o.customer.surname}</td><td>${o.deliveryAddress}</td><td>${o.priceString}</td></tr>
  </c:forEach>
</table>
<p><a href="deliverOrders">Bestellungen ausliefern</a></p>
</c:when>
<c:otherwise><p>Es liegen keine drei fertigen Bestellungen zur Auslieferung vor.</p></c:otherwise>
</c:choose>
