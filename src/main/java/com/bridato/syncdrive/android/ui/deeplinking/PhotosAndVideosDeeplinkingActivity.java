/*
 * Shows a single photo or video reached through a deep link. onCreate strips a type prefix from
 * the link token, asks the story converter for the matching item, and either shows a
 * non-cancelable error dialog or loads a hero image and prepares a files visitor. Tapping the play
 * view creates a local-cache validator whose onValidated or onInvalid callback opens the item
 * through that visitor, or shows a large-file dialog when an invalid item is too big. The error
 * dialog's button and the home menu item each start another screen and finish, and the paging
 * interface is answered with empty values.
 */
package com.bridato.syncdrive.android.ui.deeplinking;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.MovieDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.PictureDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.QueryDto;
import com.bridato.syncdrive.android.model.gui.nativeintegration.IntentActivityManager;
import com.bridato.syncdrive.android.model.stories.converter.StoryToDescriptionItemConverter;
import com.bridato.syncdrive.android.model.visitor.LocalCacheValidator;
import com.bridato.syncdrive.android.model.visitor.LocalCacheValidatorFactory;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.adapters.paging.PagingActivity;
import com.bridato.syncdrive.android.ui.description.visitor.DescriptionFilesVisitor;
import com.bridato.syncdrive.android.ui.description.visitor.DescriptionFilesVisitorFactory;
import com.bridato.syncdrive.android.ui.description.visitor.util.IntentBuilder;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivity;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils;
import com.bridato.syncdrive.android.ui.gui.activities.GridListViewPager;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.gui.views.Files;
import com.bridato.syncdrive.android.ui.gui.views.FilesFactory;
import com.bridato.syncdrive.android.ui.gui.widget.ZoomableImageView;
import com.bridato.syncdrive.android.ui.util.HeroImageLoader;
import com.minonia.mockable.android.content.IntentFactory;
import com.minonia.mockable.android.os.BundleFactory;

import javax.inject.Inject;

