<%@ page pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<h2>Pizza</h2>
<%@ include file="tabs.jspf" %>
<h3>Pizza aus der Karte</h3>
<form method="post" action="addPizzaPreset">
  <select name="pizzatab_pizzapreset"><option value=""></option>
    <c:forEach var="p" items="${PizzaPreset}"><option value="${p.name}">${p.name} (${p.offerPrice.amount} €)</option></c:forEach>
  </select>
  Anzahl: <input type="number" name="pizzatab_preset_count" value="1" min="1">
  <input type="submit" value="Hinzufügen">
</form>
<h3>Eigene Pizza (Teig und Sauce inklusive)</h3>
<form method="post" action="addPizzaCustom">
  <c:forEach var="i" begin="1" end="5">
  Zutat ${i}: <select name="pizzatab_ingredient_${i}"><option value=""></option>
    <c:forEach var="w" items="${requestScope['Ingredients' += i]}"><option value="${w.name}">${w.name} (${w.price.amount} €)</option></c:forEach>
  </select><br>
  </c:forEach>
  Anzahl: <input type="number" name="pizzatab_custom_count" value="1" min="1">
  <input type="submit" value="Hinzufügen">
</form>
