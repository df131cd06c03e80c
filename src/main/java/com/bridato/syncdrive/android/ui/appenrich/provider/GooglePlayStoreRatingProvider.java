package com.bridato.syncdrive.android.ui.appenrich.provider;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.appenrich.RatingProvider;

import java.util.Map;

public class GooglePlayStoreRatingProvider implements RatingProvider
{

    @Override
    public final void openRatingStore( Context context, Map< String, String > extraSettings )
            throws IllegalArgumentException
    {
        // Require the "package" argument to open the Google Play Store for rating:
        if( !extraSettings.containsKey( "package" ) )
        {
            // Only the presence of the key is checked. The value is appended unescaped to the
            // market URI.
            throw new IllegalArgumentException( "Missing required argument 'package'" );
        }

        // Launch the GooglePlayStore from the device, to the specific rating
        // page, for the specified package name:
        final Intent rateIntent =
                new Intent( Intent.ACTION_VIEW, Uri.parse( "market://details?id=" + extraSettings.get( "package" ) ) );
        // NEW_TASK is required when the context is not an Activity, since starting an activity
        // from another context without it throws. NO_HISTORY keeps the store page off the back
        // stack once the user leaves it.
        rateIntent.setFlags( Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET );
        context.startActivity( rateIntent );
    }

    @Override
    public final String getFallbackMessage( Context context )
    {
        return context.getString( R.string.aG );
    }
}
