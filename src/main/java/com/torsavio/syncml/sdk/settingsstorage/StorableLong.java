/*
 * Wraps a Long so it can be written to settings storage and read back. The value travels as
 * decimal text through writeUTF and readUTF. Stream failures and parse failures are both rethrown
 * as SettingsStorageException.
 */
package com.torsavio.syncml.sdk.settingsstorage;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class StorableLong implements Storable {

    private Long value;

    /**
     * Takes a boxed value so the no-argument constructor can leave it null until read fills it in.
     */
    private StorableLong(Long value) {
        this.value = value;
    }

    /**
     * Creates an instance holding the given value.
     * @param value
     *              a new long value.
     */
    public StorableLong(long value) {
        this(Long.valueOf(value));
    }

    /**
     * Public default constructor.
     *
     */
    public StorableLong() {
        this(null);
    }

    /**
     * Get stored value.
     *
     * @return the value
     */
    public final Long getValue() {
        return this.value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void write(final DataOutput output) throws SettingsStorageException {
        try {
            // Example: 42 is written as the UTF string "42", and read parses that back to 42.
            output.writeUTF(value.toString());
        } catch (final IOException ioe) {
            throw new SettingsStorageException("stream IO exception", ioe);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void read(final DataInput output) throws SettingsStorageException {
        try {
            this.value = Long.parseLong(output.readUTF());
        } catch (final IOException ioe) {
            throw new SettingsStorageException("stream IO exception", ioe);
        } catch (final NumberFormatException nfe) {
            throw new SettingsStorageException("NumberFormatException ", nfe);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final Storable copy() {
        // Long is immutable, so the copy can share the boxed value with this instance.
        return new StorableLong(this.value);
    }

}
