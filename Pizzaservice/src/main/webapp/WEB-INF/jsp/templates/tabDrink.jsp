<%@ page pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<h2>Getränke</h2>
<%@ include file="tabs.jspf" %>
<h3>Getränk</h3>
<form method="post" action="addDrink">
  <select name="drinktab_drink"><option value=""></option>
    <c:forEach var="w" items="${Drinks1}"><option value="${w.name}">${w.name} (${w.price.amount} €)</option></c:forEach>
  </select>
  Anzahl: <input type="number" name="drinktab_drink_count" value="1" min="1">
  <input type="submit" value="Hinzufügen">
</form>
<h3>Gratis-Getränk (ab 30 € Bestellwert)</h3>
<form method="post" action="addFreeDrink">
  <select name="drinktab_freedrink"><option value=""></option>
    <c:forEach var="w" items="${Drinks2}"><option value="${w.name}">${w.name}</option></c:forEach>
  </select>
  <input type="submit" value="Hinzufügen">
</form>
