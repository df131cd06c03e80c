/*
 * Listens for media pager changes and, when a swipe settles on a page, tells the active Chromecast
 * playlist to jump to that page's position. All other callbacks are left empty.
 */
package com.altarel.IMP.activity.gallery;

import com.altarel.IMP.chromecast.ChromeController;
import com.altarel.IMP.chromecast.playlist.PlaylistSender;
import com.altarel.IMP.configuration.ConfigManager2;
import com.altarel.util.TagLogger;

public class ChromecastScrollConsumer implements MediaPresenterAdapter.OnMediaPresenterChangeListener
{

    @Override
    public void onPrimaryPageSet(int position, int oldPosition)
    {
    }

    @Override
    public void onPageScrolled(int position, int positionOffset, MediaPresenterAdapter.ScrollingDirection scrollingDirection)
    {
    }

    @Override
    public void onPageScrollingStarted(int oldPosition)
    {
    }

    @Override
    public void onPageScrollingCompleted(int newPosition)
    {
        // Both the config flag and an active session must hold, so with casting off or no session
        // a swipe changes only the local pager.
        if(ConfigManager2.getConfig().isChromecastEnabled())
        {
            if (ChromeController.getInstance().isSessionActive())
            {
                PlaylistSender p = ChromeController.getInstance().getPlaylist();
                try
                {
                    // The page position is used directly as the playlist index, so both must list
                    // the same items in the same order.
                    p.jump(newPosition);
                }
                catch (Exception ex)
                {
                    // Failures are logged and not rethrown, so a cast error never interrupts local
                    // paging.
                    TagLogger.error("RP-ChromeCast", "Chromecast failed to swipe", ex);
                }
            }
        }

    }
}
