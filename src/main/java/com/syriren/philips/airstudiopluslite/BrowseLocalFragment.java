package com.syriren.philips.airstudiopluslite;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.syriren.philips.airstack.ALog;
import com.syriren.philips.airstack.AirDMR;
import com.syriren.philips.airstack.AirIntents;
import com.syriren.philips.airstack.AirMediaObject;
import com.syriren.philips.airstack.AirMediaPlayableObject;
import com.syriren.philips.airstack.LocalMediaStoreQuery;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;

/**
 * 
 * This Fragment manages browsing the Local Media in Air Studio+.
 * 
 */
public class BrowseLocalFragment extends SherlockListFragment {

	// Fragment view constants 
	private static final String FRAGMENT_TYPE_KEY		= "com.syriren.philips.airstudio.fragmenttypekey";
	
	public static final int TYPE_HOME				= 0;
	public static final int TYPE_PLAYLIST			= 1;
	public static final int TYPE_ARTIST				= 2;
	public static final int TYPE_ALBUM				= 3;
	public static final int TYPE_TRACK				= 4;
	public static final int TYPE_GENRE				= 5;
	public static final int TYPE_PODCAST			= 6;
	public static final int TYPE_BY_FOLDER			= 7;
	
	/**
	 * Stays -1 when there are no arguments. populateListView then falls back to home, while a
	 * click only logs an error.
	 */
	private int 	mCurrentType 		= -1;		// Current fragment type (home,artists etc) 
	private int		mListPosition		= 0;		// Cached first visible position of ListView
	/**
	 * Set in onListItemClick and never cleared in this class. Once true, onResume no longer
	 * re-queries and the existing adapter is kept when returning to this fragment.
	 */
	private boolean navigateBack		= false;	// Set to True once a child fragment has been opened from this one
	/**
	 * Starts true so the first non-empty cursor flips it and rebuilds the menu. For cursor-backed
	 * lists it decides whether Add All is offered.
	 */
	private boolean noContentFound		= true;

	// Browse Local arguments
	private static final String PLAYLIST_ID			= "com.syriren.philips.airstudio.playlistid";
	private static final String PLAYLIST_NAME		= "com.syriren.philips.airstudio.playlistname";
	private static final String ARTIST_KEY			= "com.syriren.philips.airstudio.artistkey";
	private static final String ARTIST_NAME			= "com.syriren.philips.airstudio.artistname";
	private static final String ALBUM_KEY			= "com.syriren.philips.airstudio.albumkey";
	private static final String ALBUM_NAME			= "com.syriren.philips.airstudio.albumname";
	private static final String GENRE_ID			= "com.syriren.philips.airstudio.genreid";
	private static final String GENRE_NAME			= "com.syriren.philips.airstudio.genrename";
	private static final String FOLDER_NAME			= "com.syriren.philips.airstudio.foldername";
	
	private static final String BYFOLDER_FOLDER_KEY	= "com.syriren.philips.airstudio.byfolder_folderkey";
	
	/**
	 * homeTypes, homeNames and homeImages are parallel: index i describes the home row at position
	 * i, so all three must keep the same length and order. Example: tapping the third row (pos 2)
	 * opens TYPE_ALBUM.
	 */
	private static final int[] homeTypes			= {TYPE_PLAYLIST, TYPE_ARTIST, TYPE_ALBUM, TYPE_TRACK, TYPE_GENRE, TYPE_PODCAST, TYPE_BY_FOLDER};
	private static final int[] homeNames 			= {R.string.listitem_browse_playlist, R.string.listitem_browse_artist,  R.string.listitem_browse_album,
		 												R.string.listitem_browse_track, R.string.listitem_browse_genre, R.string.listitem_browse_podcast, R.string.listitem_browse_by_folder};
	private static final int[] homeImages			= {R.drawable.listitem_content_playlists, R.drawable.listitem_content_artists, R.drawable.listitem_content_albums,
		 												R.drawable.listitem_content_songs, R.drawable.listitem_content_genres, R.drawable.listitem_content_podcasts, R.drawable.listitem_content_genres};
	
	private BrowseCursorAdapter		mCursAdap;			// the adapter used to populate the list	
	/**
	 * In track mode this is the same cursor the adapter shows.
	 */
	private Cursor					mTrackCursor	=	null;
	private String					mCurrentFolder = null;	// Folder Path
	/**
	 * Each map holds one entry under the key "file". The same list object backs mByFolderAdapter,
	 * so clearing or refilling it changes the adapter's data, and list positions index straight
	 * into it.
	 */
	private List<Map<String, File>> mFiles = new ArrayList<Map<String, File>>();// List of Music folders and files
	BrowseByFolderListAdapter 		mByFolderAdapter =	null;		

	// DMR variables
	private AirDMR			mDMR;			// last valid DMR
	private DMRChangeReceiver 		mChangeReceiver;	// receiver to listen for changes to the current DMR
	private AirDMRReceiver 			mDMRReceiver;		// receiver to listen broadcasts of the current DMR
	
	/**
	 * Create a new instance of BrowseLocalFragment of the type provided
	 * and set it up with the args provided.
	 * @param type see TYPE_... final ints
	 * @param args to be put to the newly created Fragment if present
	 * @return new instance of BrowseLocalFragment
	 */
	public static BrowseLocalFragment newInstance(int type, Bundle args) {
        BrowseLocalFragment f = new BrowseLocalFragment();

        // When a bundle is given, the type key is written into the caller's own bundle.
        if ( args == null ) args = new Bundle();
        args.putInt(FRAGMENT_TYPE_KEY, type);	
        f.setArguments(args);
        return f;
    }
	
	/**
	 * Called when the Fragment is (re-)created. Reads the fragment type from the arguments.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// retrieve setup info
		if ( getArguments() != null) {
			// A missing key means TYPE_HOME.
			mCurrentType = getArguments().getInt(FRAGMENT_TYPE_KEY, TYPE_HOME);
		}
		
		// For Home on older Android versions show the "Browse By Folder" help dialog
		if ( (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) && (mCurrentType == TYPE_HOME) && getActivity() != null) {
			AirInformUserPrompt prompt = new AirInformUserPrompt(getActivity(), AirInformUserPrompt.SHOW_BYFOLDER_HELP, 
					getActivity().getResources().getString(R.string.unsupportedAudioFormats_browseByFolderHelp_title), 
					getActivity().getResources().getString(R.string.unsupportedAudioFormats_browseByFolderHelp_text),
					getActivity().getResources().getString(R.string.gen_txt_ok), 3);
			prompt.show();
		}
	}
	
	/**
	 * Called to do initial creation of the Fragment's UI. This is optional but hand a view that can
	 * be attached to an Activity. 
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// false because the fragment manager attaches the view itself.
		return inflater.inflate(R.layout.fragment_browselocal, container, false);
	}
	
	/**
	 * Called when onCreateView(...) has returned and the Activity that this Fragment
     * descends from's onCreate(...) has been completed.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// get the list and focus delegation if possible
		ListView list = getListView();
		if ( list != null ) {
			// Rows contain an ImageButton, and a focusable child would take the row click.
			// formatButton also makes each button non-focusable.
			list.setItemsCanFocus(false);
		}
	}
	
	/**
	 * Called when this Fragment is actually visible to the user.
	 * 
	 * This is where the Fragment's UI content is set as well as DMR related receivers setup.
	 */
	@Override
	public void onResume() {
		// The DMR is refreshed before the list is filled because row binding reads mDMR for queue
		// state. The menu is rebuilt after filling because Add All depends on the result.
		super.onResume();
		
		// initialise broadcast receiver to listen out for a different DMR being set as the current device
		initialiseDMRChangeReceiver();
		
		// detect if current DMR has changed
		updateCurrentDMR();
		
		populateListView();
		
		// create / re-create the options menu to enable "Add all" button where we are listing tracks
		updateOptionsMenu();
		
		// scroll to where we were in the list before
		if ( getListView() != null ) {
			// Restores the position saved in onPause.
			getListView().setSelection(mListPosition);
		}
		
		// update title
		Activity parent = getActivity();
		if ( parent != null) {
			parent.setTitle(R.string.source_local);
		}
		
		// update DMR icon in ActionBar
		VersionHelper.refreshActionBarMenu((SherlockFragmentActivity) getActivity());


	}
	
	/**
	 * Called when this Fragment needs to be hidden from the user.
	 */
	@Override
	public void onPause() {
		super.onPause();
		Activity parent = getActivity();
		if ( parent != null) {
			// unregister the receiver listening to DMR changes
			if ( mChangeReceiver != null ) {
				// Both receivers are registered anew on each resume, so they are unregistered on
				// each pause. Nulling them keeps listenToCurrentDMRBroadcasts from unregistering
				// the same receiver twice.
				parent.unregisterReceiver(mChangeReceiver);
				mChangeReceiver = null;
			}
			
			// unregister the receiver listening to DMR broadcasts
			if ( mDMRReceiver != null ) {
				parent.unregisterReceiver(mDMRReceiver);
				mDMRReceiver = null;
			}
		}
		
		// record current scroll position
		if ( getListView() != null) {
			mListPosition = getListView().getFirstVisiblePosition();
		}
		
		// stop the spinning loader on the ActionBar
		getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
	}

	@Override
	public void onDestroy() {
		
		// close cursor adapter cursor
		if ( mCursAdap != null ) {
			// In track mode the adapter's cursor and mTrackCursor are the same object.
			mCursAdap.close();
		}
		
		// close track cursor
		if (mTrackCursor != null) {
			mTrackCursor.close();
			mTrackCursor = null;
		}
		
		super.onDestroy();	
	}
	
