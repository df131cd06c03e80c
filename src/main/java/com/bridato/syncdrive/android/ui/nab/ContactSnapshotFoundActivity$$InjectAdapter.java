/*
 * Lets Dagger build and fill a ContactSnapshotFoundActivity. attach looks up bindings for the
 * logger, toast factory, signature helper and NotificationManager, plus the member injector of
 * BaseActivity. getDependencies reports all five for graph validation. injectMembers copies one
 * value into each field and then runs the BaseActivity injector on the same object. attach must
 * come first, because every binding field is null until it runs.
 */
package com.bridato.syncdrive.android.ui.nab;

import android.app.NotificationManager;

import com.bridato.syncdrive.android.model.util.PackageSignatureHelper;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivity;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.widget.ToastFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Member injection adapter for
 * com.bridato.syncdrive.android.ui.nab.ContactSnapshotFoundActivity.
 */
public final class ContactSnapshotFoundActivity$$InjectAdapter extends
        Binding<ContactSnapshotFoundActivity> implements
        MembersInjector<ContactSnapshotFoundActivity>, Provider<ContactSnapshotFoundActivity> {
    /* members injections */
    private Binding<Log> mLog;
    private Binding<ToastFactory> mToastFactory;
    private Binding<PackageSignatureHelper> mPackageSignatureHelper;
    /**
     * Requested by the framework class name android.app.NotificationManager, so the object graph
     * has to provide that exact type.
     */
    private Binding<NotificationManager> mNotificationManager;
    /**
     * The parent here is BaseActivity rather than NabBaseActivity, so that class's inherited
     * fields are the ones filled.
     */
    private Binding<BaseActivity> supertype;

    public ContactSnapshotFoundActivity$$InjectAdapter() {
        // The second key, with the "members/" prefix, is the one other adapters use when they ask
        // for this class's field injection. The false flag means no instance is cached.
        super("com.bridato.syncdrive.android.ui.nab.ContactSnapshotFoundActivity",
                "members/com.bridato.syncdrive.android.ui.nab.ContactSnapshotFoundActivity", false,
                ContactSnapshotFoundActivity.class);
    }

    @Override
    public void attach(Linker linker) {
        // The lookups name each type by its fully qualified class name and give this activity
        // class as the requester.
        mLog = (Binding<Log>) linker.requestBinding("com.minonia.android.util.Log",
                ContactSnapshotFoundActivity.class, getClass().getClassLoader());
        mToastFactory = (Binding<ToastFactory>) linker.requestBinding(
                "com.minonia.mockable.android.widget.ToastFactory",
                ContactSnapshotFoundActivity.class, getClass().getClassLoader());
        mPackageSignatureHelper = (Binding<PackageSignatureHelper>) linker.requestBinding("com.bridato.syncdrive.android.model.util.PackageSignatureHelper",
                ContactSnapshotFoundActivity.class, getClass().getClassLoader());
        mNotificationManager = (Binding<NotificationManager>) linker.requestBinding("android.app.NotificationManager",
                ContactSnapshotFoundActivity.class, getClass().getClassLoader());
        // The trailing false and true are the mustHaveInjections and library flags; only the
        // supertype lookup passes them.
        supertype = (Binding<BaseActivity>) linker.requestBinding(
                "members/com.bridato.syncdrive.android.ui.gui.activities.BaseActivity",
                ContactSnapshotFoundActivity.class, getClass().getClassLoader(), false, true);
    }

    /**
     * getBindings stays empty because construction uses the no-argument constructor and so needs
     * no bindings.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(mLog);
        injectMembersBindings.add(mToastFactory);
        injectMembersBindings.add(mPackageSignatureHelper);
        injectMembersBindings.add(mNotificationManager);
        injectMembersBindings.add(supertype);
    }

    @Override
    public ContactSnapshotFoundActivity get() {
        // This is a plain construction, not an Android launch, so no lifecycle methods run on the
        // result.
        ContactSnapshotFoundActivity result = new ContactSnapshotFoundActivity();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(ContactSnapshotFoundActivity object) {
        // Fields of this class are set before the supertype injector runs.
        object.mLog = mLog.get();
        object.mToastFactory = mToastFactory.get();
        object.mPackageSignatureHelper = mPackageSignatureHelper.get();
        object.mNotificationManager = mNotificationManager.get();
        supertype.injectMembers(object);
    }
}
