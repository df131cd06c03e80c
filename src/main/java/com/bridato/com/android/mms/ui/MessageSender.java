package com.bridato.com.android.mms.ui;

import com.bridato.com.google.android.mms.MmsException;

/** Sends (or queues for sending) one message. */
public interface MessageSender {

    /**
     * @param messageId the message's id, -1 for none
     * @return whether the caller must wait for the message to be sent
     */
    boolean sendMessage(long messageId) throws MmsException;
}
