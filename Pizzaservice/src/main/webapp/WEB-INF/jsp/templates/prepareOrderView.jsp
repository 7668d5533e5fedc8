<%@ page pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<h2>Bestellung bearbeiten</h2>
<p>${fail}</p>
<table border="1">
  <tr><th>Angebot</th><th>Menge</th><th>Zutaten</th><th>Zustand</th><th></th></tr>
  <c:forEach var="ol" items="${orderlines}">
  <tr>
    <td>${ol.offer.name}</td><td>${ol.offerQuantity.amount}</td>
    <td><c:forEach var="i" items="${ol.offer.listIngredients}">${i.quantity.amount} x ${i.name}<br></c:forEach></td>
    <td><c:choose><c:when test="${ol.offer.ready}">Fertig</c:when><c:when test="${ol.offer.baking}">Im Ofen</c:when><c:otherwise>Offen</c:otherwise></c:choose></td>
    <td><c:if test="${ol.offer.open}"><c:choose>
      <c:when test="${ol.offer.toBake}"><a href="<c:url value="bakeOffer"><c:param name="orderLineIdentifier" value="${ol.orderLineId}"/></c:url>">Backen</a></c:when>
      <c:otherwise><a href="<c:url value="prepareOffer"><c:param name="orderLineIdentifier" value="${ol.orderLineId}"/></c:url>">Zubereiten</a></c:otherwise>
    </c:choose></c:if></td>
  </tr>
  </c:forEach>
</table>
<p><a href="refresh">Aktualisieren</a> | <a href="finishOrderPreparing">Bestellung fertigstellen</a></p>
