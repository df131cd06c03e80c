/*
 * Defines the codec contract: map database field descriptions to supported fields, and accept
 * integer codec flags.
 */
package com.torsavio.syncml.sdk.datacodecs;

import com.torsavio.syncml.sdk.core.SupportedField;
import com.torsavio.syncml.sdk.database.DatabaseSupportedField;

import java.util.List;

public interface ContentCodec {
    List<SupportedField> convertFields(List<DatabaseSupportedField> list) throws ContentCodecException;

    void setCodecFlags(int i) throws ContentCodecException;
}
