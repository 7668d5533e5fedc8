<%@ include file="header.jspf" %>
<h2>Users</h2>
<c:choose>
  <c:when test="${empty users}"><p>Only an administrator sees the users.</p></c:when>
  <c:otherwise>
    <t:table id="users" abstractTableModel="${users}" extraCols="${userColumns}" caption="Users of the automat" zebraStyle="true"/>
  </c:otherwise>
</c:choose>
</body>
</html>
