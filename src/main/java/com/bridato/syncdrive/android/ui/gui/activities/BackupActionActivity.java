/*
 * Shows the backup settings screen for one content type, chosen by the "adapter_type" intent
 * extra. When promo cards are on and the type is not CONTACTS, the screen shows only a quota
 * button and a promo card. Otherwise it builds check box rows, scans local content on a background
 * task behind a progress dialog, and writes counts and sizes into the rows. Clicking a check box
 * stores a sync setting. For messages and contacts, turning the setting on goes through a
 * permission request, and the result of that request is written back in
 * onRequestPermissionsResult. The fields pictureResult, movieResult and checkBox carry state from
 * the background task and from clicks to the methods that later read them.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.gui.description.local.LocalDescriptionChecker;
import com.bridato.syncdrive.android.model.permission.PermissionManager;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.UnitValuePair;
import com.bridato.syncdrive.android.model.util.sync.SyncConfigurationPrefHelper;
import com.bridato.syncdrive.android.model.util.sync.SyncState;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.CustomAlertDialog;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.gui.widget.BackupActionView;
import com.bridato.syncdrive.android.ui.gui.widget.promocard.PromoCardCallbackImpl;
import com.bridato.syncdrive.android.ui.gui.widget.promocard.PromoCardContainer;
import com.bridato.syncdrive.android.ui.nab.QuotaManagement;
import com.bridato.syncdrive.android.ui.nab.util.NabUiUtils;
import com.bridato.syncdrive.android.ui.util.SyncAllNowMenuHelper;
import com.minonia.mockable.android.content.IntentFactory;
import com.minonia.mockable.android.os.LooperUtils;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

public class BackupActionActivity extends BaseActivity implements View.OnClickListener, Constants
{
    private TextView titleText;
    private TextView detailText;
    private TextView secondTitleText;
    private TextView secondDetailText;

    /**
     * Holds the "adapter_type" extra. The code compares it with SONG, MOVIE, PICTURE, GALLERY,
     * DOCUMENT, MESSAGES, CONTACTS and CALL_LOGS. Each comparison calls equals on the literal, so
     * a null value simply matches nothing and falls into the "not supported" branches.
     */
    protected String adapterType;

    /**
     * Holds the check box clicked last. onClick sets it and onRequestPermissionsResult reads it.
     * setUpViews uses a local variable with the same name, so building the rows never changes this
     * field.
     */
    CheckBox checkBox;

    /**
     * These two fields are scratch output of buildSearchResultText, and showSearchResult reads
     * them right after the call.
     */
    private String searchResultText;
    private String searchResultDetail;
    private LayoutInflater layoutInflater;
    /**
     * Assigned only in promo mode and cleared in onDestroy. Every lifecycle method checks it for
     * null before use.
     */
    PromoCardContainer promoCardContainer;

    /**
     * The cancel listener sets this to null, so later code must accept a null dialog.
     */
    Dialog progressDialog;

    @Inject
    SyncConfigurationPrefHelper mSyncConfigurationPrefHelper;

    @Inject
    DialogFactory mDialogFactory;

    @Inject
    LocalDescriptionChecker mLocalDescriptionChecker;

    @Inject
    Converter mConverter;

    @Inject
    NabUiUtils mNabUiUtils;

    @Inject
    SyncState mSyncState;

    @Inject
    SyncAllNowMenuHelper mSyncAllNowMenuHelper;

    @Inject
    LooperUtils mLooperUtils;

    @Inject
    PermissionManager mPermissionManager;

    /**
     * Passed into mNabUiUtils.showAlertDialog and replaced by the dialog that call returns.
     */
    private CustomAlertDialog alertDialog;

    /**
     * Holds the picture scan for GALLERY and the only scan result for every other type.
     */
    BackupActionSearchResult pictureResult;

    /**
     * Set only by a GALLERY scan and always reset to null at the start of each scan.
     */
    BackupActionSearchResult movieResult;

    /**
     * Pairs an item count with a total size. The size is converted by Converter.toByteUnitValue
     * and shown through String.valueOf.
     */
    static class BackupActionSearchResult
    {
        int count;

        UnitValuePair sizeValue;

        public BackupActionSearchResult( int count, UnitValuePair sizeValue )
        {
            this.count = count;
            this.sizeValue = sizeValue;
        }
    }

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        // Returns at once when the base class reports that the activity has exited, so no layout,
        // dialog or scan is created.
        if ( getExited())
        {
            return;
        }
        setContentView( R.layout.r );
        layoutInflater = ( LayoutInflater ) getSystemService( Context.LAYOUT_INFLATER_SERVICE );

        adapterType = getIntent().getStringExtra( "adapter_type" );

        if ( mApiConfigManager.isActionbarUnderlineRequired() )
        {
            removeActionbarUnderLine( true );
        }
        // Promo mode skips the check box rows and the scan completely and only reveals the quota
        // button and the promo container.
        if( isPromoCardEnabled() )
        {
            Button btnQuotaManagement = (Button) findViewById( R.id.eQ );
            promoCardContainer = (PromoCardContainer) findViewById( R.id.gI );
            btnQuotaManagement.setVisibility( View.VISIBLE );
            promoCardContainer.setVisibility( View.VISIBLE );
            btnQuotaManagement.setOnClickListener( this );
            promoCardContainer
                    .setCallback( new PromoCardCallbackImpl( promoCardContainer, null ) );
            // MESSAGES and CALL_LOGS set a title but leave the navigation drawer alone, and any
            // other value is only logged.
            if ( "SONG".equals( adapterType ) )
            {
                setActionBarTitle( R.string.mB );
                enableNavigationDrawer( R.string.he );
            }
            else if ( "GALLERY".equals( adapterType ) )
            {
                setActionBarTitle( R.string.mz );
                enableNavigationDrawer( R.string.hb );
            }
            else if ( "DOCUMENT".equals( adapterType ) )
            {
                setActionBarTitle( R.string.my );
                enableNavigationDrawer( R.string.ha );
            }
            else if ( "MESSAGES".equals( adapterType ) )
            {
                setActionBarTitle( R.string.hX );
            }
            else if ( "CALL_LOGS".equals( adapterType ) )
            {
                setActionBarTitle( R.string.hU );
            }
            else
            {
                mLog.verboseFormat( "BackupActionActivity", "not supported: %s", adapterType );
            }
        }
        else
        {
            // The views must exist before the scan starts, because showSearchResult writes into
            // titleText and detailText.
            setUpViews();

            // Cancelling the dialog marks the sync state as cancelled and then dismisses the
            // dialog and sets it to null. onPostExecute later passes that null dialog to
            // dismissDialog.
            progressDialog = mDialogFactory.createProgressDialog( this, false,
                    null, new DialogInterface.OnCancelListener()
                    {
                        public void onCancel( DialogInterface dialog )
                        {
                            mSyncState.setCancelled( true );
                            if ( progressDialog != null )
                            {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                        }
                    } );

            AsyncTask<Void, Void, BackupActionSearchResult> asyncTask =
                new AsyncTask<Void, Void, BackupActionSearchResult>( mLog, mLooperUtils )
                    {

                        @Override
                        protected BackupActionSearchResult doInBackground( Void[] params )
                        {
                            return loadSearchResult();
                        }

                        @Override
                        protected void onPostExecute( BackupActionSearchResult result )
                        {
                            // A null result leaves the previous text in place. In GALLERY mode a
                            // movie result is still shown when the picture result is missing. The
                            // dialog is dismissed in either case.
                            if ( result != null || movieResult != null )
                            {
                                showSearchResult( result );
                            }
                            mDialogFactory.dismissDialog( BackupActionActivity.this, progressDialog );
                        }

                        private BackupActionSearchResult loadSearchResult()
                        {
                            // Both results are cleared first so that values from an earlier scan
                            // cannot show up next to new ones.
                            pictureResult = null;
                            movieResult = null;
                            LocalDescriptionChecker.LocalContentsInfo info;
                            LocalDescriptionChecker.LocalContentsInfo moviesInfo;

                            try
                            {
                                // GALLERY is matched here without regard to case and scans two
                                // sources, PICTURE and MOVIE, into two separate results.
                                if ( "GALLERY".equalsIgnoreCase( adapterType ) )
                                {
                                    info = mLocalDescriptionChecker
                                            .getLocalContentsInfo( "PICTURE" );
                                    if ( info != null )
                                    {
                                        pictureResult = new BackupActionSearchResult(
                                                info.getTotalCount(), Converter.toByteUnitValue( info.getTotalSize() ) );
                                    }
                                    else
                                    {
                                        mLog.verboseFormat( "BackupActionActivity", "info is null, adapterType: %s", "PICTURE" );
                                    }
                                    moviesInfo = mLocalDescriptionChecker.getLocalContentsInfo( "MOVIE" );
                                    if ( moviesInfo != null )
                                    {
                                        movieResult = new BackupActionSearchResult(
                                                moviesInfo.getTotalCount(), Converter.toByteUnitValue( moviesInfo.getTotalSize() ) );
                                    }
                                    else
                                    {
                                        mLog.verboseFormat( "BackupActionActivity", "info is null, adapterType: %s", "MOVIE" );
                                    }
                                }
                                else
                                {
                                    // Every other type is passed to the checker as its own key,
                                    // and its result is stored in pictureResult whatever the type
                                    // is.
                                    info = mLocalDescriptionChecker.getLocalContentsInfo( adapterType );
                                    if ( info != null )
                                    {
                                        pictureResult = new BackupActionSearchResult(
                                                info.getTotalCount(), Converter.toByteUnitValue( info.getTotalSize() ) );
                                    }
                                    else
                                    {
                                        mLog.verboseFormat( "BackupActionActivity", "info is null, adapterType: %s", adapterType );
                                    }
                                }
                            }
                            catch ( Exception e )
                            {
                                // Any exception is only logged. A result set before the failure
                                // stays, for example a picture result when the movie lookup
                                // throws.
                                mLog.warn( "BackupActionActivity", "checkBackupFiles, exc: %s", e );
                            }
                            // Only the picture result is returned. onPostExecute and
                            // showSearchResult read the movie result from its field.
                            return pictureResult;
                        }
                    };

            // The dialog is shown before the task starts, so it is already on screen when
            // onPostExecute dismisses it.
            mDialogFactory.showDialog( this, progressDialog );
            asyncTask.execute();
            enableNavigationDrawer( -1 );
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // In promo mode each type picks a promo screen name, and the ad loads only after setupAd
        // has run.
        if( isPromoCardEnabled() )
        {
            if ( "SONG".equals( adapterType ) )
            {
                showPromoCard( "ContactsOnlyMusic" );
            }
            else if ( "GALLERY".equals( adapterType ) )
            {
                showPromoCard( "ContactsOnlyPhotos" );
            }
            else if ( "DOCUMENT".equals( adapterType ) )
            {
                showPromoCard( "ContactsOnlyDocs" );
            }
            else if ( "MESSAGES".equals( adapterType ) )
            {
                showPromoCard( "ContactsOnlyMessages" );
            }
            else if ( "CALL_LOGS".equals( adapterType ) )
            {
                showPromoCard( "ContactsOnlyCalls" );
            }
            else
            {
                mLog.verboseFormat( "BackupActionActivity",
                        " setUpPromoCardScreensForContactsOnly not supported: %s", adapterType );
            }
            // The container is null when onCreate returned early because the activity had exited.
            if( promoCardContainer != null )
            {
                promoCardContainer.loadAd();
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // These CTA events fire only outside promo mode. CONTACTS always counts as outside promo
        // mode, because isPromoCardEnabled excludes it.
        if ( !isPromoCardEnabled() )
        {
            if ( "SONG".equals( adapterType ) )
            {
                analytics.trackEventWithParams( "Music CTA", null );
            }
            else if ( "DOCUMENT".equals( adapterType ) )
            {
                analytics.trackEventWithParams( "Documents CTA", null );
            }
            else if ( "GALLERY".equals( adapterType ) )
            {
                analytics.trackEventWithParams( "Photos And Videos CTA", null );
            }
            else if ( "CONTACTS".equals( adapterType ) )
            {
                analytics.trackEventWithParams( "Contacts CTA", null );
            }
        }
        // Starts the analytics session here, which onPause stops, so each resume and pause form a
        // pair.
        analyticsSessionStart();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        analyticsSessionStop();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        if( promoCardContainer != null )
        {
            // Hides the ad on stop, and onStart loads it again.
            promoCardContainer.hideAd();
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        promoCardContainer = null;
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        getSupportMenuInflater().inflate( R.menu.ai, menu );
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu( Menu menu )
    {
        return super.onPrepareOptionsMenu( menu );
    }

    @SuppressWarnings("deprecation")
    private void setUpViews()
    {
        // These locals shadow the checkBox field on purpose, so rebuilding the rows does not
        // change the last clicked box.
        CheckBox checkBox;
        ImageView iconView;
        TextView countView;
        TextView tertiaryText;

        LinearLayout container = ( LinearLayout ) findViewById( R.id.M );
        // Clearing the container matters because onConfigurationChanged calls this method again.
        // Without it the rows would be added twice.
        container.removeAllViews();
        container.setOrientation( LinearLayout.VERTICAL );

        BackupActionView actionView;
        BackupActionView secondActionView;
        
        int orientation = this.getResources().getConfiguration().orientation;
        if ( "GALLERY".equals( adapterType ) )
        {
            actionView = ( BackupActionView ) layoutInflater.inflate( R.layout.v, null );
        }
        else
        {
            actionView = ( BackupActionView ) layoutInflater.inflate( R.layout.u, null );
        }
        
        // The value 2 is Configuration.ORIENTATION_LANDSCAPE. In landscape the container lays its
        // rows side by side with a weight sum of 2, and each row has weight 1. With two GALLERY
        // rows each takes half the width, and a single row also takes half.
        if ( 2 == orientation )
        {
            container.setOrientation( LinearLayout.HORIZONTAL );
            container.setWeightSum( 2 );
            actionView.setLayoutParams( createWeightedLayoutParams() );
        }
                
        actionView.setCenterVertical( Gravity.CENTER_VERTICAL );
        container.addView( actionView );

        titleText = actionView.getPrimaryText();
        detailText = actionView.getSecondaryText();
        tertiaryText = actionView.getTertiaryText();

        // These three types show no size line, so the detail text is hidden.
        if ( "CONTACTS".equals( adapterType ) || "MESSAGES".equals( adapterType )
                || "CALL_LOGS".equals( adapterType ) )
        {
            detailText.setVisibility( View.GONE );
        }

        iconView = actionView.getIcon();
        countView = actionView.getCountText();

        // This first box has no tag, so onClick treats it as the photo setting when the type is
        // GALLERY.
        checkBox = actionView.getCheckBox();
        checkBox.setOnClickListener( this );

        if ( "SONG".equals( adapterType ) )
        {
            checkBox.setText( R.string.bx );
            iconView.setImageResource( R.drawable.db );
            countView.setText( R.string.bK );
            setActionBarTitle( R.string.mB );
            // Each check box starts from the stored value of its own setting key, such as
            // "music.sync" here.
            checkBox.setChecked( mSyncConfigurationPrefHelper.isSettingEnabled( "music.sync" ) );
        }
        else if ( "MOVIE".equals( adapterType ) )
        {
            checkBox.setText( R.string.bz );
            iconView.setImageResource( R.drawable.dX );
            countView.setText( R.string.bM );
            setActionBarTitle( R.string.nb );
            checkBox.setChecked( mSyncConfigurationPrefHelper.isSettingEnabled( "videos.sync" ) );
        }
        else if ( "PICTURE".equals( adapterType ) )
        {
            checkBox.setText( R.string.by );
            iconView.setImageResource( R.drawable.du );
            countView.setText( R.string.bL );
            setActionBarTitle( R.string.mD );
            checkBox.setChecked( mSyncConfigurationPrefHelper.isSettingEnabled( "photos.sync" ) );
        }
        else if ( "GALLERY".equals( adapterType ) )
        {
            // picture section
            checkBox.setText( R.string.by );
            iconView.setImageResource( R.drawable.du );
            countView.setText( R.string.bL );
            setActionBarTitle( R.string.mz );
            checkBox.setChecked( mSyncConfigurationPrefHelper.isSettingEnabled( "photos.sync" ) );

            // movie section
            secondActionView = ( BackupActionView ) layoutInflater.inflate( R.layout.v, null );
            container.addView( secondActionView );

            secondTitleText = secondActionView.getPrimaryText();
            secondDetailText = secondActionView.getSecondaryText();

            if ( "CONTACTS".equals( adapterType ) || "MESSAGES".equals( adapterType )
                    || "CALL_LOGS".equals( adapterType ) )
            {
                detailText.setVisibility( View.GONE );
            }

            iconView = secondActionView.getIcon();
            countView = secondActionView.getCountText();

            checkBox = secondActionView.getCheckBox();
            // The "MOVIE" tag is how onClick tells the second GALLERY box apart from the first
            // one, since both share the same view id.
            checkBox.setTag("MOVIE");
            checkBox.setOnClickListener( this );
            
            if ( 2 == orientation )
            {
                LinearLayout.LayoutParams separatorlpar = new LinearLayout.LayoutParams(
                        1, LinearLayout.LayoutParams.FILL_PARENT );
                separatorlpar.setMargins( 0, 10, 0, 10 );
                secondActionView.setOrientation(LinearLayout.HORIZONTAL);
                secondActionView.getSeparator().setLayoutParams(separatorlpar);
                secondActionView.setLayoutParams(createWeightedLayoutParams());
                secondActionView.setCenterVertical(Gravity.CENTER_VERTICAL);                
            }
            
            // The separator is shown in both orientations, and only its shape changes in
            // landscape.
            secondActionView.getSeparator().setVisibility(View.VISIBLE);
            
            checkBox.setText( R.string.bz );
            iconView.setImageResource( R.drawable.dX );
            countView.setText( R.string.bM );

            checkBox.setChecked( mSyncConfigurationPrefHelper.isSettingEnabled( "videos.sync" ) );
        }
        else if ( "DOCUMENT".equals( adapterType ) )
        {
            checkBox.setText( R.string.bv );
            iconView.setImageResource( R.drawable.y );
            countView.setText( R.string.bI );
            setActionBarTitle( R.string.my );
            checkBox.setChecked( mSyncConfigurationPrefHelper.isSettingEnabled( "document.sync" ) );
        }
        else if ( "MESSAGES".equals( adapterType ) )
        {
            checkBox.setText( R.string.bw );
            // Only MESSAGES shows the extra tertiary line of text.
            tertiaryText.setVisibility( View.VISIBLE );
            tertiaryText.setText( getString( R.string.bP ) );
            iconView.setImageResource( R.drawable.cT );
            countView.setText( R.string.bJ );
            setActionBarTitle( R.string.hX );
            checkBox.setChecked( mSyncConfigurationPrefHelper.isSettingEnabled( "messages.sync" ) );
        }
        else if ( "CONTACTS".equals( adapterType ) )
        {
            checkBox.setText( R.string.bu );
            iconView.setImageResource( R.drawable.r );
            countView.setText( R.string.bH );
            setActionBarTitle( R.string.mw );
            checkBox.setChecked( mSyncConfigurationPrefHelper.isSettingEnabled( "contacts.sync" ) );
        }
        else if ( "CALL_LOGS".equals( adapterType ) )
        {
            checkBox.setText( R.string.bt );
            iconView.setImageResource( R.drawable.f );
            countView.setText( R.string.bG );
            setActionBarTitle( R.string.hU );
            checkBox.setChecked( mSyncConfigurationPrefHelper.isSettingEnabled( "calllogs.sync" ) );
        }
        else
        {
            mLog.verboseFormat( "BackupActionActivity", "not supported: %s", adapterType );
        }
    }

    /**
     * Width wraps the content but weight 1 shares out the spare space. A new object is returned on
     * each call, so every view gets its own layout parameters.
     */
    private static LinearLayout.LayoutParams createWeightedLayoutParams()
    {
        LinearLayout.LayoutParams lpar = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT );
        lpar.weight = 1.0f;
        
        return lpar;
    }
    
    private void showPromoCard( String screen )
    {
        if( promoCardContainer != null )
        {
            // Does nothing when there is no container.
            promoCardContainer.setupAd( true, screen, false );
        }
    }

    @Override
    public void onConfigurationChanged( Configuration newConfig )
    {
        // Outside promo mode the rows are rebuilt for the new orientation and the saved picture
        // result is shown again. No new scan is started.
        if ( !isPromoCardEnabled() )
        {
            setUpViews();
            if(pictureResult != null)
            {
                showSearchResult( pictureResult );
            }
        }

        super.onConfigurationChanged( newConfig );
    }

    @SuppressWarnings("deprecation")
    private void showSearchResult( BackupActionSearchResult result )
    {
        // Every type except GALLERY picks a singular or plural string by checking count == 1. For
        // example, a PICTURE count of 1 uses R.string.bS, while 0 or 2 uses R.string.bT.
        if ( !"GALLERY".equals( adapterType ) )
        {
            if ( "PICTURE".equals( adapterType ) )
            {
                buildSearchResultText( ( 1 == result.count ) ? R.string.bS : R.string.bT, result );
            }
            else if ( "MOVIE".equals( adapterType ) )
            {
                buildSearchResultText( ( 1 == result.count ) ? R.string.bW : R.string.bX, result );
            }
            else if ( "SONG".equals( adapterType ) )
            {
                buildSearchResultText( ( 1 == result.count ) ? R.string.bU : R.string.bV, result );
            }
            else if ( "DOCUMENT".equals( adapterType ) )
            {
                buildSearchResultText( ( 1 == result.count ) ? R.string.bE : R.string.bF, result );
            }
            else if ( "CALL_LOGS".equals( adapterType ) )
            {
                buildSearchResultText( ( 1 == result.count ) ? R.string.bA : R.string.bB, result );
            }
            else if ( "MESSAGES".equals( adapterType ) )
            {
                buildSearchResultText( ( 1 == result.count ) ? R.string.bO : R.string.bQ, result );
            }
            else if ( "CONTACTS".equals( adapterType ) )
            {
                buildSearchResultText( ( 1 == result.count ) ? R.string.bC : R.string.bD, result );
            }

            // The title is always set. If the type matched no branch, it shows the text left over
            // from before, which is null the first time.
            titleText.setText( searchResultText );
            // Only the media types get a size line, and the other types have already hidden their
            // detail view.
            if ( "PICTURE".equals( adapterType ) || "MOVIE".equals( adapterType )
                    || "SONG".equals( adapterType ) || "DOCUMENT".equals( adapterType ) )
            {
                detailText.setText( searchResultDetail );
            }
        }
        else
        {
            if ( pictureResult != null )
            {
                // In GALLERY mode the count shown comes from pictureResult, while the singular or
                // plural choice reads result.count. The scan passes pictureResult as result, so
                // the two match.
                String countText = getString( ( 1 == result.count ) ? R.string.bS : R.string.bT,
                        formatNumber( pictureResult.count ) )
                        + " " + getString( R.string.bR );
                // The size text is upper-cased in the default locale.
                String sizeText = getString( R.string.bN, String.valueOf( pictureResult.sizeValue ) ).toUpperCase();

                titleText.setText( countText );
                detailText.setText( sizeText );
            }
            // The movie row is filled on its own, so it still appears when the picture lookup
            // returned nothing.
            if ( movieResult != null )
            {
                String countText = getString( ( 1 == movieResult.count ) ? R.string.bW : R.string.bX,
                        formatNumber( movieResult.count ) )
                        + " " + getString( R.string.bR );
                String sizeText = getString( R.string.bN, String.valueOf( movieResult.sizeValue ) ).toUpperCase();

                secondTitleText.setText( countText );
                secondDetailText.setText( sizeText );
            }
        }
    }

    private void buildSearchResultText( int countStringId, BackupActionSearchResult result )
    {
        // The text is the formatted count followed by a space and the R.string.bR suffix.
        searchResultText = getString( countStringId, formatNumber( result.count ) ) + " "
                + getString( R.string.bR );
        searchResultDetail = getString( R.string.bN, String.valueOf( result.sizeValue ) ).toUpperCase();
    }

    private static String formatNumber( int number )
    {
        // Uses the default locale's grouping, so 12345 becomes "12,345" in an English US locale.
        return NumberFormat.getNumberInstance().format( number );
    }

    @Override
    public void onClick( View view )
    {
        // Every row's check box shares the id R.id.I, and R.id.eQ is the quota button that exists
        // in promo mode.
        if ( view.getId() == R.id.I )
        {
            // Remembers the clicked box so that onRequestPermissionsResult can tick or untick it
            // to match the answer.
            checkBox = ( CheckBox ) view;
            boolean isSettingEnabled = checkBox.isChecked();
            if ( "PICTURE".equals( adapterType ) )
            {
                mSyncConfigurationPrefHelper.setSettingEnabled( "photos.sync", isSettingEnabled );
            }
            else if ( "MOVIE".equals( adapterType ) )
            {
                mSyncConfigurationPrefHelper.setSettingEnabled( "videos.sync", isSettingEnabled );
            }
            else if ( "GALLERY".equals( adapterType ) )
            {
            	String sourceName = (String) view.getTag();
            	// A null tag, or any tag other than "MOVIE", updates the photo setting.
            	if( sourceName != null && sourceName.equalsIgnoreCase("MOVIE") )
            	{
            		mSyncConfigurationPrefHelper.setSettingEnabled( "videos.sync", isSettingEnabled );
            	}
            	else
            	{
            		mSyncConfigurationPrefHelper.setSettingEnabled( "photos.sync", isSettingEnabled );
            	}
            }
            else if ( "SONG".equals( adapterType ) )
            {
                mSyncConfigurationPrefHelper.setSettingEnabled( "music.sync", isSettingEnabled );
            }
            else if ( "DOCUMENT".equals( adapterType ) )
            {
                mSyncConfigurationPrefHelper.setSettingEnabled( "document.sync", isSettingEnabled );
            }
            else if ( "MESSAGES".equals( adapterType ) )
            {
                // Turning messages on is stored here only when requestMessagesPermissions returns
                // true. Request code 4 in onRequestPermissionsResult also writes this setting.
                // Turning it off needs no permission.
                if ( isSettingEnabled )
                {
                    if ( mPermissionManager.requestMessagesPermissions( this ) )
                    {
                        mSyncConfigurationPrefHelper.setSettingEnabled( "messages.sync",
                                isSettingEnabled );
                    }
                }
                else
                {
                    mSyncConfigurationPrefHelper.setSettingEnabled( "messages.sync", isSettingEnabled );
                }
            }
            else if ( "CONTACTS".equals( adapterType ) )
            {
                if ( isSettingEnabled )
                {
                    // The NAB alert appears when NAB is supported and R.bool.a is false. The
                    // contacts permission request still runs after the alert.
                    if ( mBaseActivityUtils.isNabSupported() && !getResources().getBoolean( R.bool.a ))
                    {
                        alertDialog = mNabUiUtils.showAlertDialog( this, alertDialog );
                    }
                    if ( mPermissionManager.requestContactsPermissions( this ) )
                    {
                        mSyncConfigurationPrefHelper.setSettingEnabled( "contacts.sync",
                                isSettingEnabled );
                    }
                }
                else
                {
                    mSyncConfigurationPrefHelper.setSettingEnabled( "contacts.sync", isSettingEnabled );
                }
            }
            else if ( "CALL_LOGS".equals( adapterType ) )
            {
                mSyncConfigurationPrefHelper.setSettingEnabled( "calllogs.sync", isSettingEnabled );
            }
        }
        else if ( view.getId() == R.id.eQ )
        {
            // The "Screen" entry names the current type. PICTURE and MOVIE leave the map empty.
            Map<String, String> map = new HashMap<String, String>();
            if ( "GALLERY".equals( adapterType ) )
            {
                map.put( "Screen", "Photos And Videos" );
            }
            else if ( "SONG".equals( adapterType ) )
            {
                map.put( "Screen", "Music" );
            }
            else if ( "DOCUMENT".equals( adapterType ) )
            {
                map.put( "Screen", "Documents" );
            }
            else if ( "MESSAGES".equals( adapterType ) )
            {
                map.put( "Screen", "Messages" );
            }
            else if ( "CALL_LOGS".equals( adapterType ) )
            {
                map.put( "Screen", "Calls" );
            }
            analytics.trackEventWithParams( "Contacts Only \u2013Manage Storage Btn", map);
            // Opens QuotaManagement with request code 17.
            startActivityForResult( IntentFactory.createIntentForClass(this, QuotaManagement.class ),
                    17 );
        }
    }
    
    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions,
            int[] grantResults )
    {
        // Passes the result to the permission manager before this screen acts on it.
        mPermissionManager.onRequestPermissionsResult( requestCode, grantResults );
        boolean permissionSuccess = PermissionManager.allGranted( grantResults );

        // reflect the permission result on the last clicked check box
        if ( checkBox != null )
        {
            // Ticks the last clicked box only when every permission was granted, so a denial
            // unticks it.
            checkBox.setChecked( permissionSuccess );
        }

        // Request code 2 writes the contacts setting and code 4 writes the messages setting, using
        // the same all-granted result. Other codes only update the check box.
        switch ( requestCode )
        {
            case 2:
                mSyncConfigurationPrefHelper.setSettingEnabled( "contacts.sync", permissionSuccess );
                break;
            case 4:
                mSyncConfigurationPrefHelper.setSettingEnabled( "messages.sync", permissionSuccess );
                break;
            default:
                break;
        }
    }

    private boolean isPromoCardEnabled()
    {
        // Promo mode needs the server configuration flag and is never on for CONTACTS. A null type
        // counts as promo mode whenever the flag is on.
        return mApiConfigManager.isPromoCardEnabled()
                && !"CONTACTS".equals( adapterType );
    }
}
