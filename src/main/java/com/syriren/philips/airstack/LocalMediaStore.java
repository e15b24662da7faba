/*
 * Runs one content-resolver query, described by a LocalMediaStoreQuery, when constructed and keeps
 * the resulting cursor as shared state for later lookups by row position. createLocalMediaObject
 * moves that cursor to a row, reads path, title, artist, album, duration and an album art URI, and
 * passes them to the AirDMR to build a playable object. getNumLocalTracks reports the row count,
 * and close releases the cursor. After close, or after a failed query at construction, the count
 * is 0 and createLocalMediaObject returns null.
 */
package com.syriren.philips.airstack;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.syriren.philips.airupnp.R;

public class LocalMediaStore {
	//------------------
	// PRIVATE VARIABLES
	//------------------
	//member
	private AirDMR mDMR = null;
	/**
	 * Null when the query failed or after close; every public method checks it before use.
	 */
	private Cursor mCursor = null;
	private LocalMediaStoreQuery mQuery = null;

	//------------------
	// PUBLIC INTERFACE
	//------------------
	//constructor
	public LocalMediaStore( AirDMR dmr, LocalMediaStoreQuery q) {
		mDMR = dmr;
		mQuery = q;
		// Must come after the two assignments above, because the query reads mQuery; mDMR is
		// checked only later, when an object is created.
		mCursor = getLocalTrackCursor();
	}
	
	//methods
	public AirMediaPlayableObject createLocalMediaObject( int inPosition) {
		// Each getter below moves the shared cursor to inPosition on its own. A position outside
		// 0..count-1 gives null strings and a duration of 0 rather than an error.
		AirMediaPlayableObject ret = null;
		if (mDMR != null && mCursor != null) {
			String filePath = getFilePath(mCursor, inPosition);
			String title = getTitle(mCursor, inPosition);
			String artist = getArtist(mCursor, inPosition);
			String album = getAlbum(mCursor, inPosition);
			// No genre column is read, so genre is always passed as null.
			String genre = null;
			long duration = getDuration(mCursor, inPosition);
			// The album key from the track row feeds a second query against the albums table; a
			// null result from it enables the podcast fallback below.
			String albumArtUri = getTrackAlbumArtUri(getAlbumKey(mCursor, inPosition));

            // For podcasts without album art, fall back to the
            // album art content uri built from the album id.
            if(albumArtUri == null && mQuery.isPodcastType()) {
                // Only for podcast queries: builds an art URI from the row's id value and uses it
                // without checking that the store has such art.
                String albumID = getAlbumID(mCursor, inPosition);
                Uri artworkUri = getContentUri(albumID);
                if (artworkUri != null)
                    albumArtUri = artworkUri.toString();
            }

            ret = mDMR.createPlayableObjectFromLocalFile(filePath, title, artist, album, genre, albumArtUri, duration);
		}
		return ret;
	}
	
	public int getNumLocalTracks() {
		int ret = 0;
		if (mCursor != null)
			ret = mCursor.getCount();
		return ret;
	}
		
	public void close() {
		if (null != mCursor) {
			mCursor.close();
			mCursor = null;
		}
	}

	//--------------------------
	// PRIVATE INTERFACE
	//--------------------------
	private Cursor getLocalTrackCursor() {
		// Returns null when there is no query, no resolver, the query throws, or the provider
		// returns no cursor; callers then see zero tracks.
		Cursor ret = null;
		if (mQuery == null)
			return ret;
		Uri dbUri = mQuery.getDBUri();
		String[] proj = mQuery.getProj();
		String clause = mQuery.getClause();
		String[] args = mQuery.getArgs(); 
		String sort = mQuery.getSort();
		try {
			// The outer catch covers failures in reaching the service or its resolver; failures of
			// the query itself are logged by the inner catch instead.
			ContentResolver resolver = AirService.instance().getContentResolver();
			if (resolver != null) {
				try {
					ret = resolver.query(dbUri, proj, clause, args, sort);
					if (ret == null)
						ALog.e("MediaStore", "getLocalTrackCursor cursor is null");
				} catch (Exception e) {
					ALog.e("MediaStore", "getLocalTrackCursor exception: " + e.getMessage());
				}
			} else
				ALog.e("MediaStore","getLocalTrackCursor has null resolver");
		} catch (Exception e) {
			if (ret != null) {
				ret.close();
				ret = null;
			}
		}
		return ret;
	}

