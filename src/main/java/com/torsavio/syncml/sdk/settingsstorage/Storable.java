package com.torsavio.syncml.sdk.settingsstorage;

import java.io.DataInput;
import java.io.DataOutput;

/**
 * A value the settings storage keeps: it writes itself to and reads itself from a data stream,
 * and makes an independent copy of itself. An implementation writes and reads through either pair
 * of names (write/read or writeTo/readFrom); each pair stands for the other.
 */
public interface Storable {

    Storable copy();

    default void write(DataOutput output) throws SettingsStorageException {
        writeTo(output);
    }

    default void read(DataInput input) throws SettingsStorageException {
        readFrom(input);
    }

    default void writeTo(DataOutput output) throws SettingsStorageException {
        write(output);
    }

    default void readFrom(DataInput input) throws SettingsStorageException {
        read(input);
    }

    /**
     * A new value of the same kind, which get() fills from storage.
     */
    default Storable newInstance() {
        return copy();
    }
}
