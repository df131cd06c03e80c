/*
 * Builds the descriptor list for the gallery pages and the fragments for those pages.
 * buildParamsList returns descriptors in a fixed order and includes flashbacks and stories only
 * when the config manager enables them. createFragment and createFragmentWithFilter read one entry
 * by index, turn it into a fragment with a Bundle of arguments, and store the index as
 * fragment_position. createFavoritesFragment builds a favorites page on its own, not from the
 * list. The builder keeps only its injected collaborators, so it holds no state between calls.
 */
package com.bridato.syncdrive.android.ui.gui.fragments.util;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.adapters.paging.PagingActivity;
import com.bridato.syncdrive.android.ui.gui.fragments.AbstractDataFragment;
import com.bridato.syncdrive.android.ui.gui.fragments.CursorDataViewFragment;
import com.bridato.syncdrive.android.ui.gui.fragments.DataViewFragment;
import com.bridato.syncdrive.android.ui.gui.fragments.FlashBacksFragment;
import com.bridato.syncdrive.android.ui.gui.fragments.FragmentStatusListener;
import com.minonia.mockable.android.os.BundleFactory;

import java.util.ArrayList;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * GridListFragmentBuilder class contains several functions to build common views and parameters
 * used for our fragments usually consisting in grid list records
 */

