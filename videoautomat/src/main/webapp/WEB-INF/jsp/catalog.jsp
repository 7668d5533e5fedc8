<%@ include file="header.jspf" %>
<h2>Catalog</h2>
<t:table id="videos" abstractTableModel="${videos}" extraCols="${videoColumns}" positionOfExtraColumns="left"
    caption="Our videos" zebraStyle="true"/>
<t:loggedIn status="false"><p>Log on to rent videos.</p></t:loggedIn>
</body>
</html>
