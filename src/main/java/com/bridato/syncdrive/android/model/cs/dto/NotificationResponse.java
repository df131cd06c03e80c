package com.bridato.syncdrive.android.model.cs.dto;

import java.io.Serializable;

/**
 * A share member's answer to the share's notification.
 */
public class NotificationResponse implements Serializable {

    private static final long serialVersionUID = 1L;
}
