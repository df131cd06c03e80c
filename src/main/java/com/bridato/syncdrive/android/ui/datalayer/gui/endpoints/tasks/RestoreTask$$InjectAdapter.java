/*
 * Dagger binding that builds RestoreTask instances and injects their inherited members. attach
 * runs first and resolves one binding per constructor argument by its key string, plus a
 * members-only binding for the AsyncTask supertype. getDependencies reports those bindings so the
 * graph can validate and link them. get then pulls a value from each constructor binding in
 * RestoreTask's parameter order, constructs the task and hands it to injectMembers, which
 * delegates to the supertype binding.
 */
package com.bridato.syncdrive.android.ui.datalayer.gui.endpoints.tasks;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.PowerManager;

import com.bridato.lcc.mm.model.MessagesCounts;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.transport.DownloadDescriptionItemHolder;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.bridato.syncdrive.android.model.util.MessageLooperThread;
import com.bridato.syncdrive.android.model.util.sync.DefaultSmsAppUtils;
import com.bridato.syncdrive.android.model.util.sync.SyncUtils;
import com.bridato.syncdrive.android.model.util.sync.mm.MessageManager;
import com.bridato.syncdrive.android.ui.gui.fragments.DownloadHelper;
import com.bridato.syncdrive.android.ui.restore.RestoreTimeRange;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.LooperUtils;
import com.minonia.mockable.android.widget.ToastFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.List;
import java.util.Set;

import javax.inject.Provider;

/**
 * The class serves as a Binding, a Provider and a MembersInjector at once, so the same object both
 * creates tasks and injects existing ones.
 */
