/*
 * Lets Dagger's object graph build and fill in a SongsActivity. The constructor registers the
 * binding under both the plain class key and the "members/" key. attach asks the Linker for the
 * three bindings this class relies on, and getDependencies reports them so the graph links them
 * first. injectMembers sets the two fields on SongsActivity, then hands the same object to
 * AllFilesActivity's members binding so the inherited fields are filled too. attach must run
 * before get or injectMembers, because the binding fields stay null until then.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import com.bridato.syncdrive.android.ui.datalayer.gui.endpoints.tasks.AddCollectionToPlayNowTaskFactory;
import com.bridato.syncdrive.android.ui.util.FragmentMenuHelper;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for com.bridato.syncdrive.android.ui.gui.activities.SongsActivity
 *
 */
public final class SongsActivity$$InjectAdapter extends Binding<SongsActivity>
        implements MembersInjector<SongsActivity>, Provider<SongsActivity> {

    private Binding<FragmentMenuHelper> fragmentMenuHelperBinding;
    private Binding<AddCollectionToPlayNowTaskFactory> addCollectionTaskFactoryBinding;
    private Binding<AllFilesActivity> allFilesActivityBinding;

    public SongsActivity$$InjectAdapter() {
        // The false flag leaves the binding unscoped, so every get() call builds a new activity
        // instead of reusing one.
        super("com.bridato.syncdrive.android.ui.gui.activities.SongsActivity",
                "members/com.bridato.syncdrive.android.ui.gui.activities.SongsActivity",
                false, SongsActivity.class);
    }

    @Override
    public void attach(Linker linker) {
        fragmentMenuHelperBinding =
                (Binding<FragmentMenuHelper>) linker.requestBinding("com.bridato.syncdrive.android.ui.util" +
                        ".FragmentMenuHelper", SongsActivity.class, getClass().getClassLoader());
        addCollectionTaskFactoryBinding =
                (Binding<AddCollectionToPlayNowTaskFactory>) linker.requestBinding("com.bridato.syncdrive" +
                        ".android.ui.datalayer.gui.endpoints.tasks.AddCollectionToPlayNowTaskFactory",
                        SongsActivity.class, getClass().getClassLoader());
        // The "members/" key asks for AllFilesActivity's field-injection binding rather than a way
        // to construct one, so injectMembers can chain up to the superclass.
        allFilesActivityBinding =
                (Binding<AllFilesActivity>) linker.requestBinding("members/com.bridato.syncdrive.android.ui" +
                        ".gui.activities.AllFilesActivity", SongsActivity.class,
                        getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> bindings,
                                Set<Binding<?>> injectMembersBindings) {
        // All three go only into injectMembersBindings, since get() uses the no-argument
        // constructor and needs them just for field injection.
        injectMembersBindings.add(fragmentMenuHelperBinding);
        injectMembersBindings.add(addCollectionTaskFactoryBinding);
        injectMembersBindings.add(allFilesActivityBinding);
    }

    @Override
    public SongsActivity get() {
        SongsActivity result = new SongsActivity();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(SongsActivity object) {
        object.mFragmentMenuHelper = fragmentMenuHelperBinding.get();
        object.mAddCollectionToPlayNowTaskFactory =
                addCollectionTaskFactoryBinding.get();
        // The superclass binding runs after this class's own fields are set, on the same instance.
        allFilesActivityBinding.injectMembers(object);
    }
}
