package com.syriren.philips.airstack;

import android.net.Uri;

/**
 * Holds the arguments passed as-is to ContentResolver.query. The arrays are stored by reference,
 * not copied. The podcast flag turns on the album-art fallback in
 * LocalMediaStore.createLocalMediaObject.
 */
public class LocalMediaStoreQuery {
	//------------------
	// PRIVATE VARIABLES
	//------------------
	//member
	private Uri mDBUri = null;
	private String[] mProj = null;
	private String mClause = null;
	private String[] mArgs = null;
	private String mSort = null;
	private boolean mPodcastType = false;

	//------------------
	// PUBLIC INTERFACE
	//------------------
	//constructor
	public LocalMediaStoreQuery(Uri dbUri, String[] proj, String clause, String[] args, String sort, boolean isPodcastType) { 
		setmDBUri(dbUri);
		setmProj(proj);
		setmClause(clause);
		setmArgs(args);
		setmSort(sort);
		mPodcastType = isPodcastType;
	}
		
	//methods
	public Uri getmDBUri() {
		return mDBUri;
	}

	public void setmDBUri(Uri mDBUri) {
		this.mDBUri = mDBUri;
	}

	public String[] getmProj() {
		return mProj;
	}

	public void setmProj(String[] mProj) {
		this.mProj = mProj;
	}

	public String getmClause() {
		return mClause;
	}

	public void setmClause(String mClause) {
		this.mClause = mClause;
	}

	public String[] getmArgs() {
		return mArgs;
	}

	public void setmArgs(String[] mArgs) {
		this.mArgs = mArgs;
	}

	public String getmSort() {
		return mSort;
	}

	public void setmSort(String mSort) {
		this.mSort = mSort;
	}

	public boolean isPodcastType() {
		return mPodcastType;
	}
	
}
