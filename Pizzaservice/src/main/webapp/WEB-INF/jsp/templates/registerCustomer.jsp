<%@ page pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<h2>Kunden anlegen</h2>
<p>${fail}</p>
<form method="post" action="registerNewCustomer">
<table border="1">
  <tr><td>Vorname</td><td><input name="registerCustomer_forename"></td></tr>
  <tr><td>Nachname</td><td><input name="registerCustomer_surname"></td></tr>
  <tr><td>Telefon</td><td><input name="registerCustomer_phonenumber"></td></tr>
  <tr><td>PLZ</td><td><input name="registerCustomer_plz"></td></tr>
  <tr><td>Ort</td><td><input name="registerCustomer_city"></td></tr>
  <tr><td>Straße</td><td><input name="registerCustomer_street"></td></tr>
</table>
<input type="submit" value="Anlegen">
</form>