public class PhotosAndVideosDeeplinkingActivity extends BaseActivity implements
		DialogInterface.OnClickListener,
		LocalCacheValidator.LocalCacheValidatorListener, PagingActivity {

	@Inject
	StoryToDescriptionItemConverter storyToDescItemCnvrtr;
	@Inject
	HeroImageLoader heroImageLoader;
	@Inject
	DialogFactory mDialogFtry;
	@Inject
	IntentFactory mIntentFactory;
	@Inject
	BundleFactory mBundleFctry;
	@Inject
	IntentActivityManager mIntentActivityManager;
	@Inject
	DescriptionFilesVisitorFactory mDescriptionFilesVisitorFactory;
	@Inject
	IntentBuilder mIntentBuilder;
	@Inject
	FilesFactory mFilesFactory;
	@Inject
	LocalCacheValidatorFactory mLocalCacheValidatorFactory;
	@Inject
	BaseActivityUtils mBaseActivityUtils;

	protected ZoomableImageView zoomableImageView;
	protected ProgressBar progressBar;
	/**
	 * Link token from the intent; after onCreate it no longer holds the photo/ or video/ part.
	 */
	String deepLinkUrl;
	protected Files files;
	private ImageView imageView;
	private DescriptionItem descriptionItem;
	private DescriptionFilesVisitor filesVisitor;
	private LocalCacheValidator localCacheValidator;

	@Override
	public final Activity getActivity() {
		// Lets callers that hold this object only through an interface reach it as an Activity.
		return this;
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aW);

		Intent intent = getIntent();
		// Views are looked up before the intent is checked because the click listener set at the
		// end of onCreate uses imageView on every path.
		imageView = (ImageView) findViewById(R.id.cF);
		zoomableImageView = (ZoomableImageView) findViewById(R.id.cE);
		progressBar = (ProgressBar) findViewById(R.id.cG);
		if (intent != null) {
			deepLinkUrl = getIntent().getStringExtra("deepLinkUrl");
			String replacedUrl = deepLinkUrl;
			// A missing deepLinkConstant extra gives -1 and falls to default, leaving the token
			// unchanged. Example: 106 with photo/abc123 gives abc123, and 107 with video/abc123
			// gives abc123. String.replace removes every occurrence, not only a leading one.
			switch (intent
					.getIntExtra("deepLinkConstant", -1)) {
			case 106:
				replacedUrl = replacedUrl.replace(
						"photo/", "");
				break;
			case 107:
				replacedUrl = replacedUrl.replace(
						"video/", "");
				break;
			default:
				break;
			}
			deepLinkUrl = replacedUrl;

			descriptionItem = storyToDescItemCnvrtr
					.getDescriptionItemByContentToken(deepLinkUrl);
			// Only picture and movie items can be shown; a null result or any other item type
			// leads to the error dialog.
			if (descriptionItem == null
					|| (!(descriptionItem instanceof PictureDescriptionItem) && !(descriptionItem instanceof MovieDescriptionItem))) {
				Dialog failureDialog = DialogFactory
						.createAlertDialog(new DialogDetails(this, DialogDetails.MessageType.ERROR,
								getString(R.string.hO), getString(R.string.cL),
								getString(R.string.jY), this));
				// Not cancelable, so back or an outside tap won't dismiss it; this activity is
				// passed in as the listener, and its onClick handles the button.
				failureDialog.setCancelable(false);
				failureDialog.show();

			} else {
				// The visitor and the files object are kept in fields because they are needed
				// later, when a cache-validation callback opens the item.
				filesVisitor = mDescriptionFilesVisitorFactory
						.createVisitor(this, -1, null, mIntentBuilder);
				files = mFilesFactory.create(this);
				// The play button is only shown over videos
				boolean isMovie = descriptionItem instanceof MovieDescriptionItem;
				imageView.setVisibility(isMovie ? View.VISIBLE : View.GONE);
				// The loader draws into the zoomable view and is also handed the progress bar.
				heroImageLoader.loadHeroImage(descriptionItem, zoomableImageView,
						progressBar);
			}
		} else {
			// Without an intent nothing is loaded and the activity closes, but the listener below
			// is still attached.
			finish();
		}
		imageView
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// A new validator is made on each tap and held in a field until a callback
						// clears it; the cast to MovieDescriptionItem matches the rule above that
						// shows this view only for movies.
						localCacheValidator = mLocalCacheValidatorFactory
								.create(PhotosAndVideosDeeplinkingActivity.this,
										R.id.bC);
						localCacheValidator
								.validate((MovieDescriptionItem) descriptionItem);
					}

				});

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Paired with the stop in onPause, so an analytics session spans each resumed period.
		analyticsSessionStart();
	}

	@Override
	protected void onPause() {

		super.onPause();

		analyticsSessionStop();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up navigation opens the gallery grid on tab 102 instead of returning through the task,
		// and this activity finishes. false is returned in every case, even after home is handled.
		if (android.R.id.home == item.getItemId()) {
			Intent requestIntent = IntentFactory
					.createIntentForClass(this, GridListViewPager.class);
			Bundle bundle = BundleFactory.createBundle();
			bundle.putString("adapter_type", "GALLERY");
			bundle.putInt("tab_name", 102);
			requestIntent.putExtras(bundle);
			startActivity(requestIntent);
			finish();
		}
		return false;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

		// The which argument is ignored, so every dialog button does the same thing: an intent
		// with the activity manager's main action name is handled, then the dialog and this
		// activity close.
		Intent webIntent = IntentFactory
				.createIntentWithAction(mIntentActivityManager.getMainActionName());
		mIntentActivityManager.handleIntent(webIntent);
		dialog.dismiss();
		finish();
	}

	// Code needed to set up the paging activity
	public final String getPagingQuery() {

		return null;
	}

	public final void onPagingModeChanged(boolean activated) {
	}

	@Override
	public final QueryDto getQueryDto(String searchToken) {

		return null;
	}

	/**
	 * false keeps paging off for this single-item screen, and the null query, DTO and title go
	 * with that setting.
	 */
	public final boolean isPagingEnabled() {

		return false;
	}

	public final void onPagingReset() {
	}

	@Override
	public final String getPagingTitle() {
		return null;
	}

	public final void onPagingLoaded() {
	}

	@Override
	public final void onValidated(int destId, DescriptionItem item, Object additionalData) {
		// Opens the item stored in onCreate through the visitor made there; clearing the validator
		// lets the next tap create a fresh one.
		files.openItemWithVisitor(descriptionItem, filesVisitor);
		localCacheValidator = null;
	}

	@Override
	public final void onInvalid(int destId, DescriptionItem item, Object additionalData) {
		if (item != null) {
			// Size is in bytes, and integer division truncates it to whole KB before the compare.
			// Example: 5,243,904 bytes gives 5121 KB, so with a 5120 limit the large-file dialog
			// appears, while 5,242,879 bytes gives 5119 and the item opens.
			if (item.getSize() / 1024L >= mApiConfigManager.getMaxFileSizeKb()) {
				mBaseActivityUtils.showLargeFileDialog(item);
			} else {
				files.openItemWithVisitor(descriptionItem, filesVisitor);
			}
		}
		// Cleared even when item is null, so the field is empty after either callback.
		localCacheValidator = null;
	}

}
