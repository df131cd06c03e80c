/*
 * Singleton that holds the shared dependencies for full-sync requests and creates a new
 * FullSyncGetOperation per request. Only the resource path, callback, command limit and commands
 * callback change between calls. Every operation shares the same DVOperationFactory, so each reads
 * whatever client id is current when it runs.
 */
package com.bridato.syncdrive.android.model.util.sync.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.dv.DVOperationFactory;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.transport.OkHttp.Transport;
import com.bridato.syncdrive.android.model.transport.xml.XmlDvErrorsParserFactory;
import com.bridato.syncdrive.android.model.transport.xml.XmlFullSyncParser;
import com.bridato.syncdrive.android.model.util.Converter;
import com.minonia.android.util.Log;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FullSyncGetOperationFactory {
    private final ApiConfigManager apiConfigManager;
    private final DVOperationFactory operationFactory;
    private final Log log;
    private final Converter converter;
    private final Transport transport;
    private final XmlDvErrorsParserFactory errorsParserFactory;

    @Inject
    public FullSyncGetOperationFactory(Log log, Converter converter,
            DVOperationFactory operationFactory, ApiConfigManager apiConfigManager,
            XmlDvErrorsParserFactory errorsParserFactory, Transport transport) {
        this.log = log;
        this.converter = converter;
        this.operationFactory = operationFactory;
        this.apiConfigManager = apiConfigManager;
        this.errorsParserFactory = errorsParserFactory;
        this.transport = transport;
    }

    /**
     * Returns a new operation each call, since each instance is bound to one callback and runs
     * once per execute attempt.
     */
    public final FullSyncGetOperation create(String resourcePath, LCCCallback callback,
            int maxCommands, XmlFullSyncParser.ProcessCommandsCallback commandsCallback) {
        return new FullSyncGetOperation(log, converter, operationFactory, apiConfigManager,
                errorsParserFactory, resourcePath, callback, maxCommands, 
                commandsCallback, transport);
    }

}
