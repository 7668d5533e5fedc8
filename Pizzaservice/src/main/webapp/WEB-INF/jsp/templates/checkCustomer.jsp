<%@ page pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<h2>Kunde prüfen</h2>
<p>${loginfail}</p>
<form method="post" action="checkCustomerData">
<table border="1">
  <tr><td>Vorname</td><td><input name="checkCustomer_forename" value="<c:out value="${forename}"/>"></td></tr>
  <tr><td>Nachname</td><td><input name="checkCustomer_surname" value="<c:out value="${surname}"/>"></td></tr>
  <tr><td>Telefon</td><td><input name="checkCustomer_phonenumber" value="<c:out value="${phonenumber}"/>"></td></tr>
  <tr><td>TAN</td><td><input name="checkCustomer_tan"></td></tr>
</table>
<input type="submit" value="Bestellung beginnen">
</form>
<p><a href="registerCustomer">Kunden anlegen</a></p>
