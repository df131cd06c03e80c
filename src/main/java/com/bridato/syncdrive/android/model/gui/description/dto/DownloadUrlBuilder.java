/*
 * Builds a file's download URL from a user uid, repository, parent path and file name. These are
 * joined with host and path pieces read from the configuration at call time, and the file path
 * goes into the query string.
 */
package com.bridato.syncdrive.android.model.gui.description.dto;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;

import java.io.Serializable;
import java.net.URLEncoder;

public class DownloadUrlBuilder implements Serializable {
    private static final long serialVersionUID = 4641676785690208600L;

    private final String mRepository;
    private final String mUserUid;
    private final String mParentPath;
    private final String mName;

    public DownloadUrlBuilder(String userUid, String repository, String parentPath, String name) {
       mRepository = repository;
       mUserUid = userUid;
       mParentPath = parentPath;
       mName = name;
    }

    public String getDownloadUrl(ApiConfigManager configManager) {
        if (configManager != null) {
            String pathToFile = mParentPath;

            // Joins parent and name with a single slash. A null parent gives "/name", and "/docs/"
            // or "/docs" with "a.txt" both give "/docs/a.txt", which is then form-encoded into the
            // query as "%2Fdocs%2Fa.txt".
            if (pathToFile == null) {
                pathToFile = "/" + mName;
            } else if (pathToFile.endsWith("/")) {
                pathToFile += mName;
            } else {
                pathToFile += ("/" + mName);
            }

            return configManager.getServerHost() +
                    configManager.getUserPathPrefix() + mUserUid +
                    configManager.getRepositoryBasePath() + mRepository +
                    configManager.getFilePathSuffix() + "/content?path=" +
                    URLEncoder.encode(pathToFile);
        }
        // Without a configuration there is no host to build from, so null is returned.
        return null;
    }

}
