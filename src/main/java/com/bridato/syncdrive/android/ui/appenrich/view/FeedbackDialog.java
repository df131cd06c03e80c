/*
 * Shows a full-width feedback dialog with a text field and Send and Cancel buttons. It tags the
 * screen and each button choice with Localytics and hands the user's choice to an
 * OnChoiceMadeListener. onCreate builds the window, fonts and click handlers, while setListener
 * may be called before or after it, since every handler reads the listener field only when it
 * fires. Neither button dismisses the dialog, so closing it after a choice is left to the listener
 * or the caller.
 */
package com.bridato.syncdrive.android.ui.appenrich.view;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.localytics.android.Localytics;
import com.bridato.syncdrive.android.ui.R;
import com.minonia.android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class FeedbackDialog extends Dialog
{

    /**
     * Receives the dialog's outcome: onFeedbackSent comes only from Send, while onCancel comes
     * from either the Cancel button or the back key.
     */
    public interface OnChoiceMadeListener
    {
        void onFeedbackSent( String feedbackText );

        void onCancel();
    }

    /**
     * Stays null until setListener is called; while null, button taps are still tagged and logged
     * but reach no one.
     */
    private OnChoiceMadeListener listener;

    private final Log mLog;

    public FeedbackDialog( Activity activity, Log log )
    {
        super( activity );

        // Store the log manager:
        mLog = log;
    }

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        // Has to run before setContentView, because Android rejects window feature requests once
        // content has been set.
        requestWindowFeature( Window.FEATURE_NO_TITLE );

        setContentView( R.layout.o );

        // Set the window width to MATCH_PARENT

        final WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes( params );

        // The transparent window background hides the default dialog frame, so only the layout's
        // own background shows.
        getWindow().setBackgroundDrawable( new ColorDrawable( Color.TRANSPARENT ) );

        // Localytics screen tagging
        Localytics.tagScreen( "Rate Us Feedback Screen" );

        mLog.verboseFormat( "AppEnrich.FeedbackDialog", "tagScreen : pageName = Rate Us Feedback Screen",
                new Object[ 0 ] );

        // The feedback text field:
        final EditText text = (EditText) findViewById( R.id.cA );

        // Setup the Dialog title:
        final TextView titleText = (TextView) findViewById( R.id.cz );
        // The format call yields the asset path fonts/ApexNewMedium.otf, and createFromAsset loads
        // that font from the app's assets on every onCreate.
        titleText.setTypeface( Typeface.createFromAsset( getContext().getAssets(),
                String.format( "fonts/%s", "ApexNewMedium.otf" ) ) );

        // Setup the Dialog description:
        final TextView titleDesc = (TextView) findViewById( R.id.cy );
        titleDesc.setTypeface( Typeface.createFromAsset( getContext().getAssets(),
                String.format( "fonts/%s", "RobotoRegular.ttf" ) ) );

        // Setup the feedback text field's font:
        text.setTypeface( Typeface.createFromAsset( getContext().getAssets(),
                String.format( "fonts/%s", "RobotoRegular.ttf" ) ) );

        // Setup the send button's font:
        final Button sendButton = (Button) findViewById( R.id.hJ );
        sendButton.setTypeface( Typeface.createFromAsset( getContext().getAssets(),
                String.format( "fonts/%s", "RobotoRegular.ttf" ) ) );

        // Setup the cancel button's font:
        final Button cancelButton = (Button) findViewById( R.id.ah );
        cancelButton.setTypeface( Typeface.createFromAsset( getContext().getAssets(),
                String.format( "fonts/%s", "RobotoRegular.ttf" ) ) );

        // Puts typed text in the top-left corner of the multi-line field instead of centring it.
        text.setGravity( Gravity.TOP | Gravity.LEFT );

        // Set the OnTextChangedListener for the EditText field:
        text.addTextChangedListener( new TextWatcher()
        {
            @Override
            public void onTextChanged( CharSequence s, int start, int before, int count )
            {
                // unused
            }

            @Override
            public void beforeTextChanged( CharSequence s, int start, int count, int after )
            {
                // unused
            }

            @Override
            public void afterTextChanged( Editable s )
            {
                // Send is enabled only when the trimmed text has at least two characters: "  a "
                // trims to length 1 and disables it, "ok" gives 2 and enables it. The button's
                // state before the first edit comes from the layout.
                sendButton.setEnabled( 1 < s.toString().trim().length() );
            }
        } );

        // Assign the Send OnClickListener to the Send button:
        sendButton.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                final Map< String, String > eventData = new HashMap< String, String >();
                eventData.put( "Step", "Send Feedback" );
                Localytics.tagEvent( "Rate Us Flow Step", eventData );

                mLog.verboseFormat( "AppEnrich.FeedbackDialog",
                        "tagEvent : eventName = Rate Us Flow Step, params {Step=Send Feedback}", new Object[ 0 ] );

                if( null != listener )
                {
                    // Sends the trimmed text, the same form whose length gates the button above.
                    listener.onFeedbackSent( text.getText().toString().trim() );
                }
            }
        } );

        // Assign the Cancel OnClickListener to the Cancel button:
        cancelButton.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                final Map< String, String > eventData = new HashMap< String, String >();
                eventData.put( "Step", "Cancel Feedback" );
                Localytics.tagEvent( "Rate Us Flow Step", eventData );

                mLog.verboseFormat( "AppEnrich.FeedbackDialog",
                        "tagEvent : eventName = Rate Us Flow Step, params {Step=Cancel Feedback}", new Object[ 0 ] );

                if( null != listener )
                {
                    listener.onCancel();
                }
            }
        } );
    }

    /**
     * The back key notifies onCancel but, unlike the Cancel button, tags no Localytics event; the
     * listener runs before super closes the dialog.
     */
    @Override
    public void onBackPressed()
    {
        if( null != listener )
        {
            listener.onCancel();
        }
        super.onBackPressed();
    }

    public final void setListener( OnChoiceMadeListener listener )
    {
        this.listener = listener;
    }
}
