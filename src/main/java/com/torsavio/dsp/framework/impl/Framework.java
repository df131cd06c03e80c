/*
 * Acts as the system bundle, owning the service registry, its own context, the bundle listeners
 * and the bundle list. setHeaders builds all of these and must come before any other call. stop()
 * starts every configured activator with the system context, sets state 16 and then sends bundle
 * event type 2 to the listeners. The registry is the first listener added, so it responds to that
 * event by creating the services flagged "service.init.on.start".
 */
package com.torsavio.dsp.framework.impl;

import com.torsavio.dsp.framework.BundleActivator;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.framework.BundleListener;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.framework.SystemBundle;
import com.torsavio.dsp.service.event.EventAdmin;
import com.torsavio.dsp.service.systeminfo.SystemInfo;

import java.util.Hashtable;
import java.util.Vector;

public class Framework implements SystemBundle
{
    private ServiceRegistry registry;
    private BundleContext context;
    private Vector activators;
    private Vector<BundleListener> listeners;
    private Vector<Object> bundles;
    private int state;

    @Override
    public final void setHeaders(Hashtable<String, Object> headers)
    {
        if (headers != null)
        {
            // Activators are only read when headers are given; the value must be a Vector of
            // BundleActivator objects, and an absent entry becomes an empty list.
            activators = (Vector) headers.get("systembundle.activators");
            activators = activators != null ? activators : new Vector<BundleActivator>();
        }

        registry = new ServiceRegistry();
        // The framework serves as both bundle and framework for its own context, so services
        // registered through it are owned by the system bundle.
        context = new BundleContextImpl(this, this);
        addBundleListener(registry);
        bundles = new Vector<>();
        bundles.addElement(this);
    }

    @Override
    public final void stop() throws Exception
    {
        // Once state is 16 a later call does nothing; if an activator throws, state stays 8 and
        // the exception propagates, so the next call runs every activator again.
        if (16 != state)
        {

            state = 8;

            // start the system bundle activators
            for (int i = 0; i < activators.size(); i++)
            {
                BundleActivator activator = (BundleActivator) activators.elementAt(i);
                activator.start(context);
            }

            state = 16;

            if (listeners != null)
            {
                for (int i = 0; i < listeners.size(); i++)
                {
                    (listeners.elementAt(i)).bundleEvent(2, this, null);
                }
            }
        }
    }

    @Override
    public final BundleContext getContext()
    {
        return context;
    }

    final void addBundleListener(BundleListener listener)
    {
        if (listeners == null)
        {
            listeners = new Vector();
        }

        // A listener that is already present, by equals, is not added a second time.
        if (!listeners.contains(listener))
        {
            listeners.addElement(listener);
        }
    }

    final String getSystemProperty(String property)
    {
        String value = null;

        // SystemInfo services are tried in ranking order and the first non-null answer wins; with
        // none registered, or none answering, System.getProperty decides, which may give null.
        ServiceReference[] refs = context.getServiceReferences(SystemInfo.class.getName());

        for (ServiceReference sref : refs)
        {
            SystemInfo info = (SystemInfo) sref.getService2();

            if (info != null)
            {
                value = info.getProperty(property);
            }

            if (value != null)
            {
                break;
            }
        }

        return value != null ? value : System.getProperty(property);
    }

    final ServiceRegistry getServiceRegistry()
    {
        return registry;
    }

    final EventAdmin getEventAdmin()
    {
        ServiceReference ref = registry.getServiceByName(EventAdmin.class.getName());

        if (ref == null)
        {
            // Thrown unchecked, so callers such as BundleContextImpl.postEvent get no checked
            // exception to handle.
            throw new RuntimeException("EventAdmin service missing");
        }

        return (EventAdmin) ref.getService2();
    }
}
