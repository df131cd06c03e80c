package com.altarel.IMP.shared;

import com.altarel.IMP.ui.view.mediatiles.MediaEntityTile;

/**
 * The resources that the player's screens share for the life of the player: Home loads them when
 * it starts (MediaEntityTile.loadResources) and releases them here when it is destroyed.
 */
public final class SharedResources {

    private SharedResources() {
    }

    public static void release() {
        MediaEntityTile.releaseResources();
    }
}
