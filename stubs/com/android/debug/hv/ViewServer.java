/* Stand-in for the hierarchy viewer's ViewServer (a debug tool no registry serves): the app asks for it in
   debuggable builds only; no inspection server is started here. */
package com.android.debug.hv;

import android.content.Context;

/** One per process; registering windows with it does nothing in this stand-in. */
public class ViewServer {

    private static ViewServer instance;

    private ViewServer() {
    }

    public static synchronized ViewServer get(Context context) {
        if (instance == null) {
            instance = new ViewServer();
        }
        return instance;
    }
}