@Singleton
public class GridListFragmentBuilder implements
		Constants
{

    /**
     * Used only to resolve page titles from string resources.
     */
    private final Context context;

    /**
     * Read only for a stored gallery sort order in createFragmentWithFilter.
     */
    private final PreferencesEndPoint preferences;

    private final BundleFactory bundleFactory;

    /**
     * Decides whether the flashbacks and stories entries are added.
     */
    private final ApiConfigManager apiConfigManager;

    @Inject
    public GridListFragmentBuilder(Context context, PreferencesEndPoint preferences, BundleFactory bundleFactory, ApiConfigManager apiConfigManager) {
        this.context = context;
        this.preferences = preferences;
        this.bundleFactory = bundleFactory;
        this.apiConfigManager = apiConfigManager;
    }

    /**
	 *  function that returns the list of parameters depending if we are viewing the timeline,flashback,smart stories or simply gallery
	 * @return a list of parameters used to initialize the gallery fragments
	 */
	public final ArrayList<GridListViewFragmanetParams> buildParamsList() {
		// Order matters, because callers pass an index into this list to the create methods.
		ArrayList<GridListViewFragmanetParams> paramsList = new ArrayList<>();

        // With both optional features off, the list is gallery 0, month timeline 1 and albums 2.
        // With both on, flashbacks is 2, stories 3 and albums 4.
        paramsList.add(createParams(context.getString(R.string.gr),
                "GALLERY", (byte) 13,
				(byte) 1, R.menu.ab, true));

        paramsList.add(createParams(context.getString(R.string.gC),
                "MONTH_TIMELINE_GALLERY",
				(byte) 14, (byte) 2, R.menu.L, true));

        if(apiConfigManager.isFlashBackEnabled()) {
            paramsList.add(createParams(context.getString(R.string.gA),
                    "GALLERY_FLASHBACKS",
                    (byte) 18, (byte) 2, R.menu.H, true));
        }

        if (apiConfigManager.isFeatureFlagOn("smartAlbums")) {
            paramsList.add(createParams(context.getString(R.string.gB),
                    "GALLERY_STORIES", (byte) 16, (byte) 3, R.menu.J, true));
        }

		// Albums always come last and are the only entry built here with visibility false.
		paramsList.add(createParams(context.getString(R.string.gy),
                "GALLERY_ALBUMS",
				(byte) 15, (byte) 2, R.menu.D, false));
		return paramsList;
	}

	/**
	 *
	 * @param indexPosition the element position in the paramsList
	 * @param paramsList the list of parameters to use to create the fragment
	 * @param statusListener listener set on the created fragment
	 * @param pagingActivity the container activity
	 * @param isPicker if the create fragment is for pick request
	 * @param isPickerForSharing if the create fragment is for pick to share request
	 * @param isPickerForGetContent if the create fragment is for pick to get content request
	 * @param isActionModeActivated if the contextual action menu is activated
	 * @return the configured fragment
	 */
	public final Fragment createFragment(final int indexPosition, final ArrayList<GridListViewFragmanetParams> paramsList,
										 FragmentStatusListener statusListener, PagingActivity pagingActivity,
										 final boolean isPicker, final boolean isPickerForSharing,
										 final boolean isPickerForGetContent, boolean isActionModeActivated) {
        // Always builds a CursorDataViewFragment whatever the entry's adapter type, and puts no
        // menu, sort or navigation arguments.
        Bundle args = BundleFactory.createBundle();

        final CursorDataViewFragment fragment;
		// indexPosition must be a valid index, or ArrayList.get throws IndexOutOfBoundsException.
		args.putString("adapter_type",
				paramsList.get(indexPosition).getAdapterType());
		args.putByte("fragment_item_type",
				paramsList.get(indexPosition).getFragmentItemType());
		args.putByte("adapter_view_mode",
				paramsList.get(indexPosition).getAdapterViewMode());
		args.putBoolean("auto_init_data_on_create", false);
        fragment = new CursorDataViewFragment();
        args.putStringArray("data_change_type_key",
                new String[] { "data_change_type_share_timestamp" });
		// Each picker and action-mode flag is put only when true, so an absent key stands for
		// false.
		if (isPicker) {
			args.putBoolean("is_picker", isPicker);
		}
		if (isPickerForSharing) {
			args.putBoolean("is_picker_for_sharing", isPickerForSharing);
		}
		if (isPickerForGetContent) {
			args.putBoolean("is_picker_for_get_content", isPickerForGetContent);
		}
		if(isActionModeActivated) {
			args.putBoolean("is_action_mode_activated", isActionModeActivated);
		}
        args.putInt("fragment_position", indexPosition);
		// The listener and activity are set on the instance, while everything else travels in the
		// argument Bundle.
		fragment.setStatusListener(statusListener);
		fragment.setPagingActivity(pagingActivity);

		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Creates the fragment for the given position, optionally filtered when filterBy is not -1.
	 */
	public final Fragment createFragmentWithFilter(final int indexPosition, final ArrayList<GridListViewFragmanetParams> paramsList,
										 FragmentStatusListener statusListener, PagingActivity pagingActivity,
										 final boolean isPicker, final boolean isPickerForSharing,
										 final boolean isPickerForGetContent, boolean isActionModeActivated,
										 String navigationFrom, final int filterBy) {
        Bundle args = BundleFactory.createBundle();

        AbstractDataFragment fragment;
        args.putString("adapter_type",
				paramsList.get(indexPosition).getAdapterType());
		// -1 means no filter, and then no filter_by key is put.
		if(filterBy!= -1) {
			args.putInt("filter_by", filterBy);
		}

        args.putByte("fragment_item_type",
				paramsList.get(indexPosition).getFragmentItemType());
        args.putByte("adapter_view_mode",
				paramsList.get(indexPosition).getAdapterViewMode());
        args.putString("collection_name", "");
        args.putBoolean("show_header_view", false);
        // Unlike createFragment, this passes the entry's menu resource id.
        args.putInt("options_menu_res_id", paramsList.get
				(indexPosition).getMenuResId());
		args.putBoolean("auto_init_data_on_create", false);
		if ((paramsList.get(indexPosition).getAdapterType()
                .equals("DOCUMENT"))) {
            args.putInt("sort_by", 2);
		}

		// gallery is sorted by 1 unless a sort order is stored in the preferences
		if((paramsList.get(indexPosition).getAdapterType()
				.equals("GALLERY")) && -1==preferences.getInt(String.format("dvfsb_%s_1", "GALLERY"),
				-1)) {
            // The preference key formats to dvfsb_GALLERY_1, and -1 is the default returned when
            // nothing is stored. So any stored value other than -1 leaves no sort_by argument for
            // GALLERY.
            args.putInt("sort_by", 1);
		}

		// The adapter type picks the class: GALLERY_STORIES gets CursorDataViewFragment and
		// GALLERY_FLASHBACKS gets FlashBacksFragment. Every other type, including GALLERY,
		// MONTH_TIMELINE_GALLERY and GALLERY_ALBUMS, gets DataViewFragment. A null adapter type
		// would already throw NullPointerException at the DOCUMENT check.
		switch(paramsList.get(indexPosition).getAdapterType()) {
			case "GALLERY_STORIES":
                fragment = new CursorDataViewFragment();
				break;
			case "GALLERY_FLASHBACKS":
                fragment = new FlashBacksFragment();
				break;
			default:
                fragment = new DataViewFragment();
		}
		String type = paramsList.get(indexPosition).getAdapterType();
		// Album-like types watch album changes instead of uploads; both sets include delete and
		// favorite changes.
		if("PICTURE_ALBUMS".equals(type)
				|| "COLLECTIONS".equals(type)
				|| "GALLERY_ALBUMS".equals(type)) {
            args.putStringArray("data_change_type_key",
                    new String[] { "data_change_type_album_timestamp",
                            "data_change_type_delete_timestamp",
                            "data_change_type_favorite_timestamp" });
		} else {
            args.putStringArray("data_change_type_key",
                    new String[] { "data_change_type_delete_timestamp",
                            "data_change_type_favorite_timestamp",
                            "data_change_type_upload_timestamp" });
		}
		if (isPicker) {
			args.putBoolean("is_picker", isPicker);
		}
		if (isPickerForSharing) {
			args.putBoolean("is_picker_for_sharing", isPickerForSharing);
		}
		if (isPickerForGetContent) {
			args.putBoolean("is_picker_for_get_content", isPickerForGetContent);
		}
		if(isActionModeActivated) {
			args.putBoolean("is_action_mode_activated", isActionModeActivated);
		}
        args.putInt("fragment_position", indexPosition);
        // navigationFrom is stored as given, null included.
        args.putString("navigation_from", navigationFrom);
		fragment.setStatusListener(statusListener);
		fragment.setPagingActivity(pagingActivity);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Creates the favorites fragment, for documents when adapterType is "DOCUMENT", else for the gallery.
	 */
	public final DataViewFragment createFavoritesFragment(FragmentStatusListener statusListener,
                                                          PagingActivity pagingActivity, final boolean
                                                                  isPickerForGetContent,
                                                          final String adapterType,
                                                          final int filterBy) {
        // Builds gallery favorites by default and replaces them with document favorites when
        // adapterType is "DOCUMENT". adapterType must not be null, since equals is called on it.
        GridListViewFragmanetParams params = createParams(context.getString(R.string.gz),
                "GALLERY_FAVORITES", (byte) 17, (byte) 1, -1, true);
		if(adapterType.equals("DOCUMENT")) {
			params = createParams(context.getString(R.string.gv), "DOCUMENT_FAVORITES",
                    (byte) 10, (byte) 0, R.menu.i, true);
		}
        Bundle args = BundleFactory.createBundle();
        // Unlike the other create methods, this flag is always put, whether true or false.
        args.putBoolean("is_picker_for_get_content", isPickerForGetContent);
        args.putString("adapter_type", params.getAdapterType());
		if(filterBy!= -1) {
			args.putInt("filter_by", filterBy);
		}
        args.putByte("fragment_item_type", params.getFragmentItemType());
        args.putString("playlist_name", null);
        args.putString("collection_name", "");
        // The fixed view mode 2 and menu -1 are used here, not the values in params. From params,
        // only the adapter type and item type reach the arguments.
        args.putByte("adapter_view_mode", (byte) 2);
        args.putBoolean("show_header_view", false);
        args.putInt("options_menu_res_id", -1);
        // Only this method has the fragment load its data on creation.
        args.putBoolean("auto_init_data_on_create", true);
        args.putBoolean("is_Fav_type", true);
        args.putString("field", "name");
        args.putInt("sort_by", 2);
        args.putStringArray("data_change_type_key",
                new String[] { "data_change_type_delete_timestamp",
                        "data_change_type_upload_timestamp",
                        "data_change_type_favorite_timestamp" });
        // Always a DataViewFragment, for documents and gallery alike.
        DataViewFragment fragment = new DataViewFragment();
		fragment.setPagingActivity(pagingActivity);
		fragment.setStatusListener(statusListener);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Static and public, so code outside this package can build params through it even though the
	 * params constructor is package-private.
	 */
	public static GridListViewFragmanetParams createParams(final String title, final String adapterType,
														   final byte fragmentItemType, byte adapterViewMode,
														   final int menuResId, boolean visibility) {
		return new GridListViewFragmanetParams(title, adapterType, fragmentItemType, adapterViewMode, menuResId, visibility);
	}

}
