/*
 * Holds the arguments for one ContentResolver.query call (URI, projection, selection, selection
 * args and sort order) plus a flag marking podcast queries. LocalMediaStore reads the five query
 * values once when it is built, so setters called afterwards do not change an existing cursor. The
 * podcast flag, by contrast, is read on every object creation.
 */
package com.syriren.philips.airstack;

import android.net.Uri;

public class LocalMediaStoreQuery {
	//------------------
	// PRIVATE VARIABLES
	//------------------
	//member
	private Uri mDBUri = null;
	/**
	 * Arrays are stored by reference, not copied.
	 */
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
		setDBUri(dbUri);
		setProj(proj);
		setClause(clause);
		setArgs(args);
		setSort(sort);
		mPodcastType = isPodcastType;
	}
		
	//methods
	public Uri getDBUri() {
		return mDBUri;
	}

	public void setDBUri(Uri dbUri) {
		mDBUri = dbUri;
	}

	public String[] getProj() {
		return mProj;
	}

	public void setProj(String[] proj) {
		mProj = proj;
	}

	public String getClause() {
		return mClause;
	}

	public void setClause(String clause) {
		mClause = clause;
	}

	public String[] getArgs() {
		return mArgs;
	}

	public void setArgs(String[] args) {
		mArgs = args;
	}

	public String getSort() {
		return mSort;
	}

	public void setSort(String sort) {
		mSort = sort;
	}

	public boolean isPodcastType() {
		return mPodcastType;
	}
	
}
