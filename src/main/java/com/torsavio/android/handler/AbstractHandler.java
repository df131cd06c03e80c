package com.torsavio.android.handler;

import android.content.Context;

import com.torsavio.android.dsp.session.SessionManager;
import com.torsavio.android.eventRunner.EventRunner;
import com.torsavio.android.exceptions.SyncPlatformServiceException;
import com.torsavio.android.wsg.Params;
import com.torsavio.dsp.framework.BundleActivator;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.dsp.service.event.EventHandler;
import com.torsavio.syncml.sdk.database.DatabaseException;
import com.torsavio.syncml.sdk.utils.Encryption;
import com.torsavio.syncml.sdk.utils.ExceptionUtil;
import com.minonia.android.util.Log;

import java.util.Hashtable;

/**
 * <p>
 * AbstractHandler extends
 * {@link EventHandler}. AbstractHandler can be extended to reduce boilerplate code when creating event handlers and
 * encourages consistent error handling.
 * </p>
 */
public abstract class AbstractHandler implements Params, BundleActivator, EventHandler {

    private static final String LOG_TAG = AbstractHandler.class.getSimpleName();
    protected EventRunner eventRunner;
    protected SessionManager sessionManager;
    protected Encryption encryption;
    protected Log log;
    private String responseTopic;
    public BundleContext bundleContext;
    public Context androidContext;

    /**
     * @param responseTopic
     *         the topic to use for a returned response.
     */
    public AbstractHandler(String responseTopic) {
        // Every parent event leaves handleEvent renamed to this topic, on success and on failure.
        this.responseTopic = responseTopic;
    }

    /**
     * @param context
     *         the BundleContext from which the services used by this handler are looked up.
     */
    @Override
    public void start(BundleContext context) throws Exception {
        // Must run before handleEvent, which uses log unguarded; each service is looked up once
        // here.
        this.bundleContext = context;
        log = (Log) this.bundleContext.getService(Log.class.getName());
        androidContext = (Context) this.bundleContext.getService(Context.class.getName());
        sessionManager = (SessionManager) this.bundleContext.getService(SessionManager.class.getName());
        eventRunner = (EventRunner) this.bundleContext.getService(EventRunner.class.getName());
        encryption = (Encryption) this.bundleContext.getService(Encryption.class.getName());
    }

    public void stop(BundleContext context) throws Exception {

    }

    /**
     * <p>
     * handleEvent delegates to {@link #handleEventInternal(Event, ServiceReference)} with consistent error handling.
     * It ensures that {@link Event#getParent()} is not null.
     * </p>
     * <p>
     * In cases of error the parent event is marked as failed and carries the error code.
     * In all cases it sets the parent {@link Event#getName()} to the configured responseTopic.
     * </p>
     */
    @Override
    public void handleEvent(Event event, ServiceReference ref) {
        // A failure while logging, including a null ref or service, goes to the generic catch as
        // code 11.
        try {
            log.verboseFormat(LOG_TAG, "AbstractHandler: handleEvent %s ,ref.getService %s", event.getName(), ref
                    .getService().getClass().getName());

            handleEventInternal(event, ref);

        } catch (SyncPlatformServiceException e) {
            // Order matters: the specific catches must precede Exception. The error codes are: the
            // exception's own code, 10 for database errors, 3 for bad casts, 11 for anything else.
            handleException(event, e.getErrorCode(), e);
        } catch (DatabaseException e) {
            handleException(event, 10, e);
        } catch (ClassCastException e) {
            handleException(event, 3, e);
        } catch (Exception e) {
            handleException(event, 11, e);
        } finally {
            // Runs after handleException too, so callers always get a non-null parent named
            // responseTopic.
            if (event.getParent() == null) {
                // A handler that set no parent still yields a response event carrying the request
                // payload.
                event.setParent(new Event(responseTopic, null, null, 0, event.getPayload()));
            } else {
                event.getParent().setName(responseTopic);
            }
        }
    }

    /**
     * handleEventInternal is an abstract method called by
     * {@link AbstractHandler} that is implemented by conforming classes.
     */
    protected abstract void handleEventInternal(Event event, ServiceReference reference) throws Exception;

    /**
     * <p>
     * handleException marks the parent event as failed and stores the error code and the caught exception
     * {@code e} in its attributes.
     * </p>
     *
     * @param event     the original request event
     * @param errorCode the error code of the exception
     * @param e         the exception to inspect
     */
    protected void handleException(Event event, int errorCode, Exception e) {
        Event parentEvent;
        // Works whether or not the handler had already set a parent.
        if (event.getParent() != null) {
            parentEvent = event.getParent();
        } else {
            parentEvent = new Event();
        }

        // When the exception carries its own property table, that same table is filled in here and
        // becomes the parent's attributes. Otherwise a fresh table is used, and the parent's
        // earlier attributes are not merged in.
        Hashtable<String, Object> properties = new Hashtable<>();
        if (e instanceof SyncPlatformServiceException) {
            if (((SyncPlatformServiceException) e).getExceptionProperties() != null) {
                properties = ((SyncPlatformServiceException) e).getExceptionProperties();
            }
        }

        log.warn(LOG_TAG, "handleException error code=%s ,exception %s", errorCode, e);
        // Priority 3 marks failure; callers treat priority 0 as success.
        parentEvent.setPriority(3);

        // A null exception is accepted; then only resultCode is stored.
        if (e != null) {
            properties.put("exception", e);
        }
        properties.put("resultCode", errorCode);
        parentEvent.setAttributes(properties);
        event.setParent(parentEvent);

        // Sync failures are additionally reported through ExceptionUtil with the Android context.
        if ("sp/action/sync".equals(event.getName())) {
            ExceptionUtil.getInstance();
            ExceptionUtil.handleSyncException(e, androidContext);
        }
    }

    /**
     * @return the global session object.
     */
    public SessionManager getSession() {
        return sessionManager;
    }

    /**
     * A missing key reads as an empty string before any decryption.
     */
    public synchronized String readStringFromSessionPrefs(String propertyName) {
        String value = sessionManager.getString(propertyName, "");
        value = getDecryptedValue(propertyName, value);
        return value;
    }

    private String getDecryptedValue(String propertyName, String value) {
        // Only these three token keys are decrypted, matched ignoring case; other values are
        // returned as stored.
        if (propertyName.equalsIgnoreCase("nabToken") || propertyName
                .equalsIgnoreCase("dvToken") || propertyName.equalsIgnoreCase("refreshToken")) {
            value = encryption.decrypt(value);
        }
        log.warn(LOG_TAG, "getDecryptedValue value..." + log.getTag(value));
        return value;
    }

    public boolean isDeviceTabletType() {
        return sessionManager.getBoolean("device_tablet_type", false);
    }

    protected synchronized void removeFromSessionPreferences(String propertyName) {
        sessionManager.remove(propertyName);
    }

    public boolean isTheAppStateProvisioned() {
        return sessionManager.getBoolean("phProvisionState", false);
    }

    /**
     * Overwrites the session's device_id on every call. For example, device_id "123" gives
     * "cloud-28-123" on a tablet and "cloud-24-123" otherwise. A null property gives
     * "cloud-24-null" or "cloud-28-null".
     */
    public String buildDeviceEndPointId() {
        String imeiValue = bundleContext.getProperty("device_id");
        imeiValue = (isDeviceTabletType() ? "cloud-28-" : "cloud-24-") + imeiValue;
        sessionManager.putString("device_id", imeiValue);
        return imeiValue;
    }

}
