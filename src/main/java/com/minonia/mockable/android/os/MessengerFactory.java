package com.minonia.mockable.android.os;

import android.os.Handler;
import android.os.Messenger;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Wraps the {@link Messenger} constructor in a singleton which can be injected and mocked in unit
 * tests.
 *
 * @see Messenger
 */
@Singleton
public class MessengerFactory {

    @Inject
    public MessengerFactory() {
    }

    /**
     * A Messenger pointing at the given handler: messages sent through it reach that handler.
     *
     * @see Messenger#Messenger(Handler)
     */
    public static Messenger createMessenger(Handler handler) {
        return new Messenger(handler);
    }
}
