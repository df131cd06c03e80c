package com.torsavio.dsp.framework;

import com.torsavio.dsp.service.event.Event;

import java.util.Hashtable;

/**
 * A reduced version of the OSGI bundle context: the service registry and event posting as seen
 * from one bundle.
 */
public interface BundleContext {

    String getProperty(String property);

    ServiceReference getServiceReferenceByPid(String pid);

    ServiceReference getServiceReference(String name);

    ServiceReference[] getServiceReferences(String serviceName);

    Object getService(String serviceName);

    ServiceReference registerServiceWithProperties(String serviceName, Object serviceInstance, Hashtable<String, Object> props, int ranking);

    ServiceReference registerServiceWithPid(String serviceName, Object serviceInstance, Hashtable<String, Object> props, int ranking, String pid);

    ServiceReference registerService(String serviceName, Object serviceInstance);

    void addBundleListener(BundleListener listener);

    void postEvent(Event event);

    default ServiceReference registerService(String serviceName, Object serviceInstance, Hashtable<String, Object> props, int ranking) {
        return registerServiceWithProperties(serviceName, serviceInstance, props, ranking);
    }

    default ServiceReference registerService(String serviceName, Object serviceInstance, Hashtable<String, Object> props, int ranking, String pid) {
        return registerServiceWithPid(serviceName, serviceInstance, props, ranking, pid);
    }

    /**
     * Delivers the event synchronously; the handlers have run when this returns.
     */
    default void sendEvent(Event event) {
        postEvent(event);
    }

    /**
     * Same as {@link #getService(String)}.
     */
    default Object d(String serviceName) {
        return getService(serviceName);
    }

    /**
     * Lets the service manager hear the framework's bundle events (type 2: started).
     */
    default void registerServiceManager(BundleListener serviceManager) {
        addBundleListener(serviceManager);
    }
}
