<%@ page pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<h2>Pizza-Angebot anlegen</h2>
<p>${fail}</p>
<c:if test="${not existIngredient}"><p>Keine Zutaten im Lager.</p></c:if>
<form method="post" action="addPizzaOffer">
  <p>Name: <input name="addPizzaOffer_name" value="<c:out value="${pizzaname}"/>"></p>
  <p>Teig und Sauce werden automatisch hinzugefügt.</p>
  <c:forEach var="n" begin="1" end="5">
  <p>Zutat ${n}: <select name="addPizzaOffer_ingredient_${n}">
    <option value=""></option>
    <c:forEach var="w" items="${requestScope['Ingredients1' += n]}">
    <option value="<c:out value="${w.name}"/>" ${param['addPizzaOffer_ingredient_' += n] == w.name ? 'selected' : ''}>${w.name} (${w.price.amount})</option>
    </c:forEach>
  </select></p>
  </c:forEach>
  <input type="submit" value="Anlegen">
</form>
