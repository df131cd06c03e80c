/*
 * Only the BaseColumns _ID and _COUNT constants are available through this class.
 */
package com.garvevo.mobilesdk.publisher.vast.cache.persistence.columns;

import android.provider.BaseColumns;

public class CompanionsMetadata implements BaseColumns {
}
