<%@ page pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<h2>Salat</h2>
<%@ include file="tabs.jspf" %>
<h3>Salat aus der Karte</h3>
<form method="post" action="addSaladPreset">
  <select name="saladtab_saladpreset"><option value=""></option>
    <c:forEach var="s" items="${SaladPreset}"><option value="${s.name}">${s.name} (${s.offerPrice.amount} €)</option></c:forEach>
  </select>
  Anzahl: <input type="number" name="saladtab_preset_count" value="1" min="1">
  <input type="submit" value="Hinzufügen">
</form>
<h3>Eigener Salat</h3>
<form method="post" action="addSaladCustom">
  Grundzutat: <select name="saladtab_ingredient_basic"><option value=""></option>
    <c:forEach var="w" items="${IngredientsBasic}"><option value="${w.name}">${w.name} (${w.price.amount} €)</option></c:forEach>
  </select><br>
  Dressing: <select name="saladtab_ingredient_dressing"><option value=""></option>
    <c:forEach var="w" items="${IngredientsDressing}"><option value="${w.name}">${w.name} (${w.price.amount} €)</option></c:forEach>
  </select><br>
  <c:forEach var="i" begin="1" end="5">
  Zutat ${i}: <select name="saladtab_ingredient_${i}"><option value=""></option>
    <c:forEach var="w" items="${requestScope['Ingredients0' += i]}"><option value="${w.name}">${w.name} (${w.price.amount} €)</option></c:forEach>
  </select><br>
  </c:forEach>
  Anzahl: <input type="number" name="saladtab_custom_count" value="1" min="1">
  <input type="submit" value="Hinzufügen">
</form>
