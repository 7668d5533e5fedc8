<%@ page pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<h2>Salat-Angebot anlegen</h2>
<p>${fail}</p>
<c:if test="${not existIngredientBasic}"><p>Keine Salatgrundzutaten im Lager.</p></c:if>
<c:if test="${not existIngredientDressing}"><p>Keine Dressings im Lager.</p></c:if>
<c:if test="${not existIngredient}"><p>Keine Zutaten im Lager.</p></c:if>
<form method="post" action="addSaladOffer">
  <p>Name: <input name="addSaladOffer_name" value="<c:out value="${saladname}"/>"></p>
  <p>Grundzutat: <select name="addSaladOffer_ingredient_basic">
    <option value=""></option>
    <c:forEach var="w" items="${IngredientsBasic}">
    <option value="<c:out value="${w.name}"/>" ${param.addSaladOffer_ingredient_basic == w.name ? 'selected' : ''}>${w.name} (${w.price.amount})</option>
    </c:forEach>
  </select></p>
  <p>Dressing: <select name="addSaladOffer_ingredient_dressing">
    <option value=""></option>
    <c:forEach var="w" items="${IngredientsDressing}">
    <option value="<c:out value="${w.name}"/>" ${param.addSaladOffer_ingredient_dressing == w.name ? 'selected' : ''}>${w.name} (${w.price.amount})</option>
    </c:forEach>
  </select></p>
  <c:forEach var="n" begin="1" end="5">
  <p>Zutat ${n}: <select name="addSaladOffer_ingredient_${n}">
    <option value=""></option>
    <c:forEach var="w" items="${requestScope['Ingredients2' += n]}">
    <option value="<c:out value="${w.name}"/>" ${param['addSaladOffer_ingredient_' += n] == w.name ? 'selected' : ''}>${w.name} (${w.price.amount})</option>
    </c:forEach>
  </select></p>
  </c:forEach>
  <input type="submit" value="Anlegen">
</form>
