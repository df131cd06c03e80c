/*
 * Serializes a SyncML map for settings storage as an item count, the map target and source, then
 * each item's target and source as modified-UTF strings. readFrom reads the same fields in the
 * same order into a new map, so any change to one method must be mirrored in the other.
 */
package com.torsavio.syncml.sdk.core;

import com.torsavio.syncml.sdk.settingsstorage.SettingsStorageException;
import com.torsavio.syncml.sdk.settingsstorage.Storable;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLCommand;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLMap;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLMapItem;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

final class StorableSyncMLMap implements Storable {

  /**
   * Null when wrapping an absent map; writeTo dereferences it, so it must be set before writing.
   */
  private SyncMLMap syncMap;

  StorableSyncMLMap(SyncMLMap syncMap) {
    this.syncMap = syncMap;
  }

  @Override
  public final void writeTo(DataOutput result) throws SettingsStorageException {
    try {
      // The count comes first so readFrom knows how many target/source pairs follow.
      result.writeInt(syncMap.getChildren().size());
      result.writeUTF(syncMap.getTarget());
      result.writeUTF(syncMap.getSource());
      for (SyncMLCommand item : syncMap.getChildren()) {
        SyncMLMapItem item1 = (SyncMLMapItem) item;
        result.writeUTF(item1.getTarget());
        result.writeUTF(item1.getSource());
      }
    } catch (IOException ioe) {
      throw new SettingsStorageException("IO error", ioe);
    }
  }

  @Override
  public final void readFrom(DataInput src) throws SettingsStorageException {
    try {
      syncMap = new SyncMLMap();
      int totalItems = src.readInt();
      syncMap.setTarget(src.readUTF());
      syncMap.setSource(src.readUTF());
      for (int i = 0; i < totalItems; i++) {
        SyncMLMapItem item = new SyncMLMapItem();
        item.setTarget(src.readUTF());
        item.setSource(src.readUTF());
        syncMap.addItem(item);
      }
    } catch (IOException ioe) {
      throw new SettingsStorageException("IO error", ioe);
    }
  }

  @Override
  public final Storable copy() {
    // The copy wraps the same map object rather than a clone of it.
    return new StorableSyncMLMap(syncMap);
  }

  public final SyncMLMap getSyncMap() {
    return syncMap;
  }

}
