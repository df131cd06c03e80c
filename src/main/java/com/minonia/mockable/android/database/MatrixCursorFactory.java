package com.minonia.mockable.android.database;

import android.database.MatrixCursor;

import javax.inject.Inject;

/**
 * A factory class wrapping the {@link MatrixCursor} constructor in a class which can be injected and mocked in unit tests.
 * <p>
 * Functionally this is identical to {@link MatrixCursor} in all respects and methods should behave as per the corresponding API. It is strongly recommended that for documentation of these methods you originating
 * source is checked for behaviour, side effects and other information such as exceptions rather than using the information here so that it properly matches the API.
 * </p>
 * 
 * @see MatrixCursor
 */
public class MatrixCursorFactory {

	/**
	 * Instantiates a new MatrixCursorFactory.
	 * 
	 */
	@Inject
	public MatrixCursorFactory() {
	}


	/**
	 * Creates a new {@link MatrixCursor} with the given column names.
	 *
	 * @param names the column names
	 * @param initialCapacity ignored; the cursor is always created with an initial capacity of 1
	 * @return a new MatrixCursor
	 *
	 * @see MatrixCursor
	 */
	public static MatrixCursor createMatrixCursor(String[] names,int initialCapacity) {
		// The capacity is only the starting row count; addRow grows the backing storage, so more
		// than one row still fits. This class is not @Singleton, so each injection gets a new
		// instance.
		return new MatrixCursor(names,1);
	}

}
