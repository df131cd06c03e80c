/*
 * Serializable query parameters for requesting playlist definitions: type, a specific playlist
 * UID, paging, share and server details, sort, and a UI callback. Equality and hashing both rely
 * on a single "&&"-joined string built by toString, so only the fields in that string make two
 * instances equal.
 */
package com.bridato.syncdrive.android.model.datalayer.api.dvext.user.req;

import android.text.TextUtils;

import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.QueryParameters;
import com.bridato.syncdrive.android.model.datalayer.conn.dto.SortInfoDto;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.ListGuiCallback;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;

import java.io.Serializable;

public class PlaylistDefinitionParameters implements
		Serializable {
	private static final long serialVersionUID = 8237700208422908739L;
	/**
	 * Type, UID and path default to empty strings, and start and count default to 0, so a new
	 * instance produces a complete key string.
	 */
	private String mType = "";
	private String mSpecificPlaylistUID = "";
	/**
	 * Integer rather than int, so null can be set, and toString would then print "null" in its
	 * place.
	 */
	private Integer mStart = 0;
	private Integer mCount = 0;
	private boolean mHideexpired;
	/**
	 * The share uid, the three server fields, the share location and the sort are not part of
	 * toString, so two instances that differ only in these are equal and have the same hash.
	 */
	private String mShareUid;
	private String mPath = "";
	private String mServer;
	private String mDvServer;
	private String mMediaServer;
	private String mShareLocation;
	/**
	 * Transient, so the callback is not serialized and is null after deserialization.
	 */
	private transient ListGuiCallback<DescriptionContainer<DescriptionItem>> callback;
	private SortInfoDto mSort;

	public ListGuiCallback<DescriptionContainer<DescriptionItem>> getCallback() {
		return callback;
	}

	public void setCallback(
			ListGuiCallback<DescriptionContainer<DescriptionItem>> callback) {
		this.callback = callback;
	}

	public String getSpecificPlaylistUID() {
		return mSpecificPlaylistUID;
	}

	public void setSpecificPlaylistUID(String mSpecificPlaylistUID) {
		this.mSpecificPlaylistUID = mSpecificPlaylistUID;
	}

	/**
	 * @return the mType
	 */
	public String getType() {
		return mType;
	}

	/**
	 * @param mType
	 *            the mType to set
	 */
	public void setType(String mType) {
		this.mType = mType;
	}

	/**
	 * @return the mStart
	 */
	public Integer getStart() {
		return mStart;
	}

	/**
	 * @param mStart
	 *            the mStart to set
	 */
	public void setStart(Integer mStart) {
		this.mStart = mStart;
	}

	/**
	 * @return the mCount
	 */
	public Integer getCount() {
		return mCount;
	}

	/**
	 * @param mCount
	 *            the count to set
	 */
	public void setCount(Integer mCount) {
		this.mCount = mCount;
	}

	public boolean isHideexpired() {
		return mHideexpired;
	}

	/**
	 * Hashes the same string that equals compares, so equal instances always have equal hash
	 * codes.
	 */
	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	@Override
	public String toString() {
		// Joins type, UID, start, count, the hide-expired flag and path with "&&", ending with a
		// trailing "&&"; for example a type "a", an empty UID, start 0, count 20, false and an
		// empty path give "a&&&&0&&20&&false&&&&" if getStringValue returns empty strings
		// unchanged.
		return QueryParameters.getStringValue(mType) + "&&"
				+ QueryParameters.getStringValue(mSpecificPlaylistUID) + "&&" + mStart
				+ "&&" + mCount + "&&" + mHideexpired + "&&"
				+ QueryParameters.getStringValue(mPath) + "&&";
	}

	@Override
	public boolean equals(Object o) {
		// Any object that is not a PlaylistDefinitionParameters, including null, is unequal.
		if (o instanceof PlaylistDefinitionParameters) {
			PlaylistDefinitionParameters p = (PlaylistDefinitionParameters) o;
			return p.toString().equals(toString());
		}
		return false;
	}

	public SortInfoDto getSort() {
		return mSort;
	}

	public void setSort(SortInfoDto sort) {
		mSort = sort;
	}

	public String getShareUid() {
		return mShareUid;
	}

	public void setShareUid(String mShareUid) {
		this.mShareUid = mShareUid;
	}

	public String getShareLocation() {
		return mShareLocation;
	}

	public void setShareLocation(String mShareLocation) {
		this.mShareLocation = mShareLocation;
	}

	/**
	 * True only when the share uid is neither null nor empty, per TextUtils.isEmpty.
	 */
	public boolean isShareItem() {
		return !TextUtils.isEmpty(mShareUid);
	}

    public String getServer() {
        return mServer;
    }

    public void setServer(String mServer) {
        this.mServer = mServer;
    }

    public String getDvServer() {
        return mDvServer;
    }

    public void setDvServer(String dvServer) {
        this.mDvServer = dvServer;
    }

	public String getMediaServer() {
		return mMediaServer;
	}

	public void setMediaServer(String mediaServer) {
		this.mMediaServer = mediaServer;
	}

}
