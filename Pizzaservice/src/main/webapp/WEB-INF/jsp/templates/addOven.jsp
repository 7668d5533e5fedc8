<%@ page pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<h2>Ofen anlegen</h2>
<p>${fail}</p>
<form method="post" action="addNewOven">
  Name: <input name="addOven_name" value="${ovenName}">
  Zustand: <input name="addOven_ovenstate" value="${empty ovenState ? 'Deaktiviert' : ovenState}" readonly>
  <input type="submit" value="Anlegen">
</form>
