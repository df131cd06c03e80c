/*
 * Builds an ordered list of label and value rows, plus a title, that describe one media item for a
 * detail screen. Each visit method handles one concrete item kind, and putDetail turns a string
 * resource into the row label through the held Activity. addShareDetails then appends sharer rows,
 * using share metadata from the DAO and a contact lookup by phone number. The rows, title and base
 * date are written to and read from a Parcel, but the Activity is not, so an instance rebuilt from
 * a Parcel carries only that data.
 */
package com.bridato.syncdrive.android.ui.description.visitor;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.ContactsContract.PhoneLookup;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.cs.db.dao.CsDaoOperation;
import com.bridato.syncdrive.android.model.cs.dto.User;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.ShareDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.detail.CollectionDetailDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.detail.DetailDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.detail.DocumentDetailDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.detail.FolderDetailDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.detail.MovieDetailDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.detail.NotSupportedDetailDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.detail.PictureDetailDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.detail.SongDetailDescriptionItem;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.visitor.DetailDescriptionVisitor;
import com.bridato.syncdrive.android.ui.R;

import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Implementation of DetailDescriptionVisitor
 * Let the user see the properties of the mediadescriptionitem
 */
public class DetailDescriptionVisitorImpl implements Parcelable, DetailDescriptionVisitor {
	
    /**
     * Restricts the contact lookup cursor in getSharerName to the single display-name column it
     * reads.
     */
    private static final String[] displayNameProjection = {
        PhoneLookup.DISPLAY_NAME
    };

	/**
	 * HashMap containing the details of the detail page.
	 * The key is the header, e.g. "Name", "Format", "Size", ..
	 * The value is the actual text in the header field.
	 */
	HashMap<String, String> details = new LinkedHashMap<String, String>();
	
	/**
	 * Returns the live map rather than a copy. Although it is declared as a HashMap, it holds a
	 * LinkedHashMap, so iterating it yields rows in the order the visit methods added them.
	 */
	public final HashMap<String, String> getDetails() {
		return details;
	}

	/**
	 * The title of the described item.
	 */
	private String title;

	/**
	 * Marks the instant treated as "no date" by isUnsetDate. It comes from the API configuration,
	 * or is epoch zero when no configuration is given.
	 */
	protected Date baseDate;

	/**
	 * 
	 * @return the title of the described item
	 */
	public final String getTitle() {
		return title;
	}

	 /**
	  * Activity and baseDate must be set before any visit call, because putDetail and isUnsetDate
	  * dereference them.
	  */
	 public DetailDescriptionVisitorImpl(Activity activity, ApiConfigManager apiConfig) {
	     this.activity = activity;
	     long baseTime = 0;
	     if (apiConfig != null) {
	         baseTime = apiConfig.getBaseDateMillis(); 
	     }
	     baseDate = new Date(baseTime);
	 }
  
  /**
   * Every row reads mediaItem.getItem() without a null check, so a song item must carry its
   * underlying item.
   */
  @Override
	public final void visitSongDetail(Converter converter, CsDaoOperation csDao, SongDetailDescriptionItem mediaItem){
		title = mediaItem.getUid();
		putDetail(R.string.detail_composer, mediaItem.getComposer());
    putDetail(R.string.detail_genre, mediaItem.getGenre());
    putDetail(R.string.detail_track, mediaItem.getTrackName());
    putDetail(R.string.detail_album, mediaItem.getAlbum());
    putDetail(R.string.detail_year, mediaItem.getReleaseYear());
    putDetail(R.string.detail_song_length, converter.formatDurationString(mediaItem.getArtist()));
    putDetail(R.string.detail_size, Converter.toByteUnitValue(mediaItem.getItem().getContentType().getSize()).toString());
    putDetail(R.string.detail_format, mediaItem.getItem().getExtension());
    addShareDetails(converter, csDao, mediaItem);
	}
	
