/*
 * Carries four nullable counters, sms, mms, call and total, which can be read and written both
 * through typed getters and setters and through the key-based property methods. Each key method
 * checks the same four names in the order of propertyNames and passes any other key to MMObject.
 */
package com.bridato.lcc.mm.model;

import com.bridato.serialization.PropertyInfo;

public class MessagesCounts extends MMObject {

    private static final String[] propertyNames = { "sms", "mms", "call",
            "total" };

    /**
     * These are Integer rather than int, so a count that was never set stays null instead of
     * reading as zero.
     */
    protected Integer sms;
    protected Integer mms;
    protected Integer call;
    protected Integer total;

    public MessagesCounts() {
        typeName = "MessagesCounts";
        namespace = "http://mm.provider.example/ns/1.0";
    }

    public final Integer getSms() {
        return sms;
    }
    public final void setSms(Integer sms) {
        this.sms = sms;
    }
    public final Integer getMms() {
        return mms;
    }
    public final void setMms(Integer mms) {
        this.mms = mms;
    }
    public final Integer getCall() {
        return call;
    }
    public final void setCall(Integer call) {
        this.call = call;
    }
    public final Integer getTotal() {
        return total;
    }
    /**
     * total is stored as given and nothing here derives it from the other three, so with sms 3,
     * mms 1 and call 2, a total set to 10 stays 10.
     */
    public final void setTotal(Integer total) {
        this.total = total;
    }
    
    /**
     * A non-Integer value throws ClassCastException; for example, a Long of 5 under "sms" fails
     * the cast even though the number fits.
     */
    @Override
    public final void setProperty(String key, Object value) {
        if ("sms".equals(key)) {
            sms = (Integer) value;
        } else if ("mms".equals(key)) {
            mms = (Integer) value;
        } else if ("call".equals(key)) {
            call = (Integer) value;
        } else if ("total".equals(key)) {
            total = (Integer) value;
        } else {
            super.setProperty(key, value);
        }
    }

    @Override
    public final Object getProperty(String key) {
        return ("sms".equals(key)) ? sms
                        : ("mms".equals(key)) ? mms
                        : ("call".equals(key)) ? call
                        : ("total".equals(key)) ? total
                        : super.getProperty(key);
    }

    /**
     * className is set for every key, including keys delegated to MMObject.
     */
    @Override
    public final void getPropertyInfo(String key, PropertyInfo property) {
        property.className = "com.bridato.lcc.mm.model.MessagesCounts";
        property.namespace = "http://mm.provider.example/ns/1.0";
        if ("sms".equals(key)) {
            property.name = "sms";
            property.type = "java.lang.Integer";
            property.flags = 8;
        } else if ("mms".equals(key)) {
            property.name = "mms";
            property.type = "java.lang.Integer";
            property.flags = 8;
        } else if ("call".equals(key)) {
            property.name = "call";
            property.type = "java.lang.Integer";
            property.flags = 8;
        } else if ("total".equals(key)) {
            property.name = "total";
            property.type = "java.lang.Integer";
            property.flags = 8;
        } else {
            super.getPropertyInfo(key, property);
        }
    }

    @Override
    public final String[] getPropertyNames() {
        return propertyNames;
    }
}