public final class RestoreTask$$InjectAdapter
    extends Binding<RestoreTask>
    implements MembersInjector<RestoreTask>, Provider<RestoreTask> {
  private Binding<Context> context;
  private Binding<Log> mLog;
  private Binding<LooperUtils> mLooperUtils;
  private Binding<PackageManager> packageManager;
  private Binding<PreferencesEndPoint> preferencesEndPoint;
  private Binding<DefaultSmsAppUtils> defaultSmsAppUtils;
  private Binding<MessageManager> messageManager;
  private Binding<DownloadHelper> downloadHelper;
  private Binding<SyncUtils> syncUtils;
  private Binding<PowerManager> powerManager;
  private Binding<DownloadDescriptionItemHolder> downloadItemHolder;
  private Binding<MessageLooperThread> messageLooperThread;
  private Binding<RestoreTask.RestoreTaskListener> restoreTaskListener;
  private Binding<ToastFactory> toastFactory;
  private Binding<List<DescriptionItem>> mediaItems;
  private Binding<MessagesCounts> messagesCounts;
  private Binding<Boolean> messagesEnabled;
  private Binding<Boolean> callLogsEnabled;
  private Binding<Boolean> overwriteExisting;
  private Binding<RestoreTimeRange> timeRange;
  /**
   * This binding is keyed with a "members/" prefix, so it injects fields of AsyncTask instead of
   * constructing one.
   */
  private Binding<AsyncTask> supertype;

  public RestoreTask$$InjectAdapter() {
    // The arguments are the provide key, the members key, a singleton flag, and the class that
    // requires the binding. Because the flag is false, each call to get() builds a new
    // RestoreTask.
    super("com.bridato.syncdrive.android.ui.datalayer.gui.endpoints.tasks.RestoreTask", "members/com.bridato.syncdrive.android.ui.datalayer.gui.endpoints.tasks.RestoreTask", false, RestoreTask.class);
  }

  @Override
  public void attach(Linker linker) {
    // Each request names the key to resolve, RestoreTask as the requiring class for error
    // reporting, and this class's loader for locating generated adapters.
    context = (Binding<Context>) linker.requestBinding("android.content.Context", RestoreTask.class, getClass().getClassLoader());
    mLog = (Binding<Log>) linker.requestBinding("com.minonia.android.util.Log", RestoreTask.class, getClass().getClassLoader());
    mLooperUtils = (Binding<LooperUtils>) linker.requestBinding("com.minonia.mockable.android.os.LooperUtils", RestoreTask.class, getClass().getClassLoader());
    packageManager = (Binding<PackageManager>) linker.requestBinding("android.content.pm.PackageManager", RestoreTask.class, getClass().getClassLoader());
    preferencesEndPoint = (Binding<PreferencesEndPoint>) linker.requestBinding("com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint", RestoreTask.class, getClass().getClassLoader());
    defaultSmsAppUtils = (Binding<DefaultSmsAppUtils>) linker.requestBinding("com.bridato.syncdrive.android.model.util.sync.DefaultSmsAppUtils", RestoreTask.class, getClass().getClassLoader());
    messageManager = (Binding<MessageManager>) linker.requestBinding("com.bridato.syncdrive.android.model.util.sync.mm.MessageManager", RestoreTask.class, getClass().getClassLoader());
    downloadHelper = (Binding<DownloadHelper>) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.fragments.DownloadHelper", RestoreTask.class, getClass().getClassLoader());
    syncUtils = (Binding<SyncUtils>) linker.requestBinding("com.bridato.syncdrive.android.model.util.sync.SyncUtils", RestoreTask.class, getClass().getClassLoader());
    powerManager = (Binding<PowerManager>) linker.requestBinding("android.os.PowerManager", RestoreTask.class, getClass().getClassLoader());
    downloadItemHolder = (Binding<DownloadDescriptionItemHolder>) linker.requestBinding("com.bridato.syncdrive.android.model.transport.DownloadDescriptionItemHolder", RestoreTask.class, getClass().getClassLoader());
    messageLooperThread = (Binding<MessageLooperThread>) linker.requestBinding("com.bridato.syncdrive.android.model.util.MessageLooperThread", RestoreTask.class, getClass().getClassLoader());
    restoreTaskListener = (Binding<RestoreTask.RestoreTaskListener>) linker.requestBinding("com.bridato.syncdrive.android.ui.datalayer.gui.endpoints.tasks.RestoreTask$RestoreTaskListener", RestoreTask.class, getClass().getClassLoader());
    toastFactory = (Binding<ToastFactory>) linker.requestBinding("com.minonia.mockable.android.widget.ToastFactory", RestoreTask.class, getClass().getClassLoader());
    // The key spells out the generic type, so only a binding registered for List<DescriptionItem>
    // satisfies it, not a raw List.
    mediaItems = (Binding<List<DescriptionItem>>) linker.requestBinding("java.util.List<com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem>", RestoreTask.class, getClass().getClassLoader());
    messagesCounts = (Binding<MessagesCounts>) linker.requestBinding("com.bridato.lcc.mm.model.MessagesCounts", RestoreTask.class, getClass().getClassLoader());
    // These three fields are requested under the identical "java.lang.Boolean" key and then passed
    // positionally in get() to messagesEnabled, callLogsEnabled and overwriteExisting.
    messagesEnabled = (Binding<Boolean>) linker.requestBinding("java.lang.Boolean", RestoreTask.class, getClass().getClassLoader());
    callLogsEnabled = (Binding<Boolean>) linker.requestBinding("java.lang.Boolean", RestoreTask.class, getClass().getClassLoader());
    overwriteExisting = (Binding<Boolean>) linker.requestBinding("java.lang.Boolean", RestoreTask.class, getClass().getClassLoader());
    timeRange = (Binding<RestoreTimeRange>) linker.requestBinding("com.bridato.syncdrive.android.ui.restore.RestoreTimeRange", RestoreTask.class, getClass().getClassLoader());
    // The two extra flags mark the supertype binding as not required to have injectable members
    // and as a library binding, so an AsyncTask with nothing to inject does not fail linking.
    supertype = (Binding<AsyncTask>) linker.requestBinding("members/com.bridato.syncdrive.android.model.util.AsyncTask", RestoreTask.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every constructor argument is declared as a get-dependency so the linker can check it before
    // get() runs.
    getBindings.add(context);
    getBindings.add(mLog);
    getBindings.add(mLooperUtils);
    getBindings.add(packageManager);
    getBindings.add(preferencesEndPoint);
    getBindings.add(defaultSmsAppUtils);
    getBindings.add(messageManager);
    getBindings.add(downloadHelper);
    getBindings.add(syncUtils);
    getBindings.add(powerManager);
    getBindings.add(downloadItemHolder);
    getBindings.add(messageLooperThread);
    getBindings.add(restoreTaskListener);
    getBindings.add(toastFactory);
    getBindings.add(mediaItems);
    getBindings.add(messagesCounts);
    getBindings.add(messagesEnabled);
    getBindings.add(callLogsEnabled);
    getBindings.add(overwriteExisting);
    getBindings.add(timeRange);
    // The supertype goes in the separate members set because it is used only through
    // injectMembers, never through get().
    injectMembersBindings.add(supertype);
  }

  @Override
  public RestoreTask get() {
    // Argument order must match the RestoreTask constructor exactly. The three Boolean values are
    // unboxed into boolean parameters, so a null from any of those bindings would throw
    // NullPointerException.
    RestoreTask result = new RestoreTask(context.get(), mLog.get(), mLooperUtils.get(), packageManager.get(), preferencesEndPoint.get(), defaultSmsAppUtils.get(), messageManager.get(), downloadHelper.get(), syncUtils.get(), powerManager.get(), downloadItemHolder.get(), messageLooperThread.get(), restoreTaskListener.get(), toastFactory.get(), mediaItems.get(), messagesCounts.get(), messagesEnabled.get(), callLogsEnabled.get(), overwriteExisting.get(), timeRange.get());
    // Members are injected after construction, so any fields the supertype injects are not yet set
    // inside the constructor.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(RestoreTask object) {
    // RestoreTask adds no injected fields of its own, so member injection consists entirely of the
    // AsyncTask supertype's.
    supertype.injectMembers(object);
  }
}
