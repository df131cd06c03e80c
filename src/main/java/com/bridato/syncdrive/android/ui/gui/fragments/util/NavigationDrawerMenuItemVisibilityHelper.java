/*
 * Decides, for each navigation drawer item identified by its string resource id, whether the
 * drawer shows it and whether it is enabled. isMenuItemVisible picks a rule set from a boolean
 * resource, the inactive-account flag and the login state, and usually hands off to
 * isItemVisibleInList. That method unions the chosen list with one of two base lists and adds two
 * conditional items. isItemEnabled reads config flags separately, and every call reads live state
 * from the three collaborators passed in.
 */
package com.bridato.syncdrive.android.ui.gui.fragments.util;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.util.AuthenticationStorage;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.fragments.NavigationDrawerFragment;

import java.util.Arrays;
import java.util.List;

public class NavigationDrawerMenuItemVisibilityHelper {

    /**
     * Unioned into every list lookup while isDvAccountLoggedOut is false.
     */
    private static final List baseMenuItems = Arrays.asList(new Integer[]{
            R.string.hc, R.string.hb, R.string.he, R.string.ha, R.string.gU,
            R.string.gV, R.string.gX, R.string.hf, R.string.gS});

    private static final List reducedMenuItems = Arrays.asList(new Integer[]{
            R.string.gZ, R.string.hd});

    private static final List fallbackMenuItems = Arrays.asList(new Integer[]{
            R.string.gV, R.string.gX, R.string.gY});

    private static final List accountMenuItems = Arrays.asList(new Integer[]{
            R.string.gY});

    /**
     * Items listed here skip every check in isItemEnabled and so are always enabled.
     */
    private static final List alwaysVisibleItems = Arrays.asList(new Integer[]{
            R.string.hc, R.string.gU, R.string.gW, R.string.hf, R.string.gS});

    /**
     * Takes the place of baseMenuItems in lookups while isDvAccountLoggedOut is true, which drops
     * R.string.gU, gV and gX.
     */
    private static final List hiddenWhenOnlineItems = Arrays.asList(new Integer[]{
            R.string.hc, R.string.hb, R.string.he, R.string.ha, R.string.hf, R.string.gS});

    ApiConfigManager apiConfigManager;

    NavigationDrawerFragment navigationDrawerFragment;

    AuthenticationStorage authenticationStorage;

    public NavigationDrawerMenuItemVisibilityHelper(ApiConfigManager configManager,
            NavigationDrawerFragment fragment, AuthenticationStorage authenticationStorage) {

        this.apiConfigManager = configManager;
        this.navigationDrawerFragment = fragment;
        this.authenticationStorage = authenticationStorage;
    }

    public final boolean isMenuItemVisible(int item) {

        // Branch order matters: the R.bool.l check wins over account state, and an inactive
        // account wins over login. Example: with R.bool.l false, an active account and isLoggedIn
        // true, R.string.gY is visible through accountMenuItems.
        if (navigationDrawerFragment.getBooleanResource(R.bool.l)) {
            return isItemVisibleInList(item, reducedMenuItems);
        } else if (apiConfigManager.isDvAccountInactive()) {
            return (item == R.string.hc || item == R.string.gY || item == R.string.hf
                    || item == R.string.gS);
        } else if (authenticationStorage.isLoggedIn()) {
            return isItemVisibleInList(item, accountMenuItems);
        } else {
            return isItemVisibleInList(item, fallbackMenuItems);
        }

    }

    public final boolean isItemEnabled(int item) {

        boolean isEnabled = true;

        if (!alwaysVisibleItems.contains(item)) {
            if (item == R.string.hg) {
                isEnabled = navigationDrawerFragment.getBooleanResource(R.bool.e);
            } else if (item == R.string.hb) {
                // Example: the item stays enabled if either photos or videos are on, and is
                // disabled only when both are off.
                isEnabled = apiConfigManager.isPhotosEnabled() || apiConfigManager.isVideosEnabled();
            } else if (item == R.string.he) {
                isEnabled = apiConfigManager.isMusicEnabled();
            } else if (item == R.string.ha) {
                isEnabled = apiConfigManager.isDocumentsEnabled();
            } else if (item == R.string.gY || item == R.string.gZ) {
                isEnabled = apiConfigManager.isContactsEnabled()
                        && navigationDrawerFragment.isDrawerEnabled();
            } else if (item == R.string.hh) {
                isEnabled = apiConfigManager.isResourceFlagF();
            } else if (item == R.string.hd) {
                // Reduces to R.bool.f alone: when it is true the item is enabled whatever R.bool.l
                // holds.
                isEnabled = (navigationDrawerFragment.getBooleanResource(R.bool.f)
                        && navigationDrawerFragment.getBooleanResource(R.bool.l))
                        || navigationDrawerFragment.getBooleanResource(R.bool.f);
            } else if (item == R.string.gV || item == R.string.gX) {
                isEnabled = !apiConfigManager.isDvAccountInactive();
            } else {
                // Any other item not in the always-visible list is disabled
                isEnabled = false;
            }
        }
        return isEnabled;
    }

    /**
     * The int item is boxed to Integer for contains, so it matches list entries by value; the
     * caller's list is always checked alongside the chosen base list.
     */
    private boolean isItemVisibleInList(int item, List itemsPlusBaseList) {

        boolean isVisible;

        if (apiConfigManager.isDvAccountLoggedOut()) {
            isVisible = hiddenWhenOnlineItems.contains(item)
                    || itemsPlusBaseList.contains(item);

        } else {
            isVisible = baseMenuItems.contains(item) || itemsPlusBaseList.contains(item);

        }

        // Two items can appear outside any list: R.string.hg when R.bool.e is true, and
        // R.string.hh when isResourceFlagF holds and the account is not logged out. Example: once
        // logged out, hh is hidden even with the flag set.
        isVisible = isVisible ||
                (item == R.string.hg && navigationDrawerFragment.getBooleanResource(
                        R.bool.e)) || (item == R.string.hh && apiConfigManager.isResourceFlagF()
                && !apiConfigManager.isDvAccountLoggedOut());

        return isVisible;
    }

}
