<%@ page pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<h2>Tagesstatistik</h2>
<p><a href="statisticDayTab">Tag</a> | <a href="statisticWeekTab">Woche</a> | <a href="statisticQuarterTab">Quartal</a>
 | <a href="plusOneDay">+1 Tag</a> | <a href="plusOneWeek">+1 Woche</a></p>
<c:choose>
<c:when test="${existList}">
<table border="1">
  <tr><th>Ware</th><th>entnommen</th><th>hinzugefügt</th><th>Saldo</th></tr>
  <c:forEach var="row" items="${dayList}">
  <tr><td>${row[0]}</td><td>${row[1]}</td><td>${row[2]}</td><td>${row[3]}</td></tr>
  </c:forEach>
</table>
</c:when>
<c:otherwise><p>Keine Waren vorhanden.</p></c:otherwise>
</c:choose>
