/*
 * Dagger 1 binding that builds and field-injects DownloadStatusActivityUtils for the object graph.
 * The linker first calls attach, which looks up one binding per constructor argument and a members
 * binding for the superclass. getDependencies reports these so the graph can be checked and
 * linked. get builds the object from the resolved argument bindings and passes it through
 * injectMembers, which hands field injection to the superclass's members binding. attach must run
 * before get or injectMembers, because until then every binding field is null.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.content.Context;
import android.content.res.Resources;

import com.bridato.syncdrive.android.model.IntentStrings;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.transport.DownloadDescriptionItemHolder;
import com.bridato.syncdrive.android.model.transport.DownloadQueue;
import com.bridato.syncdrive.android.model.transport.UploadQueue;
import com.minonia.android.util.Log;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class DownloadStatusActivityUtils$$InjectAdapter extends Binding<DownloadStatusActivityUtils> implements MembersInjector<DownloadStatusActivityUtils>, Provider<DownloadStatusActivityUtils> {
    /**
     * Each field holds the binding the linker returned for one dependency, looked up by its fully
     * qualified type name; all stay null until attach runs.
     */
    private Binding<BaseActivityUtils> activityHelper;
    private Binding<ApiConfigManager> apiConfigManager;
    private Binding<Context> context;
    private Binding<DownloadQueue> downloadQueue;
    private Binding<DownloadDescriptionItemHolder> downloadQueueDescriptionItemHolder;
    private Binding<IntentStrings> intentStrings;
    private Binding<Log> log;
    private Binding<Resources> resources;
    /**
     * Requested by the members key rather than the provide key, so it only fills fields of an
     * existing instance and never constructs one.
     */
    private Binding<UploadDownloadStatusActivityUtils> supertype;
    private Binding<UploadQueue> uploadQueue;

    public DownloadStatusActivityUtils$$InjectAdapter() {
        // The first key is the provide key used to look this type up, the second the members key
        // used for field injection; true marks the binding as a singleton, so the graph keeps one
        // instance, matching the @Singleton annotation on the class.
        super("com.bridato.syncdrive.android.ui.gui.activities.DownloadStatusActivityUtils", "members/com.bridato.syncdrive.android.ui.gui.activities.DownloadStatusActivityUtils", true, DownloadStatusActivityUtils.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public final void attach(Linker linker) {
        // Each request names DownloadStatusActivityUtils as the requiring type, so a missing
        // binding is reported against this class.
        this.log = (Binding<Log>) linker.requestBinding("com.minonia.android.util.Log", DownloadStatusActivityUtils.class, getClass().getClassLoader());
        this.context = (Binding<Context>) linker.requestBinding("android.content.Context", DownloadStatusActivityUtils.class, getClass().getClassLoader());
        this.activityHelper = (Binding<BaseActivityUtils>) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils", DownloadStatusActivityUtils.class, getClass().getClassLoader());
        this.uploadQueue = (Binding<UploadQueue>) linker.requestBinding("com.bridato.syncdrive.android.model.transport.UploadQueue", DownloadStatusActivityUtils.class, getClass().getClassLoader());
        this.downloadQueue = (Binding<DownloadQueue>) linker.requestBinding("com.bridato.syncdrive.android.model.transport.DownloadQueue", DownloadStatusActivityUtils.class, getClass().getClassLoader());
        this.apiConfigManager = (Binding<ApiConfigManager>) linker.requestBinding("com.bridato.syncdrive.android.model.configuration.ApiConfigManager", DownloadStatusActivityUtils.class, getClass().getClassLoader());
        this.resources = (Binding<Resources>) linker.requestBinding("android.content.res.Resources", DownloadStatusActivityUtils.class, getClass().getClassLoader());
        this.downloadQueueDescriptionItemHolder = (Binding<DownloadDescriptionItemHolder>) linker.requestBinding("com.bridato.syncdrive.android.model.transport.DownloadDescriptionItemHolder", DownloadStatusActivityUtils.class, getClass().getClassLoader());
        this.intentStrings = (Binding<IntentStrings>) linker.requestBinding("com.bridato.syncdrive.android.model.IntentStrings", DownloadStatusActivityUtils.class, getClass().getClassLoader());
        // The trailing false, true pass mustHaveInjections as false and library as true, so
        // linking does not fail when the superclass declares no @Inject fields.
        this.supertype = (Binding<UploadDownloadStatusActivityUtils>) linker.requestBinding("members/com.bridato.syncdrive.android.ui.gui.activities.UploadDownloadStatusActivityUtils", DownloadStatusActivityUtils.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Constructor arguments go into the get set because get reads them to build the instance.
        getBindings.add(this.log);
        getBindings.add(this.context);
        getBindings.add(this.activityHelper);
        getBindings.add(this.uploadQueue);
        getBindings.add(this.downloadQueue);
        getBindings.add(this.apiConfigManager);
        getBindings.add(this.resources);
        getBindings.add(this.downloadQueueDescriptionItemHolder);
        getBindings.add(this.intentStrings);
        // The superclass members binding goes into the member-injection set, since it is used only
        // by injectMembers.
        injectMembersBindings.add(this.supertype);
    }

    @Override
    public final DownloadStatusActivityUtils get() {
        // Arguments must stay in the constructor's parameter order.
        DownloadStatusActivityUtils result = new DownloadStatusActivityUtils(this.log.get(), this.context.get(), this.activityHelper.get(), this.uploadQueue.get(), this.downloadQueue.get(), this.apiConfigManager.get(), this.resources.get(), this.downloadQueueDescriptionItemHolder.get(), this.intentStrings.get());
        // Field injection runs after construction so inherited @Inject fields are filled before
        // the instance is returned.
        injectMembers(result);
        return result;
    }

    @Override
    public final void injectMembers(DownloadStatusActivityUtils object) {
        this.supertype.injectMembers(object);
    }
}
