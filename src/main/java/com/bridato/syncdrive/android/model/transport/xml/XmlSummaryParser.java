/*
 * Empty BaseParser subclass whose constructor passes null for converter, log and stream.
 */
package com.bridato.syncdrive.android.model.transport.xml;

import com.google.auto.factory.AutoFactory;

@AutoFactory
public class XmlSummaryParser extends BaseParser{

    protected XmlSummaryParser() {
        super(null, null, (java.io.InputStream) null);
    }

}
