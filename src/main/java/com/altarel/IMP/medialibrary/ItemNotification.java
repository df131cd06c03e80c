/*
 * Marker notification type for a single item that adds nothing to Notification.
 */
package com.altarel.IMP.medialibrary;

public class ItemNotification extends Notification
{
}
