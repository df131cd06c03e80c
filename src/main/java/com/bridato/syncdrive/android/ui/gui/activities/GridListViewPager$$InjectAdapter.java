/*
 * Wires the injected fields of GridListViewPager through Dagger 1's runtime binding system. The
 * constructor registers one binding under both the class's provider key and its members key,
 * marked as not a singleton. attach asks the Linker for one binding per dependency: seven by type
 * key and one members-only binding for the AbstractLauncherActivity superclass. getDependencies
 * reports all eight to the graph, and injectMembers (also used by get) copies each binding's
 * instance into the matching field before passing the object to the superclass binding. attach
 * must run before get or injectMembers, because the binding fields stay null until then.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.app.NotificationManager;
import android.app.SearchManager;

import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.nab.utils.NabUtil;
import com.bridato.syncdrive.android.ui.gui.fragments.util.GridListFragmentBuilder;
import com.bridato.syncdrive.android.ui.gui.widget.TabViewUtils;
import com.bridato.syncdrive.android.ui.util.FontUtil;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@link dagger.internal.Binding Binding} that jit links dependencies for {@code
 * GridListViewPager}.  Supports annotation {@code Inject} annotated
 * constructors or fields.
 */
public final class GridListViewPager$$InjectAdapter
        extends
            Binding<GridListViewPager>
        implements
            MembersInjector<GridListViewPager>,
            Provider<GridListViewPager> {

    /**
     * Set in attach and null before it; the same holds for the other seven binding fields.
     */
    private Binding<PreferencesEndPoint> preferencesEndPointBinding;

    private Binding<SearchManager> searchManagerBinding;

    private Binding<TabViewUtils> tabViewUtilsBinding;

    private Binding<FontUtil> fontUtilBinding;

    private Binding<NotificationManager> notificationManagerBinding;

    private Binding<NabUtil> nabUtilBinding;

    private Binding<GridListFragmentBuilder> fragmentBuilderBinding;

    private Binding<AbstractLauncherActivity> activityBinding;

    public GridListViewPager$$InjectAdapter() {
        // The members/ key lets this one adapter both construct instances and inject existing
        // ones; false means each get builds a new GridListViewPager.
        super("com.bridato.syncdrive.android.ui.gui.activities.GridListViewPager",
                "members/com.bridato.syncdrive.android.ui.gui.activities.GridListViewPager",
                false, GridListViewPager.class);
    }

    /**
     * {@inheritDoc}
     *
     * <p>This method is used for injecting types into the {@code
     * dagger.ObjectGraph}.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
        // Each request names GridListViewPager as the requesting class and uses the class loader
        // that loaded this adapter.
        preferencesEndPointBinding =
                (Binding<PreferencesEndPoint>) linker
                        .requestBinding("com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint",
                                GridListViewPager.class, getClass().getClassLoader());
        searchManagerBinding = (Binding<SearchManager>) linker.requestBinding(
                "android.app.SearchManager", GridListViewPager.class, getClass()
                        .getClassLoader());
        tabViewUtilsBinding =
                (Binding<TabViewUtils>) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.widget.TabViewUtils",
                        GridListViewPager.class, getClass().getClassLoader());
        fontUtilBinding = (Binding<FontUtil>) linker.requestBinding("com.bridato.syncdrive.android.ui.util.FontUtil",
                GridListViewPager.class, getClass().getClassLoader());
        notificationManagerBinding = (Binding<NotificationManager>) linker.requestBinding(
                "android.app.NotificationManager", GridListViewPager.class, getClass()
                        .getClassLoader());
        nabUtilBinding = (Binding<NabUtil>) linker.requestBinding("com.bridato.syncdrive.android.model.nab.utils.NabUtil",
                GridListViewPager.class, getClass().getClassLoader());
        fragmentBuilderBinding =
                (Binding<GridListFragmentBuilder>) linker
                        .requestBinding("com.bridato.syncdrive.android.ui.gui.fragments.util.GridListFragmentBuilder",
                                GridListViewPager.class, getClass().getClassLoader());
        // The members/ prefix asks only for field injection of the superclass; the two trailing
        // flags drop the requirement that it declare injections and mark the binding as a library
        // one.
        activityBinding = (Binding<AbstractLauncherActivity>) linker.requestBinding(
                "members/com.bridato.syncdrive.android.ui.gui.activities.AbstractLauncherActivity",
                GridListViewPager.class, getClass().getClassLoader(), false, true);
    }

    /**
     * Every dependency goes into injectMembersBindings and none into getBindings, because the
     * class is built with its no-arg constructor and all eight are field or superclass injections.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings,
            Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(preferencesEndPointBinding);
        injectMembersBindings.add(searchManagerBinding);
        injectMembersBindings.add(tabViewUtilsBinding);
        injectMembersBindings.add(fontUtilBinding);
        injectMembersBindings.add(notificationManagerBinding);
        injectMembersBindings.add(nabUtilBinding);
        injectMembersBindings.add(fragmentBuilderBinding);
        injectMembersBindings.add(activityBinding);
    }

    /**
     * Creates a fresh instance through the no-arg constructor, then runs the same field injection
     * as injectMembers.
     */
    @Override
    public GridListViewPager get() {
        GridListViewPager result = new GridListViewPager();
        injectMembers(result);
        return result;
    }

    /**
     * Fields are assigned in declaration order, each from its binding's get, so whether a value is
     * new or shared depends on how that dependency is bound.
     */
    @Override
    public void injectMembers(GridListViewPager object) {
        object.mPreferencesEndPoint = preferencesEndPointBinding.get();
        object.mSearchManager = searchManagerBinding.get();
        object.mTabViewUtils = tabViewUtilsBinding.get();
        object.mFontUtil = fontUtilBinding.get();
        object.mNotificationManager = notificationManagerBinding.get();
        object.mNabUtils = nabUtilBinding.get();
        object.fragmentBuilder = fragmentBuilderBinding.get();
        // Runs last, so inherited fields are filled after this class's own fields on the same
        // object.
        activityBinding.injectMembers(object);
    }

}
