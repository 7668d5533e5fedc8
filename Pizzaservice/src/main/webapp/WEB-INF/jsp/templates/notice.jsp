<%@ page pageEncoding="UTF-8" %>
<p>${notice}</p>
