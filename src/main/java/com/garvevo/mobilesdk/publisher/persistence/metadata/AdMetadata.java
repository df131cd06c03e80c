/*
 * Declares no members; inherits only the BaseColumns _ID and _COUNT constants.
 */
package com.garvevo.mobilesdk.publisher.persistence.metadata;

import android.provider.BaseColumns;

public class AdMetadata implements BaseColumns {
}
