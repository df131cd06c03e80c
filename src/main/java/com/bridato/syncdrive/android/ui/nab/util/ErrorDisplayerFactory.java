/*
 * Creates ErrorDisplayer objects for a given Activity, taking each collaborator from an injected
 * Provider at the moment create is called. The factory holds only providers, so one factory can
 * serve many activities; whether those calls share instances depends on how the providers are
 * bound.
 */
package com.bridato.syncdrive.android.ui.nab.util;

import android.app.Activity;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.nab.utils.NabUtil;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.util.AlertDialogBuilderFactory;
import com.minonia.android.analytics.Analytics;
import com.minonia.android.util.Log;

import javax.inject.Inject;
import javax.inject.Provider;

public class ErrorDisplayerFactory {

	private final Provider<DialogFactory> dialogFactoryProvider;

	private final Provider<Analytics> clientAnalyticsProvider;

	private final Provider<Log> logProvider;

	private final Provider<AlertDialogBuilderFactory> alertDialogBuilderFactoryProvider;

	private final Provider<ApiConfigManager> apiConfigManagerProvider;

	private final Provider<NabUtil> nabUtilProvider;

	@Inject
	public ErrorDisplayerFactory(final Provider<DialogFactory> dialogFactoryProvider, final Provider<Analytics> clientAnalyticsProvider,
			final Provider<Log> logProvider, final Provider<AlertDialogBuilderFactory> alertDialogBuilderFactoryProvider,
	        final Provider<ApiConfigManager> apiConfigManagerProvider, final Provider<NabUtil> nabUtilProvider) {
		this.dialogFactoryProvider = dialogFactoryProvider;
		this.clientAnalyticsProvider = clientAnalyticsProvider;
		this.logProvider = logProvider;
		this.alertDialogBuilderFactoryProvider = alertDialogBuilderFactoryProvider;
		this.apiConfigManagerProvider = apiConfigManagerProvider;
		this.nabUtilProvider = nabUtilProvider;
	}

	/**
	 * Calls every provider once and passes the results to the ErrorDisplayer constructor that
	 * takes the activity in fourth place.
	 */
	public ErrorDisplayer create(final Activity activity) {
		return new ErrorDisplayer(dialogFactoryProvider.get(), clientAnalyticsProvider.get(), logProvider.get(), activity,
				alertDialogBuilderFactoryProvider.get(), apiConfigManagerProvider.get(), nabUtilProvider.get());
	}

	/**
	 * Also passes a file name, through a different ErrorDisplayer constructor that puts the util
	 * and the activity before the file name, so the two argument lists are not interchangeable.
	 */
	public ErrorDisplayer create(final Activity activity, String fileName) {
		return new ErrorDisplayer(dialogFactoryProvider.get(), clientAnalyticsProvider.get(), logProvider.get(), nabUtilProvider.get(), activity,
				fileName, alertDialogBuilderFactoryProvider.get(), apiConfigManagerProvider.get());
	}
}
