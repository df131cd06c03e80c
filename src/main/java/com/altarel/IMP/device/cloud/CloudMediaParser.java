/*
 * Turns one JSON media entry from a cloud listing into a MediaItem, filling in codecs, container
 * type, size, location, orientation, dates, artwork and sharing participants. parseEntity is the
 * public entry point. It calls parseMediaItem, which reads keys through the opt* helpers, calls
 * applySharing to build shared-from and shared-to participants and share events, and then calls
 * applyParticipantDates to store the latest participant dates. The share-state bit mask that
 * applySharing stores on the item must exist before parseMediaItem reads it back to decide whether
 * modification date, play date and resume position apply. The instance part holds per-request
 * counters, a cloud id, a request type and a listing state, while the static methods share no
 * state.
 */
package com.altarel.IMP.device.cloud;

import android.media.ExifInterface;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.MediaIdHelper;
import com.altarel.IMP.device.User;
import com.altarel.IMP.format.MediaFormats;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.ShareEvent;
import com.altarel.IMP.medialibrary.ShareItemFromEvent;
import com.altarel.IMP.medialibrary.ShareItemToEvent;
import com.altarel.IMP.medialibrary.ShareParticipant;
import com.altarel.util.IMPUtil;
import com.altarel.util.ScreenshotDetector;
import com.altarel.util.TagLogger;
import com.altarel.util.URL;
import com.altarel.util.UrlEncoder;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudMediaParser {

	/**
	 * Log tag used by the opt* helpers and by the sharing parse error.
	 */
	private static final String SUBTAG = "RP-JSONtoValues";

	protected CloudDevice cloudDevice = null;
	protected String cloudId = null;
	/**
	 * Per-request counters, all zeroed by resetCounts when the parser is built; only addedCount
	 * and skippedCount have getters here.
	 */
	protected int addedCount = 0;
	protected int updatedCount = 0;
	protected int deletedCount = 0;
	protected int failedCount = 0;
	protected int skippedCount = 0;

	private boolean loaded = false;
	protected CloudLibraryState listing = null;

	/**
	 * Created empty by the constructor.
	 */
	private HashMap <String, MediaItemGroup> groupsByName;

	private int lastAddDate = -1; 
	private int requestType;

	/**
	 * resetCloudId runs before the assignment, so the cloudId passed in is the value that remains.
	 */
	public CloudMediaParser(CloudDevice device, String cloudId, int requestType) {
		super();
		this.cloudDevice = device;

		resetCounts();
		resetCloudId();
		this.cloudId = cloudId;
		this.requestType = requestType;
		this.groupsByName = new HashMap <String, MediaItemGroup> ();
		this.listing = new CloudLibraryState();
	}

	private void resetCloudId() {
		cloudId = null;

	}

	private void resetCounts() {
		this.addedCount = 0;
		this.updatedCount = 0;
		this.deletedCount = 0;
		this.failedCount = 0;
		this.skippedCount = 0;
	}

	public CloudLibraryState fromEntity(HttpEntity jsonEntity) {
		return null;
	}

	/**
	 * Returns the CloudLibraryState created by the constructor unless a subclass has replaced the
	 * field.
	 */
	public CloudLibraryState getListing() {
		return this.listing;
	}

	public int getAddedCount() {
		return this.addedCount;
	}

	public int getSkippedCount() {
		return skippedCount;
	}



	//------------------------------------------------- Static Helper methods for the class
	/*
	* Reads id from a JSONObject
	* 
	* @param obj A JSONObject of the entry to read from
	* @return String A String of the id
	*/
	public static String readId(JSONObject obj) {
		// Returns null when the key is absent; a JSONException is printed and also yields null.
		String theId = null;

		if (obj.has("id")) {
			try {
				theId = obj.getString("id");
			} catch (JSONException e) {
				e.printStackTrace();
			} 
		}
		return theId;
	}

	/**
	 * A null input gives null. Otherwise the entry is parsed with isIncremental true, so
	 * collection ids are read, and with reqType -1, which matches neither request branch in
	 * defineShareState.
	 */
	public static MediaEntity parseEntity(JSONObject maybeMediaEntity, CloudDevice device) {
		MediaEntity result = null; 

		if (maybeMediaEntity != null) {
			JSONObject anObj = maybeMediaEntity;
			MediaItem newMediaItem = parseMediaItem(anObj, true, device, -1, true);
			result = newMediaItem;
		}

		return result;
	}

	/*
	* Reads media_id from a JSONObject
	* and fall back to just "id" if needed
	* 
	* @param obj A JSONObject of the entry to read from
	* @return String A String of the media_id
	*/
	private static String readMediaId(JSONObject obj) {
		// optNonEmptyString turns an empty "media_id" into null, so {"media_id":"","id":"x"}
		// yields "x".
		String theId = optNonEmptyString(obj, "media_id");

		if (theId == null) {
			theId = optNonEmptyString(obj, "id");
		}

		return theId;
	}


	/**
	 * The share state starts at zero rather than at earlySharedState. For device type 8,
	 * defineShareState then sets bit 1 or bit 4. The "shares" array is walked once: "to_me"
	 * entries add their sender to sharedFrom, and "by_me" entries add each recipient to sharedTo,
	 * or one participant per delivery channel for public recipients. An exception anywhere in the
	 * shares block is logged and stops the walk. The share state is still stored at the end.
	 */
	private static void applySharing(MediaEntity media, JSONObject anObj, final int earlySharedState, CloudDevice device, int reqType, boolean initialLibraryRetrieval) {
		int newSharedStateHolder = 0;
		int mySharedState = 0;
		int deviceType = deviceTypeOf(device);

		if (deviceType == 8) {
			newSharedStateHolder = defineShareState(mySharedState, anObj, reqType, initialLibraryRetrieval);
			mySharedState = newSharedStateHolder;
		}


		// owner ID
		String ownerID = optNonEmptyString(anObj, "media_owner_id");
		if (ownerID != null) {
			media.setOwnerID(ownerID);
		}

		//Media Shared Info
		try {
			JSONArray anArray = optJSONArray(anObj, "shares");
			if (anArray != null && anArray.length() > 0) {
				List <ShareParticipant> sharedFrom = new ArrayList<ShareParticipant>();
				List <ShareParticipant> sharedTo = new ArrayList<ShareParticipant>();
				String nickname = null;
				Long recentShareDate = null;
				Date receivedDate = null;

				// cloudId, nickname and receivedDate are overwritten by every entry that has
				// share_type, so both share events get the values from the last such entry, not
				// from the entry their participants came from.
				String cloudId = null;
				String ownerId = null;
				// Participants get the signed-in user's region as owner id only on device type 8;
				// otherwise their owner id is null.
				if (deviceType == 8 && device.getUser() != null && device.getUser().getRegion() != null) {

					ownerId = device.getUser().getRegion();
				}

				// Entries without "share_type" are skipped. A non-object element makes
				// getJSONObject throw, which is caught by the outer handler.
				for (int ic = 0; ic < anArray.length(); ic++) {
					JSONObject anObj0 = anArray.getJSONObject(ic);
					if (anObj0.has("share_type")) {

						cloudId = optNonEmptyString(anObj0, "share_id");
						nickname = optNonEmptyString(anObj0, "note");

						// add_date is taken as milliseconds since the epoch, as java.util.Date
						// expects.
						Long recvTime = optLong(anObj0, "add_date");
						if (recvTime != null) {
							receivedDate = new Date(recvTime);
						}


						String shareType = anObj0.getString("share_type");

						// Share types other than "to_me" and "by_me" only update the id, note and
						// date kept above.
						if (shareType.equals("to_me")) {
							if (anObj0.has("sender")) {
								JSONObject anObj1 = anObj0.getJSONObject("sender");
								ShareParticipant aShar = new ShareParticipant();
								if (cloudId != null) { 
									setIdProperty(aShar, cloudId);
								}


								String userName = optNonEmptyString(anObj1, "username");
								aShar.setSharedId(userName);
								String userID = optNonEmptyString(anObj1, "rpc_id");
								aShar.setUserId(userID);
								String userEmail = optNonEmptyString(anObj1, "email");
								aShar.setEmail(userEmail);
								String userNote = optNonEmptyString(anObj1, "note");
								if (userNote != null) {
									setNoteProperty(aShar, userNote);
								}
								String userFirst = optNonEmptyString(anObj1, "first_name");
								aShar.setFirstName(userFirst);
								String userLast = optNonEmptyString(anObj1, "last_name");
								aShar.setLastName(userLast);
								if (anObj1.has("image_url")) {
									URL userImageUrl = new URL(anObj1.getString("image_url"));
									aShar.setImageUrl(userImageUrl);
								}
								// Status is read from the share entry, not from the sender object.
								String sharedStatus = optNonEmptyString(anObj0, "status");
								aShar.setStatus(CloudTypeFlags.participantStatusToCode(sharedStatus));

								// A sender links the media as its secondary entity, while
								// recipients below link it as their primary entity.
								aShar.addSecondaryEntity(media);
								aShar.setOwnerID(ownerId);

								Long participantSharedDate = optLong(anObj0, "add_date");
								if (participantSharedDate != null) {
									aShar.setLastSharedFromDate(new Date(participantSharedDate));
								}


								String participantType = optNonEmptyString(anObj1, "type");
								aShar.setShareIdType(CloudTypeFlags.participantTypeToFlag(participantType, userID));

								sharedFrom.add(aShar);


								// Only while bit 1 is clear, this keeps the latest add_date seen
								// among "to_me" entries.
								if ((mySharedState & 1) == 0) {
									Long myAddDate = optLong(anObj0, "add_date");
									if (myAddDate != null && (recentShareDate == null || myAddDate > recentShareDate.longValue())) {
										recentShareDate = myAddDate;
									}
								}
							}

						} else if (shareType.equals("by_me")) {

							String shareStatus = optNonEmptyString(anObj0, "status");
							Long myAddDate = optLong(anObj0, "add_date");
							Date sharedDate = (myAddDate != null) ? new Date(myAddDate.longValue()) : null;

							// A deleted outgoing share clears bit 2 of the share state.
							if ("deleted".equals(shareStatus)) {
								mySharedState &= ~2; 
							}

							if (anObj0.has("recipients")) {
								JSONArray recipientArray = anObj0.getJSONArray("recipients");
								for (int ir = 0; ir < recipientArray.length(); ir++) {
									JSONObject anObj1 = recipientArray.getJSONObject(ir);

									ShareParticipant aShar = new ShareParticipant();
									aShar.setLastSharedToDate(sharedDate);

									String userEmail = optNonEmptyString(anObj1, "email");
									aShar.setEmail(userEmail);
									String userNote = optNonEmptyString(anObj1, "note");
									if (userNote != null) {
										setNoteProperty(aShar, userNote);
									}
									// viewed and status come from the share entry, so every
									// recipient of one share gets the same flag and status.
									// optBoolean returns false when the key is missing, so the
									// flag is then 0.
									Boolean viewed = optBoolean(anObj0, "viewed");
									setFlagProperty(aShar, viewed);

									String sharedStatus = optNonEmptyString(anObj0, "status");
									aShar.setStatus(CloudTypeFlags.participantStatusToCode(sharedStatus));

									aShar.addPrimaryEntity(media);
									aShar.setOwnerID(ownerId);


									String userID = optNonEmptyString(anObj1, "rpc_id");
									if (IMPUtil.isNonEmpty(userID)) { 
										aShar.setUserId(userID);
									}


									String userType = optNonEmptyString(anObj1, "type");
									if (userType != null && userType.equals("public")) {
										// optStringList returns an empty list, not null, when the
										// key is missing, so a public recipient without delivery
										// types adds no participant.
										ArrayList <String> deliveryTypes = optStringList(anObj1, "delivery_types");

										if (deliveryTypes != null) {
											String aChannel = null;

											// The first non-empty channel at index 0 reuses aShar
											// and later indexes get copies. For ["email","sms"]
											// this adds aShar as "public" plus a copy as
											// "public_sms". For ["","sms"] only a copy is added,
											// and aShar itself is dropped.
											for (int ir2=0; ir2<deliveryTypes.size();ir2++) {
												aChannel = deliveryTypes.get(ir2); 
												if (aChannel == null || aChannel.isEmpty()) {
													continue;
												}

												// the first channel reuses the participant, further channels get a copy
												ShareParticipant bShar = aShar;
												if (ir2 > 0) {
													bShar = new ShareParticipant(aShar, media);
													// Note and viewed flag are applied again to each
													// copy.
													setNoteProperty(bShar, userNote);
													setFlagProperty(bShar, viewed);
												}

												if (aChannel.equals("sms")) {
													bShar.setSharedId("public_sms");
													bShar.setShareIdType(CloudTypeFlags.shareChannelToFlag("sms"));
												} else {
													bShar.setSharedId("public");
													bShar.setShareIdType(CloudTypeFlags.shareChannelToFlag("public"));
												}

												sharedTo.add(bShar);
											}											
										}
									} else {
										// Non-public recipients take their "id" as shared id and
										// the current entry's share_id as event id.
										aShar.setSharedId(optNonEmptyString(anObj1, "id"));
										setIdProperty(aShar, cloudId);								
										int theFlag = CloudTypeFlags.participantTypeToFlag(optNonEmptyString(anObj1, "type"), userID);
										aShar.setShareIdType(theFlag);
										sharedTo.add(aShar);
									}
								}
							}

						}
					}
				}


				// Contacts are resolved only for senders. completeShareEvent attaches a from-event
				// to the media first, and a to-event afterwards when there are recipients.
				if (sharedFrom.size() > 0) {
					media.setSharedFromParticipants(sharedFrom);

					for (ShareParticipant p : sharedFrom) {
						p.resolveContact();
					}

					ShareEvent sharing = new ShareItemFromEvent();
					completeShareEvent(sharing, cloudId, nickname, receivedDate, sharedFrom, media);

					// public share link, unless it was sent to the signed-in user
					String txt = optNonEmptyString(anObj, "share_link_recipient_id");
					// The link counts as published unless it names the signed-in user. For
					// example, "public", any other user id, or no signed-in user sets bit 0x10 and
					// copies the share URL. Only an id equal to the signed-in user's id skips
					// both.
					if (txt != null) { 
						User signedInUser = null;
						boolean isPublishedLinkOut = true;

						if (txt.equals("public")) {
							isPublishedLinkOut = true;
						} else if ((signedInUser = CloudUserManager.getSignedInUser()) != null) {
							String userId = signedInUser.getUserId();
							if (txt.equals(userId)) {
								isPublishedLinkOut = false;
							}
						} 
						if (isPublishedLinkOut) {
							mySharedState |= 0x10;
							txt = optNonEmptyString(anObj, "share_link_share_url");
							if (txt != null) { 
								sharing.setShareUrl(txt);
							}
						}

					}
				}

				if (sharedTo.size() > 0) {
					media.setSharedToParticipants(sharedTo);
					ShareEvent sharing = new ShareItemToEvent();
					completeShareEvent(sharing, cloudId, nickname, receivedDate, sharedTo, media);
				}
			}
		} catch (Exception ex) {
			TagLogger.error(SUBTAG,"parsing sharing exception ex : " + ex.getMessage());
		}

		// Stored even after a parse exception, so parseMediaItem can read the state back.
		media.setShareState(mySharedState);

	}

	/**
	 * Reads all scalar fields first. It then runs applySharing and applyParticipantDates, because
	 * isAShare further down depends on the share state they set. Optional fields are set only when
	 * present, and flags are written last so the screenshot check sees the finished item.
	 */
	private static MediaItem parseMediaItem(JSONObject anObj, boolean isIncremental, CloudDevice device, int reqType, boolean initialLibraryRetrieval) {
		Long resumeTime;

		MediaItem mi = new MediaItem();

		String mediaId = CloudMediaParser.readMediaId(anObj);
		String artwork = optNonEmptyString(anObj, "image_url");

		Long size = optLong(anObj, "file_size");
		String name = optNonEmptyString(anObj, "file_name");
		String title = optNonEmptyString(anObj, "title");

		String videoFormat0 = optNonEmptyString(anObj, "video_format");
		String audioFormat0 = optNonEmptyString(anObj, "audio_format");
		String contentFormat = optNonEmptyString(anObj, "mime_type");
		String mediaCategory = optNonEmptyString(anObj, "media_type");   //photo, ...
		Long addDate = optLong(anObj, "add_date");
		Long modDate = optLong(anObj, "mod_date");
		Long createDate = optLong(anObj, "create_date");

		Long accessDate = optLong(anObj, "access_date");
		Long runTime = optLong(anObj, "duration");
		Integer cloudBitrate = optInt(anObj, "bitrate");
		Integer width = optInt(anObj, "width");
		Integer height = optInt(anObj, "height");

		String cloudSource = optNonEmptyString(anObj, "source");
		String cloudSourceId = optNonEmptyString(anObj, "source_id");
		String containerFormat0 = optNonEmptyString(anObj, "file_format");

		int mediaFlags = 0;

		// Flags start at 0, so default_video gives 32, and auto_upload ORs in 8; both together
		// give 40.
		if (optBoolean(anObj, "default_video")) {
			mediaFlags = 32;
		}

		if (optBoolean(anObj, "auto_upload")) {
			mediaFlags |= 8;
		}


		boolean getCollections = isIncremental;

		if (getCollections) {
			// collection_ids are read only when isIncremental is true, and are stored through
			// setPersonIds only when the list is non-empty.
			ArrayList<String> pd2 = optStringList(anObj, "collection_ids");

			if (pd2 != null) {
				if ( pd2 != null && pd2.size() > 0) {
					ArrayList <String> pd22 = new ArrayList<String>();
					pd22.addAll(pd2);
					mi.setPersonIds(pd22);
				}
			}
		}

		// Must run before getShareState is read for isAShare below.
		CloudMediaParser.applySharing(mi, anObj, mediaFlags, device, reqType, initialLibraryRetrieval);
		applyParticipantDates(mi);


		if (videoFormat0 != null) {
			mi.setVideoCodecs(MediaFormats.getVideoCodecId(videoFormat0)); 
		}
		if (audioFormat0 != null) {
			mi.setAudioCodecs(MediaFormats.getAudioCodecId(audioFormat0)); 
		}
		// Container type comes from file_format first, then from mime_type, then from the file
		// name suffix with its dot, so "clip.mp4" gives ".mp4". A name with no dot leaves the
		// container type unset.
		if (containerFormat0 != null) {
			mi.setContainerFileType(MediaFormats.getExactContainerId(containerFormat0)); 
		} else if (contentFormat != null) {
			mi.setContainerFileType(MediaFormats.getContainerIdForMime(contentFormat)); 
		} else if (name != null && name.contains(".")) {
			String suffix = name.substring(name.lastIndexOf('.'));
			mi.setContainerFileType(MediaFormats.getContainerId(suffix));
		}

		int maxBitrate = 0;

		if (cloudBitrate != null) {			        	
			// The bitrate is scaled by 1024, so 128 becomes 131072.
			maxBitrate = cloudBitrate * 1024;
			mi.setContainerBitrate(maxBitrate);
		}

		// Dimensions are set only when both width and height are present.
		if (width != null &&  height != null) {
			mi.setVideoWidth(width);
			mi.setVideoHeight(height);
		}

		mi.setDeviceID(device.getIdentifier());

		// buildCloudUrl returns null for device types other than 8, so the asset URL is then null.
		URL url0 = buildCloudUrl(mediaId, mediaCategory, device);
		mi.setAssetUrl(url0);

		mi.setPersistentID(mediaId);
		if (!IMPUtil.isBlank(title)) { 
			mi.setTitle(title);
		}
		mi.setMediaType(CloudTypeFlags.mediaTypeToFlag(mediaCategory));

		String place = optNonEmptyString(anObj, "place");
		if (place != null) {
			mi.setLocationName(place); 
		}

		// Coordinates are read only for photos. A non-numeric lat or long makes Double.valueOf
		// throw NumberFormatException, which is not caught in this method.
		if ("photo".equalsIgnoreCase(mediaCategory)) {
			JSONObject locationObj = CloudMediaParser.optJSONObject(anObj, "location");
			if (locationObj != null) {
				String val = optNonEmptyString(locationObj, "lat");
				if (val != null) {
					mi.setLatitude(Double.valueOf(val).doubleValue());
				}
				val = optNonEmptyString(locationObj, "long");
				if (val != null) {
					mi.setLongitude(Double.valueOf(val).doubleValue());
				}
			}

		}

		String rotationParam = optNonEmptyString(anObj, "rotation");

		// rotation in degrees is mapped to an EXIF orientation value
		int orientation = ExifInterface.ORIENTATION_NORMAL; 
		// 0, 90, 180 and 270 degrees map to EXIF rotations. Any other value from 1 to 8 is taken
		// as an EXIF orientation code directly, so "6" gives 6. Anything else, such as "45" or
		// "-90", gives ORIENTATION_NORMAL.
		if (rotationParam != null) {
			int rotationInt = 0;
			try {
				rotationInt = Integer.parseInt(rotationParam);
			} catch (NumberFormatException e) {
				// an unparsable rotation counts as 0
			}

			switch(rotationInt) {    		        		

			case 0:
				orientation = ExifInterface.ORIENTATION_NORMAL;
				break;
			case 90:
				orientation = ExifInterface.ORIENTATION_ROTATE_90;
				break;
			case 180:
				orientation = ExifInterface.ORIENTATION_ROTATE_180;
				break;
			case 270:
				orientation = ExifInterface.ORIENTATION_ROTATE_270;
				break;
			default:
				orientation = ExifInterface.ORIENTATION_NORMAL;
				if (rotationInt > 0) {        		        			
					if (rotationInt <= 8) {
						orientation = rotationInt;
					}
				}
				break;
			}
		}

		mi.setOrientation(orientation);


		if (cloudSource != null) {
			mi.setSourceType(CloudTypeFlags.sourceToFlag(cloudSource));
			mi.setAssetSource(cloudSource);
		}

		// Without source_id, the global id is built from file name and size. Without either of
		// those, no global id is set.
		if (cloudSourceId == null) {
			if (name  != null && size != null) { 
				cloudSourceId = MediaIdHelper.buildGpid(name, String.valueOf(size));
			}
		}

		TagLogger.debug("RP-Photo","globalPersistentId : " + cloudSourceId);

		if (cloudSourceId != null) {
			mi.setGlobalPersistentID(cloudSourceId);
		}

		String ownerId = optNonEmptyString(anObj, "media_owner_id");
		if (ownerId != null) {
			mi.setOwnerID(ownerId);
		}

		// The access token and owner id go into the artwork URL only for photos on device type 8.
		// No artwork is set when "type" is missing or is "collection".
		final String authZToken = optNonEmptyString(anObj,"share_link_image_url_access_token");
		if (artwork != null) {
			String strType = optNonEmptyString(anObj,"type");
			TagLogger.info("RP-Photo","strType: "+strType );
			if (strType != null && !strType.equals("collection")) {
				if (CloudMediaParser.deviceTypeOf(device) == 8 && "photo".equalsIgnoreCase(mediaCategory)) {
					mi.setArtworkUrl(CloudArtwork.buildArtworkUrl(anObj, device.getIdentifier(),ownerId,authZToken));
				}
				else {
					mi.setArtworkUrl(CloudArtwork.buildArtworkUrl(anObj, device.getIdentifier(),null,null));
				}

			}
		}

		if (name != null) {
			mi.setFileName(name);
		}

		if (size != null) {
			long theSize = size.longValue();

			mi.setFileSize(theSize);
		}

		// The release date prefers create_date and falls back to add_date, while the insertion
		// date is always add_date. For example, add 2000 and create 1000 give release 1000 and
		// insertion 2000.
		if (addDate != null) {
			Date releaseDate = new Date(addDate.longValue());
			
			Date libraryDate = releaseDate;
			
			if(createDate!= null)
			{
				releaseDate = new Date(createDate.longValue());
			}
			mi.setReleaseDate(releaseDate);
			mi.setLibraryInsertionDate(libraryDate);
		}

		// True when bit 4 (request type 1) is set and bit 1 (request type 0 or media_owner) is
		// clear. It can only be true for device type 8, since only then is defineShareState run.
		boolean isAShare = ((mi.getShareState() & 4) != 0) && ((mi.getShareState() & 1) == 0);
		if ( (modDate != null) && (CloudMediaParser.deviceTypeOf(device) == 8) && !isAShare ) {
			Date modificationDate = new Date(modDate.longValue());
			mi.setLastModificationDate(modificationDate);
		}


		if (accessDate != null) {
			// the access date is only trusted when it differs from both the add and the create date
			boolean validAccessDate = addDate != null && !addDate.equals(accessDate)
					&& createDate != null && !createDate.equals(accessDate);
			if (validAccessDate) {
				if (!isAShare) {
					Date accessTime = new Date(accessDate.longValue());
					mi.setLastPlayedDate(accessTime);
				}
			} else {
				TagLogger.verbose("RP-CloudDevice", " Cloud is sending us wrong playe date, once you do not see this message the workaroud code can be removed. ");
			}
		}


		if ((resumeTime = optLong(anObj, "resume_offset")) != null) {
			// Milliseconds become seconds, and only values above one second count, so 2500 becomes
			// 2.5 and 800 is dropped.
			if (resumeTime.longValue() > 1000L && !isAShare) { 
				mi.setLastPlayedPosition(resumeTime.longValue() / 1000.0);
			}
		} 

		if (runTime != null && runTime.longValue() > 1000L) {
			mi.setPlaybackDuration(runTime.longValue() / 1000.0);
		}
		// Runs on the fully built item, and bit 0x100 is ORed in before the flags are stored.
		if (ScreenshotDetector.isScreenshot(mi)) {
			mediaFlags |= 0x100;
		}
		mi.setFlags(mediaFlags);	    	

		return mi;
	}

	/**
	 * A null id or note is passed through as is. The share date is set only when one was parsed.
	 */
	private static void completeShareEvent(ShareEvent sharing, String id, String note, Date receivedDate, List <ShareParticipant> aList, MediaEntity mi) {
		TagLogger.debug("RP-Social", "completeShareEvent shareEventID : " + id);

		sharing.setEventId(id);
		sharing.setShareNote(note);

		if (receivedDate != null) {
			sharing.setShareDate(receivedDate);
		}

		sharing.setParticipants(aList);
		mi.setConversationEvent(sharing);
	}


	/**
	 * Request type 0 sets bit 1 and type 1 sets bit 4; other values only log. Media whose
	 * "media_owner" is true also gets bit 1, so type 1 with media_owner true gives 5.
	 */
	private static int defineShareState(final int earlySharedState, JSONObject anObj, int requestType, boolean initialLibRetrieval) {
		int sharedState = earlySharedState;

		if (requestType == 0) {
			sharedState |= 1;
		} else if (requestType == 1) {
			sharedState |= 4;
		}else{
			TagLogger.error("RP-CloudLibRefresh", "defineShareState has a wrong request type");
		}


		// media owned by the current user gets the same flag
		if ((sharedState & 1) == 0) {
			Boolean isMediaOwner = optBoolean(anObj, "media_owner");
			if (isMediaOwner != null && isMediaOwner) {
				sharedState |= 1;
			}
		}

		return sharedState;
	}

	/**
	 * Shared-to dates are stored before shared-from dates.
	 */
	private static void applyParticipantDates(MediaItem anItem) {
		applySharedDate(anItem, true);
		applySharedDate(anItem, false);

	}

	/**
	 * A null note leaves the participant unchanged.
	 */
	protected static void setNoteProperty(
			ShareParticipant aShar, String userNote) {
		if (userNote != null) {
			aShar.setValueForProperty(userNote, ShareEvent.shareNote);

		}
	}

	/**
	 * A null viewed value is stored as 0, true as 1.
	 */
	protected static void setFlagProperty(
			ShareParticipant aShar, Boolean viewed) {
		boolean boolViewed = false;
		if (viewed != null) {
			boolViewed = viewed.booleanValue();
		}

		aShar.setValueForProperty((boolViewed) ? 1 : 0, ShareEvent.eventFlags);
	}


	/**
	 * A null id leaves the participant unchanged.
	 */
	protected static void setIdProperty(
			ShareParticipant aShar, String participantID) {
		if (participantID != null) {
			aShar.setValueForProperty(participantID, ShareEvent.eventId);

		}

	}

	// stores the latest participant date on the item
	private static void applySharedDate(MediaItem anItem,
			boolean forSharedTo) {

		// Leading null dates are replaced by the next participant's date, and after that only
		// later dates win, so [null, Mar, Jan, May] gives May. A null or empty list stores null.
		List <ShareParticipant> ps = null;
		if (forSharedTo) {
			ps = anItem.getSharedToParticipants();
		} else {
			ps = anItem.getSharedFromParticipants();
		}
		Date candiDate = null;
		if (ps != null) {

			for (final ShareParticipant p : ps) {
				if (candiDate == null) {
					if (forSharedTo) {
						candiDate = p.getLastSharedToDate();
					} else {
						candiDate = p.getLastSharedFromDate();
					}
					continue;
				}

				Date pDate = null;

				if (forSharedTo) {
					pDate = p.getLastSharedToDate();
				} else {
					pDate = p.getLastSharedFromDate();
				}

				if (pDate != null && candiDate.before(pDate)) {
					candiDate = pDate;
				}
			}

		}
		if (forSharedTo) {
			anItem.setLastItemSharedToDate(candiDate);
		} else {
			anItem.setLastItemSharedFromDate(candiDate);
		}
	}

	//------------------------------------------------- Internal Helper methods for the class
	private static URL buildCloudUrl(String id, String videoType, Device device) {
		URL theUrl = null;

		// the id is encoded for use in the URL path
		String encodedId = UrlEncoder.encode(id);

		switch (device.getType()) {
		case 8:
			theUrl = new URL("cloud", device.getIdentifier(), -1, "/" + videoType + "/" + encodedId, null, null);
			break;
		}

		return theUrl;
	}

	/**
	 * isNull is true both for an absent key and for JSON null. Empty strings are also returned as
	 * null, so callers need only check for null.
	 */
	public static String optNonEmptyString(JSONObject aJsonObj, String aJsonKey)
	{
		String retVal = null;
		if (!aJsonObj.isNull(aJsonKey)) {
			try {
				retVal = aJsonObj.getString(aJsonKey);
			} catch (JSONException je) {
				TagLogger.error(SUBTAG, "JSON exception: " + je.getMessage());
			}
		}
		if ( retVal == null || retVal.length() <= 0) {
			retVal = null;
		}
		return retVal;
	}

	/**
	 * Returns false, never null, when the key is missing or the value fails to parse, so the
	 * callers' null checks never fire.
	 */
	public static Boolean optBoolean(JSONObject aJsonObj, String aJsonKey) {
		Boolean retVal = false;
		if (!aJsonObj.isNull(aJsonKey)) {
			try {
				retVal = aJsonObj.getBoolean(aJsonKey);
			} catch (JSONException je) {
				TagLogger.error(SUBTAG, "JSON exception: " + je.getMessage());
			}
		}
		return retVal;
	}

	/**
	 * Returns null when the key is missing or the value can't be read as an int; the error is
	 * logged.
	 */
	public static Integer optInt(JSONObject aJsonObj, String aJsonKey) {
		Integer retVal = null;
		if (!aJsonObj.isNull(aJsonKey)) {
			try {
				retVal = aJsonObj.getInt(aJsonKey);
			} catch (JSONException je) {
				TagLogger.error(SUBTAG, "JSON exception: " + je.getMessage());
			}
		}
		return retVal;
	}

	/**
	 * Same as optInt but returns a Long, which date and size fields rely on.
	 */
	public static Long optLong(JSONObject aJsonObj, String aJsonKey) {
		Long retVal = null;
		if (!aJsonObj.isNull(aJsonKey)) {
			try {
				retVal = aJsonObj.getLong(aJsonKey);
			} catch (JSONException je) {
				TagLogger.error(SUBTAG, "JSON exception: " + je.getMessage());
			}
		}
		return retVal;
	}

	/**
	 * Never returns null. A missing key or any error while reading gives an empty list, and an
	 * error discards elements already read.
	 */
	public static ArrayList<String> optStringList(JSONObject aJsonObj, String aJsonKey) {
		ArrayList<String> retVal = new ArrayList<String>();
		if (!aJsonObj.isNull(aJsonKey)) {
			try {
				JSONArray array = aJsonObj.getJSONArray(aJsonKey);
				final int len = array.length();
				retVal = new ArrayList<String>(len);
				for (int i = 0; i < len; i++) {
					retVal.add(array.getString(i));
				}
			} catch (Exception ex) {
				retVal = new ArrayList<String>();
			}
		}
		return retVal;
	}

	/**
	 * Returns null for a missing key or a non-array value, with no logging.
	 */
	public static JSONArray optJSONArray(JSONObject aJsonObj, String aJsonKey) {
		JSONArray retVal = null;
		if (!aJsonObj.isNull(aJsonKey)) {
			try {
				retVal = aJsonObj.getJSONArray(aJsonKey);
			} catch (Exception ex) {
			}
		}
		return retVal;
	}

	/**
	 * Returns null for a missing key or a non-object value, with no logging.
	 */
	public static JSONObject optJSONObject(JSONObject aJsonObj, String aJsonKey) {
		JSONObject retVal = null;
		if (!aJsonObj.isNull(aJsonKey)) {
			try {
				retVal = aJsonObj.getJSONObject(aJsonKey);
			} catch (Exception ex) {
			}
		}
		return retVal;
	}
	public int getDeviceType() {
		return deviceTypeOf(this.cloudDevice);
	}
	/**
	 * Throws NullPointerException for a null device, since it is dereferenced directly.
	 */
	public static int deviceTypeOf(CloudDevice device) {
		return device.getType();
	}

	/**
	 * Maps each known code to a bit value, so "FB" gives 4 and "VV" gives 256. Matching is
	 * case-sensitive, and null, empty or unknown codes give 0.
	 */
	public static int toShareCode(String code) { 
		int retVal = 0;
		if (IMPUtil.isNonEmpty(code)) {
			switch(code) {
			case "RPC":
				retVal = 2;
				break;
			case "FB":
				retVal = 4;
				break;
			case "KDDI":
				retVal = 8;
				break;
			case "GG":
				retVal = 32;
				break;
			case "TWITTER":
				retVal = 16;
				break;
			case "VV":
				retVal = 256;
				break;
			case "DBX":
				retVal = 64;
				break;
			default:
				retVal = 0;
				break;
			}
		}

		return retVal;
	}
}
