/*
 * Translates strings from cloud data into integer flags and codes for media type, source, share
 * channel, participant type and participant status. Each method lower-cases its input, compares it
 * against fixed names and returns a default for null, empty or unknown input.
 * participantTypeToFlag defers to shareChannelToFlag when no participant id is given.
 */
package com.altarel.IMP.device.cloud;

import com.altarel.util.IMPUtil;
import com.altarel.util.TagLogger;

public final class CloudTypeFlags {

	private static boolean initialized = false;

	/**
	 * Null, empty, unknown and "video" all give 32768, so video cannot be told apart from unknown
	 * input.
	 */
	public static int mediaTypeToFlag(String mediaType) {
		if (mediaType == null || mediaType.isEmpty()) {
			return 32768;
		}
		
		int flag = 32768;
		mediaType = mediaType.toLowerCase();
		
		if (mediaType.equals("video")) { 
			flag = 32768;
		} 
		else if (mediaType.equals("audio")) {
			flag = 1;
		} 
		else if (mediaType.equals("photo")) {
			flag = 65536;
		} 
		
		return flag;
	}
	
	/**
	 * Null, empty and unknown sources give 0.
	 */
	public static int sourceToFlag(String sourceTypeStr) {
		int flag = 0;

		if (sourceTypeStr != null && sourceTypeStr.length() > 0) {
			sourceTypeStr = sourceTypeStr.toLowerCase();

			if (sourceTypeStr.equals("facebook")) {
				flag = 2;
			} 
			else if (sourceTypeStr.equals("ioscam") || sourceTypeStr.equals("ios_camera") || sourceTypeStr.equals("android_camera") || sourceTypeStr.equals("camera_roll")) {
				flag = 16;
			} 
			else if (sourceTypeStr.startsWith("realtimes") || sourceTypeStr.startsWith("real_times")) {
				flag = 256;
			} 
			else if (sourceTypeStr.equals("facebook_liked")) {
				flag = 32;
			} 
			else if (sourceTypeStr.equals("facebook_shared")) {
				flag = 64;
			} 
			else {
				flag = 0;
			}
		}

		return flag;
	}
	
	/**
	 * Null, empty and unrecognised channel names give 2.
	 */
	public static int shareChannelToFlag(String typeStr) {
		int flag = 2;

		if (typeStr != null && !typeStr.isEmpty()) {
			typeStr = typeStr.toLowerCase();

			if (typeStr.equals("rpcloud")) {
				flag = 8;
			} 
			else if (typeStr.equals("email")) {
				flag = 4;
			} 
			else if (typeStr.equals("facebook")) {
				flag = 16;
			} 
			else if (typeStr.equals("public")) {
				flag = 64;
			} 
			else if (typeStr.equals("sms")) {
				flag = 128;
			} 
			else if (typeStr.equals("phone")) {
				flag = 512;
			}
		}

		return flag;
	}
	
	/**
	 * With a non-empty participant id, only email, phone and rpcloud map, and anything else keeps
	 * 2 and is logged. Without an id, the share channel mapping applies, so "email" gives 1024
	 * with an id but 4 without.
	 */
	public static int participantTypeToFlag(String typeString, String participantID)
	{
		int flag = 2;

		if(typeString != null && !typeString.isEmpty()) {
			
			typeString = typeString.toLowerCase();
			
			if(IMPUtil.isNonEmpty(participantID)) {
				//PID 
				if (typeString.equals("email")) {
					flag = 1024;
				} 
				else if (typeString.equals("phone")) {
					flag = 512;
				} 
				else if (typeString.equals("rpcloud")) {
					flag = 8;
				} 
				else {
					TagLogger.error("RP-CloudLibRefresh", "convertShareParticipantIDType unknown type : " + flag);
				}
			} else {
				//CID 
				flag = shareChannelToFlag(typeString);
			} 
		}

		return flag;
	}
	
	/**
	 * Null, empty or unknown status gives 1.
	 */
	public static int participantStatusToCode(String statusString) {
		int state = 1;

		if(statusString != null && !statusString.isEmpty()) {
			statusString = statusString.toLowerCase();
			if (statusString.equals("active")) {
				state = 2;
			} 
			else if (statusString.equals("deleted")) {
				state = 3;
			} 
			else if (statusString.equals("blocked")) {
				state = 4;
			}
		}

		return state;
	}
}
