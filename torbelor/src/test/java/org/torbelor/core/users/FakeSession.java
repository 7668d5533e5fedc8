/*
 * Provides an HttpSession as a dynamic proxy whose handler keeps the attributes and dispatches by
 * method name. create() builds the handler and the proxy and links them, so binding events name
 * the proxy as their session. equals, hashCode and toString answer by identity even after the
 * session has ended. Only getAttribute, setAttribute, removeAttribute and invalidate are
 * supported; any other call throws UnsupportedOperationException.
 */
package org.torbelor.core.users;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

/**
 * A web session as a servlet container keeps it, reduced to its attributes: a bound
 * HttpSessionBindingListener is told before it can be read, an unbound one (removed, replaced or
 * at the end of the session) after it is gone; an ended session refuses every call.
 */
final class FakeSession implements InvocationHandler {

	/**
	 * Attribute values by name; bound listeners are told only on the way in and on the way out of
	 * this map.
	 */
	private final Map<String, Object> attributes = new HashMap<String, Object>();

	/**
	 * Cleared by invalidate; while false, every supported call throws IllegalStateException.
	 */
	private boolean valid = true;

	/**
	 * The proxy itself, passed as the source of each HttpSessionBindingEvent.
	 */
	private HttpSession session;

	private FakeSession() {
	}

	static HttpSession create() {
		FakeSession handler = new FakeSession();
		// The handler must exist before the proxy and learn the proxy afterwards, so events built
		// later can carry it.
		handler.session = (HttpSession) Proxy.newProxyInstance(FakeSession.class.getClassLoader(), new Class<?>[] { HttpSession.class }, handler);
		return handler.session;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) {
		switch (method.getName()) {
		case "equals":
			return proxy == args[0];
		case "hashCode":
			return System.identityHashCode(proxy);
		case "toString":
			return "session " + System.identityHashCode(proxy);
		}
		// Checked after the Object methods, so a proxy can still be compared or printed once its
		// session has ended.
		if (!valid) throw new IllegalStateException("the session has ended");
		switch (method.getName()) {
		case "getAttribute":
			return attributes.get(args[0]);
		case "setAttribute":
			// Setting null behaves like removeAttribute, unbinding any previous value.
			if (args[1] == null) return remove((String) args[0]);
			if (args[1] instanceof HttpSessionBindingListener)
				((HttpSessionBindingListener) args[1]).valueBound(new HttpSessionBindingEvent(session, (String) args[0], args[1]));
			Object old = attributes.put((String) args[0], args[1]);
			// Re-setting the same object does not unbind it. A null old value passes no instanceof
			// check, so nothing is told in that case.
			if (old != args[1]) unbound((String) args[0], old);
			return null;
		case "removeAttribute":
			return remove((String) args[0]);
		case "invalidate":
			// Iterates over a copy because remove changes the map. valid is cleared only
			// afterwards, so listeners unbound during invalidation can still call the session.
			for (String name : new ArrayList<String>(attributes.keySet()))
				remove(name);
			valid = false;
			return null;
		default:
			throw new UnsupportedOperationException(method.getName());
		}
	}

	private Object remove(String name) {
		unbound(name, attributes.remove(name));
		return null;
	}

	private void unbound(String name, Object value) {
		if (value instanceof HttpSessionBindingListener)
			((HttpSessionBindingListener) value).valueUnbound(new HttpSessionBindingEvent(session, name, value));
	}
}