  /**
   * Adds rows only when the item has a share uid. It searches the "inbound", then "dirty", then
   * "unviewed" share metadata for that uid and uses the first element of the first non-empty list.
   * If no list matches, no rows are added.
   */
  private void addShareDetails(Converter converter, CsDaoOperation csDao,
			DetailDescriptionItem mediaItem) {
		
		DescriptionItem dItem = mediaItem.getItem();
		if(dItem != null && dItem.getShareUid() != null) {
			ShareDescriptionItem inbound = null;
			final String shareUid = dItem.getShareUid();
			List<ShareDescriptionItem> inboundList = csDao.getShareMeta("inbound", null, null, 1, false, null, shareUid);
        	if(inboundList != null && !inboundList.isEmpty()) {
        		inbound = inboundList.get(0);
        	} else {
        		List<ShareDescriptionItem> ibDirList = csDao.getShareMeta("dirty", null, null, 1, false, null, shareUid);
        		if(ibDirList != null && !ibDirList.isEmpty()) {
        			inbound = ibDirList.get(0);
        		} else {
        			List<ShareDescriptionItem> ibUnvList = csDao.getShareMeta("unviewed", null, null, 1, false, null, shareUid);
            		if(ibUnvList != null && !ibUnvList.isEmpty()) {
            			inbound = ibUnvList.get(0);
            		} 
        		}
        	}
			
            // The sharer row depends on a sharer being present, and the date row depends on an
            // inbound last-modified date. Either row can appear without the other.
            if(inbound != null) {
            	if(inbound.getSharer() != null) {
            		// The name may be null when the phone number is missing or the lookup throws,
            		// and putDetail then shows " - ".
            		String userName = getSharerName(inbound);
            		putDetail(R.string.detail_shared_by, userName);
            	}
            	
                Date inboundLat = inbound.getInboundLastModifiedDate();
                if(inboundLat != null) {
                	putDetail(R.string.detail_shared_date, converter.formatDateTime(inboundLat));
                }
            }
		}

	}

  private Activity activity;

