/*
 * Test harness that starts Jetty on a free port with RedisSessionFilter on every path, configured
 * from name/value pairs, plus a servlet at /session that changes the session from query parameters
 * and prints its id and sorted attributes. get acts as a single client that keeps one cookie
 * between calls, and roundTrips and id build on it. The server is running once the constructor
 * returns, and stop shuts it down.
 */
package com.lorlerel.session;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Scanner;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.Assert;

/**
 * 测试用：嵌入式Jetty按类名和初始化参数加载RedisSessionFilter，后面的servlet只使用session：
 * ?name=N&value=V 设置属性（value为空即null），?remove=N 删除属性，?bean=N 设置一个Bean，?invalidate=1 使session失效，
 * 每次输出id=及每个属性name=value，一行一个
 */
public class FilterServer {

	/**
	 * A non-string attribute whose class must survive storage; the servlet prints it through
	 * toString as, for example, Bean(alice).
	 */
	public static class Bean {
		String name;

		@Override
		public String toString() {
			return "Bean(" + name + ")";
		}
	}

	public static class Response {
		/**
		 * setCookie holds the raw Set-Cookie header, or null when the response sets no cookie.
		 */
		public String body, setCookie;
	}

	/**
	 * Port 0 lets the OS pick a free port, and get reads the real one from the connector.
	 */
	final Server server = new Server(0);
	/** 客户端保存的session cookie，如 SID=abc */
	String cookie;

	/**
	 * initParams alternate name and value, for example ("prefix", "test:", "port", "6379").
	 */
	public FilterServer(String... initParams) throws Exception {
		ServletContextHandler context = new ServletContextHandler();
		FilterHolder filter = context.addFilter(RedisSessionFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
		for (int i = 0; i < initParams.length; i += 2) {
			filter.setInitParameter(initParams[i], initParams[i + 1]);
		}
		context.addServlet(SessionServlet.class, "/session");
		server.setHandler(context);
		server.start();
	}

	public static class SessionServlet extends HttpServlet {
		private static final long serialVersionUID = 1L;

		@Override
		protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
			// getSession creates a session when there is none, so every response starts with an
			// id.
			HttpSession session = request.getSession();
			String name = request.getParameter("name");
			if (name != null) {
				String value = request.getParameter("value");
				// An empty value becomes null, and setAttribute with null acts as removeAttribute
				// under the servlet spec.
				session.setAttribute(name, value == null || value.isEmpty() ? null : value);
			}
			if (request.getParameter("remove") != null) {
				session.removeAttribute(request.getParameter("remove"));
			}
			if (request.getParameter("bean") != null) {
				Bean bean = new Bean();
				bean.name = request.getParameter("bean");
				session.setAttribute("bean", bean);
			}
			// The listing is built before any invalidation, because reading the attributes of an
			// invalidated session throws IllegalStateException.
			StringBuilder body = new StringBuilder("id=" + session.getId() + "\n");
			List<String> names = Collections.list(session.getAttributeNames());
			// Sorting makes the body deterministic, for example role before user.
			Collections.sort(names);
			for (String attribute : names) {
				body.append(attribute).append('=').append(session.getAttribute(attribute)).append('\n');
			}
			if (request.getParameter("invalidate") != null) {
				session.invalidate();
			}
			response.setContentType("text/plain");
			response.getWriter().print(body);
		}
	}

	/**
	 * 请求/session?query，带上并更新保存的cookie
	 */
	public Response get(String query) throws IOException {
		int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/session?" + query).openConnection();
		if (cookie != null) {
			conn.setRequestProperty("Cookie", cookie);
		}
		Response response = new Response();
		response.setCookie = conn.getHeaderField("Set-Cookie");
		// The "\A" delimiter makes the whole stream a single token, and an empty body gives "".
		try (InputStream in = conn.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
			response.body = scanner.hasNext() ? scanner.next() : "";
		}
		if (response.setCookie != null) {
			// Keeps only name=value before the first ';', so "SID=abc; Path=/app; HttpOnly"
			// becomes "SID=abc". A response without Set-Cookie leaves the saved cookie unchanged.
			cookie = response.setCookie.split(";")[0];
		}
		return response;
	}

	/**
	 * 依次新建多个session，各设置属性n=序号，再带cookie重新读取并检查，返回各session id
	 */
	public List<String> roundTrips(int sessions) throws IOException {
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < sessions; i++) {
			// Clearing the cookie makes each pass start a new session.
			cookie = null;
			String id = id(get("name=n&value=" + i));
			// The second request carries only the cookie, so the body must show the same id and
			// n=i alone.
			Assert.assertEquals("id=" + id + "\nn=" + i + "\n", get("").body);
			ids.add(id);
		}
		return ids;
	}

	/**
	 * 响应里的session id
	 */
	public static String id(Response response) {
		// The first line "id=abc" gives "abc".
		return response.body.split("\n")[0].substring("id=".length());
	}

	public void stop() throws Exception {
		server.stop();
	}
}
