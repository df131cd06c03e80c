/*
 * Returns a new XmlPullParser from Android's XML helper each time it is called.
 */
package com.minonia.mockable.android.util;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;

@Singleton
public class Xml {
    @Inject
    public Xml() {
    }

    public static XmlPullParser newPullParser() {
        return android.util.Xml.newPullParser();
    }
}
