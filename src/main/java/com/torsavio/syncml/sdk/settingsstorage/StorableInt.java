package com.torsavio.syncml.sdk.settingsstorage;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Storable wrapper for one Integer, persisted as its decimal text.
 */
public class StorableInt implements Storable {

    private Integer value;

    private StorableInt(Integer value) {
        this.value = value;
    }

    /**
     * Creates an instance holding the given value.
     * @param value
     *              a new int value.
     */
    public StorableInt(int value) {
        this(Integer.valueOf(value));
    }

    /**
     * Public default constructor.
     *
     */
    public StorableInt() {
        // Leaves the value null, so read must fill it before write is called.
        this(null);
    }

    /**
     * Get stored value.
     *
     * @return the value
     */
    public final Integer getValue() {
        return this.value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void write(final DataOutput output) throws SettingsStorageException {
        try {
            // Written with writeUTF, so 42 becomes the string "42", which read parses back.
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
            this.value = Integer.parseInt(output.readUTF());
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
        // Integer is immutable, so the copy and the original cannot change each other through the
        // shared value.
        return new StorableInt(this.value);
    }

}
