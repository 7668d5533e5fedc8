<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>Pizzaservice</title>
</head>
<body>
<h1>Pizzaservice</h1>
<c:choose>
<c:when test="${empty employee}">
  <p>${loginfail}</p>
  <form method="post" action="login">
    Benutzername: <input name="login_username">
    Passwort: <input type="password" name="login_password">
    <input type="submit" value="Anmelden">
  </form>
</c:when>
<c:otherwise>
  <p>${employee.forename} ${employee.surname} (${employee.emplCapability}) - <a href="logout">Abmelden</a></p>
  <c:choose>
  <c:when test="${employee.emplCapability == 'Administrator'}">
    <p>
      <a href="employeeList">Mitarbeiter</a> | <a href="registerEmployee">Mitarbeiter anlegen</a> |
      <a href="customerList">Kunden</a> | <a href="registerCustomer">Kunden anlegen</a> |
      <a href="checkCustomer">Neue Bestellung</a> | <a href="orderList">Bestellungen</a> |
      <a href="offerCatalogList">Angebote</a> | <a href="tabAddPizzaOffer">Pizza-Angebot anlegen</a> |
      <a href="tabAddSaladOffer">Salat-Angebot anlegen</a> | <a href="stockList">Lager</a> |
      <a href="addWareItem">Ware anlegen</a> | <a href="statistices">Statistik</a>
    </p>
    <c:set var="content" value="${jspAdmin}"/>
  </c:when>
  <c:when test="${employee.emplCapability == 'Telefonist'}">
    <p>
      <a href="customerList">Kunden</a> | <a href="registerCustomer">Kunden anlegen</a> |
      <a href="checkCustomer">Neue Bestellung</a> | <a href="orderList">Bestellungen</a>
    </p>
    <c:set var="content" value="${jspTele}"/>
  </c:when>
  <c:when test="${employee.emplCapability == 'Bäcker'}">
    <p>
      <a href="openOrderList">Offene Bestellungen</a> | <a href="openMyOrders">Meine Bestellungen</a> |
      <a href="ovenList">Öfen</a> | <a href="addOven">Ofen anlegen</a>
    </p>
    <c:set var="content" value="${jspBaker}"/>
  </c:when>
  <c:when test="${employee.emplCapability == 'Lieferbote'}">
    <p>
      <a href="openPreparedOrders">Fertige Bestellungen</a> | <a href="openMyDeliveredOrders">Meine Lieferungen</a>
    </p>
    <c:set var="content" value="${jspDelivery}"/>
  </c:when>
  <c:when test="${employee.emplCapability == 'Lagerverwalter'}">
    <p>
      <a href="stockList">Lager</a> | <a href="addWareItem">Ware anlegen</a> |
      <a href="offerCatalogList">Angebote</a> | <a href="tabAddPizzaOffer">Pizza-Angebot anlegen</a> |
      <a href="tabAddSaladOffer">Salat-Angebot anlegen</a>
    </p>
    <c:set var="content" value="${jspStore}"/>
  </c:when>
  </c:choose>
  <c:if test="${not empty content}">
    <jsp:include page="/WEB-INF/jsp/${content}"/>
  </c:if>
</c:otherwise>
</c:choose>
</body>
</html>
