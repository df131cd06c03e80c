/*
 * Shows or hides the system navigation and status bars through a view's system UI flags, and
 * reports changes in their visibility to a listener. Both the change callback and the flag changes
 * apply only on devices where DeviceHelper reports a soft navigation bar. doCleanUp detaches the
 * callback and drops the view and listener.
 */
package com.altarel.IMP.activity.gallery;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.View;

import com.altarel.IMP.ui.viewcontroller.DeviceHelper;

public class NavigationBarVisibilityController
{

    public static interface NavigationBarVisibilityChangeListener
    {
        public void onNavBarDidShow();

        public void onNavBarDidHide();
    }

    /**
     * Starts true and is changed only by the system UI callback, not by setNavBarVisibility
     * itself.
     */
    protected boolean                          mIsVisible = true;

    private View mView;
    private NavigationBarVisibilityChangeListener mListener;

    public NavigationBarVisibilityController(View view, NavigationBarVisibilityChangeListener listener)
    {
        mView = view;
        mListener = listener;

        // Without a soft navigation bar no callback is installed and mIsVisible stays true.
        if (DeviceHelper.hasSoftNavigationBar(mView.getContext()))
        {
            mView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener()
            {
                @Override
                public void onSystemUiVisibilityChange(int flags)
                {
                    // Notify the listener
                    if ((flags & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
                    {
                        // A cleared SYSTEM_UI_FLAG_FULLSCREEN bit means the bars are visible
                        // again.
                        mIsVisible = true;
                        mListener.onNavBarDidShow();

                    }
                    else
                    {
                        mIsVisible = false;
                        mListener.onNavBarDidHide();
                    }
                }
            });
        }

    }

    /**
     * Needs API 16 and a soft navigation bar. Both branches keep the stable, hide-navigation and
     * fullscreen layout flags, so content does not resize. Hiding adds the hide-navigation,
     * fullscreen and low-profile flags.
     */
    @TargetApi(16)
    public void setNavBarVisibility(Context context, boolean visible)
    {
        if (DeviceHelper.hasSoftNavigationBar(context))
        {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
            {
                if (mView != null)
                {
                    int uiOptions = (visible) ? View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        : View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LOW_PROFILE;

                    mView.setSystemUiVisibility(uiOptions);

                }
            }
        }
    }

    public boolean isNavBarVisible()
    {
        return mIsVisible;
    }

    /**
     * After this, setNavBarVisibility does nothing because mView is null.
     */
    public void doCleanUp()
    {
        if (mView != null)
        {
            mView.setOnSystemUiVisibilityChangeListener(null);
        }
        mView = null;
        mListener = null;
    }
}
