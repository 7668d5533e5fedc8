<%@ page pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<h2>Kunden bearbeiten</h2>
<p>${fail}</p>
<form method="post" action="editCurrentCustomer">
<input type="hidden" name="editCustomer_identifier" value="${customerData.identifier}">
<table border="1">
  <tr><td>Vorname</td><td><input name="editCustomer_forename" value="<c:out value="${customerData.forename}"/>"></td></tr>
  <tr><td>Nachname</td><td><input name="editCustomer_surname" value="<c:out value="${customerData.surname}"/>"></td></tr>
  <tr><td>Telefon</td><td><input name="editCustomer_phonenumber" value="<c:out value="${customerData.phonenumber}"/>"></td></tr>
  <tr><td>Adresse (PLZ, Ort, Straße)</td><td><input name="editCustomer_address" value="<c:out value="${customerData.address}"/>"></td></tr>
</table>
<input type="submit" value="Speichern">
</form>
