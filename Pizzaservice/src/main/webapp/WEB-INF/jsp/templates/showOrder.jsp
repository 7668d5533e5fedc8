<%@ page pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<h2>Bestellung Nr. ${order.lfdNr}</h2>
<table border="1">
  <tr><td>Kunde</td><td>${order.customer.forename} ${order.customer.surname}, Tel. ${order.customer.phonenumber}</td></tr>
  <tr><td>Datum</td><td>${order.orderingDate.toString('dd.MM.yyyy HH:mm')}</td></tr>
  <tr><td>Status</td><td>${order.orderState}</td></tr>
  <tr><td>Lieferung</td><td>${orderDeliveryRequired}</td></tr>
  <tr><td>Lieferadresse</td><td>${order.deliveryAddress}</td></tr>
  <tr><td>Bäcker</td><td>${order.bakerUserName}</td></tr>
  <tr><td>Lieferbote</td><td>${order.deliveryboyUserName}</td></tr>
  <tr><td>Gesamtpreis</td><td>${order.priceString}</td></tr>
</table>
<h3>Positionen</h3>
<table border="1">
  <tr><th>Angebot</th><th>Anzahl</th><th>Preis</th></tr>
  <c:forEach var="ol" items="${order.listOrderlines}">
  <tr><td>${ol.offer.name}</td><td>${ol.offerQuantity.amount}</td><td>${ol.orderLinePrice.amount} €</td></tr>
  </c:forEach>
</table>
<p>
  <a href="<c:url value="cancelOrder"><c:param name="orderIdentifier" value="${order.identifier}"/></c:url>">Stornieren</a> |
  <a href="orderList">Zurück zur Liste</a>
</p>
