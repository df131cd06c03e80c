package com.torsavio.dsp.framework.impl;

import com.torsavio.dsp.framework.Bundle;
import com.torsavio.dsp.framework.BundleListener;
import com.torsavio.dsp.framework.ServiceReference;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Tracks registered services.
 */
public class ServiceRegistry implements BundleListener
{
    /**
     * Empty array.
     */
    private static final ServiceReference[] EMPTY = new ServiceReference[0];

    /**
     * Registered {@link ServiceReference} instances by service name.
     */
    private Hashtable<String, Vector<ServiceReference>> servicesByName;

    /**
     * Next service id value.
     */
    private int nextServiceId;

    /**
     * Service registry lock object used to implement additional synchronization.
     */
    protected final Object lock = new Object();

    /**
     * Listener entries, stored in pairs.
     */
    private Vector pendingEvents;

    public ServiceRegistry()
    {
        servicesByName = new Hashtable<>();
    }

    /**
     * Registers a service.
     * 
     * @param bundle owner bundle
     * @param serviceName service name
     * @param serviceInstance service object
     * @param props service metadata
     * @param scope service scope
     * @param pid service pid, or null
     * @return newly created service
     */
    public final ServiceReference registerService(Bundle bundle, String serviceName, Object serviceInstance, Hashtable<String, Object> props,
            int scope, String pid)
    {
        // The list is created before the pid check, so a rejected registration still leaves an
        // empty list, for which getServiceByName returns null.
        Vector<ServiceReference> serviceRefVector = servicesByName.get(serviceName);

        if (serviceRefVector == null)
        {
            serviceRefVector = new Vector<>();
            servicesByName.put(serviceName, serviceRefVector);
        }

        if (pid != null)
        {
            // A pid must be unique across all names. Building the error message instantiates the
            // clashing service to read its class.
            ServiceReference[] allReferences = allServices();

            for (int i = allReferences.length - 1; i >= 0; --i)
            {
                if (pid.equals(allReferences[i].getDescription()))
                {
                    throw new IllegalArgumentException("pid already in use by registered service: " +
                            allReferences[i].getServiceName() + " "
                            + allReferences[i].getService2().getClass().getName());
                }
            }
        }

        // When scope is not -1, an instance already registered with the same class and scope is
        // shared instead of serviceInstance.
        Object target = findService(serviceInstance, scope);

        if (target == null)
        {
            target = serviceInstance;
        }

        // Ids rise from 0 in registration order and break ranking ties. The pid is stored as the
        // description, which getServiceByPid matches.
        ServiceReference serviceRef = new ServiceReferenceImpl(scope, nextServiceId++, serviceName, target, bundle, props != null
                    ? props
                    : new Hashtable<String, Object>(),
                this, pid);
        insertSorted(serviceRefVector, serviceRef);

        notifyListeners(1, serviceRef);

        return serviceRef;
    }

    /**
     * Notify service registry of bundle life cycle events. When the framework has started,
     * initializes the services flagged with "service.init.on.start".
     * 
     * @param type bundle event type
     * @param bundle target bundle
     * @param error event error
     */
    @Override
    public void bundleEvent(int type, Bundle bundle, Throwable error)
    {
        // Type 2 is sent by Framework after its activators start. Each list is walked from its
        // lowest-ranked end.
        if (2 == type)
        {
            Enumeration<Vector<ServiceReference>> enumer = servicesByName.elements();

            while (enumer.hasMoreElements())
            {
                Vector<ServiceReference> refVect = enumer.nextElement();

                for (int i = refVect.size() - 1; i >= 0; --i)
                {
                    ServiceReferenceImpl serviceRef = (ServiceReferenceImpl) refVect.elementAt(i);

                    if (Boolean.TRUE.equals(serviceRef.getAttribute("service.init.on.start")))
                    {
                        serviceRef.getService2();
                    }
                }
            }
        }
    }

    /**
     * Reorders a service into the correct position in its list (as a result of service rank change).
     * 
     * @param serviceName service name
     * @param serviceReference service descriptor
     */
    protected final void reorder(final String serviceName, final ServiceReference serviceReference)
    {
        synchronized (lock)
        {
            Vector<ServiceReference> serviceRefVector = servicesByName.get(serviceName);

            if (serviceRefVector != null)
            {
                // Removed first so the reference appears only once after reinsertion.
                serviceRefVector.removeElement(serviceReference);

                insertSorted(serviceRefVector, serviceReference);
            }
        }
    }

