package com.syriren.philips.airstack;

/**
 * Represents a media track that can be played, skipped and have appropriate
 * metadata and so forth.
 */
public class AirMediaPlayableObject extends AirMediaObject {
	public final static String UNKNOWN_METADATA = "Unknown";

	// The current display position and duration
	// for fast access, without actually tagging the media.
	protected String mCurrentDisplayPosition = null;
	protected String mCurrentDisplayDuration = null;
	protected long mCurrentPosition = 0;
	protected long mCurrentDuration = 0;

	protected boolean mCanSeek = false;

	public AirMediaPlayableObject(String identifier, String title,
			String artist, String album, String genre, String albumArtURL,
			long duration) {
		super(identifier, title, artist, album, genre, albumArtURL, duration);
	}

	public long getPosition() {
		return mCurrentPosition;
	}

	public String getDisplayPosition() {
		return mCurrentDisplayPosition;
	}

	/**
	 * Overrides the base getter. It returns the duration from the last setTrackTiming call, not
	 * the one passed to the constructor, so it reads 0 until timing is set.
	 */
	public long getDuration() {
		return mCurrentDuration;
	}

	public String getDisplayDuration() {
		return mCurrentDisplayDuration;
	}

	// TODO: Seek message
	// TODO: Get Timing message

	/*
	 * Stores the timing strings and their numeric values; a known duration
	 * makes the track seekable.
	 */
	public void setTrackTiming(String currentPosition, String currentDuration) {
		mCurrentPosition = toInt(currentPosition);
		mCurrentDuration = toInt(currentDuration);
		mCurrentDisplayPosition = trimHourIfRedundant(currentPosition);
		mCurrentDisplayDuration = trimHourIfRedundant(currentDuration);

		// mCanSeek is only ever set to true here. A later call with a zero duration leaves it
		// true.
		if (mCurrentDuration > 0)
			mCanSeek = true;
	}
	
	private String trimHourIfRedundant(String input) {
		return input;
	}
	
	private int toInt(String positionString) {
		return 0;
	}
}
