package org.torbelor.core;

import java.util.EventListener;

import javax.swing.event.EventListenerList;

/**
 * The listener list of a {@link HelpableListener} model. It subscribes the model to its data
 * source when the first listener is added and unsubscribes it when the last one is removed, so
 * a model nobody looks at holds no reference from the data source and can be collected.
 * <p>
 * Usage, in the model's constructor (the helper calls nothing back there, so it may come before
 * the model's other fields are set):
 * <pre>
 * listenerList = new ListenerHelper(this);
 * </pre>
 * and at the start of every read method:
 * <pre>
 * ((ListenerHelper) listenerList).needModelUpdate();
 * </pre>
 */
public class ListenerHelper extends EventListenerList {

	private static final long serialVersionUID = 1L;

	private final transient HelpableListener model;

	private boolean subscribed = false;

	/**
	 * Creates the listener list of the given model.
	 * 
	 * @param model The model to subscribe and unsubscribe.
	 */
	public ListenerHelper(HelpableListener model) {
		this.model = model;
	}

	@Override
	public synchronized <T extends EventListener> void add(Class<T> t, T l) {
		super.add(t, l);
		// The listener count is checked, since adding a null listener leaves the list unchanged.
		if (!subscribed && getListenerCount() > 0) {
			subscribed = true;
			model.subscribe();
		}
	}

	@Override
	public synchronized <T extends EventListener> void remove(Class<T> t, T l) {
		super.remove(t, l);
		// Removing a listener that is not in the list leaves the count unchanged, so a model that
		// still has listeners is never unsubscribed.
		if (subscribed && getListenerCount() == 0) {
			subscribed = false;
			model.unsubscribe();
		}
	}

	/**
	 * Called by the model before it is read. An unsubscribed model has missed every change since
	 * it was last read, so it is rebuilt; a subscribed one is kept up to date by its events.
	 */
	public void needModelUpdate() {
		// While nobody listens, the model is rebuilt on every read, since it receives no change
		// events.
		if (!subscribed)
			model.updateModel();
	}
}
