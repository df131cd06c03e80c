/*
 * Builds RemoteFileManagerImpl instances that differ only in their transport callback and
 * smart-retry flag, and draws every other collaborator from injected providers. The factory keeps
 * providers rather than instances, so each createRemoteFileManager call resolves them afresh and
 * the new manager gets whatever the bindings yield at that moment, shared or new. The UsageManager
 * is the one dependency passed on as its provider, unresolved, which leaves its lookup to the
 * manager. The factory keeps no state besides the providers, so it can be called any number of
 * times.
 */
package com.bridato.syncdrive.android.model.datalayer.api.dv.user.impl;

import android.content.Context;

import com.bridato.syncdrive.android.model.auth.AuthenticationManager;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.RepositoryManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.UsageManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.reqbuilder.RemoteFileRequestBuilder;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.util.MetaDataXMLGenerator;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.TransportCallback;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.share.ShareStateManager;
import com.bridato.syncdrive.android.model.share.ShareUnsyncHandler;
import com.bridato.syncdrive.android.model.transport.OkHttp.StreamUtil;
import com.bridato.syncdrive.android.model.transport.OkHttp.Transport;
import com.bridato.syncdrive.android.model.transport.xml.XmlDvErrorsParserFactory;
import com.bridato.syncdrive.android.model.transport.xml.XmlDvJobParserFactory;
import com.bridato.syncdrive.android.model.transport.xml.XmlFileParserFactory;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.CustomFileInputStreamFactory;
import com.bridato.syncdrive.android.model.util.WifiStatusProvider;
import com.minonia.android.util.Log;

import javax.inject.Inject;
import javax.inject.Provider;

public class RemoteFileManagerImplFactory {

    /**
     * Each field holds a Provider, not the object itself; get() is called only inside
     * createRemoteFileManager, never in the constructor.
     */
    private final Provider<Context> contextProvider;
    private final Provider<Log> logProvider;
    private final Provider<ApiConfigManager> apiConfigManagerProvider;
    private final Provider<AuthenticationManager> authenticationManagerProvider;
    /**
     * Handed to the manager unresolved, unlike the others, so RemoteFileManagerImpl decides when,
     * or whether, to call get() on it.
     */
    private final Provider<UsageManager> usageManagerProvider;
    private final Provider<ServiceUnavailableHandler> serviceUnavailableHandlerProvider;
    private final Provider<ContentManagerFactory> contentManagerFactoryProvider;
    private final Provider<Converter> converterProvider;
    private final Provider<XmlFileParserFactory> xmlFileParserFactoryProvider;
    private final Provider<XmlDvErrorsParserFactory> xmlDvErrorsParserFactoryProvider;
    /**
     * Named without the usual Provider suffix but typed as a Provider of WifiStatusProvider, so
     * get() yields the status provider itself.
     */
    private final Provider<WifiStatusProvider> wifiStatusProvider;
    private final Provider<CustomFileInputStreamFactory> customFileInputStreamFactoryProvider;
    private final Provider<ShareStateManager> shareStateManagerProvider;
    private final Provider<XmlDvJobParserFactory> xmlDvJobParserFactoryProvider;
    private final Provider<RepositoryManager> repositoryManagerProvider;
    private final Provider<PreferencesEndPoint> preferencesEndPointProvider;
    private final Provider<ShareUnsyncHandler> shareUnsyncHandlerProvider;
    private final Provider<MetaDataXMLGenerator> metaDataXMLGeneratorProvider;
    private final Provider<RemoteFileRequestBuilder> remoteFileRequestBuilderProvider;
    private final Provider<com.minonia.mockable.java.lang.ThreadUtils> threadUtilsProvider;
    private final Provider<Transport> transportProvider;
    private final Provider<StreamUtil> streamUtilProvider;

