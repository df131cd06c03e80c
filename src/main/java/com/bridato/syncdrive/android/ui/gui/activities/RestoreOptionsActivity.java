package com.bridato.syncdrive.android.ui.gui.activities;

/**
 * The restore screen as the automatic backup notification opens it after a clean install: the
 * same scan and choices as RestoreActivity.
 */
public class RestoreOptionsActivity extends RestoreActivity {
}
