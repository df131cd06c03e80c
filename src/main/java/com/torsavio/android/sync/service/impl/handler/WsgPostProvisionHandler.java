/*
 * Reacts to the WSG provision and endpoint-update events. When the event names an account, it
 * saves the phone number, and lcid if known, into ch_prefs. On provisioning, unless the stored
 * account status code is one of two excluded values, it sends a getTokens event when either
 * session token is empty and turns a failed reply into an exception. Both events then write the
 * session phone number, the contacts endpoint and app.state 1 to the provider.
 */
package com.torsavio.android.sync.service.impl.handler;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;

import com.torsavio.android.exceptions.SyncPlatformServiceException;
import com.torsavio.android.handler.AbstractHandler;
import com.torsavio.android.sync.utils.ContentProviderUtils;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;

import java.util.Hashtable;

/**
 * Handles WSG provisioning and endpoint updates: stores the phone number, requests tokens when they are missing and
 * updates the dataclass settings.
 */
public class WsgPostProvisionHandler extends AbstractHandler {

    /**
     * Reloaded at the start of every event; isSpecificAccount and updateSharedPrefWithPhoneNumber
     * read it, so neither may run before that.
     */
    private SharedPreferences app_preferences;

    public WsgPostProvisionHandler() {
        super(null);
    }

    @Override
    protected void handleEventInternal(Event event, ServiceReference serviceReference) throws Exception {

        app_preferences = androidContext.getSharedPreferences("ch_prefs", Context.MODE_PRIVATE);

        // Only events carrying accountName save the phone number or can trigger a token request.
        if (event.getAttributes().containsKey("accountName")) {
            updateSharedPrefWithPhoneNumber(event);

            if (!isSpecificAccount() && ("sp/action/wsgProvision".equals(event.getName()))) {
                // A missing token of either kind is enough to request both.
                if (readStringFromSessionPrefs("dvToken").isEmpty() || readStringFromSessionPrefs("refreshToken").isEmpty()) {
                    callGetTokens(event);
                }
            }
        }

        // This check is separate from the accountName check, so an endpoint update refreshes
        // settings without ever requesting tokens.
        if ("sp/action/wsgProvision".equals(event.getName()) ||
                "sp/action/wsg/updateEndpoints".equals(event.getName())) {
            updateDataClassesAndSettings(event);
        }
    }

    /**
     * @return true if the stored account status code is 4548 or 4552; no tokens are requested then.
     */
    private boolean isSpecificAccount() {
        final int dvAccountStatusCode;

        // An absent code defaults to 0, which matches neither value, so tokens may be requested.
        dvAccountStatusCode = app_preferences.getInt("dvAccountStatusCode", 0);
        return 4548 == dvAccountStatusCode ||
                4552 == dvAccountStatusCode;
    }

    private void updateSharedPrefWithPhoneNumber(Event event) {
        final String phoneNumber = (String) event.getAttribute("accountName");
        final SharedPreferences.Editor editor = app_preferences.edit();

        // Save these values into the application's shared preferences.
        if (!readStringFromSessionPrefs("lcid").isEmpty()) {
            editor.putString("lcid", readStringFromSessionPrefs("lcid"));
        }
        editor.putString("phoneNumber", phoneNumber);
        editor.apply();
    }

    protected void callGetTokens(Event event) throws SyncPlatformServiceException {

        final Hashtable<String, Object> attributes = event.getAttributes();
        // use_nab_token is added to the attribute table taken from the event, and that table is
        // passed to the getTokens event.
        attributes.put("use_nab_token", true);

        final Event eventGetTokens = getEvent(attributes, event);

        bundleContext.sendEvent(eventGetTokens);

        // A non-zero value means the token request failed.
        if (eventGetTokens.getPriority() != 0) {

            // The failure code comes from the parent event's resultCode attribute; if the parent
            // has no attributes, the failure is ignored and no exception is thrown.
            final Hashtable<String, Object> atts = eventGetTokens.getParent().getAttributes();
            if (atts != null) {
                int status = (Integer) atts.get("resultCode");
                throw new SyncPlatformServiceException(status);
            }
        }
    }

    protected Event getEvent(Hashtable attributes, Event event) {
        // The getTokens event reuses the incoming event's payload and passes null as its second
        // argument.
        return new Event("sp/action/getTokens", null, attributes, event.getPayload());
    }

    private void updateDataClassesAndSettings(Event event) {

        Context context = (Context) bundleContext.getService(Context.class.getName());
        ContentResolver resolver = context.getContentResolver();

        // The phone number is read from the session, not from ch_prefs; a null value makes
        // createOrUpdateSetting write nothing.
        String msisdn = getSession().getString("phoneNumber", null);
        updateSettings(resolver, "device.phone.number", msisdn);

        String wsgEndpoint = getSession().getString("wsg_connection_url", null);
        updateDataClassSettings(resolver, wsgEndpoint, getAccountName(event));

        // app.state is written last as 1, the value isCloudAppProvisioned tests for; a reset
        // writes 0.
        updateSettings(resolver, "app.state", 1);
    }

    private String getAccountName(Event event) {
        return (event.getAttribute("accountName") == null) ? "" : (String) event.getAttribute("accountName");
    }

    private void updateDataClassSettings(ContentResolver contentResolver, String endPointUrl, String accountName) {
        // The contacts row for this account is updated if found, otherwise inserted, with enabled
        // and auto-sync set and dirty reset to "0".
        ContentProviderUtils.createOrUpdateDataclassSettings(contentResolver, "contacts", true, true, endPointUrl, accountName);
    }

    private void updateSettings(ContentResolver contentResolver, String keyName, Object keyValue) {
        ContentProviderUtils.createOrUpdateSetting(contentResolver, keyName, keyValue);
    }
}