    /**
     * Injected constructor that only stores the twenty-two providers; none of them is resolved
     * here.
     */
    @Inject
    public RemoteFileManagerImplFactory(Provider<Context> contextProvider,
            Provider<Log> logProvider,
            Provider<ApiConfigManager> apiConfigManagerProvider,
            Provider<AuthenticationManager> authenticationManagerProvider,
            Provider<UsageManager> usageManagerProvider,
            Provider<ServiceUnavailableHandler> serviceUnavailableHandlerProvider,
            Provider<ContentManagerFactory> contentManagerFactoryProvider,
            Provider<Converter> converterProvider,
            Provider<XmlFileParserFactory> xmlFileParserFactoryProvider,
            Provider<XmlDvErrorsParserFactory> xmlDvErrorsParserFactoryProvider,
            Provider<WifiStatusProvider> wifiStatusProvider,
            Provider<CustomFileInputStreamFactory> customFileInputStreamFactoryProvider,
            Provider<ShareStateManager> shareStateManagerProvider,
            Provider<XmlDvJobParserFactory> xmlDvJobParserFactoryProvider,
            Provider<RepositoryManager> repositoryManagerProvider,
            Provider<PreferencesEndPoint> preferencesEndPointProvider,
            Provider<ShareUnsyncHandler> shareUnsyncHandlerProvider,
            Provider<MetaDataXMLGenerator> metaDataXMLGeneratorProvider,
            Provider<RemoteFileRequestBuilder> remoteFileRequestBuilderProvider,
            Provider<com.minonia.mockable.java.lang.ThreadUtils> threadUtilsProvider,
            Provider<Transport> transportProvider, Provider<StreamUtil> streamUtilProvider) {
        // Plain assignments: a null provider is stored as it is and fails only later, when
        // createRemoteFileManager calls get() on it.
        this.contextProvider = contextProvider;
        this.logProvider = logProvider;
        this.apiConfigManagerProvider = apiConfigManagerProvider;
        this.authenticationManagerProvider = authenticationManagerProvider;
        this.usageManagerProvider = usageManagerProvider;
        this.serviceUnavailableHandlerProvider = serviceUnavailableHandlerProvider;
        this.contentManagerFactoryProvider = contentManagerFactoryProvider;
        this.converterProvider = converterProvider;
        this.xmlFileParserFactoryProvider = xmlFileParserFactoryProvider;
        this.xmlDvErrorsParserFactoryProvider = xmlDvErrorsParserFactoryProvider;
        this.wifiStatusProvider = wifiStatusProvider;
        this.customFileInputStreamFactoryProvider = customFileInputStreamFactoryProvider;
        this.shareStateManagerProvider = shareStateManagerProvider;
        this.xmlDvJobParserFactoryProvider = xmlDvJobParserFactoryProvider;
        this.repositoryManagerProvider = repositoryManagerProvider;
        this.preferencesEndPointProvider = preferencesEndPointProvider;
        this.shareUnsyncHandlerProvider = shareUnsyncHandlerProvider;
        this.metaDataXMLGeneratorProvider = metaDataXMLGeneratorProvider;
        this.remoteFileRequestBuilderProvider = remoteFileRequestBuilderProvider;
        this.threadUtilsProvider = threadUtilsProvider;
        this.transportProvider = transportProvider;
        this.streamUtilProvider = streamUtilProvider;
    }

    /**
     * Final, so subclasses cannot change how managers are assembled. Each call yields a distinct
     * RemoteFileManagerImpl. pCallback and pAllowSmartRetry are the only per-call inputs and come
     * last, after the twenty-one resolved collaborators and the unresolved UsageManager provider.
     */
    public final RemoteFileManagerImpl createRemoteFileManager(TransportCallback pCallback,
            boolean pAllowSmartRetry) {
        // Java evaluates arguments left to right, so the providers' get() methods run in the order
        // written here; if any binding throws, no manager is created and the exception reaches the
        // caller. When RemoteFileManagerImpl's constructor changes, this argument list has to
        // follow its parameter order position by position.
        return new RemoteFileManagerImpl(contextProvider.get(), logProvider.get(), apiConfigManagerProvider.get(),
                authenticationManagerProvider.get(), usageManagerProvider,
                serviceUnavailableHandlerProvider.get(), contentManagerFactoryProvider.get(),
                converterProvider.get(), xmlFileParserFactoryProvider.get(),
                xmlDvErrorsParserFactoryProvider.get(), wifiStatusProvider.get(),
                customFileInputStreamFactoryProvider.get(), shareStateManagerProvider.get(),
                xmlDvJobParserFactoryProvider.get(), repositoryManagerProvider.get(),
                preferencesEndPointProvider.get(), shareUnsyncHandlerProvider.get(),
                metaDataXMLGeneratorProvider.get(), remoteFileRequestBuilderProvider.get(),
                threadUtilsProvider.get(),
                transportProvider.get(), streamUtilProvider.get(), pCallback, pAllowSmartRetry);
    }

}
