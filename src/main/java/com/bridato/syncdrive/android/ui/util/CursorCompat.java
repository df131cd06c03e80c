/*
 * Cursor decorator that gives getExtras and setExtras a working store on platforms older than API
 * 23 (M), where withExtras wraps the cursor. Every other Cursor method forwards unchanged to the
 * wrapped cursor. On M or later, withExtras sets the extras on the original cursor and no wrapper
 * is made.
 */
package com.bridato.syncdrive.android.ui.util;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.database.CharArrayBuffer;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

/**
 * Instances exist only on pre-M devices, because the constructor is private and withExtras creates
 * a wrapper only below M.
 */
public class CursorCompat implements Cursor {
	private final Cursor cursor;
	/**
	 * Holds the extras for the wrapper itself; the wrapped cursor's own extras are never read or
	 * written.
	 */
	private Bundle extras;

	/**
	 * Private so that withExtras is the only way to create a wrapper.
	 */
	private CursorCompat(Cursor cursor) {
		this.cursor = cursor;
	}

	/**
	 * @param cursor Cursor to wrap
	 * @param extras Extras passed to the Cursor
	 * @return Cursor with #getExtras implemented on APIs < 23
	 */
	public static Cursor withExtras(Cursor cursor, Bundle extras) {
		// Compares the running SDK with M: at API 23 or higher the platform call is used and the
		// same cursor object is returned.
		if (Build.VERSION_CODES.M <= Build.VERSION.SDK_INT) {
			cursor.setExtras(extras);
		} else {
			CursorCompat compat = new CursorCompat(cursor);
			compat.extras = extras;
			// On older platforms the caller gets the wrapper, so later calls, including close, go
			// through it.
			cursor = compat;
		}
		return cursor;
	}

	// Wrapped methods
	@Override
	public void close() {
		// Closing the wrapper closes the underlying cursor; the wrapper has no resources of its
		// own.
		cursor.close();
	}

	@Override
	public void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer) {
		cursor.copyStringToBuffer(columnIndex, buffer);
	}

	@Override
	@Deprecated
	public void deactivate() {
		// Forwards a deprecated call unchanged, so its behaviour is whatever the wrapped cursor
		// does.
		cursor.deactivate();
	}

	@Override
	public byte[] getBlob(int columnIndex) {
		return cursor.getBlob(columnIndex);
	}

	@Override
	public int getColumnCount() {
		return cursor.getColumnCount();
	}

	@Override
	public int getColumnIndex(String columnName) {
		return cursor.getColumnIndex(columnName);
	}

	@Override
	public int getColumnIndexOrThrow(String columnName) throws IllegalArgumentException {
		return cursor.getColumnIndexOrThrow(columnName);
	}

	@Override
	public String getColumnName(int columnIndex) {
		return cursor.getColumnName(columnIndex);
	}

	@Override
	public String[] getColumnNames() {
		return cursor.getColumnNames();
	}

	@Override
	public int getCount() {
		return cursor.getCount();
	}

	@Override
	public double getDouble(int columnIndex) {
		return cursor.getDouble(columnIndex);
	}

	@Override
	public float getFloat(int columnIndex) {
		return cursor.getFloat(columnIndex);
	}

	@Override
	public int getInt(int columnIndex) {
		return cursor.getInt(columnIndex);
	}

	@Override
	public long getLong(int columnIndex) {
		return cursor.getLong(columnIndex);
	}

	@Override
	@TargetApi(19)
	public Uri getNotificationUri() {
		// The TargetApi annotation only affects lint checks; the call itself still forwards to the
		// wrapped cursor.
		return cursor.getNotificationUri();
	}

	@Override
	public int getPosition() {
		return cursor.getPosition();
	}

	@Override
	public short getShort(int columnIndex) {
		return cursor.getShort(columnIndex);
	}

	@Override
	public String getString(int columnIndex) {
		return cursor.getString(columnIndex);
	}

	@Override
	public int getType(int columnIndex) {
		return cursor.getType(columnIndex);
	}

	@Override
	public boolean getWantsAllOnMoveCalls() {
		return cursor.getWantsAllOnMoveCalls();
	}

	@Override
	public boolean isAfterLast() {
		return cursor.isAfterLast();
	}

	@Override
	public boolean isBeforeFirst() {
		return cursor.isBeforeFirst();
	}

	@Override
	public boolean isClosed() {
		return cursor.isClosed();
	}

	@Override
	public boolean isFirst() {
		return cursor.isFirst();
	}

	@Override
	public boolean isLast() {
		return cursor.isLast();
	}

	@Override
	public boolean isNull(int columnIndex) {
		return cursor.isNull(columnIndex);
	}

	@Override
	public boolean move(int offset) {
		return cursor.move(offset);
	}

	@Override
	public boolean moveToFirst() {
		return cursor.moveToFirst();
	}

	@Override
	public boolean moveToLast() {
		return cursor.moveToLast();
	}

	@Override
	public boolean moveToNext() {
		return cursor.moveToNext();
	}

	@Override
	public boolean moveToPosition(int position) {
		return cursor.moveToPosition(position);
	}

	@Override
	public boolean moveToPrevious() {
		return cursor.moveToPrevious();
	}

	@Override
	public void registerContentObserver(ContentObserver observer) {
		// Observers register on the wrapped cursor, so change notifications come from it.
		cursor.registerContentObserver(observer);
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		cursor.registerDataSetObserver(observer);
	}

	@Override
	@Deprecated
	public boolean requery() {
		// Requery forwards to the wrapped cursor; the extras held by the wrapper are not affected.
		return cursor.requery();
	}

	@Override
	public Bundle respond(Bundle bundle) {
		// respond goes to the wrapped cursor and does not see or change the wrapper's extras.
		return cursor.respond(bundle);
	}

	@Override
	public void setNotificationUri(ContentResolver cr, Uri uri) {
		cursor.setNotificationUri(cr, uri);
	}

	@Override
	public void unregisterContentObserver(ContentObserver observer) {
		cursor.unregisterContentObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		cursor.unregisterDataSetObserver(observer);
	}

	// Implemented methods
	@Override
	public Bundle getExtras() {
		// Returns the bundle stored on the wrapper, which is null if withExtras was given null or
		// setExtras was never called.
		return extras;
	}

	@Override
	public void setExtras(Bundle extras) {
		// Replaces only the wrapper's bundle, without touching the wrapped cursor.
		this.extras = extras;
	}

}
