package com.bridato.syncdrive.android.ui.gui.activities;

import com.bridato.syncdrive.android.model.application.NotificationCreator;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.gui.description.local.LocalDescriptionHelper;
import com.minonia.android.util.Log;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A Factory of type {@link ContactsListActivity}.
 * <p>
 * This class can JustInTime inject an instance of the type.
 * </p>
 */
public final class ContactsListActivity$$InjectAdapter
    extends Binding<ContactsListActivity>
    implements MembersInjector<ContactsListActivity>, Provider<ContactsListActivity>
{

    /**
     * All four bindings are null until attach runs. get and injectMembers need attach to run
     * first.
     */
    private Binding<Log> logBinding;
    private Binding<ApiConfigManager> apiConfigManagerBinding;
    private Binding<LocalDescriptionHelper> localDescriptionHelperBinding;
    private Binding<NotificationCreator> notificationCreatorBinding;

    public ContactsListActivity$$InjectAdapter() {
        // The class is registered under its plain key and its "members/" key. The false argument
        // means it is not a singleton binding.
        super("com.bridato.syncdrive.android.ui.gui.activities.ContactsListActivity", "members/com.bridato.syncdrive.android.ui.gui.activities.ContactsListActivity", false, com.bridato.syncdrive.android.ui.gui.activities.ContactsListActivity.class);
    }

    /**
     * Link the bindings for the Provider and get the Binding references.
     *
     * @param binder The {@link Linker} object to request the provider
     */
    @Override
    public final void attach(Linker binder) {
        // Each dependency is requested by its fully qualified class name and resolved through this
        // adapter's class loader.
        logBinding = (Binding<Log>) binder.requestBinding("com.minonia.android.util.Log", ContactsListActivity.class, getClass().getClassLoader());
        apiConfigManagerBinding = (Binding<ApiConfigManager>) binder.requestBinding("com.bridato.syncdrive.android.model.configuration.ApiConfigManager", ContactsListActivity.class, getClass().getClassLoader());
        localDescriptionHelperBinding = (Binding<LocalDescriptionHelper>) binder.requestBinding("com.bridato.syncdrive.android.model.gui.description.local.LocalDescriptionHelper", ContactsListActivity.class, getClass().getClassLoader());
        notificationCreatorBinding = (Binding<NotificationCreator>) binder.requestBinding("com.bridato.syncdrive.android.model.application.NotificationCreator", ContactsListActivity.class, getClass().getClassLoader());
    }

    /**
     * Provide the requested type: a new instance with its members injected.
     *
     * @return the requested type instance
     */
    @Override
    public final ContactsListActivity get() {
        // The activity has a no-argument constructor, so a new instance takes no injected
        // arguments and all dependencies arrive through fields.
        ContactsListActivity result = new ContactsListActivity();
        injectMembers(result);
        return result;
    }

    /**
     * Inject the binding instances into the requested type.
     *
     * @param object the object to inject the bindings
     */
    @Override
    public final void injectMembers(ContactsListActivity object) {
        // There is no superclass member step, because the parent is the platform ListActivity.
        object.mLog = logBinding.get();
        object.mApiConfigManager = apiConfigManagerBinding.get();
        object.mLocalDescriptionHelper = localDescriptionHelperBinding.get();
        object.mNotificationCreator = notificationCreatorBinding.get();
    }

    /**
     * Request the bindings which are required for this type.
     *
     * @param getBindings the injectable bindings which are required for this type.
     * @param injectMembersBindings the injectable bindings for the members of this type.
     */
    @Override
    public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All four bindings belong to member injection. getBindings gets nothing because
        // construction needs no bindings.
        injectMembersBindings.add(logBinding);
        injectMembersBindings.add(apiConfigManagerBinding);
        injectMembersBindings.add(localDescriptionHelperBinding);
        injectMembersBindings.add(notificationCreatorBinding);
    }

}