	/*
	 * Used to setup the Options Menu. In use currently to add Add All Button to ActionBar
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {		
		
		// only add the all button to tracks, podcast or by folder fragments
		if  (	mCurrentType == TYPE_TRACK ||
				mCurrentType == TYPE_PODCAST ||
				mCurrentType == TYPE_BY_FOLDER
		) {
			// if currently adding to queue display spinning loader instead
			if ( (mDMR != null) && (mDMR.isAddingToQueue()) )
			{
				// Shown while the DMR is still adding a batch. Add All is withheld until the queue
				// update rebuilds the menu.
				SherlockFragmentActivity act = getSherlockActivity();
				act.getSupportActionBar();
				act.setSupportProgressBarIndeterminateVisibility(true);
			}
			
			// [tracks mode] if list is empty don't add the all button
			// [byFolder mode] if list is empty don't add the all button or if no tracks found
			else if ( 	( (mCurrentType == TYPE_BY_FOLDER) && 
						  (areTracksListed()) 
						) ||
						( (mCurrentType != TYPE_BY_FOLDER) && 
						  (!noContentFound) 
						)
				)
			{	
				// stop spinning loader - we aren't adding
				getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
				
				// create ActionBar button
				inflater.inflate(R.menu.browse, menu);	// inflate menu
				// The add item uses an action view, whose clicks do not reach
				// onOptionsItemSelected, so the listener forwards them.
				MenuItem item = menu.findItem(R.id.action_add);

				// method to add all the tracks to this fragment's current DMR's playlist
				item.getActionView().setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onOptionsItemSelected( item );	
					}
				});
			}
		}
	}			
	
	/*
	 * Used to set the Options MenuItem callbacks. In use currently to add Add All Button callbacks to ActionBar
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		    case R.id.action_add:
				addAllTracksToCurrentDMR(false);
				return true;
		    default:
		        return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Populate the list if required
	 */
	private void populateListView() {
		if ( !navigateBack ) {
			
			switch (mCurrentType) {
				case TYPE_HOME:			browseLocalHome();		break;
				case TYPE_PLAYLIST:		browseLocalPlaylist();	break;
				case TYPE_ARTIST:		browseLocalArtist(); 	break;
				case TYPE_ALBUM:		browseLocalAlbum();		break;
				case TYPE_TRACK:		browseLocalTrack();	break;
				case TYPE_GENRE:		browseLocalGenre();		break;
				case TYPE_PODCAST:		browseLocalPodcast();	break;
				case TYPE_BY_FOLDER:	browseLocalByFolder();	break;
				default:				browseLocalHome();
			}
			
		}
	}	
	
