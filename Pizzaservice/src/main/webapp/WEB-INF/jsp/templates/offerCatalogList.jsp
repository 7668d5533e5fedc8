<%@ page pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<h2>Angebote</h2>
<c:choose>
<c:when test="${existCatalogEntry}">
<table border="1">
  <tr><th>Name</th><th>Kategorie</th><th>Preis</th><th>Zutaten</th><th></th></tr>
  <c:forEach var="offer" items="${offerCatalogList}">
  <tr>
    <td>${offer.name}</td><td>${offer.category}</td><td>${offer.offerPrice.amount}</td>
    <td><c:forEach var="i" items="${offer.listIngredients}" varStatus="s">${i.quantity.amount} x ${i.name}<c:if test="${not s.last}">, </c:if></c:forEach></td>
    <td><a href="<c:url value="removeOffer"><c:param name="offerIdentifier" value="${offer.identifier}"/></c:url>">Entfernen</a></td>
  </tr>
  </c:forEach>
</table>
</c:when>
<c:otherwise><p>Keine Angebote vorhanden.</p></c:otherwise>
</c:choose>
<p><a href="tabAddPizzaOffer">Pizza-Angebot anlegen</a> | <a href="tabAddSaladOffer">Salat-Angebot anlegen</a></p>
