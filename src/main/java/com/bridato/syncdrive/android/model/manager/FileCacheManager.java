package com.bridato.syncdrive.android.model.manager;

import com.bridato.syncdrive.android.model.manager.dto.FileCacheInfo;

/**
 * The files downloaded for preview and kept on the device, looked up by their cache file name.
 */
public interface FileCacheManager {

    FileCacheInfo getCacheInfo(String fileName);

    void insert(FileCacheInfo cacheInfo);

    FileCacheInfo remove(FileCacheInfo cacheInfo);

    void clearCache();
}