	/**
	 * Returns null when there is no sharer or no phone number. Otherwise it returns the contact
	 * display name for that number, or the raw number when the contacts query finds no row. Any
	 * exception, such as a denied content query, also yields null.
	 */
	private String getSharerName(ShareDescriptionItem share) {
        try {
            final User user = share.getSharer();
            if(user == null) {
                return null;
            }
            String result = user.getPhoneNumber();
            if(result == null) {
                return null;
            }
            final Uri lookupUri = Uri.withAppendedPath(
                    PhoneLookup.CONTENT_FILTER_URI,
                    URLEncoder.encode(result, "UTF-8"));
            final Cursor cursor = activity.getContentResolver().query(lookupUri,
                    displayNameProjection, null, null, null);
            try {
                if (null != cursor &&  cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    result = cursor.getString(
                            cursor.getColumnIndex(PhoneLookup.DISPLAY_NAME));
                    // When the contact name reads "Unknown", the sharer's own displayed name is
                    // used, with the two fallback strings supplied for it to use.
                    if("Unknown".equals(result)) {
                        result = share.getSharer().getDisplayedName(
                                        activity.getString(R.string.sharer_name_fallback_primary),
                                        activity.getString(R.string.sharer_name_fallback_secondary));
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return result;
        } catch (Exception e) {
            return null;
        }
    }
	
	/**
	 * Adds the modified row before the original row, so they appear in that order. An unset date
	 * is written as "-", which putDetail keeps as given because it is not empty.
	 */
	private void addDateDetails(Converter converter, Date originalDate, Date modifiedDate, boolean showOriginal, boolean showModified) {
	   if (showModified) {
	      if (!isUnsetDate(modifiedDate))
	         putDetail(R.string.detail_modified_date, converter.formatDate(modifiedDate) + " " + converter.formatTime(modifiedDate));
	      else
	         putDetail(R.string.detail_modified_date, "-");
	   }
 
	   if (showOriginal) {
	      if (!isUnsetDate(originalDate))
	         putDetail(R.string.detail_original_date, converter.formatDate(originalDate) + " " + converter.formatTime(originalDate));
	      else
	         putDetail(R.string.detail_original_date, "-");
	   }
	}
 
	/**
	 * For example, with baseDate at 0, dates of 0 (equal to base) and -1000 (negative) both count
	 * as unset, while 1000 does not.
	 */
	private boolean isUnsetDate(Date date)
	{
	   return (date == null) || baseDate.equals(date) || (0l > date.getTime());
	}

	/**
	 * The title is the item's own title when it has a story identifier, and the uid otherwise.
	 */
	@Override
	public final void visitMovieDetail(Converter converter, CsDaoOperation csDao, MovieDetailDescriptionItem mediaItem){
      if (mediaItem.getItem() != null && mediaItem.getItem().getStoryIdentifier() != null)
         title = mediaItem.getItem().getTitle(); //story name
      else
		   title = mediaItem.getUid();
		
      // The original date depends on a resource flag; the modified date is only shown for items that are not shared
      boolean showOriginal = activity.getResources().getBoolean(R.bool.show_original_date);
      boolean showModified = (mediaItem.getItem() == null || mediaItem.getItem().getShareUid() == null);
      // By argument position, getModifiedDate() fills the original-date row and getDate() fills
      // the modified-date row.
      addDateDetails(converter, mediaItem.getModifiedDate(), mediaItem.getDate(), showOriginal, showModified);
      putDetail(R.string.detail_description, mediaItem.getSummary());
      putDetail(R.string.detail_movie_length, converter.formatDurationString(mediaItem.getDirector()));
      putDetail(R.string.detail_size, Converter.toByteUnitValue(mediaItem.getItem().getContentType().getSize()).toString());
      putDetail(R.string.detail_format, mediaItem.getItem().getExtension());
      addShareDetails(converter, csDao, mediaItem);
	}

	/**
	 * The modified date appears only when the item exists and is unshared. Size and format then
	 * read getItem() unguarded.
	 */
	@Override
	public final void visitDocumentDetail(Converter converter, CsDaoOperation csDao, DocumentDetailDescriptionItem mediaItem){
		title = mediaItem.getUid();
		if (mediaItem.getItem() != null && mediaItem.getItem().getShareUid() == null) {
			putDetail(R.string.detail_modified_date,Converter.formatShortDateTime(mediaItem.getDate()));
		}
		putDetail(R.string.detail_size, Converter.toByteUnitValue(mediaItem.getItem().getContentType().getSize()).toString());
		String extension = mediaItem.getItem().getExtension();
		// A null extension becomes "", which putDetail then shows as " - ". A value such as "pdf"
		// is shown as "PDF".
		if (extension == null){
			extension = "";
		}
		putDetail(R.string.detail_format, extension.toUpperCase());
    addShareDetails(converter, csDao, mediaItem);
	}
	
	 /**
	  * Same date rule as documents, but the date is formatted with the instance converter's
	  * formatDate, and no format row is added.
	  */
	 @Override
	 public final void visitNotSupportedDetail(Converter converter, CsDaoOperation csDao, NotSupportedDetailDescriptionItem mediaItem){
        title = mediaItem.getUid();
        if (mediaItem.getItem() != null && mediaItem.getItem().getShareUid() == null) {
           putDetail(R.string.detail_modified_date,converter.formatDate(mediaItem.getDate()));
        }
        putDetail(R.string.detail_size, Converter.toByteUnitValue(mediaItem.getItem().getContentType().getSize()).toString());

        addShareDetails(converter, csDao, mediaItem);
     }

	/**
	 * Adds the created date and item count, then any share rows.
	 */
	@Override
	public final void visitFolderDetail(Converter converter, CsDaoOperation csDao, FolderDetailDescriptionItem mediaItem){
		title = mediaItem.getUid();
		putDetail(R.string.detail_created, converter.formatDate(mediaItem.getDate()));
		putDetail(R.string.detail_item_count, Integer.toString(mediaItem.getCount()));
		addShareDetails(converter, csDao, mediaItem);
	}

	@Override
	public final void visitPictureDetail(Converter converter, CsDaoOperation csDao, PictureDetailDescriptionItem mediaItem){
        title = mediaItem.getUid();
		boolean showModified = (mediaItem.getItem() == null || mediaItem.getItem().getShareUid() == null);
        // The original row is always requested here. As in visitMovieDetail, getModifiedDate()
        // fills the original-date row and getDate() fills the modified-date row.
        addDateDetails(converter, mediaItem.getModifiedDate(), mediaItem.getDate(), true, showModified);
        putDetail(R.string.detail_size, Converter.toByteUnitValue(mediaItem.getItem().getContentType().getSize()).toString());
        putDetail(R.string.detail_description, mediaItem.getLocation());
        putDetail(R.string.detail_format, mediaItem.getItem().getExtension());
        addShareDetails(converter, csDao, mediaItem);
	}

	/**
	 * getDate() is dereferenced directly, so a collection must carry a date. A negative timestamp
	 * is shown as "-".
	 */
	@Override
	public final void visitCollectionDetail(Converter converter, CsDaoOperation csDao, CollectionDetailDescriptionItem mediaItem){
		title = mediaItem.getUid();
		if(0l > mediaItem.getDate().getTime()) {
			putDetail(R.string.detail_created, "-");
		} else {
			putDetail(R.string.detail_created, converter.formatDate(mediaItem.getDate()));
		}
		putDetail(R.string.detail_item_count, Integer.toString(mediaItem.getCount()));
		addShareDetails(converter, csDao, mediaItem);
	}

	/**
	 * 
	 * @param keyString string resource of the property label
	 * @param value VALUE of that property 
	 */
	private void putDetail(int keyString, String value) {
		final String key = activity.getString(keyString);
		String theValue =  value;
		// A null or empty value becomes " - " with spaces. Non-empty text, including "-", is
		// stored unchanged.
		if (value == null || value != null && value.isEmpty()){
		   theValue = " - ";
		}
      // Writing to an existing label replaces its value but keeps its original position in the
      // LinkedHashMap.
      details.put(key, theValue);
	}

	@Override public int describeContents() {
		return 0;
	}

	/**
	 * Writes the row count, then alternating keys and values in iteration order, then the title
	 * and the base date in milliseconds. readFromParcel must read them back in exactly this order.
	 */
	@Override public void writeToParcel(Parcel dest, int arg1) {
		dest.writeInt(details.size());
		for (Map.Entry<String,String> entry: details.entrySet()) {
			dest.writeString(entry.getKey());
			dest.writeString(entry.getValue());
		}
		dest.writeString(title);
      dest.writeLong(baseDate.getTime());
	}
	
	/**
	 * Rows are put into the field's LinkedHashMap in parcel order, so the display order survives
	 * the round trip.
	 */
	private void readFromParcel(Parcel in) {
		int count = in.readInt();
		for (int x=0;x<count;x++) {
			details.put(in.readString(), in.readString());
		}
		title = in.readString();
      baseDate = new Date(in.readLong());
	}
	
	/**
	 * The activity field stays null on this path, so putDetail and getSharerName cannot run on an
	 * unparcelled instance.
	 */
	private DetailDescriptionVisitorImpl(Parcel in) {
		readFromParcel(in);
	}
	
	/**
	 * Android uses this factory to recreate instances from a Parcel. It is required for Parcelable
	 * classes.
	 */
	public final static Creator<DetailDescriptionVisitorImpl> CREATOR = new Creator<DetailDescriptionVisitorImpl>() {
		
		@Override public DetailDescriptionVisitorImpl createFromParcel(Parcel source) {
			return new DetailDescriptionVisitorImpl(source);
		}

		@Override public DetailDescriptionVisitorImpl[] newArray(int size) {
			return new DetailDescriptionVisitorImpl[size];
		}
	};
}
