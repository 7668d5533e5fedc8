<%@ include file="header.jspf" %>
<h2>Return</h2>
<t:loggedIn status="false"><p>Log on to return videos.</p></t:loggedIn>
<t:loggedIn>
  <p>Select a cassette of yours, type how many of its title, and move them back into the automat with &gt;&gt;.
    They are returned when you confirm.</p>
  <t:doubleView id="returnView" showNumberField="true" showBackButton="false">
    <t:table abstractTableModel="${rentals}" caption="Your rentals"/>
    <t:table abstractTableModel="${automat}" caption="In the automat"/>
  </t:doubleView>
  <c:set var="back" value="return"/>
  <%@ include file="moves.jspf" %>
</t:loggedIn>
</body>
</html>
