/*
 * Builds the PUT request that modifies an account, using one of two XML bodies. The constructor
 * fixes the mode once. If the request parameters contain the "vzwselects" key, buildRequest adds a
 * client-method header and buildBody writes only a decision code. Otherwise buildBody passes the
 * modify table to buildFields, which writes email and feature-code elements.
 */
package com.torsavio.android.wsgTasks;

import android.text.TextUtils;

import com.torsavio.android.wsg.WsgManager;
import com.torsavio.android.wsg.WsgRequest;
import com.torsavio.android.wsg.WsgService;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Task to update account information.<br>
 */
public class WsgUpdateAccountTask extends WsgAbstractTask
{
    
    
    /**
     * Set once in the constructor and read by buildRequest to choose both the header and the body.
     */
    private boolean useDecisionCode;
    private Hashtable modifyHashtable;

    /**
     * Instantiates the task.
     * 
     * @param   a_wsgService WSG service
     * @param   a_wsgManager WSG manager
     * @param   params       Request parameters
     */
    public WsgUpdateAccountTask(WsgService a_wsgService, WsgManager a_wsgManager, Hashtable<String, Object> params)
    {
        super(a_wsgService, a_wsgManager, params);
        // Only the non-decision-code body reads this table, so it may be absent when "vzwselects"
        // is present; in the other mode buildFields needs it to be non-null.
        modifyHashtable = (Hashtable)getParam("modify_hashtable");
        // Only the key's presence counts and its value is never read, so even a false value
        // selects decision-code mode.
        useDecisionCode = params.containsKey("vzwselects");

    }

    /** {@inheritDoc} */
    @Override
    public final WsgRequest buildRequest()
    {
        log.verboseFormat("UpdateAccount", "Building request for Update Account");
        // The account name is placed into the path as a segment exactly as given, with no
        // encoding.
        String url = connectionUrl + "/wsg/public/nab/v1/" + accountName + "/account";
        return useDecisionCode ? requestBuilder.setMethod("PUT")
                .setUrl(url)
                .addHeader("X-F1-Client-Method", "vzwselects")
                .setBody(buildBody(true))
                .build()
                : requestBuilder.setMethod("PUT")
                        .setUrl(url)
                        .setBody(buildBody(false))
                        .build();
    }//end buildRequest()
    
    private String buildBody(boolean decisionCodePresent) {
        StringBuilder retVal = new StringBuilder();
        retVal.append("<f1:modify-account-request xsi:schemaLocation=\"http://www.sync-vendor.example/xmlns/f1 ModifyAccountRequest.xsd\" xmlns:f1=\"http://www.sync-vendor.example/xmlns/f1\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"> ");
        retVal.append("<f1:account>");
        if(decisionCodePresent) {
            // In decision-code mode the parameters must hold "param_decision_code" as an Integer;
            // a missing value fails here on unboxing.
            int decisionCode = (Integer) params.get("param_decision_code");
            // Zero is sent as an empty element. For example, 0 gives
            // <f1:decisioncode></f1:decisioncode>, while 7 gives
            // <f1:decisioncode>7</f1:decisioncode>.
            if(decisionCode == 0) {
                retVal.append("<f1:decisioncode></f1:decisioncode>");               
            }else {
                retVal.append("<f1:decisioncode>");
                retVal.append(decisionCode);
                retVal.append("</f1:decisioncode>");
            }
        }
        else
            retVal.append(buildFields(modifyHashtable));
        retVal.append("</f1:account>");
        retVal.append("</f1:modify-account-request>");
        log.verbose("UpdateAccount", retVal .toString());
        return retVal.toString();
    }
    
    /**
     * Writes only the "email" and "featureCode" keys, each value escaped with htmlEncode (for
     * example "a&b" becomes "a&amp;b"). Other keys are ignored, and an empty table gives an empty
     * result. Hashtable key order is unspecified, so the two elements can come in either order.
     * Keys must be Strings or the cast fails.
     */
    private static StringBuilder buildFields(Hashtable modifyHashtable) {
        StringBuilder returnValue = new StringBuilder();
        for (Enumeration e = modifyHashtable.keys(); e.hasMoreElements();) {
            String key = (String) e.nextElement();

            if (key.equals("email"))
                returnValue.append("<f1:email>").append(
                        TextUtils.htmlEncode(String.valueOf(modifyHashtable.get(key)))).append("</f1:email>");
            else if (key.equals("featureCode"))
                returnValue.append("<f1:featurecode>").append(
                        TextUtils.htmlEncode(String.valueOf(modifyHashtable.get(key)))).append(
                        "</f1:featurecode>");
        }
        return returnValue;
    } 

}
