/*
 * A subtype of Notification that adds no fields or methods.
 */
package com.altarel.IMP.medialibrary;

public class MediaChangeNotification extends Notification {
}
