package com.bridato.syncdrive.android.model.gui.description.dto;

import java.io.Serializable;
import java.net.URLEncoder;

/**
 * Builds the id path of a file that the storage service no longer lists (a deleted node, a
 * playlist element with a location): the file's address from the server settings, the user, the
 * repository, the folder and the file name.
 */
public class IdUrlBuilder implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String mServerHost;
    private final String mUserPathPrefix;
    private final String mRepositoryBasePath;
    private final String mFilePathSuffix;
    private final String mUserUid;
    private final String mRepository;
    private final String mFolder;
    private final String mFileName;

    public IdUrlBuilder(String serverHost, String userPathPrefix, String repositoryBasePath, String filePathSuffix,
            String userUid, String repository, String folder, String fileName) {
        mServerHost = serverHost;
        mUserPathPrefix = userPathPrefix;
        mRepositoryBasePath = repositoryBasePath;
        mFilePathSuffix = filePathSuffix;
        mUserUid = userUid;
        mRepository = repository;
        mFolder = folder;
        mFileName = fileName;
    }

    /**
     * The file's address in the storage service, its full path form-encoded as the "path" query
     * parameter (as DownloadUrlBuilder builds the content address). Folder "/docs" or "/docs/" with
     * "a.txt" gives path "/docs/a.txt"; no folder gives "/a.txt".
     */
    public String getIdPathFile() {
        String path;
        if (mFolder == null) {
            path = "/" + mFileName;
        } else if (mFolder.endsWith("/")) {
            path = mFolder + mFileName;
        } else {
            path = mFolder + "/" + mFileName;
        }
        return mServerHost + mUserPathPrefix + mUserUid + mRepositoryBasePath + mRepository + mFilePathSuffix
                + "?path=" + URLEncoder.encode(path);
    }
}
