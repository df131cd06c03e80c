package com.torsavio.syncml.sdk.settingsstorage;

/** SettingsStorage is a key-value storage for configuration and state data that needs
 * to be persisted.
 *<p>A key is a String object and the value is provided as an array of bytes or as a
 *{@link Storable} object.
 */
public interface SettingsStorage  {

    /**
     * Open the settings storage for the given account.
     * @throws SettingsStorageException unable to initialize the settings storage
     *
     */
    public void open(String account) throws SettingsStorageException;

    /** Save the given value under a certain key.
     * @param key key to be used for saving to the SettingStorage
     * @param value a byte array
     * @throws SettingsStorageException unable to store the requested data
     */
    public void set(String key, byte value[]) throws SettingsStorageException;

    /** Save the given value under a certain key.
     * @param key key to be used for saving to the SettingStorage
     * @param value a Storable object
     * @throws SettingsStorageException unable to store the requested data
     */
    public void set(String key, Storable value) throws SettingsStorageException;

    /** Retrieve a byte array value that has been stored in the data storage for a given key.
     * @param key key to be used for reading a data from the settings storage
     * @return byte array if available
     * @throws SettingsStorageException unable to read the requested data
     */
    public byte[] get(String key) throws SettingsStorageException;

    /** Retrieve a Storable serializable object from the data storage for a given key.
     * @param key key to be used for reading a data from the settings storage
     * @return Storable object if available
     * @throws SettingsStorageException unable to read the requested data
     */
    public Storable get(String key, Storable defaultValue) throws SettingsStorageException;

    /** Delete the given data set for a give key.
     * @param key to be used for the data item that should be deleted
     * @throws SettingsStorageException unable to delete the given data item
     */
    public void delete(String key) throws SettingsStorageException;

    /**
     * All currently managed data will be deleted from the settings storage.
     *
     * @throws SettingsStorageException
     *                for any issues during deleting the content.
     */
    public void clear() throws SettingsStorageException;

    /**
     * Takes no key and acts on the storage as a whole. Like every operation here, it reports
     * failure through SettingsStorageException, which callers must handle.
     */
    public void save() throws SettingsStorageException;

    /**
     * Counterpart of open(account). It can also fail with SettingsStorageException, so code that
     * releases the storage has to handle that exception as well.
     */
    public void close() throws SettingsStorageException;

}
