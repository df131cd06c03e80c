/*
 * Dagger 1 binding that creates the singleton PicassoDownloader through its constructor. attach
 * asks the linker for six dependency bindings by key, using the class loader that loaded this
 * adapter. getDependencies adds all six to the set of bindings needed by get, which lets the graph
 * link and validate them before use. get reads each binding's current value and calls the
 * constructor with them. The field values exist only after attach has run, so get depends on that
 * order.
 */
package com.bridato.syncdrive.android.ui.description.visitor.util;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.transport.OkHttp.RequestBuilder;
import com.bridato.syncdrive.android.model.transport.http.HttpRequestDataFactory;
import com.minonia.android.util.Log;
import com.minonia.mockable.java.util.zip.GZIPStreamFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class PicassoDownloader$$InjectAdapter extends Binding<PicassoDownloader> implements Provider<PicassoDownloader> {
  private Binding<Log> log;
  private Binding<HttpRequestDataFactory> requestDataFactory;
  private Binding<ApiConfigManager> apiConfigManager;
  private Binding<RequestBuilder> requestBuilder;
  private Binding<OkHttpClient> okHttpClient;
  private Binding<GZIPStreamFactory> gzipStreamFactory;

  public PicassoDownloader$$InjectAdapter() {
    // The provide key and the members-injection key are both derived from the class name; true
    // requests singleton scope, matching the @Singleton annotation on PicassoDownloader.
    super("com.bridato.syncdrive.android.ui.description.visitor.util.PicassoDownloader", "members/com.bridato.syncdrive.android.ui.description.visitor.util.PicassoDownloader", true, PicassoDownloader.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    log = (Binding<Log>) linker.requestBinding("com.minonia.android.util.Log", PicassoDownloader.class, getClass().getClassLoader());
    requestDataFactory = (Binding<HttpRequestDataFactory>) linker.requestBinding("com.bridato.syncdrive.android.model.transport.http.HttpRequestDataFactory", PicassoDownloader.class, getClass().getClassLoader());
    apiConfigManager = (Binding<ApiConfigManager>) linker.requestBinding("com.bridato.syncdrive.android.model.configuration.ApiConfigManager", PicassoDownloader.class, getClass().getClassLoader());
    requestBuilder = (Binding<RequestBuilder>) linker.requestBinding("com.bridato.syncdrive.android.model.transport.OkHttp.RequestBuilder", PicassoDownloader.class, getClass().getClassLoader());
    // The key carries the @Named("picasso") qualifier, matching the qualified constructor
    // parameter, so an unqualified OkHttpClient binding does not satisfy it.
    okHttpClient = (Binding<OkHttpClient>) linker.requestBinding("@javax.inject.Named(\"picasso\")/okhttp3.OkHttpClient", PicassoDownloader.class, getClass().getClassLoader());
    gzipStreamFactory = (Binding<GZIPStreamFactory>) linker.requestBinding("com.minonia.mockable.java.util.zip.GZIPStreamFactory", PicassoDownloader.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(log);
    getBindings.add(requestDataFactory);
    getBindings.add(apiConfigManager);
    getBindings.add(requestBuilder);
    getBindings.add(okHttpClient);
    // The class has no injected fields or methods, so only constructor dependencies go into
    // getBindings and injectMembersBindings is left untouched.
    getBindings.add(gzipStreamFactory);
  }

  @Override
  public PicassoDownloader get() {
    // The argument order follows the constructor's parameters, where RequestBuilder comes before
    // OkHttpClient, not the order in which PicassoDownloader assigns its fields.
    return new PicassoDownloader(log.get(), requestDataFactory.get(), apiConfigManager.get(), requestBuilder.get(), okHttpClient.get(), gzipStreamFactory.get());
  }

}
