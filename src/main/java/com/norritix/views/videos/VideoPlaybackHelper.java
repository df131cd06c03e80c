package com.norritix.views.videos;

import com.norritix.NorriTixActivity;

import java.util.Random;

/**
 * Static play position over the video list of NorriTixActivity.singletone.
 */
public class VideoPlaybackHelper {

	/**
	 * -1 means nothing selected yet; next() then moves to 0 when the list is not empty.
	 */
	public static int current = -1;
	public static String currentUri = "";

	private static Random rnd = new Random();

	
	/**
	* Move to the next video.
	* @return true if a next video was selected
	*/
	public static boolean next() {
		boolean moved_next = false;

		if( isShuffle()==true ) {
			random();
			moved_next = true;
		}
		else {
			if( current < NorriTixActivity.singletone.getVideoListCount() - 1 ) {
				current++;
				moved_next = true;
			}
			else if( (current == NorriTixActivity.singletone.getVideoListCount() - 1) && (isRepeat()==true) ) {
				current = 0;
				moved_next = true;
			}
		}

		return moved_next;
	}
	public static void prev() {
		if (isShuffle()==true)
			random();
		else
			if( current > 0 )
			current--;
	}
	/**
	 * Ignores shuffle and repeat; false on the last item.
	 */
	public static boolean canMoveNext() {
		return (current < NorriTixActivity.singletone.getVideoListCount() - 1);
	}
	/**
	* Move to a random video in the play list.
	*/
	public static void random() {
		// With two or more videos this rerolls until it differs from current; with one it stays.
		// An empty list makes nextInt throw.
		int ind = rnd.nextInt(NorriTixActivity.singletone.getVideoListCount());
		while( (ind == current) && (NorriTixActivity.singletone.getVideoListCount() > 1) )
			ind = rnd.nextInt(NorriTixActivity.singletone.getVideoListCount());
		current = ind;
	}

	/**
	* @return whether the player is in shuffle mode.
	*/
	public static boolean isShuffle() {
		return false;
	}

	/**
	* @return whether the player is in repeat mode.
	*/
	public static boolean isRepeat() {
		return false;
	}

	/**
	* Toggle shuffle mode for the video list.
	*/
	public static void changeShuffle() {
		NorriTixActivity.singletone.editor.putBoolean("video_shuffle", !VideoPlaybackHelper.isShuffle());
		NorriTixActivity.singletone.editor.commit();
	}

	/**
	* Toggle repeat mode for the video list.
	*/
	public static void changeRepeat() {
		NorriTixActivity.singletone.editor.putBoolean("video_repeat",!VideoPlaybackHelper.isRepeat());
		NorriTixActivity.singletone.editor.commit();
	}
}
