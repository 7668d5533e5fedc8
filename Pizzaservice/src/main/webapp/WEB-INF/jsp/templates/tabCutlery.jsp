<%@ page pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<h2>Besteck und Lieferung</h2>
<%@ include file="tabs.jspf" %>
<h3>Besteckset</h3>
<form method="post" action="addCutlerySet">
  <select name="cutlerytab_cutleryset"><option value=""></option>
    <c:forEach var="w" items="${Cutlerys}"><option value="${w.name}">${w.name} (${w.price.amount} €)</option></c:forEach>
  </select>
  Anzahl: <input type="number" name="cutlerytab_cutleryset_count" value="1" min="1">
  <input type="submit" value="Hinzufügen">
</form>
<c:set var="delivery" value="${empty sessionScope.order or sessionScope.order.deliveryRequired}"/>
<h3>Lieferung (ohne Lieferung 10 % Rabatt)</h3>
<form method="post" action="setDeliveryRequired">
  <input type="radio" name="cutlerytab_deliveryrequired" value="Ja" ${delivery ? 'checked' : ''}> Ja
  <input type="radio" name="cutlerytab_deliveryrequired" value="Nein" ${delivery ? '' : 'checked'}> Nein
  <input type="submit" value="Speichern">
</form>
<h3>Lieferadresse</h3>
<p>Aktuell: ${empty sessionScope.order ? sessionScope.customer.address : sessionScope.order.deliveryAddress}</p>
<c:set var="own" value="${empty sessionScope.order or sessionScope.order.deliveryAddress == sessionScope.customer.address}"/>
<form method="post" action="setDeliveryAddress">
  <input type="radio" name="cutlerytab_deliveryaddress" value="Ja" ${own ? 'checked' : ''}> Kundenadresse (${sessionScope.customer.address})<br>
  <input type="radio" name="cutlerytab_deliveryaddress" value="Nein" ${own ? '' : 'checked'}> andere Adresse:
  PLZ <input name="cutlerytab_plz"> Ort <input name="cutlerytab_city"> Straße <input name="cutlerytab_street"><br>
  <input type="submit" value="Speichern">
</form>