	/**
	 * Called when a list item is clicked.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int pos, long id) {
		switch (mCurrentType) {
		case TYPE_HOME:			onClickHomeItem(pos);	
								break;
		case TYPE_PLAYLIST:		onClickPlaylistItem(pos);
								break;
		case TYPE_ARTIST:		onClickArtistItem(pos);
								break;
		case TYPE_ALBUM:		onClickAlbumItem(pos);
								break;
		case TYPE_TRACK:		onClickTrackItem(pos);
								break;
		case TYPE_GENRE:		onClickGenreItem(pos);
								break;
		case TYPE_PODCAST:		onClickPodcastItem(pos);
								break;
		case TYPE_BY_FOLDER:	onClickByFolderItem(pos);
								break;
		default:				ALog.e("BrowseLocal","No onClick action preformed - unknown fragment type");
		}
		
		// Rebinds visible rows so add buttons reflect the current queue.
		updateListViewAdapter();
		
		// current view must represent "nothing new" now we've arrived in the child fragment
		navigateBack 	= true;
	}
	
	/**
	 * Function to update the BrowseCursorAdapter if present
	 */
	public void updateListViewAdapter() {
		if ( mCursAdap != null ) {
			mCursAdap.notifyDataSetChanged();
		}
		
		if  ( mByFolderAdapter != null ) {
			mByFolderAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Force update of Options Menu
	 */
	@SuppressLint("NewApi")
	public void updateOptionsMenu()
	{
		SherlockFragmentActivity parent = getSherlockActivity();
		if ( parent != null ) {
			parent.invalidateOptionsMenu();
		} 
	}
	
	/**
	 * Add the appropriate empty view when cursor query gives no results
	 */
	private void addNoContentEmptyView(Context context) {

		ListView list = getListView();
		if (list != null && getView() != null) {
			// find the no content view and set its text
			View emptyView = getView().findViewById(R.id.emptylistview_browselocal_nocontent);
			TextView emptyTextView = (TextView) getView().findViewById(R.id.emptylistview_browselocal_nocontent_tv);
			if ( emptyTextView != null ) {

				// Podcast lists add the podcast help text after a blank line.
				if ( mCurrentType == TYPE_PODCAST) {
					String msg = getResources().getString(R.string.emptyview_browselocal_text) + "\n\n"
							+ getResources().getString(R.string.emptyview_browsePodcastsHelp_text);
					emptyTextView.setText(msg);
				} else {
					emptyTextView.setText(R.string.emptyview_browselocal_text);
				}
			}
			
			if ( emptyView != null ) {
				// The ListView shows this view whenever its adapter has no rows.
				list.setEmptyView(emptyView);
			}
		}
	}
	

	
	//------- BreadCrumb Handling ------------------------------------------------------------------------------------
	
	/**
	 * Return Bread Crumb name for this fragment, based on type.
	 * This may change dependent on arguments like Artist keys etc.
	 * @return the bread crumb name
	 */
	public String getBreadCrumbName() {
		
		Resources res = ASApplication.getAppContext().getResources();
		String name;
		
		if ( res == null ) {
			name = "unknown";
		} else {
			
			int fragmentType = TYPE_HOME;
			// Reads the arguments rather than mCurrentType, so the name is available before
			// onCreate has run.
			if ( getArguments() != null ) {
				fragmentType = getArguments().getInt(FRAGMENT_TYPE_KEY, TYPE_HOME);
			}
			
			switch (fragmentType) {
			case TYPE_HOME:			name =  res.getString(R.string.source_local);
									break;
			case TYPE_PLAYLIST:		name = 	res.getString(R.string.listitem_browse_playlist);
									break;
			case TYPE_ARTIST:		name = 	res.getString(R.string.listitem_browse_artist);
									break;
			case TYPE_ALBUM:		name = 	getBreadCrumbNameAlbums();
									break;
			case TYPE_TRACK:		name = 	getBreadCrumbNameTracks();
									break;
			case TYPE_GENRE:		name = 	res.getString(R.string.listitem_browse_genre);		
									break;
			case TYPE_PODCAST:		name = 	res.getString(R.string.listitem_browse_podcast);		
									break;
			case TYPE_BY_FOLDER:	name = 	getBreadCrumbNameByFolder();		
									break;
			default:				name = "unknown";
			}
		}
		
		return name;
	}
	
	/**
	 * Get bread crumb name for Albums fragment. Check for artist key to determine if filtered
	 */
	private String getBreadCrumbNameAlbums() {
		
		String name;
		
		// check if we have args saying we're showing a particular artists albums
		Bundle args = getArguments();
		// The name is taken from ARTIST_NAME and is null if it was not stored with the key.
		if ( args != null && args.getString(ARTIST_KEY) != null ) 
		{
			name = args.getString(ARTIST_NAME);
		} else {
			// we have no artist key
			Resources res = ASApplication.getAppContext().getResources();
			if ( res == null ) {
				name = "unknown";
			} else {
				name = res.getString(R.string.listitem_browse_album);
			}
		}
		
		return name;
	}
	
	/**
	 * Get bread crumb name for Tracks fragment. Check for album/playlist/genre key to determine if filtered
	 */
	private String getBreadCrumbNameTracks() {

		String name;

		// Check for any Track arguments
		Bundle args = getArguments();
		// Same precedence as getLocalTrackCursor: album key, then playlist id, then genre id, with
		// ids of 0 or less treated as absent. The name may be null if only the key was stored.
		if ( args == null ) {
			// we have no args so return default name
			name = "unknown";
			
		} else if ( args.getString(ALBUM_KEY) != null) {
			// we have an album key
			name = args.getString(ALBUM_NAME);
			
		} else if ( args.getLong(PLAYLIST_ID, 0) > 0 ) {
			// we have a playlist id
			name = args.getString(PLAYLIST_NAME);
			
		} else if ( args.getLong(GENRE_ID, 0) > 0 ) {
			// we have a genre id
			name = args.getString(GENRE_NAME);
			
		} else {
			// we have none of these so return default name
			Resources res = ASApplication.getAppContext().getResources();
			if ( res == null ) {
				name = "unknown";
			} else {
				name = res.getString(R.string.listitem_browse_track);
			}
		}
		
		return name;
	}
	
	/**
	 * Get bread crumb name for By Folder fragment. Check for a folder name to determine if filtered
	 */
	private String getBreadCrumbNameByFolder() {
		
		String name;
		
		// check if we have args saying we're showing the contents of a particular music folder
		Bundle args = getArguments();
		if ( args != null && args.getString(FOLDER_NAME) != null ) 
		{
			name = args.getString(FOLDER_NAME);
		} else {
			// we have no folder key/name
			Resources res = ASApplication.getAppContext().getResources();
			if ( res == null ) {
				name = "unknown";
			} else {
				name = res.getString(R.string.listitem_browse_by_folder);
			}
		}
		
		return name;
	}
	
	//------- Methods for browsing contents --------------------------------------------------------------------------
	
	/**
	 * Browse Local Home 
	 */
	private void browseLocalHome() {
		Activity parent = getActivity();
		if ( parent != null ) {
			setListAdapter(new HomeListAdapter(parent));
			ALog.d("BrowseLocal", "Browse Home");
		}
	}
	
	/**
	 * Browse Local Playlists. See browseLocalArtist for further details.
	 */
	private void browseLocalPlaylist() {
		Uri dbUri					= 	MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
		String[] proj				= 	{ 	MediaStore.Audio.Playlists.NAME, 
											MediaStore.Audio.Playlists._ID};
		String clause				= 	null;
		String[] args				= 	null;
		String sort					= 	MediaStore.Audio.Playlists.NAME;
		int[] to					= 	{ 	R.id.listitem_content_tv1};
		int layout 					= 	R.layout.listitem_content_playlist;
		boolean success				= 	setCursorAdapter(dbUri, proj, clause, args, sort, to, layout);
		if ( success ) {
			ALog.d("BrowseLocal", "Browse Playlist");
		} else {
			ALog.e("BrowseLocal", "Failed to browse Playlist");
		}
	}
	
	/**
	 * Browse Local Artists. The method for browsing will be the same with each of the other Browse..() functions except
	 * for the #define's used to determine the values put into the cursor and the Adapter which will be used from the ones
	 * defined above.
	 *  
	 * #define
	 *   dbUri			: uri identifying which database to browse
	 * 	 proj			: String array of all columns from the cursor that are required
	 * 	 clause			: SQL query type field - null if the whole db content is needed
	 * 	 args			: The arguments for the clause above starting with values matching the first "?" in the clause
	 *   sort			: Column to order the cursor items by
	 *   to				: The resources (String/ImageView etc) that the proj fields to be mapped to.
	 *   layout			: The layout used to display this adapter's list items.
	 */
	private void browseLocalArtist() {
		Uri dbUri					= 	MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;		
		// SimpleCursorAdapter binds only as many columns as there are entries in to. The leading
		// columns are displayed and the rest are read by click handlers: here ARTIST fills the
		// text and ARTIST_KEY goes to setViewImage. _ID is kept because CursorAdapter needs an _id
		// column.
		String[] proj				= 	{ 	MediaStore.Audio.Artists.ARTIST,
											MediaStore.Audio.Artists.ARTIST_KEY,
											MediaStore.Audio.Artists._ID};
		String clause				= 	null;
		String[] args				= 	null;
		String sort					= 	MediaStore.Audio.Artists.ARTIST;
		int[] to					= 	{ 	R.id.listitem_content_tv1, R.id.listitem_content_iv };
		int layout 					= 	R.layout.listitem_content_doubleline;
		boolean success				= 	setCursorAdapter(dbUri, proj, clause, args, sort, to, layout);
		if ( success ) {
			ALog.d("BrowseLocal", "Browse Artist");
		} else {
			ALog.e("BrowseLocal", "Failed to browse Artist");
		}
	}
	
	/**
	 * Browse Local Albums. See browseLocalArtist for further details.
	 */
	private void browseLocalAlbum() {
		Uri dbUri					= 	MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;		
		// ALBUM and ARTIST fill the two text lines, ALBUM_ART reaches setViewImage as the image
		// path, and ALBUM_KEY is read on click.
		String[] proj				= 	{ 	MediaStore.Audio.Albums.ALBUM,
											MediaStore.Audio.Albums.ARTIST,
											MediaStore.Audio.Albums.ALBUM_ART,
											MediaStore.Audio.Albums.ALBUM_KEY,
											"_ID"};
		String clause				= 	null;
		String[] args				= 	null;
		String sort					= 	MediaStore.Audio.Albums.ALBUM;
		int[] to					= 	{ 	R.id.listitem_content_tv1, R.id.listitem_content_tv2, R.id.listitem_content_iv };
		int layout 					= 	R.layout.listitem_content_doubleline;

		// check if we have args saying we're showing a particular artists albums
		Bundle fragmentArgs = getArguments();
		if ( fragmentArgs != null && fragmentArgs.getString(ARTIST_KEY) != null ) 
		{
			// we have an artist key. Query that of the args
			clause = MediaStore.Audio.Albums.ARTIST_KEY + " = ? ";
			args = new String[] {	fragmentArgs.getString(ARTIST_KEY) };
		}
		
		boolean success				= 	setCursorAdapter(dbUri, proj, clause, args, sort, to, layout);
		if ( success ) {
			ALog.d("BrowseLocal", "Browse Album");
		} else {
			ALog.e("BrowseLocal", "Failed to browse Album");
		}
	}
	
	/**
	 * Browse Local Track. See browseLocalArtist for further details.
	 */
	private void browseLocalTrack() {		
		// These names must exist in the cursor from getLocalTrackCursor. TITLE, ARTIST and
		// ALBUM_KEY map to the two text lines and the image.
		String[] proj				= 	{ 	MediaStore.Audio.Media.TITLE,
											MediaStore.Audio.Media.ARTIST,
											MediaStore.Audio.Media.ALBUM_KEY,
											MediaStore.Audio.Media.TITLE_KEY,
											MediaStore.Audio.Media.ALBUM,
											MediaStore.Audio.Media.DATA,
											MediaStore.Audio.Media._ID,
											MediaStore.Audio.Media.DURATION};
		int[] to					= 	{ 	R.id.listitem_content_tv1, R.id.listitem_content_tv2, R.id.listitem_content_iv };
		int layout 					= 	R.layout.listitem_content_doubleline;
		
		// get the track cursor for the current fragment type
		if ( mTrackCursor != null ) 
		{
			// Closed before requery. setCursorAdapter then also closes the old adapter's cursor,
			// which in track mode is this same object.
			mTrackCursor.close();
			mTrackCursor = null;
		}
		mTrackCursor				= 	getLocalTrackCursor(TYPE_TRACK);
		
		// setup browse adapter
		boolean success = setCursorAdapter(mTrackCursor, proj, to, layout);
		if ( success ) {
			ALog.d("BrowseLocal", "Browse Track");
		} else {
			ALog.e("BrowseLocal", "Failed to browse Track");
		}
	}
	
	/**
	 * Browse Local Genre. See browseLocalArtist for further details.
	 */
	private void browseLocalGenre() {
		Uri dbUri					= 	MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI;
		String[] proj				= 	{ 	MediaStore.Audio.Genres.NAME, 
											MediaStore.Audio.Genres._ID};
		String clause				= 	null;
		String[] args				= 	null;
		String sort					= 	MediaStore.Audio.Genres.NAME;
		int[] to					= 	{ 	R.id.listitem_content_tv1};
		int layout 					= 	R.layout.listitem_content_playlist;
		
		boolean success				= 	setCursorAdapter(dbUri, proj, clause, args, sort, to, layout);
		if ( success ) {
			ALog.d("BrowseLocal", "Browse Genres");
		} else {
			ALog.e("BrowseLocal", "Failed to browse Genres");
		}
	}
	
	/**
	 * Browse Local Podcast. See browseLocalArtist for further details.
	 */
	private void browseLocalPodcast() {		
		Uri dbUri					= 	MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		// The image column gets ALBUM_KEY, but podcast mode ignores that value and loads art by
		// _ID in setViewImage.
		String[] proj				= 	{ 	MediaStore.Audio.Media.TITLE,
											MediaStore.Audio.Media.ARTIST,
											MediaStore.Audio.Media.ALBUM_KEY,
											MediaStore.Audio.Media.TITLE_KEY,
											"_ID",
											MediaStore.Audio.Media.DURATION};
		// Rows whose IS_PODCAST is not "0" are podcasts; they are sorted by title.
		String clause				= 	MediaStore.Audio.Media.IS_PODCAST + " != ? ";
		String[] args				= 	{ "0" };
		String sort					= 	MediaStore.Audio.Media.TITLE;
		int[] to					= 	{ 	R.id.listitem_content_tv1, R.id.listitem_content_tv2, R.id.listitem_content_iv };
		int layout 					= 	R.layout.listitem_content_doubleline;
		boolean success				= 	setCursorAdapter(dbUri, proj, clause, args, sort, to, layout);
		if ( success ) {
			ALog.d("BrowseLocal", "Browse Podcast");
		} else {
			ALog.e("BrowseLocal", "Failed to browse Podcast");
		}		
	}
	
	/**
	 * Browse Local Music by Folder. 
	 */
	public void browseLocalByFolder(){
		ALog.d("BrowseLocal", "Browse By Folder");
		
		Activity parent = getActivity();
		if ( parent != null) {
		
			// check if we have args saying we're showing a particular folder contents
			Bundle fragmentArgs = getArguments();
			// A folder key means this fragment shows one folder; without one it lists the root.
			if ( fragmentArgs != null && fragmentArgs.getString(BYFOLDER_FOLDER_KEY) != null ) 
			{
				// we have an folder key. get the path to that folder from the args
				mCurrentFolder = fragmentArgs.getString(BYFOLDER_FOLDER_KEY);
				
				File f;
				File[] files;
				
				if ( mCurrentFolder != null ) {
					// Create new File
					f = new File(mCurrentFolder);
					// Get all visible folders and music tracks in this directory
					files = f.listFiles(new FilenameFilter() {
		
						public boolean accept(File dir, String name) {
							boolean filterable = false;
							
							File d = new File(dir + "/" + name);
							// Hidden entries are dropped and directories are kept whatever their
							// name. Regular files are kept only with a listed audio extension,
							// compared in lower case: "Song.MP3" is kept, "cover.jpg" is not.
							if ( !d.isHidden()) 
							{
								if ( d.isFile() )
								{
									name = name.toLowerCase(Locale.getDefault());
									if ( name.endsWith(".3gp")
											|| name.endsWith(".act")
											|| name.endsWith(".aiff")
											|| name.endsWith(".aac")
											|| name.endsWith(".alac")
											|| name.endsWith(".amr")
											|| name.endsWith(".atrac")
											|| name.endsWith(".au")
											|| name.endsWith(".awb")
											|| name.endsWith(".dct")
											|| name.endsWith(".dss")
											|| name.endsWith(".dvf")
											|| name.endsWith(".flac")
											|| name.endsWith(".gsm")
											|| name.endsWith(".iklax")
											|| name.endsWith(".ivs")
											|| name.endsWith(".m4a")
											|| name.endsWith(".m4p")
											|| name.endsWith(".mmf")
											|| name.endsWith(".mp3")
											|| name.endsWith(".mpc")
											|| name.endsWith(".msv")
											|| name.endsWith(".ogg")										
											|| name.endsWith(".opus")
											|| name.endsWith(".ra")
											|| name.endsWith(".rm")
											|| name.endsWith(".raw")
											|| name.endsWith(".tta")
											|| name.endsWith(".vox")
											|| name.endsWith(".wav")
											|| name.endsWith(".wma")
											|| name.endsWith(".wavpack")) 
									{
										filterable = true;
									}
								} else 
									filterable = true;
							}
							return filterable;
						}
					});
					
					// clear existing content
					mFiles.clear();
					
					// listFiles gives null when the path is not a readable directory, and the list
					// then stays empty.
					if ( files != null ) {
						// Sort folders and files as list
						Arrays.sort(files);
						for (int i = 0; i < files.length; i++) {
							File file = files[i];
							mFiles.add(createFile("file", file));
						}
					}
				}
			} else {
				
				File f;
				File[] files;
				// we have an no folder key. We want to list all folders at the root path
				
				// Create new File
				f = new File("/");
				// Get all visible folders in root directory
				files = f.listFiles(new FilenameFilter() {

					// At the root only visible directories are listed; files at "/" never appear.
					public boolean accept(File dir, String name) {
						File d = new File(dir + "/" + name);
						return d.isDirectory() && !d.isHidden();
					}
				});
				if ( files != null ) {
					Arrays.sort(files);
				}
				
				// clear existing content
				mFiles.clear();
				
				if ( files != null ) {
					for (int i = 0; i < files.length; i++) {
						File file = files[i];
						mFiles.add(createFile("file", file));
					}
				}
				
			}
			
			int[] to				= 	new int[] { R.id.listitem_content_tv1};
			
			
			// getView picks the layout per entry; the resource given here is only SimpleAdapter's
			// default.
			mByFolderAdapter 	= 	new BrowseByFolderListAdapter(parent, mFiles, R.layout.listitem_content_track_singleline,
					new String[] { "file"}, to);
			
			setListAdapter(mByFolderAdapter);
		}
	}
	
	/**
	 * Create a HashMap having a key connected to a given {@link File}.
	 * 
	 * @param key
	 *            The key needed to retrieve the {@link File} from the
	 *            HashMap.
	 * @param file
	 *            The {@link File}, which should be retrieved.
	 * @return A new HashMap<String, File>
	 */
	private HashMap<String, File> createFile(String key, File file) {
		HashMap<String, File> item = new HashMap<String, File>();
		item.put(key, file);
		return item;
	}
	
	// Clicks --------------------------------------------------------------------------------------------------------
	/**
	 * On-Click for items on the home page. Passes the fragment type to browse to the parent BrowseFragment.
	 */
	private void onClickHomeItem(int pos) {
		
		ALog.d("BrowseLocal","Clicked Home");
		
		Fragment parent = getParentFragment();
		// pos is assumed to be a valid index into homeTypes.
		if ( parent != null && parent instanceof BrowseFragment) {
			((BrowseFragment) parent).browseLocal(getId(), homeTypes[pos], null);
		}
	}
	
	/**
	 * On-Click for items in the Playlist list. When a Playlist is clicked, it is passed to the 
	 * parent fragment to be browsed.
	 */
	private void onClickPlaylistItem(int pos) {
		ALog.d("BrowseLocal","Clicked Playlist");
		
		// check adapter is set
		if (mCursAdap != null) {
			
			// check we are attached to a parent
			Fragment parent = getParentFragment();
			if ( parent != null && parent instanceof BrowseFragment) {
				
				// retrieve the playlist id from the cursor of this list view
				long playlistId;
				// With no usable id the args stay null and the tracks fragment lists all music.
				Bundle args 			= null;
				playlistId 				= getPlaylistId(mCursAdap.getCursor(), pos);
				
				// if we could find the playlist get its name and id
				if ( playlistId > 0 ) {
					args 				= new Bundle();
					args.putLong(PLAYLIST_ID, playlistId);
					args.putString(PLAYLIST_NAME, getPlaylistName(mCursAdap.getCursor(), pos));
				}
				
				((BrowseFragment) parent).browseLocal(getId(), TYPE_TRACK, args);
			}
		}
	}
	
	/**
	 * On-Click for items in the Artist list. When an Artist is clicked, it is passed to the 
	 * parent fragment to be browsed.
	 */
	private void onClickArtistItem(int pos) {
		ALog.d("BrowseLocal","Clicked Artist");
		
		// check adapter is set
		if (mCursAdap != null) {
			
			// check we are attached to a parent
			Fragment parent = getParentFragment();
			if ( parent != null && parent instanceof BrowseFragment) {
				
				// retrieve the artist from the cursor of this list view
				String artistKey;
				Bundle args 			= null;				
				artistKey 				= getArtistKey(mCursAdap.getCursor(), pos);
				
				// if we could find the artist get its name and key
				if ( artistKey != null ) {
					// Without a key the albums fragment lists all albums.
					args 				= new Bundle();
					args.putString(ARTIST_KEY, artistKey);
					args.putString(ARTIST_NAME, getArtist(mCursAdap.getCursor(), pos));
				}
				
				((BrowseFragment) parent).browseLocal(getId(), TYPE_ALBUM, args);
			}
		}
	}
	
	/**
	 * On-Click for items in the Album list. When an Album is clicked, it is passed to the 
	 * parent fragment to be browsed.
	 */
	private void onClickAlbumItem(int pos) {
		ALog.d("BrowseLocal","Clicked Album");
		
		// check adapter is set
		if (mCursAdap != null) {
			
			// check we are attached to a parent
			Fragment parent = getParentFragment();
			if ( parent != null && parent instanceof BrowseFragment) {
				
				// retrieve the album from the cursor of this list view
				String albumKey;
				Bundle args 			= null;
				albumKey 				= getAlbumKey(mCursAdap.getCursor(), pos);
				
				// if we could find the album get its name and key
				if ( albumKey != null ) {
					// Without a key the tracks fragment lists all music.
					args 				= new Bundle();
					args.putString(ALBUM_KEY, albumKey);
					args.putString(ALBUM_NAME, getAlbum(mCursAdap.getCursor(), pos));
				}
				
				((BrowseFragment) parent).browseLocal(getId(), TYPE_TRACK, args);
			}
		}
	}
	
	/**
	 * On-Click for items in the Track list. When a Track is clicked, it is passed to the current DMR
	 * to be played.
	 */
	private void onClickTrackItem(int pos) {
		ALog.d("BrowseLocal","Clicked Track");
		playTrackOnCurrentDMR(pos, true, TYPE_TRACK);
	}
	
	/**
	 * On-Click for items in the Genre list. When an Genre is clicked, it is passed to the 
	 * parent fragment to be browsed.
	 */
	private void onClickGenreItem(int pos) {
		ALog.d("BrowseLocal","Clicked Genre");
		
		// check adapter is set
		if (mCursAdap != null) {
			
			// check we are attached to a parent
			Fragment parent = getParentFragment();
			if ( parent != null && parent instanceof BrowseFragment) {
				
				// retrieve the genre id from the cursor of this list view
				long genreId;
				// A genre id of 0 or less leaves args null, so all music is listed.
				Bundle args 			= null;
				genreId 				= getGenreId(mCursAdap.getCursor(), pos);
				
				// if we could find the genre get its name and key
				if ( genreId > 0 ) {
					args 				= new Bundle();
					args.putLong(GENRE_ID, genreId);
					args.putString(GENRE_NAME, getGenreName(mCursAdap.getCursor(), pos));
				}
				
				// Only logs the genre's albums. It runs on every genre click, before navigating.
				listGenreAlbums(genreId);
				
				((BrowseFragment) parent).browseLocal(getId(), TYPE_TRACK, args);
			}
		}
	}
	
	/**
	 * On-Click for items in the Podcast list. When a Podcast is clicked, play it.
	 */
	private void onClickPodcastItem(int pos) {
		ALog.d("BrowseLocal","Clicked Podcast");
		playTrackOnCurrentDMR(pos, true, TYPE_PODCAST);
	}
	
	/**
	 * On-Click for items in the By-Folder list. When a folder is clicked, show its contents.
	 * When a Track is clicked, it is passed to the current DMR to be played.
	 */
	private void onClickByFolderItem(int pos) {
		ALog.d("BrowseLocal","Clicked By_Folder");
		
		// check we are attached to a parent
		Fragment parent = getParentFragment();
		if ( parent != null && parent instanceof BrowseFragment) {
			if (mFiles != null) {
				
				// Whether the entry is a folder is read from the file system at click time.
				boolean isDir = mFiles.get(pos).get("file").isDirectory();
				
				// If file is directory then browse its content
				if ( isDir ) {
					
					Bundle args = new Bundle();
					File file = mFiles.get(pos).get("file");
					// The full path drives the listing; the short name is only the bread crumb.
					args.putString(BYFOLDER_FOLDER_KEY, file.getPath());
					args.putString(FOLDER_NAME, file.getName());
										
					((BrowseFragment) parent).browseLocal(getId(), TYPE_BY_FOLDER, args);
				} else {
					File track = mFiles.get(pos).get("file");
					playByFolderTrackOnCurrentDMR(track, true);	
				}
			}
		}
	}
	
	/**
	 * Add the given track to the current DMR's Playlist.
	 */
	private boolean onClickMediaAddButton(int pos) {
		ALog.d("BrowseLocal","Clicked add button of Media Object");
		
		boolean success 		= false;
		Cursor trackCursor		= null;
		
		// get the track at the click position from the adapter
		try 
		{
			// get the track
			trackCursor				= 	getLocalTrackCursor(mCurrentType);
			if ( trackCursor != null ) {
				// pos indexes a fresh query from getLocalTrackCursor. In track mode that is the
				// same query that fills the list, so row positions line up.
				AirMediaObject track	= 	createLocalMediaObject(trackCursor, pos);

				// add it to the current DMR's playlist if valid
				if ( track != null ) 
				{
					if ( track instanceof AirMediaPlayableObject ) {
						
						success		= addTrackToCurrentDMR( (AirMediaPlayableObject) track, false);
					}
				}
			}
		} 
		catch (Exception e) 
		{	
		}
		finally {
			if ( trackCursor != null)
				trackCursor.close();
		}
		
		return success;
		
	}
	
	/**
	 * Add the given track to the current DMR's Playlist.
	 */
	private boolean onClickByFolderMediaAddButton(int pos) {
		ALog.d("BrowseLocal","Clicked add button of By-Folder Media Object");
		
		try {
			
			File f = mFiles.get(pos).get("file"); // path+MP3FILE.mp3
			if ( mDMR != null ) 
			{
				// By-folder items are built from the file itself. Only file rows have an add
				// button.
				AirMediaObject track = mDMR.createLocalMediaObject(f);
				if ( track != null ) 
				{
					// Only add if object is playable media object
					if ( track instanceof AirMediaPlayableObject) {
						return addTrackToCurrentDMR((AirMediaPlayableObject) track, false);
					}
				}
			}
		} catch (Exception e) {
			
		}
		return false;
	}
	
	// List Adapters ---------------------------------------------------------
	
	/**
	 * Setup a new cursor adapter for this list
	 * @return true if the adapter was set
	 */
	private boolean setCursorAdapter( Uri dbUri, String[] projection, String selectionClause, 
								String[] selectionArgs, String sortOrder, int[] to, int layout)
	{
		Activity parent = getActivity();
		if ( parent == null) 
		{
			// no activity to work with so return
			return false;
		} 
		else 
		{		
			// add the no content view for when list is empty
			addNoContentEmptyView(parent);
							
			Cursor newCursor 		= null;
			try {
				// The empty view is installed before the query, so an empty result shows the
				// message. If the query throws or returns null, the previous adapter stays and
				// false is returned.
				newCursor 			= parent.getContentResolver().query( 	dbUri, 
																			projection, 
																			selectionClause, 
																			selectionArgs, 
																			sortOrder);
			} catch ( Exception e ){
			}
			
			if ( newCursor == null ) 
			{
				// the cursor is null so return
				return false;
			} 
			else 
			{
				// have a cursor so close previous adaptor (it closes the cursor too)
				if ( mCursAdap != null ) 
				{
					// The old cursor is closed only once a new one exists.
					mCursAdap.close();
				}
				
				// create the new adapter and apply it to the list view
				mCursAdap 		= 	new BrowseCursorAdapter(parent, layout, newCursor, projection, to);
				setListAdapter(mCursAdap);
				
				// cursor has been setup so return
				return true;
			}
		}
	}
	
	
	/**
	 * Setup a new cursor adapter for this list
	 * @return true if the adapter was set
	 */
	private boolean setCursorAdapter( Cursor cursor, String[] projection, int[] to, int layout)
	{
		boolean success 	= false;
		Activity parent 	= getActivity();
		if ( parent != null) 
		{		
			// add the no content view for when list is empty
			addNoContentEmptyView(parent);
							
			// The adapter takes ownership of the cursor; a null cursor leaves the previous adapter
			// in place.
			if ( cursor != null ) 
			{
				// have a cursor so close previous adapter (it closes the cursor too)
				if ( mCursAdap != null ) 
				{
					mCursAdap.close();
				}
				
				// create the new adapter and apply it to the list view
				mCursAdap 		= 	new BrowseCursorAdapter(parent, layout, cursor, projection, to);
				setListAdapter(mCursAdap);
				
				// cursor has been setup so return
				success = true;
			}
		}
		
		return success;
	}	
	
	
	// Track cursor and Album Art fetch ----------------------------------------------------------------
	
	/**
	 * Attempt to get Local Track cursor that represents the current Adapter's contents.
	 * The Cursor is setup by first checking the Fragment's Arguments (usually passed from 
	 * Android's Intent Extras) for various IDs. If none are present then use the current
	 * type.
	 * @param objectType fragment type used to choose between podcasts and music.
	 * @return Cursor representing Local Track, null if failed.
	 */
	private Cursor getLocalTrackCursor( int objectType )
	{
		// The caller owns the returned cursor and must close it. Null when detached, when there is
		// no resolver, or when the query throws or returns null.
		Uri dbUri					= 	MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		String[] proj				= 	{ 	MediaStore.Audio.Media.TITLE,
											MediaStore.Audio.Media.ARTIST,
											MediaStore.Audio.Media.ALBUM_KEY,
											MediaStore.Audio.Media.TITLE_KEY,
											MediaStore.Audio.Media.ALBUM,
											MediaStore.Audio.Media.DATA,
											MediaStore.Audio.Media._ID,
											MediaStore.Audio.Media.DURATION};
		// By default only rows whose IS_MUSIC is not "0" are kept, and podcast mode swaps in
		// IS_PODCAST and sorts by title, as browseLocalPodcast lists them, so a list position
		// picks the same row here. An album key replaces the whole clause with music AND album
		// key, so album filtering never applies the podcast test.
		String clause				= 	MediaStore.Audio.Media.IS_MUSIC + " != ? ";
		if ( objectType == TYPE_PODCAST) {
			clause					=	MediaStore.Audio.Media.IS_PODCAST + " != ? ";
		}
		String[] args				= 	{ "0" };
		String sort					= 	( objectType == TYPE_PODCAST ) ? MediaStore.Audio.Media.TITLE : MediaStore.Audio.Media.TRACK;
		
		// check if we have one or more args
		Bundle fragmentArgs = getArguments();
		// Precedence is album key, then playlist id, then genre id; ids of 0 or less count as
		// absent. Playlist and genre ids change only the URI to that list's members and keep the
		// clause and args. This must stay in step with getBreadCrumbNameTracks and with the copy
		// in addAllTracksToCurrentDMR.
		if ( fragmentArgs != null ) 
		{
			// check if we have ALBUM_KEY
			if ( fragmentArgs.getString(ALBUM_KEY) != null )
			{
				// we have an album key so get Songs belonging to it
				clause = MediaStore.Audio.Media.IS_MUSIC + " != ? AND " + MediaStore.Audio.Media.ALBUM_KEY + " = ? ";
				sort  = MediaStore.Audio.Media.TRACK;
				args = new String[] {"0", fragmentArgs.getString(ALBUM_KEY) };
			}
			// check if we have PLAYLIST_ID
			else if ( fragmentArgs.getLong(PLAYLIST_ID, 0) > 0 )
			{
				// we have a playlist id so get its Songs
				dbUri = MediaStore.Audio.Playlists.Members.getContentUri("external", fragmentArgs.getLong(PLAYLIST_ID));
			}
			// check if we have GENRE_ID
			else if ( fragmentArgs.getLong(GENRE_ID, 0) > 0 )
			{
				// we have a genre id so get its Songs
				dbUri = MediaStore.Audio.Genres.Members.getContentUri("external", fragmentArgs.getLong(GENRE_ID));
			}
		}
		
		// query database and get cursor of all tracks
		Cursor cursor			=	null;	
		Activity parent			=	getActivity();
		if ( parent == null)
		{
			cursor				=	null;
		} else {
			ContentResolver resolver = parent.getContentResolver();
			if ( resolver == null ) {
				ALog.e("BrowseLocal", "getLocalTrackCursor has null resolver");
			} else {
				try
				{
					cursor 				= 	resolver.query(	dbUri, 
															proj, 
															clause, 
															args, 
															sort );
					if ( cursor == null ) ALog.e("BrowseLocal", "getLocalTrackCursor cursor is null");
				} catch ( Exception e )	
				{
					ALog.e("BrowseLocal", "getLocalTrackCursor exception: "+e.getMessage());
				}
			}
		}
		
		return cursor;		
	}
	
	/**
	 * Log the albums belonging to the given genre.
	 */
	public void listGenreAlbums( long genreId )
	{
		Uri uri = MediaStore.Audio.Albums.getContentUri("external");
		Cursor c = null;
        try {
            String where =
            		"album_info._id IN (SELECT (audio_meta.album_id) album_id FROM audio_meta, audio_genres_map WHERE audio_genres_map.audio_id=audio_meta._id AND audio_genres_map.genre_id=?)";
		    String[] selectionArgs = new String[] {String.valueOf(genreId)};
		    String[] proj = new String[] {"album"};
		    
            // The where clause reaches into MediaStore's internal tables audio_meta and
            // audio_genres_map. Results are only logged.
            c = getActivity().getContentResolver().query(
            		uri,
                    proj,
                    where,
                    selectionArgs,
                    null);
            if(c != null)
            {
                ALog.d("BrowseLocal", "cursor rows count = " + c.getCount());
                while (c.moveToNext()) {
                    ALog.d("BrowseLocal", "  Album: " + c.getString(0));
                }
            }
        } catch(Exception e) {
        	ALog.e("BrowseLocal","Error Querying Database");
        }
        finally {
        	if (c != null) {
        		c.close();
                ALog.d("BrowseLocal", "cursor closed");
        	}
        }
	}
	
	
	/**
	 * Get Track AlbumArt uri path.
	 * @param albumKey to Query Tracks table to get album art path 
	 * @return String representing album art path from Tracks table, null if not found.
	 */
	private String getTrackAlbumArtUri( String albumKey )
	{		
		String path 			= 	null;
		
		Activity parent 		= 	getActivity();
		if ( parent == null )
		{
			// no activity to get resolver so return
			return path;
		} else {
			
			Uri dbUri				= 	MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
			String[] proj			= 	{ 	MediaStore.Audio.Albums.ALBUM_ART};
			String clause			= 	MediaStore.Audio.Albums.ALBUM_KEY + " = ?";
			String[] args			= 	{ albumKey };
			String sort				= 	null;
			Cursor cursor 			= 	null;
			try
			{
				cursor 				= 	parent.getContentResolver().query(	dbUri, 
																proj, 
																clause, 
																args, 
																sort );	
				// check cursor is valid
				if ( ( cursor == null ) || ( cursor.getCount() <= 0 ) ) 
				{ 
					// Album keys are unique in the albums table, so only the first row is read.
					return null;
				}
				else 
				{
					// move the cursor to it's only entry
					cursor.moveToFirst();

					try {
						path			= 	cursor.getString(	cursor.getColumnIndex( 
																MediaStore.Audio.Albums.ALBUM_ART));
		
					} catch( Exception e ) {
						ALog.d("BrowseLocal","Exception caught fetching album art uri: " + e);
					}
					
					if ( path == null ) 
					{
						ALog.d("BrowseLocal","AlbumArt is null");
					}
				}
			} catch ( Exception e ) 
			{
				return path;
			}
			finally
			{
				if ( cursor != null ) {
					cursor.close();
				}
			}
		}
		
		return path;
	}
		
	// Cursor results -----------------------------------------------------------------------------
	

	private String getAlbumID(Cursor cursor, int pos) {
		// Albums._ID is the column name "_id", so on a media cursor this reads the track's own id.
		return getString(cursor, pos, MediaStore.Audio.Albums._ID);
	}	
	
	
	private long getPlaylistId( Cursor cursor, int pos ) {	
		return getLong(cursor, pos, MediaStore.Audio.Playlists._ID);
	}
	
	private String getPlaylistName( Cursor cursor, int pos ) {	
		return getString(cursor, pos, MediaStore.Audio.Playlists.NAME);
	}
	
	private long getGenreId( Cursor cursor, int pos ) {	
		return getLong(cursor, pos, MediaStore.Audio.Genres._ID);
	}
	
	private String getGenreName( Cursor cursor, int pos ) {	
		return getString(cursor, pos, MediaStore.Audio.Genres.NAME);
	}
	
	private String getArtistKey( Cursor cursor, int pos ) {	
		return getString(cursor, pos, MediaStore.Audio.Artists.ARTIST_KEY);
	}
	
	private String getAlbumKey( Cursor cursor, int pos ) {	
		return getString(cursor, pos, MediaStore.Audio.Albums.ALBUM_KEY);
	}
	
	private String getTitle( Cursor cursor, int pos ) {
		String title = getString(cursor, pos, MediaStore.Audio.Media.TITLE);
		
		// MediaStore stores "<unknown>" for a missing tag. It is matched case-insensitively and
		// replaced by the localized label; getArtist and getAlbum do the same.
		if ( (title == null) || (title.equalsIgnoreCase("<unknown>")) ) {
			title = getResources().getString(R.string.unknow_metadata);
		}
		
		return title;
	}
	
	private String getArtist( Cursor cursor, int pos ) {
		String artist = getString(cursor, pos, MediaStore.Audio.Media.ARTIST);
		
		if ( (artist == null) || (artist.equalsIgnoreCase("<unknown>")) ) {
			artist = getResources().getString(R.string.unknow_metadata);
		}
		
		return artist;
	}
	
	private String getAlbum( Cursor cursor, int pos ) {
		String album = getString(cursor, pos, MediaStore.Audio.Media.ALBUM);
		
		if ( (album == null) || (album.equalsIgnoreCase("<unknown>")) ) {
			album = getResources().getString(R.string.unknow_metadata);
		}
		
		return album;
	}
	
	private String getFilePath( Cursor cursor, int pos ) {
		return getString(cursor, pos, MediaStore.Audio.Media.DATA);
	}
	
	private String getFilePathForCurrentPosition( Cursor cursor ) {
		return getStringForCurrentPosition(cursor, MediaStore.Audio.Media.DATA);
	}
		
	private long getDuration( Cursor cursor, int pos ) {
		return getLong(cursor, pos, MediaStore.Audio.Media.DURATION);
	}
	
	/**
	 * Get a long value associated with a particular key from a cursor
	 * @param cursor 		cursor to get long from 
	 * @param pos 			position in cursor to get long val from
	 * @param key 			key val to get e.g. MediaStore.Audio.Media.DATA
	 * @return the long associated with the key from the cursor or 0
	 */
	private long getLong(Cursor cursor, int pos, String key) 
	{
		long val = 0;
		
		if (cursor != null) {
			// moveToPosition moves the cursor as a side effect, so a caller passing the adapter's
			// own cursor leaves it on pos. An out-of-range pos, a missing column or a failed read
			// all give 0, which callers treat as "no id".
			if (cursor.moveToPosition(pos)) {
				int col = cursor.getColumnIndex(key);
				if (col >= 0) {
					try {
						val = cursor.getLong(col);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		return val;
	}
	
	/**
	 * Get a string value associated with a particular key from a cursor
	 * @param cursor 		cursor to get string from 
	 * @param pos 			position in cursor to get string val from
	 * @param key 			key val to get e.g. MediaStore.Audio.Media.DATA
	 * @return the String associated with the key from the cursor or null
	 */
	private String getString(Cursor cursor, int pos, String key) 
	{
		String val = null;
		
		if (cursor != null) {
			// moveToPosition moves the cursor as a side effect. An out-of-range pos, a missing
			// column or a failed read all give null.
			if (cursor.moveToPosition(pos)) {
				int col = cursor.getColumnIndex(key);
				if (col >= 0) {
					try {
						val = cursor.getString(col);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		return val;
	}
	
	/**
	 * Get a string value associated with a particular key from a cursor current position
	 * @param cursor 		cursor to get string from 
	 * @param key 			key val to get e.g. MediaStore.Audio.Media.DATA
	 * @return the String associated with the key from the cursor or null
	 */
	private String getStringForCurrentPosition(Cursor cursor, String key) 
	{
		String val = null;
		
		// Reads the row the cursor already sits on, without moving it. It is used while the
		// adapter binds a row, when the cursor is positioned on that row. Before the first row
		// (position -1) it returns null.
		if (cursor != null && cursor.getPosition() >= 0) {
				int col = cursor.getColumnIndex(key);
				if (col >= 0) {
					try {
						val = cursor.getString(col);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
		}
		
		return val;
	}
	
	// DMR Broadcast Receiver ------------------------------------------------------------------------
	
	/**
	 * Initialise receiver for changes to the DMR actually being viewed.
	 */
	private void initialiseDMRChangeReceiver() {
		
		Activity parent = getActivity();
		if (parent != null) {
			mChangeReceiver = new DMRChangeReceiver();
			// Senders must broadcast exactly the action "VIEW_DMR_CHANGED".
			parent.registerReceiver(mChangeReceiver, new IntentFilter("VIEW_DMR_CHANGED"));
		}
	}
	
	/**
	 * Initialise receiver for broadcasts of the DMR actually being viewed.
	 */
	private void listenToCurrentDMRBroadcasts() {
		
		Activity parent = getActivity();
		if (parent != null) {
			// unregister previous receiver if present
			if ( mDMRReceiver != null ) {
				// At most one DMR receiver is registered at a time; with no DMR, none is.
				parent.unregisterReceiver(mDMRReceiver);
				mDMRReceiver = null;
			}
			
			// register a new receiver to listen to the new DMR Broadcasts
			if ( mDMR != null) {
				mDMRReceiver = new AirDMRReceiver();
				IntentFilter filter = mDMR.getActionsFilter( AirIntents.FILTER_DMR_OFFLINE | AirIntents.FILTER_DMR_ONLINE
						| AirIntents.FILTER_DMR_QUEUE_ASYNC_ERROR | AirIntents.FILTER_DMR_QUEUE_UPDATED );
				parent.registerReceiver(mDMRReceiver, filter);
			}
		}
	}
	
	/**
	 * Broadcast receiver to listen to changes in the view DMR.
	 */
	public class DMRChangeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent i) {

			// check we are interested in the broadcast received
			if ( i.getAction().equals("VIEW_DMR_CHANGED")) {
				updateCurrentDMR();
			}	
		}
		
	}
	
	// Control Point DMR Broadcast Receiver ------------------------------------------------------------------------
	
	/**
	 * Broadcast receiver to listen to DMR Notifications
	 */
	public class AirDMRReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent i) {
			
			// check if broadcast was that the queue had been updated (finished adding tracks)
			if ( AirIntents.isDeviceActionInIntent(i, "DMR_QUEUE_UPDATED")) {
				
				ALog.d("BrowseLocal", "Queue updated - refreshing listView");
				
				// Rebinding rows refreshes each add button's in-queue state.
				updateListViewAdapter();
				
				// The spinner is hidden only once the DMR reports it has stopped adding; the menu
				// refresh then brings back Add All.
				if ( mDMR != null && !mDMR.isAddingToQueue() ) 
				{
					SherlockFragmentActivity act = getSherlockActivity();
					if ( act != null ) 
					{
						act.setSupportProgressBarIndeterminateVisibility(false);
						VersionHelper.refreshActionBarMenu((SherlockFragmentActivity) getActivity());
					}
				}
				
			}
			// Check if add all operation failed
			else if ( AirIntents.isDeviceActionInIntent(i, "DMR_QUEUE_ERROR")) {
				
				ALog.d("BrowseLocal", "Async operation failed - refreshing listView");
				
			}
			// DMR has gone offline
			else if ( AirIntents.isDeviceActionInIntent(i, "DMR_OFFLINE")) {
				
				ALog.d("BrowseLocal", "Current device went offline - ignoring for now");
			}			
			// Notify that DMR has gone online
			else if ( AirIntents.isDeviceActionInIntent(i, "DMR_ONLINE")) {
				
				ALog.d("BrowseLocal", "Current device went online again - ignoring for now");
			}	
			// ignore all other actions
			else {
				ALog.d("BrowseLocal", "Event received from DMR");
			}
		}
		
	}
	
	// DMR Methods ---------------------------------------------------------------------------------------------------
	
	/**
	 * Detects which DMR should be shown in this fragment (either main DMR or other DMR depending on selection).
	 * Updates containing class <code>mDMR</code> if a change is detected and starts listening to broadcast from
	 * new DMR.
	 */
	private void updateCurrentDMR() {
		
		Activity parent = getActivity();
		if (parent != null && parent instanceof MainActivity) {
		
			// Runs on every resume and on each change broadcast, and may set mDMR to null. The
			// receiver is re-registered even when the DMR is unchanged.
			mDMR = ((MainActivity) parent).getCurrentDMR();
			listenToCurrentDMRBroadcasts();
			
			ALog.d("BrowseNetwork", "updated to DMR - " + ((mDMR == null) ? "<none>" : mDMR.getName()));
			
			// Update the adapter
			updateListViewAdapter();
		}
		else {
			ALog.d("BrowseNetwork", "No DMR Set - No Activity bound");
		}
	}
	
	/**
	 * Play the Track at the given position in the Cursor.
	 * @param pos position in List view adapter to play
	 * @param showDMRPlayerFragment whether to immediately show DMR controls
	 * @return false if no DMR is found to play on.
	 */
	private boolean playTrackOnCurrentDMR( int pos, boolean showDMRPlayerFragment, int audioType ) {
		boolean success = false;
		
		// check we have an DMR to send this information to
		if ( mDMR != null ) {
			Activity parent = getActivity();
			if ( parent != null && parent instanceof MainActivity) {
				
				// When offline, a dialog is shown and false is returned.
				if ( !mDMR.isOnline() ) {
					((MainActivity) parent).showDMROfflineDialog(mDMR);
				}
				else {
				
					// retrieve the track cursor for this object
					Cursor trackCursor = null;
					try 
					{					
						trackCursor = getLocalTrackCursor(audioType);
						if ( trackCursor != null ) {
							AirMediaPlayableObject track	= 	createLocalMediaObject(trackCursor, pos);
	
							// check audio can be played using the chosen DMR
							if ( mDMR.canPlay(track) ) {
								mDMR.playNowAsync(track);
								ALog.d("BrowseLocal", "Playing track: " + track.getIdentifier());
								
								if ( showDMRPlayerFragment ) {
									((MainActivity) parent).showDMRPlayerLayout();
									ALog.d("BrowseLocal", "Showing DMRPlayerFragment");
								}
							}
							else {
								ALog.d("BrowseLocal", "Cannot play track: " + track.getTitle() + " on this DMR.");
								
								// show toast saying it can't be played on this dmr
								Toast.makeText(	parent, track.getTitle() + " " +getResources().getString(R.string.cannotBePlayed) + " " + mDMR.getName(), 
												Toast.LENGTH_SHORT).show();
							}
							
							// True means the request was handled, including when the DMR cannot
							// play the track and a toast is shown.
							success = true;
						}
						
					} 
					catch (Exception e) 
					{					
						// the track cursor was obtained, so the request counts as handled
						success = true;
					}
					finally {
						if ( trackCursor != null ) {
							trackCursor.close();
						}
					}					
				}
			}
		}
		
		return success;
	}
	
	/**
	 * Play the given Track file.
	 * @param fileTrack file to play
	 * @param showDMRPlayerFragment whether to immediately show DMR controls
	 * @return false if no DMR is found to play on.
	 */
	private boolean playByFolderTrackOnCurrentDMR( File fileTrack, boolean showDMRPlayerFragment ) {
		// By-folder version: builds the object from the File instead of a cursor row.
		boolean success = false;
		
		// check we have an DMR to send this information to
		if ( mDMR != null && fileTrack != null) {
			Activity parent = getActivity();
			if ( parent != null && parent instanceof MainActivity) {
				
				if ( !mDMR.isOnline() ) {
					((MainActivity) parent).showDMROfflineDialog(mDMR);
				}
				else {
							
							AirMediaPlayableObject track	= 	mDMR.createLocalMediaObject(fileTrack);
	
							// check audio can be played using the chosen DMR
							if ( mDMR.canPlay(track) ) {
								mDMR.playNowAsync(track);
								ALog.d("BrowseLocal", "Playing track: " + track.getIdentifier());
								
								if ( showDMRPlayerFragment ) {
									((MainActivity) parent).showDMRPlayerLayout();
									ALog.d("BrowseLocal", "Showing DMRPlayerFragment");
								}
							}
							else {
								ALog.d("BrowseLocal", "Cannot play track: " + track.getTitle() + " on this DMR.");
								
								// show toast saying it can't be played on this dmr
								Toast.makeText(	parent, track.getTitle() + " " +getResources().getString(R.string.cannotBePlayed) + " " + mDMR.getName(), 
												Toast.LENGTH_SHORT).show();
							}
							
							success = true;
						}
						
					
					}
		}
		
		return success;
	}
	
	/**
	 * Add the given track to the Playlist of the DMR that this fragment is controlling
	 * @param track the track to add
	 * @param showDMRPlayerFragment whether to immediately show DMR Controls
	 * @return false if no DMR present otherwise track successfully added.
	 */
	private boolean addTrackToCurrentDMR( AirMediaPlayableObject track, boolean showDMRPlayerFragment ) {
		boolean success = false;
		
		// check we have a DMR to work with
		if ( track != null && mDMR != null) {
			Activity parent = getActivity();
			if ( parent != null && parent instanceof MainActivity) {
				
				if ( !mDMR.isOnline() ) {
					((MainActivity) parent).showDMROfflineDialog(mDMR);
				}
				else {
					
					// check audio can be played using the chosen DMR
					if ( mDMR.canPlay(track) ) {
						// check if queue is empty
						if ( mDMR.getQueueSize() == 0 ) 
						{
							// An empty queue starts playback right away; otherwise the track is
							// appended.
							mDMR.playNowAsync(track);
						} else {
							mDMR.addToQueueAsync(track);
						}
					}
					else {
						ALog.d("BrowseLocal", "Cannot play track: " + track.getTitle() + " on this DMR.");
						
						// show toast saying it can't be played on this dmr
						Toast.makeText(	parent, track.getTitle() + " " +getResources().getString(R.string.cannotBePlayed) + " " + mDMR.getName(), 
										Toast.LENGTH_SHORT).show();
					}

					
					ALog.d("BrowseLocal", "Add track to current dmr - " + track.getTitle());
					
					// Also true when the track cannot be played, so the row button stays disabled
					// until the row is rebound. Only an offline DMR or a missing activity returns
					// false, which re-enables the button.
					success = true;
				}
			}
		}
		
		return success;
	}
	
	/**
	 * Add all tracks in current Browse fragment to the Playlist of the DMR that this fragment is controlling
	 * @param showDMRPlayerFragment whether to immediately show DMR Controls
	 * @return false if no DMR present otherwise all tracks successfully added.
	 */
	private boolean addAllTracksToCurrentDMR( boolean showDMRPlayerFragment ) {
		boolean success = false;
		
		// Do nothing if no current DMR
		if ( mDMR == null ) return false;
		
		// Check we have a DMR to work with
		Activity parent = getActivity();
		if ( parent != null && parent instanceof MainActivity ) {
			
			if ( !mDMR.isOnline() ) {
				((MainActivity) parent).showDMROfflineDialog(mDMR);
			}
			else {
				
				if ( mCurrentType == TYPE_BY_FOLDER)
				{
					try {
						
						/**
						 * Add tracks by getting File type from each Map in the mFiles list from Browse By Folder
						 */
						ListIterator<Map<String, File>> iter = mFiles.listIterator();
						// One entry per row in display order, folders included.
						File[] files = new File[mFiles.size()];
						for (int i = 0; i < mFiles.size(); i++) {
							files[i]		= iter.next().get("file");
							iter.hasNext();
						}
						mDMR.addAllByFolderTracksToQueueAsync(files);
					} catch (Exception e) {}
					
					// Refresh Actionbar DMR icon and return
					VersionHelper.refreshActionBarMenu((SherlockFragmentActivity) getActivity());
					return true;
				}					
				
				// Check adapter is set
				if ( mCursAdap == null ) {
					// Cursor-backed modes need an adapter before queuing.
					return false;
				}
				
				// Log if this fragment is not in track or podcast mode
				if ( (mCurrentType != TYPE_TRACK) && (mCurrentType != TYPE_PODCAST) ) {
					ALog.d("BrowseLocal","Unable to add all tracks to queue - Fragment not in track/podcast mode");
				}
				
				// get the track cursor that this fragment is currently showing
				Uri dbUri				= 	MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				// Projection, clause, args and sort repeat getLocalTrackCursor so the queued set
				// matches the listed tracks; change both together. The query itself is handed to
				// the DMR rather than run here.
				String[] proj			= 	{ MediaStore.Audio.Media.TITLE,
												MediaStore.Audio.Media.ARTIST,
												MediaStore.Audio.Media.ALBUM_KEY,
												MediaStore.Audio.Media.TITLE_KEY,
												MediaStore.Audio.Media.ALBUM,
												MediaStore.Audio.Media.DATA,
												MediaStore.Audio.Media._ID,
												MediaStore.Audio.Media.DURATION};
				String clause			= 	MediaStore.Audio.Media.IS_MUSIC + " != ? ";
				if (mCurrentType == TYPE_PODCAST) {
					clause				=	MediaStore.Audio.Media.IS_PODCAST + " != ? ";
				}
				String[] args			= 	{ "0" };
				String sort				= 	( mCurrentType == TYPE_PODCAST ) ? MediaStore.Audio.Media.TITLE : MediaStore.Audio.Media.TRACK;
				
				// check if we have one or more args
				Bundle fragmentArgs = getArguments();
				if ( fragmentArgs != null ) 
				{
					// check if we have ALBUM_KEY
					if ( fragmentArgs.getString(ALBUM_KEY) != null )
					{
						// we have an album key so get Songs belonging to it
						clause = MediaStore.Audio.Media.IS_MUSIC + " != ? AND " + MediaStore.Audio.Media.ALBUM_KEY + " = ? ";
						sort  = MediaStore.Audio.Media.TRACK;
						args = new String[] {"0", fragmentArgs.getString(ALBUM_KEY) };
					}
					// check if we have PLAYLIST_ID
					else if ( fragmentArgs.getLong(PLAYLIST_ID, 0) > 0 )
					{
						// we have a playlist id so get its Songs
						dbUri = MediaStore.Audio.Playlists.Members.getContentUri("external", fragmentArgs.getLong(PLAYLIST_ID));
					}
					// check if we have GENRE_ID
					else if ( fragmentArgs.getLong(GENRE_ID, 0) > 0 )
					{
						// we have a genre id so get its Songs
						dbUri = MediaStore.Audio.Genres.Members.getContentUri("external", fragmentArgs.getLong(GENRE_ID));
					}
				}

				boolean isPodcast = (mCurrentType == TYPE_PODCAST);
				LocalMediaStoreQuery mediaStoreQuery = new LocalMediaStoreQuery(dbUri, proj, clause, args, sort, isPodcast);
				// Adding runs asynchronously. The spinner and the Add All button are updated when
				// DMR_QUEUE_UPDATED reaches AirDMRReceiver.
				mDMR.addAllLocalTracksToQueueAsync(mediaStoreQuery);
				
				// Refresh Actionbar DMR icon
				VersionHelper.refreshActionBarMenu((SherlockFragmentActivity) getActivity());
				
				success = true;
			}
		}
				
		return success;
	}
	
	/**
	 * Create a Playable media object from the given cursor element.
	 * @param cursor to create object from
	 * @return AirMediaPlayableObject from the cursor item if valid, null otherwise.
	 */
	private AirMediaPlayableObject createLocalMediaObject( Cursor cursor, int pos ) {
		
		// do nothing if no current DMR
		if ( mDMR == null ) {			
			// Both mDMR and an adapter are required; without either, null is returned.
			return null;
		}
		
		// check adapter is set
		if ( mCursAdap == null ) {			
			return null;
		}
		
		String identifier 			= getFilePath(cursor, pos);
		String title				= getTitle(cursor, pos);
		String artistTitle			= getArtist(cursor, pos);
		String albumTitle			= getAlbum(cursor, pos);
		// Genre is not read from the track cursor.
		String genreTitle			= null;
		long duration 				= getDuration(cursor, pos);
		
		// Getting album art from the album table using the track's album key
		String albumArtUri 	= getTrackAlbumArtUri(getAlbumKey(cursor, pos));
		
		/**
		 * For Podcasts without album art, build the album art uri from the item's id
		 */		
		if ( ( albumArtUri == null ) && (mCurrentType == TYPE_PODCAST) ){
			
			// In podcast mode the cursor's _id is the media row's own id (Albums._ID and Media._ID
			// are both "_id"), so the art URI is built per item, not per album.
			String albumID = getAlbumID(cursor, pos);
			Uri uri = getContentUri(albumID);
			if ( uri != null ) {
				albumArtUri = uri.toString();
			}
		}
		
		ALog.d("BrowseLocal", "local Media: " + identifier + ", title: " + title + ", artist: " + artistTitle);
		
		return mDMR.createPlayableObjectFromLocalFile(identifier, title, artistTitle, albumTitle, genreTitle, albumArtUri, duration);
	}	
	
	/**
	 * In by-folder mode Add All is offered only when at least one row is a regular file, not just
	 * folders.
	 */
	private boolean areTracksListed() {
		
		if (mFiles != null) {
			for (int i = 0; i < mFiles.size() ; i++) {
				
				File file = mFiles.get(i).get("file");

				if ( file.isFile() ) {
					return true;
				}
			}
		} 

		return false;
	}
    
	private Uri getContentUri(String albumID){
        return Uri.parse("content://media/external/audio/media/" + albumID + "/albumart");
	}

	

	// Adaptors -------------------------------------------------------------------------------------------------------

	/**
	 * This cursor adapter is used when browsing anything. The difference between this adaptor
	 * and normal SimpleCursorAdapter is the additional mapping of the uri data to a viewbuilder
	 * to any ImageViews.
	 */
	private class BrowseCursorAdapter extends SimpleCursorAdapter {
		
		private String loadPrefix 		= "";				
		
		/**
		 * The prefix tells the image loader how to treat the value passed to setViewImage.
		 * Playlist and genre lists keep "".
		 */
		public BrowseCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
			super(context, layout, c, from, to);
			
			// add fragment type specific load prefix
			switch ( mCurrentType ) {
			case TYPE_ARTIST:	loadPrefix = "?querryartistdb=";	break;
			case TYPE_ALBUM:	loadPrefix = "?loadfile=";			break;
			case TYPE_TRACK:	loadPrefix = "?querryalbumdb=";		break;
			case TYPE_PODCAST:	loadPrefix = "?content=";			break;
			}
			
			// set the viewbinder so we can add the Add Button Listener to the Views
			if (( mCurrentType == TYPE_TRACK ) || ( mCurrentType == TYPE_PODCAST )) {
				// Only track and podcast rows have add buttons.
				setAddButtonViewBinder();
			}
			
			// Sets noContentFound and the menu for the initial cursor.
			addAllButtonToOptionsMenu(c);
		}
		
		/**
		 * Set the ViewBinder to bind to the Add Button for each list view item so we can
		 * configure the button only as the view is about to be displayed. This is much
		 * better than configuring it in the getView(...) method as this would be called
		 * likely more than required (always?) as the list scrolls (bad).
		 */
		private void setAddButtonViewBinder() 
		{
			setViewBinder(new ViewBinder() {
				
				// columnIndex is the cursor column being bound. Column 0 is TITLE in both the
				// track and podcast projections, so TITLE must stay first there or no row's add
				// button gets configured.
				@Override
				public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
					
					// always configure the row for the 0 column as that is assume to be the row.
					if ( columnIndex == 0 ) {
						
						View listItemView = view;
						int i = 0;
						// Walks up at most five parents from the bound view to reach the row's
						// RelativeLayout, where the add button lives. If none is met, the
						// instanceof check below leaves the button untouched.
						while ( i < 5 && listItemView.getClass() != RelativeLayout.class) {
							listItemView = (View) listItemView.getParent(); 
							i++;
						}
						
						if ( listItemView != null && listItemView instanceof RelativeLayout ) {
							ImageButton addBtn  		= (ImageButton) listItemView.findViewById(R.id.listitem_content_add_btn);
							LinearLayout addBtnCont 	= (LinearLayout) listItemView.findViewById(R.id.listitem_content_btn_ll);
							formatButton(addBtn, addBtnCont, cursor.getPosition());
						}
					}
					
					// let cursor adaptor handle actual View setting
					return false;
				}
			});	
			ALog.d("BrowseLocal", "Viewbinder set");
		}
		
		/**
		 * Configure the given button to patch to the given position in the list.
		 */
		private void formatButton(ImageButton btn, View cont, int pos) {
			// The listener is reset on every bind because rows are recycled and pos changes. A
			// track already in the queue gets a disabled, selected button.
			if ( btn != null && cont != null ) 
			{
				boolean trackInQueue = false;
				
				// get the media object represented by the current position
				Cursor trackCursor = getCursor();
				String filePath = getFilePathForCurrentPosition(trackCursor);
				if ( filePath != null && mDMR != null) {
					trackInQueue = mDMR.isInQueue(filePath);
				}

				addButtonListener(btn, pos);
				btn.setEnabled(!trackInQueue);
				btn.setSelected(trackInQueue);
				cont.setVisibility(View.VISIBLE);
				btn.setVisibility(View.VISIBLE);
				
				// set focus delegation
				btn.setFocusable(false);
			}
		}
		
		/**
		 * Add the click listener to each buttons of each list view item.
		 */
		private void addButtonListener(ImageButton button, int pos) {
			button.setOnClickListener(new View.OnClickListener() {
				
				private int position = pos;
				
				@Override
				public void onClick(View view) {
					// Disabled at once so a second tap cannot add twice; re-enabled only if the
					// add returned false.
					view.setEnabled(false);
					boolean success = onClickMediaAddButton(position);
					if ( !success ) {
						view.setEnabled(true);
					}
				}
			});
		}
		
		/**
		 * Handle artist categories being "<unknown> if found
		 */
    	@Override
		public void setViewText( TextView v, String text )
		{
			super.setViewText(v, (text.equalsIgnoreCase("<unknown>")) ? getResources().getString(R.string.unknow_metadata) : text);
		}
		
    	/**
		 * Handle Uri paths that will represent actual view data instead of the 
		 * value in the cursor associated with the ImageView.
		 */
		@Override
		public void setViewImage(ImageView imageView, String albumKey)
		{
			// If loadpath is "?content=" (Podcast) then load album art from the MediaStore URI
			if (loadPrefix.equals("?content=")){
				// Uses the podcast row's _id at the position being bound and ignores the value
				// passed in.
				String albumID = getAlbumID(getCursor(), getCursor().getPosition()); // Podcast ALBUM_ID
				if ( albumID != null ) {
					Uri uri = getContentUri(albumID);
					if ( uri != null ) {
						ASApplication.getImageLoader().DisplayImage(loadPrefix + uri.toString(), imageView);
					}
				}
			} else {
				// Add this track to imageView resource
				ASApplication.getImageLoader().DisplayImage(loadPrefix + albumKey, imageView);
			}
		}
		
		/**
		 * The cursor contents has changed so update add all button
		 */
		@Override
		protected void onContentChanged() {
			ALog.d("BrowseLocal","Cursor content updated");
			addAllButtonToOptionsMenu(getCursor());
			super.onContentChanged();
		}
		
		/**
		 * Check if we should add the Add All ActionBar button
		 */
		private void addAllButtonToOptionsMenu( Cursor cursor )
		{
			// if cursor has elements then show add all button , otherwise hide
			if ( cursor != null ) 
			{
				// check if we need to update options menu 
				if ( (cursor.getCount() > 0) && (noContentFound == true) ) 
				{
					// The menu is rebuilt only when the list switches between empty and non-empty,
					// not on every change.
					noContentFound = false;
					updateOptionsMenu();
				}
				if ( (cursor.getCount() <= 0) && (noContentFound == false) ) 
				{
					noContentFound = true;
					updateOptionsMenu();
				}
			}
		}
		
		/**
		 * Close this adapter and its cursor
		 */
		public void close() {
			// Closes the cursor while the adapter keeps its reference; callers replace or discard
			// the adapter afterwards.
			Cursor cursor = getCursor();
			if ( cursor != null ) {
				cursor.close();
			}
		}

	}
	
	/**
	 * Adaptor to display home navigation page.
	 */
	private class HomeListAdapter extends ArrayAdapter<String> {

		/**
		 * Basic Constructor that sets the home page list.
		 * @param context
		 */
		public HomeListAdapter(Context context) {
			// The array of nulls only sets the item count to homeTypes.length; getView draws each
			// row from homeNames and homeImages.
			super(context, R.layout.listitem_content_singleline, new String[homeTypes.length]);
		}
		
		@Override
		public View getView(int pos, View listItemView, ViewGroup parent) {
			
			// Returns null for an out-of-range pos or when detached.
			View view 			= null;
			
			// do nothing if invalid pos requested
			if ( pos < 0 || pos >= homeTypes.length ) return view;
			
			// create view if possible and none exists
			if ( listItemView == null ) {
		
				// get the parent from which to inflate the view and check its validity
				Context context = getActivity();
				if ( context == null ) {
					return view;
				}
			
				// inflate the view from the parent
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				listItemView = inflater.inflate(R.layout.listitem_content_singleline, null);
				
			}
			
			// setup for this new list item

			// set the name of the Home Page item pointed to by the pos
			TextView nameTv = (TextView) listItemView.findViewById(R.id.listitem_content_tv1);
			if ( nameTv != null ) {
				nameTv.setText(homeNames[pos]);
			}
			
			ImageView iconIv = (ImageView) listItemView.findViewById(R.id.listitem_content_iv);
			if ( iconIv != null ) {
				iconIv.setImageResource(homeImages[pos]);
			}
			
			view = listItemView;
			
			return view;
		}
	}
		
	private class BrowseByFolderListAdapter extends SimpleAdapter{
		
		public BrowseByFolderListAdapter(Context context, List<? extends Map<String, ?>> data,
				int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);
			// Rebuilds the menu because Add All depends on areTracksListed over mFiles.
			updateOptionsMenu();
		}
		
		@Override
		public int getViewTypeCount() {
			// Must stay 2 to match the two values returned by getItemViewType.
			return 2;
		}

		@Override
		public int getItemViewType(int pos) {

			// mFiles is the same list passed to SimpleAdapter.
			File f = mFiles.get(pos).get("file");
			// Folders are view type 1 and files type 0, matching the two layouts inflated in
			// getView, so a recycled row is only reused for an entry of the same kind.
			return f.isDirectory() ? 1 : 0;
		}
		
		@Override
		public View getView(int pos, View listItemView, ViewGroup parent){
			
			View view 			= null;		// view to return
			
			if ( pos >= 0 && pos < mFiles.size() ) {
			
				File f = mFiles.get(pos).get("file");			
				
				
				if ( listItemView == null ) {

					Context context = getActivity();
					if ( context == null ) {
						return view;
					}
							
					LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					if ( f.isDirectory() ) {
						listItemView = inflater.inflate(R.layout.listitem_content_singleline, null);
					}
					else {
						listItemView = inflater.inflate(R.layout.listitem_content_track_singleline, null);
					}
					
				}
				
				// set the textview of list item
				TextView nameTv = (TextView) listItemView.findViewById(R.id.listitem_content_tv1);
				if ( nameTv != null ) {
					nameTv.setText(mFiles.get(pos).get("file").getName());
				}
				
				// set the icon view, genre for directory and music for tracks
				ImageView iconIv = (ImageView) listItemView.findViewById(R.id.listitem_content_iv);
				if ( iconIv != null ) 
				{
					if ( f.isDirectory() ) {
						iconIv.setImageResource(R.drawable.listitem_content_genres);
						iconIv.setScaleType(ImageView.ScaleType.CENTER);
					}
					else {
						iconIv.setImageResource(R.drawable.listitem_content_songs);
						iconIv.setScaleType(ImageView.ScaleType.CENTER);
						
						ImageButton addBtn  		= (ImageButton) listItemView.findViewById(R.id.listitem_content_add_btn);
						LinearLayout addBtnCont 	= (LinearLayout) listItemView.findViewById(R.id.listitem_content_btn_ll);
						formatButton(addBtn, addBtnCont, pos);
					}
				}
				view = listItemView;
			}
			return view;
	
		}
		
		/**
		 * Configure the given button to patch to the given position in the list.
		 */
		private void formatButton(ImageButton btn, View cont, int pos) {
			if ( btn != null && cont != null ) 
			{
				boolean trackInQueue = false;
				
				// get the file path represented by the given position
				String filePath = mFiles.get(pos).get("file").getPath();
				if ( filePath != null && mDMR != null) {
					trackInQueue = mDMR.isInQueue(filePath);
				}

				addButtonListener(btn, pos);
				btn.setEnabled(!trackInQueue);
				btn.setSelected(trackInQueue);
				cont.setVisibility(View.VISIBLE);
				btn.setVisibility(View.VISIBLE);
				
				btn.setFocusable(false);
			}
		}
		
		/**
		 * Add the click listener to each buttons of each list view item.
		 */
		private void addButtonListener(ImageButton button, int pos) {
			button.setOnClickListener(new View.OnClickListener() {
				
				private int position = pos;
				
				@Override
				public void onClick(View view) {
					view.setEnabled(false);
					// Re-enabled only when the by-folder add returned false.
					boolean success = onClickByFolderMediaAddButton(position);
					if ( !success ) {
						view.setEnabled(true);
					}
				}
			});
		}

	}

}
