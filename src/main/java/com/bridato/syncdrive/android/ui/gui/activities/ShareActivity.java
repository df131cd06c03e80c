/*
 * Hosts one share-related fragment in container R.id.dI, chosen by createFragment from the
 * adapter_type and edit flags in the intent extras. replaceFragment swaps fragments with a
 * back-stack entry and replaces the intent extras with the new arguments, so later reads of
 * getIntent see the current screen's arguments. Back and Up first try to return to the share
 * metadata fragment and otherwise close the activity, logging a cancellation when there is no
 * share_uid. Results from child screens are forwarded to the current fragment or held in
 * pendingPosition until onResume, which also starts the analytics session that onPause stops.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.gui.description.dto.query.QueryDto;
import com.bridato.syncdrive.android.model.gui.fragments.QueryLogicHelper;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.fragments.AbstractDataFragment;
import com.bridato.syncdrive.android.ui.gui.fragments.CursorDataViewFragment;
import com.bridato.syncdrive.android.ui.gui.fragments.DataViewFragment;
import com.bridato.syncdrive.android.ui.gui.fragments.FragmentsReplaceableInterface;
import com.bridato.syncdrive.android.ui.gui.fragments.ShareMetaDataFragment;
import com.bridato.syncdrive.android.ui.nab.fragments.ShareEditContactsFragment;
import com.bridato.syncdrive.android.ui.nab.fragments.ShareEditGroupsFragment;

import java.util.Map;

import javax.inject.Inject;

public class ShareActivity extends BaseActivity implements Constants, FragmentsReplaceableInterface {

	/**
	 * Read from the intent once in onCreate and copied into every fragment's arguments; empty
	 * means no existing share, which makes back and Up log "Share Cancelled".
	 */
	protected String shareUid;
	protected String adapterType;
	/**
	 * The fragment shown in R.id.dI; kept in step with the fragment manager by onCreate and
	 * replaceFragment.
	 */
	protected Fragment currentFragment;

	@Inject
	QueryLogicHelper mFragmentQueryLogicHelper;
	/**
	 * -1 means no position is waiting; any other value is consumed by the next onResume.
	 */
	protected int pendingPosition = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When getExited() is true no layout or fragment is set up.
		if(getExited()){
			return;
		}
		setContentView(R.layout.k);
		this.shareUid = getIntent().getStringExtra("share_uid");
		// Must be read before applyActionBarTitle, which branches on adapterType.
		adapterType = getIntent().getStringExtra("adapter_type");
		// The title text also serves as the fragment tag, so a recreated activity finds its
		// fragment only if the name extra resolves to the same text.
		String tag = applyActionBarTitle(getIntent().getExtras());

		final ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setLogo(R.drawable.F);
		}

		if (findViewById(R.id.dI) != null) {
			// On recreation the fragment manager has already restored the fragment, so it is
			// looked up by tag instead of adding a second one.
			if (savedInstanceState == null) {
				currentFragment = createFragment(getIntent().getExtras());
				getSupportFragmentManager().beginTransaction().replace(R.id.dI, currentFragment, tag).commit();
			} else {
				currentFragment = getSupportFragmentManager().findFragmentByTag(tag);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			if (currentFragment != null) {
				// An active selection in a DataViewFragment is cleared and the back key consumed
				// without leaving the screen.
				if (currentFragment instanceof DataViewFragment) {
					final DataViewFragment abstractFragment = (DataViewFragment) currentFragment;
					if (abstractFragment.isActionModeActive()) {
						abstractFragment.clearSelection();

						return true;
					}
				}
				// A CursorDataViewFragment has its selection cleared but back navigation still
				// continues below.
				if (currentFragment instanceof CursorDataViewFragment) {
					((CursorDataViewFragment)currentFragment).clearSelection();
				}
			}
			if (TextUtils.isEmpty(shareUid)) {
				analytics.trackEventWithParams("Share Cancelled", (Map) null);
			}
			// Back always returns true here, either after switching to the metadata fragment or
			// after finishing.
			if (!switchToMetaDataFragment()) {
				finish();
			}
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int i = item.getItemId();
		if (android.R.id.home == i) {
			if (TextUtils.isEmpty(shareUid)) {
				analytics.trackEventWithParams("Share Cancelled", (Map) null);
			}
			if (!switchToMetaDataFragment()) {
				finish();
			}
			return true;
		} else {

			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Returns true only when it actually switches, that is when the current fragment is not a
	 * ShareMetaDataFragment, adapterType is not share-with-me related and share_on_click is false.
	 */
	public final boolean switchToMetaDataFragment() {
		if (!(currentFragment instanceof ShareMetaDataFragment)) {
	        boolean isShareWithMeOrShareByMeBranch = QueryDto.isShareWithMeRelatedQuery(adapterType);
	        if (!isShareWithMeOrShareByMeBranch && !getIntent().getBooleanExtra("share_on_click", false)) {
	            // The new arguments hold only share_item_dto, with no adapter_type or edit flags.
	            final Bundle args = new Bundle();
	            args.putSerializable("share_item_dto", getIntent().getSerializableExtra("share_item_dto"));
	            replaceFragment(args);
	            return true;
				}
			}
		return false;
	}

	/**
	 * Picks the fragment type from args in order, adds type-specific keys, then stamps the share
	 * context onto the same args; args is mutated in place when not null.
	 */
	private Fragment createFragment(Bundle args) {
		Fragment fragment;
		if (args != null && ("PICTURE_SELECTED".equals(args.get("adapter_type"))
				|| "PICTURE_ALBUMS_SELECTED".equals(args.get("adapter_type"))
				|| "GALLERY_SELECTED".equals(args.get("adapter_type"))
				|| "GALLERY_ALBUMS_SELECTED".equals(args.get("adapter_type"))
				|| "VIDEO_SELECTED".equals(args.get("adapter_type"))
				|| "VIDEO_PLAYLIST_SELECTED".equals(args.get("adapter_type"))
				|| "SONG_SELECTED".equals(args.get("adapter_type"))
				|| "SONG_PLAYLIST_SELECTED".equals(args.get("adapter_type"))
				|| "FOLDERS_SELECTED".equals(args.get("adapter_type"))
				|| "DOCUMENT_SELECTED".equals(args.get("adapter_type"))
				|| QueryLogicHelper.isSpecificShareByMeType(args.getString("adapter_type"))
				|| QueryLogicHelper.isSpecificShareWithMeType(args.getString("adapter_type"))
				|| "FILES_WITH_SPECIFIC_FOLDER_SHARE_BY_ME".equals(args.get("adapter_type"))
				|| "FILES_WITH_SPECIFIC_FOLDER_SHRE_WITH_ME".equals(args.get("adapter_type"))
				|| "NOT_SUPPORTED_SELECTED".equals(args.get("adapter_type")))) {
			// Listed selection and folder types listen for delete, album and share timestamp
			// changes.
			fragment = new DataViewFragment();
			args.putStringArray("data_change_type_key", new String[] {
					"data_change_type_delete_timestamp", "data_change_type_album_timestamp", "data_change_type_share_timestamp" });
		} else if (args != null && QueryLogicHelper.isShareByMeType(args.getString("adapter_type"))) {
			fragment = new CursorDataViewFragment<>();
			// Rewrites the stored value, so a missing adapter_view_mode becomes an explicit 0.
			args.putByte("adapter_view_mode", args.getByte("adapter_view_mode"));
			args.putBoolean("auto_init_data_on_create", true);
		} else if (args != null && QueryLogicHelper.isShareWithMeType(args.getString("adapter_type"))) {
			fragment = new CursorDataViewFragment<>();
			args.putByte("adapter_view_mode", args.getByte("adapter_view_mode"));
			args.putBoolean("auto_init_data_on_create", true);
			// Share-with-me lists listen only for share timestamp changes, unlike the share-by-me
			// branch above.
			args.putStringArray("data_change_type_key", new String[] { "data_change_type_share_timestamp" });
        } else if (args != null && "SHRE_WITH_ME".equals(args.get("adapter_type"))) {
            fragment = new CursorDataViewFragment<>();
		} else if (args != null && args.getBoolean("share_contact_edit", false) ){
			fragment = new ShareEditContactsFragment();
		} else if (args != null && args.getBoolean("share_groups_edit", false) ){
			fragment = new ShareEditGroupsFragment();
		} else {
			fragment = new ShareMetaDataFragment();
		}
		// Only the final else branch can arrive here with null args.
		if (args == null) {
			args = new Bundle();
		}
		// These values come from the activity intent as it is at call time.
		args.putString("share_uid", shareUid);
		args.putBoolean("is_public_share", getIntent()
				.getBooleanExtra("is_public_share", false));
        args.putString("share_media_server", getIntent().getStringExtra("share_media_server"));
        args.putBoolean("share_on_click", getIntent().getBooleanExtra("share_on_click", false));
		args.putString("share_dv_server", getIntent().getStringExtra("share_dv_server"));
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Child results are forwarded to the fragment or parked, since onActivityResult runs before
	 * onResume.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (RESULT_OK == resultCode) {
			// For request codes 6, 7, 9 and 10 the chosen repos_path is set as this activity's own
			// result and passed on to the fragment.
			if (7 == requestCode || 6 == requestCode ||
					9 == requestCode || 10 == requestCode) {
				final Intent requestResult = new Intent();
				requestResult.putExtra("repos_path", data.getStringArrayExtra("repos_path"));
				setResult(RESULT_OK, requestResult);
				if (currentFragment != null) {
					currentFragment.onActivityResult(requestCode, RESULT_OK, requestResult);
				}
			} else if (2 == requestCode && data != null) {
				// Request code 2 stores the returned position, defaulting to -1 (nothing pending).
				pendingPosition = data.getIntExtra("position", -1);
			}
			// close_self_if_empty asks a data fragment to act on a pending back key.
			if (data != null && data.getBooleanExtra("close_self_if_empty", false)) {
				if (currentFragment instanceof AbstractDataFragment) {
					((AbstractDataFragment) currentFragment).markBackKeyPending();
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		analyticsSessionStart();
		// Only data fragments get a position or a refresh; metadata and edit fragments are left
		// alone.
		if (currentFragment != null && currentFragment instanceof AbstractDataFragment) {
			// A pending position is selected instead of a refresh and then cleared so it applies
			// once.
			if (-1 != pendingPosition) {
				((AbstractDataFragment) currentFragment).selectPosition(pendingPosition);
				pendingPosition = -1;
			} else {
				((AbstractDataFragment) currentFragment).refreshFragment(AbstractDataFragment.FragmentRefreshRequest.RELOAD_IF_REQUIRED);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		analyticsSessionStop();
	}

	/**
	 * True for the metadata and edit fragments and when no fragment is set.
	 */
	public final boolean isNotDataView() {
		return !(currentFragment instanceof CursorDataViewFragment) && !(currentFragment instanceof DataViewFragment);
	}

    @Override
    public final void replaceFragment(Bundle args) {
		// Computes the title before createFragment so the tag matches the new screen.
		final String tag = applyActionBarTitle(args);
		final Fragment fragment = createFragment(args);
		// createFragment has already read the share values from the old extras and written them
		// into args, so replacing the extras here keeps share_uid and the share flags for later
		// reads.
		getIntent().replaceExtras(args);
		final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.setCustomAnimations(R.anim.a, R.anim.b);
		ft.replace(R.id.dI, fragment, tag);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		// Each swap adds a back-stack entry.
		ft.addToBackStack(null);
		ft.commit();
		if (currentFragment != null) {
		    // The old fragment is detached in its own transaction after the replace has been
		    // committed.
		    final FragmentTransaction detachFt = getSupportFragmentManager().beginTransaction();
            detachFt.detach(currentFragment);
            detachFt.commit();
		}
		// Later back handling and results go to the new fragment.
		currentFragment = fragment;
	}

	/**
	 * Sets the action bar title and returns the same text for use as the fragment tag; a missing
	 * or empty name becomes "".
	 */
	private String applyActionBarTitle(Bundle extras) {
		String name = "";
		if (extras != null) {
			name = extras.getString("name");
			if (TextUtils.isEmpty(name)) {
				name = "";
			}
		}
        // For types that are not share-with-me, an empty name with a non-empty share_uid falls
        // back to the R.string.ik text, and an empty result leaves the title unchanged.
        if (!QueryLogicHelper.isShareWithMeType(adapterType) && !QueryLogicHelper.isSpecificShareWithMeType(adapterType)
                && !"FILES_WITH_SPECIFIC_FOLDER_SHRE_WITH_ME".equals(adapterType)) {
            if (TextUtils.isEmpty(name) && !TextUtils.isEmpty(shareUid)) {
                name = getString(R.string.ik);
            }

            if (!name.isEmpty()) {
                setActionBarTitle(name);
            }
        } else {
            // Share-with-me types always set the title, even to "".
            setActionBarTitle(name);
        }
		// For example, with no name extra and a non-empty share_uid on the first branch, both
		// title and tag become the R.string.ik text.
		return name;
	}

	
}
