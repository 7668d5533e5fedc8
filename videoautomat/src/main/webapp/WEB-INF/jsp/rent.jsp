<%@ include file="header.jspf" %>
<h2>Rent</h2>
<t:loggedIn status="false"><p>Log on to rent videos.</p></t:loggedIn>
<t:loggedIn>
  <p>Select a video in the automat, type how many cassettes, and move them to your rentals with &gt;&gt;.
    They are yours when you confirm.</p>
  <t:doubleView id="rentView" showNumberField="true" showBackButton="false">
    <t:table abstractTableModel="${automat}" caption="In the automat"/>
    <t:table abstractTableModel="${rentals}" caption="Your rentals"/>
  </t:doubleView>
  <c:set var="back" value="rent"/>
  <%@ include file="moves.jspf" %>
</t:loggedIn>
</body>
</html>
