<%@ page pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<h2>Ware anlegen</h2>
<p>${fail}</p>
<form method="post" action="addNewWareItem">
  <p>Name: <input name="addWareItem_name" value="<c:out value="${Name}"/>"></p>
  <p>Typ: <input name="addWareItem_waretype" value="<c:out value="${WareType}"/>"></p>
  <p>Kategorie: <select name="addWareItem_warecategory">
    <option value=""></option>
    <c:forEach var="cat" items="Teig,Sauce,Zutat,Salatgrundzutat,Dressing,Getränk,Besteckset">
    <option ${param.addWareItem_warecategory == cat ? 'selected' : ''}>${cat}</option>
    </c:forEach>
  </select></p>
  <p>Preis: <input type="number" step="0.01" name="addWareItem_price" value="${Price}" required></p>
  <p>Menge: <input type="number" name="addWareItem_amount" value="${Quantity}"></p>
  <p>Minimum: <input type="number" name="addWareItem_mincount" value="${MinCount}"></p>
  <p>Maximum: <input type="number" name="addWareItem_maxcount" value="${MaxCount}"></p>
  <p>Das Minimum muss größer als 0 sein und die Menge zwischen Minimum und Maximum liegen.</p>
  <input type="submit" value="Anlegen">
</form>
