/*
 * Contract for building notifications keyed by a request code: progress, image, story with item
 * count and thumbnail, and plain variants, plus cancelling them all.
 */
package com.bridato.syncdrive.android.model.application;

import android.app.Notification;
import android.graphics.Bitmap;

import com.bridato.syncdrive.android.model.gui.description.dto.StoryDescriptionItem;

public interface NotificationCreator {

	Notification createProgressNotification(int requestCode, long max, long progress);

	Notification createImageNotification(int requestCode, Bitmap bitmap);

	Notification createStoryNotification(int requestCode, StoryDescriptionItem story, int numItems, Bitmap thumbnail);

	Notification createSimpleNotification(int requestCode);

	void cancelAll();

}