    /**
     * Insert a {@link ServiceReference} into a vector. The vector is kept sorted by rank and service id.
     * 
     * @param serviceRefVector vector to insert into
     * @param serviceReference service descriptor
     */
    private void insertSorted(Vector<ServiceReference> serviceRefVector,
            ServiceReference serviceReference)
    {
        // Keeps higher ranking first, then lower service id. With entries (rank 5, id 3) and (rank
        // 0, id 1), a new (rank 0, id 4) is appended at the end, while (rank 0, id 0) goes before
        // id 1.
        synchronized (lock)
        {
            int index = -1;

            for (int i = 0; i < serviceRefVector.size(); ++i)
            {

                ServiceReference registered = (serviceRefVector.elementAt(i));

                if (registered.getRanking() < serviceReference.getRanking()
                        || (registered.getRanking() == serviceReference.getRanking()
                        && registered.getServiceId() > serviceReference.getServiceId()))
                {
                    index = i;
                    break;
                }
            }

            if (index >= 0)
            {
                serviceRefVector.insertElementAt(serviceReference, index);
            }
            else
            {
                serviceRefVector.addElement(serviceReference);
            }
        }
    }

    /**
     * Returns all service references registered under a name, or all services.
     * 
     * @param serviceName service name, or an empty string to match all
     * @param bundle owning bundle
     * @return array containing the matching service references
     */
    public final ServiceReference[] getServiceReferences(Bundle bundle, String serviceName)
    {
        ServiceReference[] resultRefs = EMPTY;

        // A null name throws NullPointerException.
        if (serviceName.isEmpty())
        {
            resultRefs = allServices();
        }
        else
        {
            Vector<ServiceReference> references = servicesByName.get(serviceName);

            if (references != null)
            {
                // Returns a copy, so callers may iterate while the registry changes.
                resultRefs = new ServiceReference[references.size()];
                references.copyInto(resultRefs);
            }
        }

        return resultRefs;
    }

    /**
     * Returns a {@link ServiceReference} array with all known references.
     * 
     * @return all known service references
     */
    private ServiceReference[] allServices()
    {
        // Order follows Hashtable key enumeration, not ranking.
        Vector allRefs = new Vector();

        Enumeration<String> keys = servicesByName.keys();

        while (keys.hasMoreElements())
        {
            final String name = (keys.nextElement());
            final Vector refs = servicesByName.get(name);

            if (refs != null)
            {
                for (int i = 0; i < refs.size(); ++i)
                {
                    allRefs.addElement(refs.elementAt(i));
                }
            }
        }

        ServiceReference[] allServices = new ServiceReference[allRefs.size()];
        allRefs.copyInto(allServices);

        return allServices;
    }

    /**
     * Returns the highest ranked service matching the specified name.
     * 
     * @param serviceName service name
     * @return highest ranked matching service
     */
    public final ServiceReference getServiceByName(String serviceName)
    {
        final Vector<ServiceReference> vect = servicesByName.get(serviceName);

        // Index 0 is the highest ranked entry because insertSorted keeps each list ordered.
        return vect != null && !vect.isEmpty() ? (vect.elementAt(0)) : null;
    }

    /**
     * Returns the service matching pid, if any.
     * 
     * @param pid service pid to match
     * @return service ref with matching pid, or null
     */
    public final ServiceReference getServiceByPid(String pid)
    {
        // A null pid returns null. registerService keeps pids unique, so at most one reference can
        // match.
        if (pid != null)
        {
            Enumeration<String> keys = servicesByName.keys();

            while (keys.hasMoreElements())
            {
                String name = (keys.nextElement());
                Vector<ServiceReference> vect = servicesByName.get(name);

                if (vect != null)
                {
                    for (int i = vect.size() - 1; i >= 0; --i)
                    {
                        final ServiceReference ref = vect.elementAt(i);

                        if (pid.equals(ref.getDescription()))
                        {
                            return ref;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Walks the listener entries for a service event; no listener is called.
     * 
     * @param type event type
     * @param ref target service
     */
    private void notifyListeners(int type, ServiceReference ref)
    {
        if (pendingEvents != null)
        {
            for (int i = 0; i < pendingEvents.size(); i += 2)
            {
                pendingEvents.elementAt(i + 1);
            }
        }
    }

    /**
     * Look up a service.
     * 
     * @param classOrName target class or service class name
     * @param scope service scope
     * @return registered service matching the arguments, or null
     */
    public final Object findService(Object classOrName, int scope)
    {
        // Returns the first match across all names, walking each list from its lowest-ranked end.
        // The result comes from getService2, so a factory may produce it.
        Enumeration<String> keys = servicesByName.keys();

        while (keys.hasMoreElements())
        {
            String key = (keys.nextElement());
            Vector<ServiceReference> vect = servicesByName.get(key);

            if (vect != null)
            {
                for (int i = vect.size() - 1; i >= 0; --i)
                {
                    final ServiceReferenceImpl ref = (ServiceReferenceImpl) vect.elementAt(i);

                    if (ref.matches(classOrName, scope))
                    {
                        return ref.getService2();
                    }
                }
            }
        }

        return null;
    }
}
