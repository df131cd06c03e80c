/* Stand-in for the Samsung MultiScreen SDK (not served by any registry): talks to the stand-in TVs of standin.tv.StandInTv. */
package com.samsung.multiscreen;

import standin.tv.StandInTv;

/** A TV app with its channel: connecting starts the app, a forced disconnect stops it. */
public class Application extends Channel {
    private final String appId;

    Application(StandInTv tv, String appId, String channelId) {
        super(tv, channelId);
        this.appId = appId;
    }

    @Override
    protected void opened() {
        tv.launch(appId);
    }

    @Override
    protected void closed() {
        tv.stopApp();
    }
}
