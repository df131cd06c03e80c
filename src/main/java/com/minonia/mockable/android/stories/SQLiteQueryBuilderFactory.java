package com.minonia.mockable.android.stories;

import android.database.sqlite.SQLiteQueryBuilder;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * A factory class wrapping the {@link SQLiteQueryBuilder} constructor in a singleton which can be injected and mocked in unit tests.
 * <p>
 * Functionally this is identical to {@link SQLiteQueryBuilder} in all respects and methods should behave as per the corresponding API. It is strongly recommended that for documentation of these methods you originating
 * source is checked for behaviour, side effects and other information such as exceptions rather than using the information here so that it properly matches the API.
 * </p>
 * 
 * @see SQLiteQueryBuilder
 */
@Singleton
public class SQLiteQueryBuilderFactory {

	/**
	 * Instantiates a new SQLiteQueryBuilderFactory.
	 * 
	 */
	@Inject
	public SQLiteQueryBuilderFactory() {
	}


	/**
	 * Creates a new {@link SQLiteQueryBuilder}.
	 *
	 * @return a new SQLiteQueryBuilder instance
	 *
	 * @see SQLiteQueryBuilder
	 */
	public static SQLiteQueryBuilder createQueryBuilder() {
		// Returns a fresh builder on each call, since a builder holds table and projection state
		// for one query.
		return new SQLiteQueryBuilder();
	}
}
