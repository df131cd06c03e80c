/*
 * Carries a captcha as two string elements: the image and the token to send back with the answer.
 * Both are kept in LCCObject's property table and are described to the serializer by
 * getPropertyInfo.
 */
package com.bridato.lcc.atp.model;

import com.bridato.serialization.PropertyInfo;

/**
 * The picture to read and the token that goes with the answer.
 */
public class Captcha extends ATPObject {

    /**
     * Order in which getPropertyNames reports the two properties.
     */
    private static final String[] propertyNames = {"captchaImage", "captchaToken"};

    public Captcha() {
        typeName = "captcha";
        namespace = "http://sng.bridato.com/ns/2.0";
    }

    public final String getCaptchaImage() {
        return (String) getProperty("captchaImage");
    }

    public final void setCaptchaImage(String value) {
        // A null value removes the image rather than storing null.
        setProperty("captchaImage", value);
    }

    public final String getCaptchaToken() {
        return (String) getProperty("captchaToken");
    }

    public final void setCaptchaToken(String value) {
        setProperty("captchaToken", value);
    }

    @Override
    public void getPropertyInfo(String key, PropertyInfo property) {
        if ("captchaImage".equals(key)) {
            property.name = "captchaImage";
            property.type = "java.lang.String";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("captchaToken".equals(key)) {
            property.name = "captchaToken";
            property.type = "java.lang.String";
            property.flags = PropertyInfo.ELEMENT;
        } else {
            // Any other key is resolved by ATPObject's table of root element names.
            super.getPropertyInfo(key, property);
        }
    }

    @Override
    public String[] getPropertyNames() {
        return propertyNames;
    }
}
