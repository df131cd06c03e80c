/*
 * Builds HttpRequestData for a URL and takes a fresh Converter from the injected provider on each
 * create call, so callers pass only the URL.
 */
package com.bridato.syncdrive.android.model.transport.http;

import com.bridato.syncdrive.android.model.util.Converter;

import javax.inject.Inject;
import javax.inject.Provider;

public class HttpRequestDataFactory {

    private final Provider<Converter> converterProvider;

    @Inject
    public HttpRequestDataFactory( Provider<Converter> converterProvider ) {
        this.converterProvider = converterProvider;
    }

    public final HttpRequestData create( String url ) {
        return new HttpRequestData(converterProvider.get(), url);
    }
}
