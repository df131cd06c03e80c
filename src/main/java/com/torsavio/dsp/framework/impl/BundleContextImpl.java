/*
 * Gives one bundle its view of the framework by forwarding property lookups, registry queries,
 * service registration, bundle listeners and events to the Framework it was built with. The stored
 * bundle becomes the owner of every service registered through this context and is passed along on
 * reference lookups.
 */
package com.torsavio.dsp.framework.impl;

import com.torsavio.dsp.framework.Bundle;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.framework.BundleListener;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;

import java.util.Hashtable;

public class BundleContextImpl implements BundleContext
{
    private Framework framework;
    private Bundle bundle;

    public BundleContextImpl(Bundle bundle, Framework framework)
    {
        this.bundle = bundle;
        this.framework = framework;
    }

    @Override
    public final String getProperty(String property)
    {
        // Registered SystemInfo services are asked first, in registry order, and the JVM system
        // property is used only when none of them gives a value.
        return framework.getSystemProperty(property);
    }

    @Override
    public final ServiceReference getServiceReferenceByPid(String pid)
    {
        return framework.getServiceRegistry().getServiceByPid(pid);
    }

    @Override
    public final ServiceReference getServiceReference(String name)
    {
        // Returns the first entry of the name's sorted list, which is the highest ranked one, or
        // null when nothing is registered under that name.
        return framework.getServiceRegistry().getServiceByName(name);
    }

    @Override
    public final ServiceReference[] getServiceReferences(String serviceName)
    {
        // An empty name returns every registered reference, and an unknown name returns a shared
        // empty array rather than null.
        return framework.getServiceRegistry().getServiceReferences(bundle, serviceName);
    }

    @Override
    public final Object getService(String serviceName)
    {
        ServiceReference serviceRef = getServiceReference(serviceName);

        // Gives null both when no service is registered under the name and when lazy creation of
        // the service object fails.
        return serviceRef != null ? serviceRef.getService2() : null;
    }

    @Override
    public final ServiceReference registerServiceWithProperties(String serviceName, Object serviceInstance, Hashtable<String, Object> props, int ranking)
    {
        // A null pid skips the registry's check that a pid is unique.
        return registerServiceWithPid(serviceName, serviceInstance, props, ranking, null);
    }

    @Override
    public final ServiceReference registerServiceWithPid(String serviceName, Object serviceInstance, Hashtable<String, Object> props, int ranking, String pid)
    {
        // The ranking argument lands in the registry parameter that becomes the reference's scope,
        // and the reference's own ranking starts at 0 until setRanking changes it.
        return framework.getServiceRegistry().registerService(bundle, serviceName, serviceInstance, props, ranking, pid);
    }

    @Override
    public final ServiceReference registerService(String serviceName, Object serviceInstance)
    {
        // Scope -1 means the object is never shared with another reference by class name in
        // ServiceReferenceImpl.matches.
        return registerServiceWithPid(serviceName, serviceInstance, null, -1, null);
    }

    @Override
    public final void addBundleListener(BundleListener listener)
    {
        framework.addBundleListener(listener);
    }

    @Override
    public final void postEvent(Event event)
    {
        // Delivery runs at once on the calling thread, and a RuntimeException is thrown when no
        // EventAdmin service is registered.
        framework.getEventAdmin().postEvent(event);
    }
}
