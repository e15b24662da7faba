/*
 * Media container such as an artist, album, directory or playlist, carrying a type code and child
 * count on top of the shared metadata; its duration is always zero.
 */
package com.syriren.philips.airstack;

public class AirMediaContainerObject extends AirMediaObject {
	public final static int TYPE_UNKNOWN = 0;
	public final static int TYPE_ARTIST = 1;
	public final static int TYPE_MUSIC_ALBUM = 2;
	public final static int TYPE_DIRECTORY = 3;
	public final static int TYPE_PLAYLIST = 4;

	/**
	 * Valid codes run from 0 to types.length - 1, so the bounds check in setType follows the
	 * length of this array.
	 */
	private final static int[] types = { TYPE_UNKNOWN, TYPE_ARTIST,
			TYPE_MUSIC_ALBUM, TYPE_DIRECTORY, TYPE_PLAYLIST };
	private int mNumOfChildren = 0;
	private int mType = TYPE_UNKNOWN;

	public AirMediaContainerObject(String id, String title, String artist,
			String album, String genre, String albumArt, int type,
			int numOfChildren) {

		super(id, title, artist, album, genre, albumArt, 0);
		setType(type);

		mNumOfChildren = numOfChildren;
	}

	/**
	 * A private method to store the type of metadata we're certain about.
	 * 
	 * @param type
	 * @return
	 */
	private boolean setType(int type) {
		boolean ret = false;
		// Out-of-range codes leave mType at TYPE_UNKNOWN: a type of 7 is rejected because
		// types.length is 5, while 4 is stored as a playlist.
		if (type < TYPE_UNKNOWN || type >= types.length)
			ret = false;
		else {
			ret = true;
			mType = type;
		}

		return ret;
	}

	public int getType() {
		return mType;
	}

	public int getNumberOfChildren() {
		return mNumOfChildren;
	}

	// TODO: Refactor these with their own classes
	public boolean isUnknown() {
		return mType == TYPE_UNKNOWN;
	}

	public boolean isArtist() {
		return mType == TYPE_ARTIST;
	}

	public boolean isAlbum() {
		return mType == TYPE_MUSIC_ALBUM;
	}

	public boolean isDirectory() {
		return mType == TYPE_DIRECTORY;
	}

	public boolean isPlaylist() {
		return mType == TYPE_PLAYLIST;
	}
}
