/*
 * Holds one service registration, whose target is either a class name String still waiting to be
 * created or the service object itself. getService2 creates the object from that name on first use
 * under the registry lock, and first asks the registry for an existing instance it may share;
 * findService uses matches to decide that sharing. The properties table backs both getAttribute
 * and setProperty, and a ranking change moves the reference within the registry's sorted list.
 */
package com.torsavio.dsp.framework.impl;

import com.torsavio.dsp.framework.Bundle;
import com.torsavio.dsp.framework.BundleActivator;
import com.torsavio.dsp.framework.ServiceFactory;
import com.torsavio.dsp.framework.ServiceInstanceFactory;
import com.torsavio.dsp.framework.ServiceReference;

import java.util.Hashtable;

public class ServiceReferenceImpl implements ServiceReference
{
    /**
     * Scope -1 turns off sharing by class name in matches; other values share only between equal
     * scopes.
     */
    private final int scope;
    /**
     * The constructor never sets this, so it starts at 0.
     */
    private int ranking;
    private final int serviceId;
    /**
     * Holds the pid passed in at registration, which is what the registry's pid lookup and pid
     * uniqueness check compare against.
     */
    private final String description;
    private final Bundle bundle;
    private final String serviceName;
    private Object target;
    private Hashtable<String, Object> properties;
    private final ServiceRegistry registry;

    public ServiceReferenceImpl(int scope,
            int serviceId,
            String serviceName,
            Object service,
            Bundle bundle,
            Hashtable<String, Object> properties,
            ServiceRegistry registry,
            String description)
    {
        this.scope = scope;
        this.description = description;
        this.serviceId = serviceId;
        this.serviceName = serviceName;
        this.bundle = bundle;
        this.target = service;
        this.properties = properties;
        this.registry = registry;
    }

    @Override
    public final Object getAttribute(String key)
    {
        // ServiceRegistry always supplies a table, an empty one when none was given, so this
        // lookup returns null for a missing key.
        return properties.get(key);
    }

    @Override
    public final void setProperty(String key, Object value)
    {
        properties.put(key, value);
    }

    @Override
    public final Object getService2()
    {
        if (!isInstantiated())
        {
            // Lookup and creation run under the registry lock that reorder and insertSorted also
            // take.
            synchronized (registry.lock)
            {
                // Another reference with the same scope, other than -1, whose created object has
                // this class name supplies that object, so one instance serves both registrations.
                Object tmp = registry.findService(this.target, this.scope);

                if (tmp == null)
                {
                    try
                    {
                        // Needs a public no-arg constructor. On failure the trace is printed and
                        // target stays the class name, so this call returns null and the
                        // next call tries again.
                        Object service = Class.forName((String) this.target).newInstance();

                        if (service instanceof BundleActivator)
                        {
                            ((BundleActivator) service).start(bundle.getContext());
                        }

                        this.target = service;
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                        return null;
                    }
                }
                else
                {
                    this.target = tmp;
                }
            }
        }

        Object value;

        // A factory is asked again on every call, and each returned activator is started each
        // time; a start failure is printed and the value is still returned.
        if (target instanceof ServiceFactory)
        {
            value = ((ServiceFactory) target).getService();

            if (value instanceof BundleActivator)
            {
                try
                {
                    ((BundleActivator) value).start(bundle.getContext());
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }
        else
        {
            value = target;
        }

        return value;
    }

    @Override
    public final Object getProperty(String key)
    {
        Object service = getService2();

        // The key is only used by a ServiceInstanceFactory; any other service object is returned
        // unchanged, whatever the key.
        return service instanceof ServiceInstanceFactory
                ? ((ServiceInstanceFactory) service).getInstance(key)
                : service;
    }

    @Override
    public final Object getPropertyOrDefault(String key, String defaultValue)
    {
        Object service = getService2();

        return service instanceof ServiceInstanceFactory
                ? ((ServiceInstanceFactory) service).getInstance(key, defaultValue)
                : service;
    }

    public final boolean matches(Object currentTarget, int pScope)
    {
        boolean matches = false;

        if (isInstantiated())
        {
            if (currentTarget == target)
            {
                matches = true;
            }
            else if (-1 != scope && scope == pScope)
            {
                // A String is compared with the target's class name, and any other object by its
                // class name, so two separate instances of one class match when both scopes are
                // equal and not -1.
                matches = currentTarget instanceof String
                        ? target.getClass().getName().equals(currentTarget)
                        : target.getClass().getName().equals(
                            currentTarget.getClass().getName());
            }
        }

        return matches;
    }

    private boolean isInstantiated()
    {
        // Any String target counts as not created, so a service whose object is itself a String is
        // always treated as a class name.
        return !(target instanceof String);
    }

    @Override
    public final int getServiceId()
    {
        return serviceId;
    }

    @Override
    public final String getServiceName()
    {
        return serviceName;
    }

    @Override
    public final int getRanking()
    {
        return ranking;
    }

    @Override
    public final void setRanking(int ranking)
    {
        // Only a real change re-sorts, and reorder removes the reference and re-inserts it so
        // higher rankings come first.
        if (ranking != this.ranking)
        {
            this.ranking = ranking;
            registry.reorder(this.serviceName, this);
        }
    }

    @Override
    public final String getDescription()
    {
        return description;
    }
}
