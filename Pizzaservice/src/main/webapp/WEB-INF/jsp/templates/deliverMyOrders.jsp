<%@ page pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<h2>Meine Lieferungen</h2>
<c:choose>
<c:when test="${existOpenDelivery}">
<table border="1">
  <tr><th>Nr.</th><th>Kunde</th><th>Lieferadresse</th><th>Preis</th></tr>
  <c:forEach var="o" items="${orderList}">
  <tr><td>${o.lfdNr}</td><td>${o.customer.forename} ${o.customer.surname}</td><td>${o.deliveryAddress}</td><td>${o.priceString}</td></tr>
  </c:forEach>
</table>
<p><a href="finishOrderDelivery">Lieferung abschließen</a> | <a href="cancelOrderDelivery">Lieferung abbrechen</a></p>
</c:when>
<c:otherwise><p>Sie haben keine laufende Lieferung.</p></c:otherwise>
</c:choose>
