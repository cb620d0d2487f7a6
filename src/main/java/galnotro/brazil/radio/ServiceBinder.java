package galnotro.brazil.radio;

import android.os.Binder;

/** The binder that a local service hands to its clients: it gives them the service itself. */
public class ServiceBinder<T> extends Binder {

	/**
	 * Only works within the service's process: clients get this very object, not a proxy.
	 */
	private final T service;

	public ServiceBinder(T service) {
		this.service = service;
	}

	public T getService() {
		return service;
	}
}
