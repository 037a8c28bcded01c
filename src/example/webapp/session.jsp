<%@ page contentType="text/plain; charset=UTF-8" import="java.util.Collections" %><%
	// ?name=N&value=V 设置属性N（value为空即null，删除该属性），?invalidate=1 使session失效；输出id及每个属性
	String name = request.getParameter("name");
	if (name != null) {
		String value = request.getParameter("value");
		session.setAttribute(name, value == null || value.isEmpty() ? null : value);
	}
	out.print("id=" + session.getId() + "\n");
	for (String attribute : Collections.list(session.getAttributeNames())) {
		out.print(attribute + "=" + session.getAttribute(attribute) + "\n");
	}
	if (request.getParameter("invalidate") != null) {
		session.invalidate();
	}
%>
