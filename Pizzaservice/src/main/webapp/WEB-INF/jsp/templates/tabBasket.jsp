<%@ page pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<h2>Warenkorb</h2>
<%@ include file="tabs.jspf" %>
<c:choose>
<c:when test="${existOrderline}">
<table border="1">
  <tr><th>Angebot</th><th>Anzahl</th><th>Preis</th><th></th></tr>
  <c:forEach var="ol" items="${orderlines}">
  <tr>
    <td>${ol.offer.name}</td><td>${ol.offerQuantity.amount}</td><td>${ol.orderLinePrice.amount} €</td>
    <td><a href="<c:url value="removeOrderline"><c:param name="orderLineIdentifier" value="${ol.orderLineId}"/></c:url>">Entfernen</a></td>
  </tr>
  </c:forEach>
</table>
</c:when>
<c:otherwise><p>${noOrder}</p></c:otherwise>
</c:choose>
<p>Gesamtpreis: ${orderprice}</p>
<p>Lieferung: ${empty sessionScope.order or sessionScope.order.deliveryRequired ? 'ja' : 'nein'}, Lieferadresse: ${empty sessionScope.order ? sessionScope.customer.address : sessionScope.order.deliveryAddress}</p>
<p><a href="finalizeOrder">Bestellung abschließen</a></p>