	/**
	 * Looks up the ALBUM_ART column for one album key and uses only the first matching row. No
	 * row, a null value or any exception gives null, and the cursor is closed in finally in every
	 * case.
	 */
	private String getTrackAlbumArtUri(String albumKey) {
		String ret = null;
		Uri dbUri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
        String[] proj = new String[] {MediaStore.Audio.Albums.ALBUM_ART};
        String clause = MediaStore.Audio.Albums.ALBUM_KEY+" = ?";
        String[] args = new String[] {albumKey};
        String sort = null;
		
		Cursor c = null;
        try {
        	ContentResolver resolver = AirService.instance().getContentResolver();
			c = resolver.query(dbUri, proj, clause, args, sort);
	        if (c != null && c.getCount() > 0) {
	        	c.moveToFirst();
	        	String aaUri = null;
	        	try {
	        		aaUri = c.getString(c.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART));
	        	} catch (Exception e) {
	      		  ALog.d("MediaStore", "Exception caught fetching album art uri: " + e);	        		
	        	}
	        	if (aaUri == null) 
	          		  ALog.d("MediaStore", "AlbumArt is null");	        		
	        	else
	        		ret = aaUri;
	        }
		} catch (Exception e) {
		} finally {
			if (c != null)
				c.close();
		}
        return ret;
	}
	
    private String getAlbumID(Cursor c, int pos) {
        return getString(c, pos, MediaStore.Audio.Albums._ID);
    }

	private String getAlbumKey(Cursor c, int pos) {
        return getString(c, pos, MediaStore.Audio.Media.ALBUM_KEY);
    }

    private String getTitle(Cursor c, int pos) {
        String value = getString(c, pos, MediaStore.Audio.Media.TITLE);
        // A null value, or MediaStore's unknown marker matched ignoring case, is replaced by the
        // app's localized placeholder; getArtist and getAlbum follow the same rule.
        if (value == null || value.equalsIgnoreCase(MediaStore.UNKNOWN_STRING)) {
        	value = AirService.instance().getResources().getString(R.string.unknow_metadata);
        }
        return value;
    }

    private String getArtist(Cursor c, int pos) {
        String value = getString(c, pos, MediaStore.Audio.Media.ARTIST);
        if (value == null || value.equalsIgnoreCase(MediaStore.UNKNOWN_STRING)) {
        	value = AirService.instance().getResources().getString(R.string.unknow_metadata);
        }
        return value;
    }
    
    private String getAlbum(Cursor c, int pos) {
        String value = getString(c, pos, MediaStore.Audio.Media.ALBUM);
        if (value == null || value.equalsIgnoreCase(MediaStore.UNKNOWN_STRING)) {
        	value = AirService.instance().getResources().getString(R.string.unknow_metadata);
        }
        return value;
    }

    private String getFilePath(Cursor c, int pos) {
        return getString(c, pos, MediaStore.Audio.Media.DATA);
    }

    private long getDuration(Cursor c, int pos) {
        return getLong(c, pos, MediaStore.Audio.Media.DURATION);
    }

    /**
     * Access a long column from a cursor.
     */
    private long getLong(Cursor c, int pos, String columnName) {
    	long ret = 0;
        // Returns 0 when the cursor is null, the position is out of range or the column is absent
        // from the projection; a successful moveToPosition also leaves the shared cursor on that
        // row.
        if (c != null && c.moveToPosition(pos)) {
            int colIdx = c.getColumnIndex(columnName);
            if (colIdx >= 0) {
	            try {
	                ret = c.getLong(colIdx);
	            } catch (Exception e) {
	                // Ignore blank field 
	                e.printStackTrace();
	            }
            }
        }
        return ret;
    }

    /**
     * Access a String column from a cursor.
     */
    private String getString(Cursor c, int pos, String columnName) {
    	String ret = null;
        // Follows the same rules as getLong, but its fallback is null.
        if (c != null && c.moveToPosition(pos)) {
            int colIdx = c.getColumnIndex(columnName);
            if (colIdx >= 0) {
	            try {
	            	ret = c.getString(colIdx);
	            } catch (Exception e) {
	                // Ignore blank field 
	                e.printStackTrace();
	            }
            }
        }
        return ret;
    }
    
    private Uri getContentUri(String albumID) {
    	// Inserts albumID into the path as plain text, without encoding.
    	return Uri.parse("content://media/external/audio/media/" + albumID +"/albumart");
    }

}
