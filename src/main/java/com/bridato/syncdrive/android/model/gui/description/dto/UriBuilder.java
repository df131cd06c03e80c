/*
 * Builds and caches a custom-scheme URI string for a file, folder, playlist or playlist entry from
 * a uid plus path parts. Each constructor fills only the fields that one group of types reads, and
 * getUri picks the format from the type on its first call.
 */
package com.bridato.syncdrive.android.model.gui.description.dto;

import com.bridato.syncdrive.android.model.util.Converter;

import java.io.Serializable;

/**
 * UriBuilder allows to generate a Uri of type: <br>
 * dv-file://uid:encoded(repository + parentPath/name) <br>
 * dv-folder://uid:encoded(repository + parentPath/name) <br>
 * dv-playlist://uid <br>
 * dv-playlist-file://uid/encoded(name) <br>
 */
public class UriBuilder implements Serializable {

    private static final long serialVersionUID = -2091152255020197236L;

    private String mUid;

    private String mRepository;

    private String mParentPath;

    private String mName;

    private UriType mUriType;

    /**
     * Built URI, filled lazily by getUri.
     */
    private String mUri;

    /**
     * Fills every field that FILE and FOLDER read.
     */
    public UriBuilder(String uid, String repository, String parentPath, String name,
                      UriType uriType) {
        mUid = uid;
        mRepository = repository;
        mParentPath = parentPath;
        mName = name;
        mUriType = uriType;
    }

    /**
     * Sets only uid and type, which is all the PLAYLIST form reads.
     */
    public UriBuilder(String uid, UriType uriType) {
        mUid = uid;
        mUriType = uriType;
    }

    /**
     * Sets uid and name, the fields read by the PLAYLIST_ITEM form.
     */
    public UriBuilder(String uid, String name, UriType uriType) {
        mUid = uid;
        mName = name;
        mUriType = uriType;
    }

    public String getUri(Converter converter) {
        // The result is stored once and reused. If the type is null, no branch matches, mUri stays
        // null and null is returned.
        if (mUri == null) {
            if (UriType.FILE == mUriType) {

                // Repository and parentPath are joined with no separator between them, so a
                // separator must already be in parentPath. For example, "r", "/a" and "b.jpg" give
                // "r/a/b.jpg", which is encoded as one piece after the uid. A null field is
                // formatted as the text "null".
                mUri = String.format("%s%s:%s", "dv-file://",
                        mUid, Converter.encodeRfc3986(
                                String.format("%s%s/%s", mRepository, mParentPath,
                                           mName)));
            } else if (UriType.FOLDER == mUriType) {

                mUri = String.format("%s%s:%s", "dv-folder://",
                        mUid, Converter.encodeRfc3986(
                                String.format("%s%s/%s", mRepository, mParentPath,
                                           mName)));
            } else if (UriType.PLAYLIST == mUriType) {

                mUri = String.format("%s%s", "dv-playlist://",
                        mUid);
            } else if (UriType.PLAYLIST_ITEM == mUriType) {

                // Only the name is encoded; the uid is put into the URI as it is.
                mUri = String.format("%s%s/%s", "dv-playlist-file://",
                        mUid, Converter.encodeRfc3986(mName));
            }
        }
        return mUri;
    }

    public enum UriType {
        FILE, FOLDER, PLAYLIST, PLAYLIST_ITEM
    }
}
