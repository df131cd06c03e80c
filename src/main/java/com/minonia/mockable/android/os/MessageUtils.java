package com.minonia.mockable.android.os;

import android.os.Message;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Wraps the static {@link Message} helpers in a singleton which can be injected and mocked in unit
 * tests.
 *
 * @see Message
 */
@Singleton
public class MessageUtils {

    @Inject
    public MessageUtils() {
    }

    /**
     * A new Message from the global pool.
     *
     * @see Message#obtain()
     */
    public static Message obtain() {
        return Message.obtain();
    }
}
