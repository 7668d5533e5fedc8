<%@ page pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<h2>Auslieferung</h2>
<p>${fail}</p>
<p><a href="openMyDeliveredOrders">Meine Lieferungen</a></p>
