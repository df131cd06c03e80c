/*
 * Marker notification type for the whole library that adds nothing to Notification.
 */
package com.altarel.IMP.medialibrary;

public class LibraryNotification extends Notification
{	
}
