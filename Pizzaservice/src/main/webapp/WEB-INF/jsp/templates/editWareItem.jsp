<%@ page pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<h2>Ware bearbeiten</h2>
<p>${fail}</p>
<c:set var="w" value="${wareItemData.product}"/>
<form method="post" action="editCurrentWareItem">
  <input type="hidden" name="editWareItem_identifier" value="${wareItemData.identifier}">
  <p>Name: <input name="editWareItem_name" value="<c:out value="${w.name}"/>"></p>
  <p>Typ: <input name="editWareItem_waretype" value="<c:out value="${w.wareType}"/>"></p>
  <p>Kategorie: <select name="editWareItem_warecategory">
    <option value=""></option>
    <c:forEach var="cat" items="Teig,Sauce,Zutat,Salatgrundzutat,Dressing,Getränk,Besteckset">
    <option ${w.category == cat ? 'selected' : ''}>${cat}</option>
    </c:forEach>
  </select></p>
  <p>Preis: <input type="number" step="0.01" name="editWareItem_price" value="${w.price.amount}" required></p>
  <p>Menge: <input type="number" name="editWareItem_amount" value="${wareItemData.quantity.amount}"></p>
  <p>Minimum: <input type="number" name="editWareItem_mincount" value="${w.minCount}"></p>
  <p>Maximum: <input type="number" name="editWareItem_maxcount" value="${w.maxCount}"></p>
  <p>Das Minimum muss größer als 0 sein und die Menge zwischen Minimum und Maximum liegen.</p>
  <input type="submit" value="Speichern">
</form>
<p><a href="stockList">Zurück zum Lager</a></p>
