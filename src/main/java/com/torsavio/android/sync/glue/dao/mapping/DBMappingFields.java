/*
 * Has no members; implementing it adds no methods or constants.
 */
package com.torsavio.android.sync.glue.dao.mapping;

public interface DBMappingFields {
}
