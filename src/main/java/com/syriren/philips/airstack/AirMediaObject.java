/*
 * Common metadata for media items (identifier, title, artist, album, genre, album art URL and
 * duration), all set by the constructor and mostly changeable through setters. Identity rests on
 * the identifier, which drives both equals and hashCode.
 */
package com.syriren.philips.airstack;

public abstract class AirMediaObject {
	protected String mIdentifier = null;
	protected String mTitle = null;
	protected String mArtist = null;
	protected String mAlbum = null;
	protected String mGenre = null;
	protected String mAlbumArtURL = null;
	/**
	 * Holds the duration given to the constructor or setDuration; this class imposes no unit or
	 * range on it.
	 */
	protected long mDuration;

	public AirMediaObject(String id, String title, String artist, String album,
			String genre, String albumArt, long duration) {
		mIdentifier = id;
		mTitle = title;
		mArtist = artist;
		mAlbum = album;
		mGenre = genre;

		mAlbumArtURL = albumArt;
		mDuration = duration;
	}

	public String getIdentifier() {
		return mIdentifier;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getArtist() {
		return mArtist;
	}

	public void setArtist(String artist) {
		mArtist = artist;
	}

	public String getAlbum() {
		return mAlbum;
	}

	public void setAlbum(String album) {
		mAlbum = album;
	}

	public String getGenre() {
		return mGenre;
	}

	public void setGenre(String genre) {
		mGenre = genre;
	}

	public String getAlbumArtURL() {
		return mAlbumArtURL;
	}

	public long getDuration() {
		return mDuration;
	}

	public void setDuration(long duration) {
		mDuration = duration;
	}

	public void setIdentifier(String id) {
		mIdentifier = id;
	}

	/**
	 * Equality is by identifier, against any AirMediaObject, container or playable. Any other
	 * object compares unequal.
	 */
	@Override
	public boolean equals(Object object) {
		if (object != null)
			if (object instanceof AirMediaObject) {
				AirMediaObject otherObject = (AirMediaObject) object;
				if (otherObject.getIdentifier().equals(getIdentifier()))
					return true;
			}

		return false;
	}

	@Override
	public int hashCode() {
		// A null identifier hashes to 0; objects with equal identifiers share a hash, keeping
		// hash-based collections consistent with equals.
		return getIdentifier() != null ? getIdentifier().hashCode() : 0;
	}

	/**
	 * This is for retrieving larger text than the index is supposed to provide
	 * 
	 * @param context
	 * @return
	 */
	public String getMetadataString(Object context) {
		// The base class has no extended metadata and returns null, so callers must handle null.
		return null;
	}

	public String getMetadataURL(Object context) {
		// Likewise returns null here, meaning the base class offers no metadata URL.
		return null;
	}
}
