/*
 * Shows a full-width rating prompt with three choices (rate five stars, remind later, no thanks)
 * and forwards the tapped choice to an OnChoiceMadeListener. Logging and analytics arrive through
 * the constructor. onCreate reports the screen through the analytics manager, sets fonts and wires
 * one click handler per button. Rate and No Thanks send a "Rate Us Flow Step" event, and no
 * handler dismisses the dialog, which leaves closing it to the listener.
 */
package com.bridato.syncdrive.android.ui.appenrich.view;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.bridato.syncdrive.android.ui.R;
import com.minonia.android.analytics.Analytics;
import com.minonia.android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class InitialPromptDialog extends Dialog
{

    /**
     * A single button tap calls one of these methods; the back key calls none, because this class
     * does not override onBackPressed.
     */
    public interface OnChoiceMadeListener
    {
        void onRateFiveStars();

        void onRemindLater();

        void onNoThanks();
    }


    private final Analytics mAnalytics;

    /**
     * Read only when a button is tapped, so it can be set after the dialog is shown; while null,
     * taps are tracked but otherwise ignored.
     */
    private OnChoiceMadeListener listener;

    private final Log mLog;


    public InitialPromptDialog( Activity activity, Log log, Analytics analytics )
    {
        super( activity );

        // Store the log and analytics managers:
        mLog = log;
        mAnalytics = analytics;
    }

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        // Has to come before setContentView, because Android rejects window feature requests once
        // content has been set.
        requestWindowFeature( Window.FEATURE_NO_TITLE );

        setContentView( R.layout.p );

        // Set the window width to MATCH_PARENT

        final WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes( params );

        // The transparent window background hides the default dialog frame, so only the layout's
        // own background shows.
        getWindow().setBackgroundDrawable( new ColorDrawable( Color.TRANSPARENT ) );

        // Runs on every onCreate of this dialog, sending the screen name through the analytics
        // manager.
        mAnalytics.trackException( "Rate Us Screen" );

        mLog.verboseFormat( "AppEnrich.InitialPromptDialog", "tagScreen : pageName = Rate Us Screen", new Object[ 0 ] );

        // The dialog's buttons:
        final Button rateButton = (Button) findViewById( R.id.gR );
        final Button remindButton = (Button) findViewById( R.id.dt );
        final Button noThanksButton = (Button) findViewById( R.id.fE );

        // Setup the rate app button's font:
        rateButton.setTypeface( Typeface.createFromAsset( getContext().getAssets(),
                String.format( "fonts/%s", "RobotoRegular.ttf" ) ) );

        // Setup the remind later button's font:
        remindButton.setTypeface( Typeface.createFromAsset( getContext().getAssets(),
                String.format( "fonts/%s", "RobotoRegular.ttf" ) ) );

        // Setup the no thanks button's font:
        noThanksButton.setTypeface( Typeface.createFromAsset( getContext().getAssets(),
                String.format( "fonts/%s", "RobotoRegular.ttf" ) ) );

        // Setup the Dialog title:
        final TextView titleText = (TextView) findViewById( R.id.eh );
        // The title uses fonts/ApexNewMedium.otf, while the description and all three buttons use
        // fonts/RobotoRegular.ttf.
        titleText.setTypeface( Typeface.createFromAsset( getContext().getAssets(),
                String.format( "fonts/%s", "ApexNewMedium.otf" ) ) );

        // Setup the Dialog description:
        final TextView titleDesc = (TextView) findViewById( R.id.eg );
        titleDesc.setTypeface( Typeface.createFromAsset( getContext().getAssets(),
                String.format( "fonts/%s", "RobotoRegular.ttf" ) ) );

        // Assign the Rate OnClickListener to the Rate button:
        rateButton.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                final Map< String, String > eventData = new HashMap< String, String >();
                eventData.put( "Step", "Rate Us 5 Stars" );
                // All choices share one event name, and the Step value tells them apart.
                mAnalytics.trackEventWithParams( "Rate Us Flow Step", eventData );

                mLog.verboseFormat( "AppEnrich.InitialPromptDialog",
                        "tagEvent : eventName = Rate Us Flow Step, params {Step=Rate Us 5 Stars}", new Object[ 0 ] );

                if( null != listener )
                {
                    listener.onRateFiveStars();
                }
            }
        } );

        // Assign the Remind Later OnClickListener to the Remind Later button:
        remindButton.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                // This choice is not tagged.

                if( null != listener )
                {
                    listener.onRemindLater();
                }
            }
        } );

        // Assign the No Thanks OnClickListener to the No Thanks button:
        noThanksButton.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                final Map< String, String > eventData = new HashMap< String, String >();
                eventData.put( "Step", "No Thanks" );
                mAnalytics.trackEventWithParams( "Rate Us Flow Step", eventData );

                mLog.verboseFormat( "AppEnrich.InitialPromptDialog",
                        "tagEvent : eventName = Rate Us Flow Step, params {Step=No Thanks}", new Object[ 0 ] );

                if( null != listener )
                {
                    listener.onNoThanks();
                }
            }
        } );
    }

    public final void setListener( OnChoiceMadeListener listener )
    {
        this.listener = listener;
    }
}
