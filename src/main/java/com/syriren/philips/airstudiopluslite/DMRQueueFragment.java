package com.syriren.philips.airstudiopluslite;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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

import java.util.Vector;

/**
 * Fragment representing a DMR Queue
 * 
 */
public class DMRQueueFragment extends SherlockListFragment {
	
	/** Broadcast receiver for any AIR events*/
	private AirDMRReceiver mDMRReceiver;
	/** List adapter for this queue list view */
	private QueueListAdapter mMediaListAdap;
	/** DMR to which this queue belongs */
	private AirDMR mDMR = null;
	/** Receiver for DMR change broadcasts */
	private DMRChangeReceiver mChangeReceiver = null;
	/** Last scroll Y co-ordinate of the list - to keep list at
	 * same position when paused/resumed*/
	private int mListScrollY = 0;
	/** The menu creatd by and bound to this fragment */
	private Menu mMenu = null;
	/** Whether the app is running in tablet layout */
	private boolean tabletMode = false;
	/** TextView for number of tracks in the queue */
	private TextView mNumberTracksView = null;
	
	/**
	 * Default constructor
	 */
	public DMRQueueFragment()
	{
		
	}
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		try {
			// A missing or unreadable resource leaves tabletMode false, i.e. phone behaviour.
			tabletMode = getResources().getBoolean(R.bool.is_tablet);
		} catch (Exception e) {}
	}
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.ListFragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dmrqueue, container, false);
    }
    
    /* (non-Javadoc)
     * @see android.support.v4.app.ListFragment#onActivityCreated(android.os.Bundle)
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {        
        super.onActivityCreated(savedInstanceState);                
        ListView list = getListView();
        if(list != null)
        {
        	// Enables the ListItems to be pressed, rather than the embedded buttons
    		list.setItemsCanFocus(false);
        }
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onResume()
     */
    @Override
	public void onResume() {
		super.onResume();
		// Listen to DMR selections from gallery
		listenToDMRSelections();
		// Fetch the stored current DMR
		updateCurrentDMR();
		// Restore the scroll position of the list view
		if(getListView() != null)
		{
			// Restores the offset saved in onPause; 0 on first show.
			getListView().scrollTo(0, mListScrollY);
		}
		// Refresh the action bar menu
		updateMenuItem();
		// Set the title text
		Activity a = getActivity();
		// The title is only set while attached; a detached fragment has no activity to title.
		if(a != null)
		{
			a.setTitle(R.string.sharelist_screen_title);
		}
	}

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onPause()
     */
    @Override
    public void onPause() {
    	super.onPause();
    	Activity act = getActivity();
    	if(act != null)
    	{
	    	// Unregister the dmr and dmr change receivers
	    	if(mDMRReceiver != null)
			{
				// Pairs with the registrations made from onResume. Unregistering a receiver that
				// is not registered throws, hence the null check and reset.
				act.unregisterReceiver(mDMRReceiver);
				mDMRReceiver = null;
			}
			// Unregister receiver from within the activity
	    	if(mChangeReceiver != null)
	    	{
	    		act.unregisterReceiver(mChangeReceiver);
	    		mChangeReceiver = null;
	    	}
			if(getListView() != null)
			{
				// Saved here and restored in onResume, so the list reopens at the same scroll
				// offset.
				mListScrollY = getListView().getScrollY();
			}
			// Hides any spinner left on while tracks were being added, since the receiver that
			// would clear it is now unregistered.
			getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
    	}
	}	
    
    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onDestroy()
     */
    @Override
	public void onDestroy() {
		super.onDestroy();
	}
    
    /**
     * Force refresh the Action Bar menu
     */
    @SuppressLint("NewApi")
	public void updateOptionsMenu()
    {
    	SherlockFragmentActivity act = getSherlockActivity();
    	if(act != null)
    	{
    		act.invalidateOptionsMenu();
    	}
    }
    
    /* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateOptionsMenu(android.view.Menu, android.view.MenuInflater)
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// While tracks are still being added, only the progress spinner is shown and no menu is
		// inflated. The remove action appears only once the queue is non-empty and adding has
		// finished.
		if(mDMR != null && mDMR.isAddingToQueue())
		{
			SherlockFragmentActivity act = getSherlockActivity();
			act.getSupportActionBar();
			act.setSupportProgressBarIndeterminateVisibility(true);
		}
		else if (mDMR != null && mDMR.getQueueSize() > 0) {
			getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
		    // Inflate the menu items for use in the action bar
		    inflater.inflate(R.menu.queue, menu);
		    mMenu = menu;
		    // Assign the action listener for this menu button
		    final MenuItem item = mMenu.findItem(R.id.action_remove);
			View v = item.getActionView(); 
			// A custom action view consumes its own clicks, which never reach
			// onOptionsItemSelected. The click is forwarded by hand so removal stays in one place.
			v.setOnClickListener(new View.OnClickListener() {
				@Override
		        public void onClick(View v) {
		    	   DMRQueueFragment.this.onOptionsItemSelected(item);
		        }
			});
		} else {
			getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
	    }
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
		    case R.id.action_remove:
		    	removeAllTracksFromQueue(false);
		        return true;
		    default:
		        return super.onOptionsItemSelected(item);
	    }
	}
	
	/**
	 * Queries the MainActivity that this is part of for the current DMR
	 * and updates the screen accordingly
	 * 
	 */
	private void updateCurrentDMR()
	{
		// Get showing activity
		Activity activity = getActivity();
		if (activity != null && activity instanceof MainActivity) {
			// Unregister the dmr receivers
			if(mDMRReceiver != null)
			{
				// The old receiver is dropped before switching DMR. Otherwise events from the
				// previous DMR's filter would still refresh this list.
				activity.unregisterReceiver(mDMRReceiver);
				mDMRReceiver = null;
			}
			mDMR = ((MainActivity) activity).getCurrentDMR();
			// Update event bindings for this DMR
			if (mDMR != null) {
				ALog.d("Queue", "updated to DMR - " + mDMR.getName());
				// Register a receiver for this class - can only have one
				// set in the Activity otherwise there are conflicts
				if(mDMRReceiver == null)
				{
					mDMRReceiver = new AirDMRReceiver();
					IntentFilter filter = mDMR.getActionsFilter(AirIntents.FILTER_DMR_OFFLINE | AirIntents.FILTER_DMR_ONLINE
							| AirIntents.FILTER_DMR_PLAYING | AirIntents.FILTER_DMR_STOPPED
							| AirIntents.FILTER_DMR_QUEUE_ASYNC_ERROR | AirIntents.FILTER_DMR_QUEUE_UPDATED);
					activity.registerReceiver(mDMRReceiver, filter);
				}
			}
			// The currently viewed DMR has changed - reflect that change here
			updateQueueListAdapter();
		} else {
			ALog.d("SourceFrag", "No DMR Set - No Activity bound");
		}
	}
	
	/**
	 * Builds an empty queue list adapter and binds it to the list view of
	 * this fragment. A header view showing the number of tracks and an
	 * empty view to be shown if the contents are empty are also bound
	 * 
	 * @return	boolean indicating true if the adapter was created,
	 * 			false if the fragment is not attached to an activity
	 */
	private boolean addQueueListAdapter()
	{
		// Make sure fragment is attached to an activity
		Context context = getActivity();
		if(context == null)
		{
			return false;
		}
		else
		{		
			// The header is added before setListAdapter at the line below. Older platform versions
			// throw if addHeaderView is called after an adapter is set.
			addQueueHeaderView(context);
			// Create a list adapter of empty AirMediaItems
			Vector<AirMediaPlayableObject> items = new Vector<AirMediaPlayableObject>();
			mMediaListAdap = new QueueListAdapter(context,
					R.layout.listitem_content_doubleline,
					R.id.listitem_content_tv1, items);
			// Bind this adapter to the list view for this fragment
			setListAdapter(mMediaListAdap);
			addQueueEmptyView(context);
			return true;
		}
	}
	
	private void addQueueEmptyView(Context context) {
		ListView listView = getListView();
		if(listView != null)
		{
			/*
			 * We use a layout as the empty view otherwise, on certain devices,
			 * the listView jumps upwards to the top of the screen.
			 */
			View emptyView;
			if (getView() != null
					&& (emptyView = getView().findViewById(R.id.emptylistview_queue)) != null) {
				listView.setEmptyView(emptyView);
			}
		}
	}
	
	private void addQueueHeaderView(Context context) {
		ListView listView = getListView();
		if(listView != null)
		{
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View headerView = inflater.inflate(R.layout.listitem_queue_numbertracksheader, listView, false);
			if(headerView != null)
			{
				mNumberTracksView = (TextView) headerView.findViewById(R.id.header_queue_numbertracks_tv);
				if(mNumberTracksView != null)
				{
					// The header is only added if its count TextView exists, and it is not
					// selectable. Adapter indices are therefore offset by getHeaderViewsCount.
					listView.addHeaderView(headerView, null, false);
				}
			}
		}
	}
	
	private void updateQueueHeaderView(int numberOfTracks) {
		if(mNumberTracksView != null)
		{
			String fmtText = getResources().getString(R.string.header_queue_numbertracks);
			if(fmtText != null)
			{
				// Every "%d" in the resource text is replaced by the count, e.g. "%d tracks" with
				// 5 gives "5 tracks".
				fmtText = fmtText.replace("%d", "" + numberOfTracks);
				mNumberTracksView.setText(fmtText);
			}
		}
	}
	
	/**
	 * If an adapter already exists, it is updated to the MediaItems of
	 * the current DMR
	 * If an adapter does not exist, then a new one is created and filled 
	 * accordingly
	 * 
	 * @return boolean value indicating if the adapter was updated successfully
	 */
	private boolean updateQueueListAdapter()
	{
		// Check there is an active DMR available
		if(mDMR == null)
		{
			return false;
		}
		// Initialise the list adapter if it is not yet defined
		if(mMediaListAdap == null)
		{
			// Check the tab's adapter was succesfully set
			if(!addQueueListAdapter())
			{
				ALog.d("Queue", "MediaListAdapter not updated - ListAdapter initialisation failed");
				// Without an attached activity no adapter can be built, so nothing is updated.
				return false;
			}
		}
		// Get the list of elements
		Activity activity = getActivity();
		if(activity != null && activity instanceof MainActivity)
		{
			// The queue is copied into a new Vector because setData clears mediaObjects before
			// refilling it. Passing the adapter's own list would empty it before the copy loop
			// runs.
			Vector<AirMediaPlayableObject> convertedItems = new Vector<AirMediaPlayableObject>(mDMR.getQueueAsList());	
			// No items in destination list - remove menu item
			if(convertedItems.size() == 0)
			{
				// An empty queue takes away the remove action before the (empty) data is set.
				removeMenuItem();
			}
			// Set the contents of items as the contents of the queue
			mMediaListAdap.setData(convertedItems);
			// Successfully updated the list adapter
			return true;	
		}
		return false;
	}
	
	/**
	 * Items in this fragment's list click with playNow in DMRPlayerFragment
	 * 
	 */
	@Override
    public void onListItemClick(ListView l, View v, int position, long id) {
		ALog.d("Queue", "Clicked Media Object");
		if(mMediaListAdap != null)
		{
			AirMediaObject item = mMediaListAdap.getNormalizedItem(position);
			if(item != null && item instanceof AirMediaPlayableObject)
			{
				// Only outside tablet layout does playing a track leave the queue screen.
				playTrackOnCurrentDMR((AirMediaPlayableObject)item, !tabletMode);
			}
		}
	}
	
	/**
	 * Items in this fragment's list remove button click removes the track from the queue
	 * 
	 */
	private void onClickMediaRemoveButton(int id) {
		ALog.d("Queue", "Clicked remove button of Media Object");
		removeTrackFromQueue(id, false);
    }
	
	/**
	 * Given a track, the currently targeted DMR is checked and if available, it
	 * is played on the current DMR.
	 * 
	 * @return boolean	success/failure of this action
	 */
	private boolean playTrackOnCurrentDMR(AirMediaPlayableObject track, boolean viewDMRPlayer)
	{
		// Ensure arguments are valid
		if(track == null || mDMR == null)
		{
			return false;
		}
		
		// Ensure the current activity is still running and containing this fragment
		Activity activity = getActivity();
		if(activity == null || !(activity instanceof MainActivity))
		{
			return false;
		}
		
		// Ensure mDMR has not gone offline in the meantime - must be online
		// before media is played
		if(!mDMR.isOnline())
		{
			((MainActivity) activity).showDMROfflineDialog(mDMR);
			// Offline is reported through the dialog and still counts as handled, so true is
			// returned.
			return true;
		}
		
		// mDMR can play this type of track
		if(mDMR.canPlay(track))
		{
			mDMR.playNowAsync(track);
			ALog.d("Queue", "Playing track: " + track.getTitle());
			// Display the DMR player window
			if(viewDMRPlayer)
			{
				activity.onBackPressed();
				ALog.d("Queue", "Showing DMRPlayerFragment");
			}
		}
		// Current DMR cannot play this type of track
		else
		{
			ALog.d("BrowseLocal", "Cannot play track: " + track.getTitle() + " on this DMR.");
			Toast.makeText(activity, track.getTitle() + " " +
					getResources().getString(R.string.cannotBePlayed) + 
					mDMR.getName(), Toast.LENGTH_SHORT).show();
		}
		return true;
	}
	
	private boolean removeTrackFromQueue(int id, boolean showViewDMRPlayer) {
		// id is the adapter index captured by the row's remove button, not a list view position.
		// It already excludes the header, so it is looked up without getNormalizedItem. The
		// adapter exists here because this path is only reached from a row's remove button.
		AirMediaPlayableObject object = mMediaListAdap.getMediaObjectForPosition(id);
		if (object == null) {
			return false;
		}
		// Ensure the current activity is still running and containing this fragment
		Activity activity = getActivity();
		if(activity == null || !(activity instanceof MainActivity))
		{
			return false;
		}
		// Ensure mDMR has not gone offline in the meantime - must be online
		// before the queue is changed
		if(mDMR == null || !mDMR.isOnline())
		{
			((MainActivity) activity).showDMROfflineDialog(mDMR);
			// Unlike playing, an offline DMR makes removal report failure.
			return false;
		}
		mDMR.removeFromQueueAsync(object, id);
		// The list is refreshed right after the asynchronous remove is requested, so it shows the
		// DMR's queue at that moment.
		updateQueueListAdapter();
		ALog.d("Queue", "Removed track from queue - " + object.getTitle());
		return true;
	}
	
	private boolean removeAllTracksFromQueue(boolean showViewDMRPlayer) {
		// Ensure the current activity is still running and containing this fragment
		Activity activity = getActivity();
		if(activity == null || !(activity instanceof MainActivity))
		{
			return false;
		}
		// Ensure mDMR has not gone offline in the meantime - must be online
		// before the queue is changed
		if(mDMR == null || !mDMR.isOnline())
		{
			((MainActivity) activity).showDMROfflineDialog(mDMR);
			return false;
		}
		
		// Remove all tracks from the queue
		mDMR.clearQueue();
		// Refreshes the list from the DMR right away instead of waiting for a queue broadcast.
		updateQueueListAdapter();
		// Ensure the remove menu button is removed
		updateMenuItem();
		return true;
	}
	
	/**
	 * Removes the menu item if the destination is empty
	 */
	private void removeMenuItem()
	{
		Activity activity = getActivity();
		if(activity != null && activity instanceof MainActivity)
		{
			// mDMR is re-read from the activity here, so this can also change which DMR the
			// fragment holds.
			mDMR = ((MainActivity) activity).getCurrentDMR();
			// If the queue is now empty, re-draw the menu - used for filling menu container
			if(mDMR != null && mDMR.getQueueSize()==0 && mMenu != null)
			{
				// Clearing the menu drops the remove action once the queue is empty;
				// updateMenuItem then redraws the bar.
				mMenu.clear();
			}
		}
		updateMenuItem();
	}
	
	private void updateMenuItem()
	{
		SherlockFragmentActivity act = (SherlockFragmentActivity) getActivity();
		VersionHelper.refreshActionBarMenu(act);
	}
	
	/**
	 * Sets a receiver for any DMR selections on any pages of the viewpager gallery
	 */
	private void listenToDMRSelections()
	{
		// Get fragment's activity (must not be null)
		Activity a = getActivity();
		if(a != null)
		{
			// Register receiver
			mChangeReceiver = new DMRChangeReceiver();
			a.registerReceiver(mChangeReceiver, new IntentFilter("VIEW_DMR_CHANGED"));
		}
	}
	

    /**
     * Class used to handle incoming broadcasts of the <code>DMRChangeReceiver</code>
     * type from the MainActivity
     */
    public class DMRChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            //Check for correct identifier from main screen
            if (action.equals("VIEW_DMR_CHANGED")) {
            	ALog.d("Queue", "Received broadcast - current DMR changed");
            	updateCurrentDMR();
            }
        }
    }
	
	/**
	 * Class used to handle incoming broadcasts of the <code>AirDMRReceiver</code>
	 * type from AIRSTACK
	 */
	public class AirDMRReceiver extends BroadcastReceiver {
		/**
		 * Constructor
		 */
		public AirDMRReceiver() {
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if (AirIntents.isDeviceActionInIntent(intent, "DMR_QUEUE_UPDATED")) {
				ALog.d("Queue", "Queue updated - refreshing listView");
				// The intent concerned the queue update - refresh the list view
				updateQueueListAdapter();
				// Update the menu as applicable - only if the DMR is free
				if(mDMR != null && mDMR.isAddingToQueue() == false)
				{
					SherlockFragmentActivity act = getSherlockActivity();
					if(act != null){
						act.setSupportProgressBarIndeterminateVisibility(false);
						VersionHelper.refreshActionBarMenu((SherlockFragmentActivity) getActivity());
					}
				}
			} else if (AirIntents.isDeviceActionInIntent(intent, "DMR_MEDIA_PLAYING")) {
				ALog.d("Queue", "Queue playing - refreshing listView");
				// The intent concerned the queue playing current track - refresh list view
				updateQueueListAdapter();
			} else if (AirIntents.isDeviceActionInIntent(intent, "DMR_MEDIA_STOPPED")) {
				ALog.d("Queue", "Queue stopped - refreshing listView");
				// The intent concerned the playing of the queue being stopped - refresh list view
				updateQueueListAdapter();
			} else if (AirIntents.isDeviceActionInIntent(intent, "DMR_QUEUE_ERROR")) {
				ALog.d("Queue", "Queue async error - refreshing listView");
				// The intent concerned an asynchronous queue error - refresh list view
				updateQueueListAdapter();
			} else if (AirIntents.isDeviceActionInIntent(intent, "DMR_OFFLINE")) {
				ALog.d("Queue", "Current device went offline - disabling listView");
				// showDMROfflineToast is called on the activity only when it is attached.
				MainActivity activity = (MainActivity) getActivity();
				if(activity != null)
				{
					activity.showDMROfflineToast(mDMR);
				}
				// The current DMR went offline - refresh listView
				updateQueueListAdapter();
			} else if(AirIntents.isDeviceActionInIntent(intent, "DMR_ONLINE")) {
				ALog.d("Queue", "Current device went online again - enabling listView");
				// The current DMR went online again - refresh the listView
				updateQueueListAdapter();
			} else {
				ALog.d("Queue", "Event received from DMR");
			}
			// Invalidate the views
			View v = getView();
			if(v != null)
			{
				v.invalidate();
			}
		}
	}
	
	/**
	 * Customised ArrayAdapter, for handling the <code>AirMediaPlayableObject</code>.
	 */
	private class QueueListAdapter extends ArrayAdapter<AirMediaPlayableObject> {

		/** List of objects contained within this list */
		public Vector<AirMediaPlayableObject> mediaObjects;

		/**
		 * Constructor. See <code>ArrayAdapter</code>.
		 */
		public QueueListAdapter(Context context, int resource,
				int textViewResourceId, Vector<AirMediaPlayableObject> objects) {
			super(context, resource, textViewResourceId, objects);
			this.mediaObjects = objects;
			// The header is set at construction so it shows the starting count (0 from
			// addQueueListAdapter) before any data arrives.
			updateQueueHeaderView(mediaObjects.size());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			AirMediaPlayableObject currentObj = getMediaObjectForPosition(position);
			if (currentObj == null) {
				return null;
			}

			if (view == null) {
				Context context = getActivity();
				if (context == null) {
					// A row is only inflated while the fragment is attached to an activity.
					return null;
				}
				ALog.d("Activitie", "did not Recycle view");
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.listitem_content_doubleline,
						parent, false);
			}
			
			// Uses the adapter index, the same index space as the DMR's queue list this adapter
			// was filled from.
			boolean playing = mDMR != null && mDMR.isTrackPlaying(position);
			
			// Update the text fields in the listItem
			TextView tv1 = (TextView) view
					.findViewById(R.id.listitem_content_tv1);
			if (tv1 != null) {
				tv1.setText(currentObj.getTitle());
				tv1.setTypeface(null, (playing ? Typeface.BOLD : Typeface.NORMAL));
			}
			TextView tv2 = (TextView) view
					.findViewById(R.id.listitem_content_tv2);
			if (tv2 != null) {
				tv2.setText(currentObj.getArtist());
				tv2.setTypeface(null, (playing ? Typeface.BOLD : Typeface.NORMAL));
			}
			ImageView iv = (ImageView) view.findViewById(R.id.listitem_content_playindicator_iv);
			if(iv != null)
			{
				iv.setVisibility((playing ? View.VISIBLE : View.GONE));
			}
			
			// Get a pointer to this Button and format accordingly
			ImageButton rmBtn = (ImageButton) view.findViewById(R.id.listitem_content_rm_btn);
			LinearLayout canvas = (LinearLayout) view.findViewById(R.id.listitem_content_btn_ll);
			formatButton(rmBtn, canvas, currentObj, position);
			
			// Update the image
			ImageView imageView = (ImageView) view
					.findViewById(R.id.listitem_content_iv);

			String imageURL = currentObj.getAlbumArtURL();
			if (imageURL != null) {
				// Content URIs are passed with the "?content=" prefix
				if (imageURL.startsWith("content://")) {
					ASApplication.getImageLoader().DisplayImage("?content=" + imageURL,
							imageView);
				} else {
					ASApplication.getImageLoader().DisplayImage(currentObj.getAlbumArtURL(),
							imageView);
				}
			} else {
				ASApplication.getImageLoader().DisplayImage("?content=" + imageURL, imageView);
			}
			
			// Set transparency based on online status of mDMR
			if(mDMR != null && !mDMR.isOnline())
			{
				// A zero-duration animation with fill-after applies the alpha at once and keeps
				// it: 0.5 dims the rows while the DMR is offline. Both branches set an animation,
				// so a recycled row never keeps the dimmed state of its previous binding.
				AlphaAnimation anim = new AlphaAnimation(1.0f, 0.5f);
				anim.setDuration(0);
				anim.setFillAfter(true);
				view.setAnimation(anim);
			}
			else
			{
				AlphaAnimation anim = new AlphaAnimation(0.5f, 1.0f);
				anim.setDuration(0);
				anim.setFillAfter(true);
				view.setAnimation(anim);
			}				

			return view;
		}

		/**
		 * Sets the contents of the adapter's mediaObjects list with a new
		 * set of items
		 * 
		 * @param items	Vector of AirMediaItems to be contained in the list
		 */
		public void setData(Vector<AirMediaPlayableObject> items) {
            // mediaObjects is the same Vector the ArrayAdapter was built on, so clearing and
            // refilling it changes the adapter's contents directly. notifyDataSetChanged must
            // follow. getMediaObjectForPosition locks the same Vector, so a read never sees it
            // half filled.
            synchronized (mediaObjects) {
                mediaObjects.clear();
                if (items != null) {
                    for (AirMediaPlayableObject item : items) {
                        mediaObjects.add(item);
                    }
                }
                notifyDataSetChanged();
                updateOptionsMenu();
            }
            // A null list is shown as 0 tracks.
            updateQueueHeaderView(items != null ? items.size() : 0);
		}
		
		/**
		 * Format any applicable buttons to be visible/clickable based on the
		 * row's contents
		 * 
		 * @param rmBtn	Button to be formatted
		 * @param canvas	Canvas containing the button
		 * @param obj	Corresponding AirMediaPlayableObject
		 * @param pos	Position of the row in the list
		 */
		private void formatButton(ImageButton rmBtn, View canvas, AirMediaPlayableObject obj, int pos)
		{
			// Both the button and its container must be present; rows lacking either get no remove
			// listener.
			if(rmBtn != null && canvas != null)
			{
				addButtonListener(rmBtn, pos);
				rmBtn.setEnabled(true);
				// Show the Button
				canvas.setVisibility(View.VISIBLE);
				rmBtn.setVisibility(View.VISIBLE);
				// Ensure the contents of the listView are not disabled
				rmBtn.setFocusable(false);
			}
		}
		
		/**
		 * Sets a listener for any [rmItem] button clicks which calls <code>onClickMediaRemoveButton</code>
		 * 
		 * @param button	Pointer to the button element of the rmItem row
		 * @param id	Integer identifier of the button for identification
		 */
	    private void addButtonListener (ImageButton button, int id) {
	        button.setOnClickListener(new View.OnClickListener() {
	            // The position is fixed when the row is bound. A recycled row gets a new listener
	            // in getView, so the stored index always matches the row currently shown.
	            private int buttonId = id;
	            
	            @Override
	            public void onClick(View view) {
	            	DMRQueueFragment.this.onClickMediaRemoveButton(buttonId);
	            }
	        });
	    }
	    
	    /* (non-Javadoc)
	     * @see android.widget.ArrayAdapter#isEnabled(int)
	     */
	    @Override
	    public boolean isEnabled(int position) {
	    	// List items should be greyed out and inanimate if the current DMR is offline
	    	if(mDMR != null)
	    	{
	    		// With no DMR or an offline DMR, rows are disabled and row clicks are not
	    		// delivered.
	    		return mDMR.isOnline();
	    	}
	    	else
	    	{
	    		return false;
	    	}
	    }

	    /**
	     * Fetches the AirMediaObject for a given index in the listView - the list view has a header view
	     * which nees subtracting first to obtain the correct index within the list
	     * 
	     * @param position	Integer indicating the index in the list view
	     * @return	AirMediaObject corresponding to the item in the list view at position
	     */
	    public AirMediaPlayableObject getNormalizedItem(int position)
	    {
			ListView listView = getListView();
			int headerIndex =  0;
			if(listView != null)
			{
				headerIndex = listView.getHeaderViewsCount();
			}
			// List view positions count header rows; adapter indices do not. With one header row,
			// list position 3 maps to adapter index 2. Any position inside the header range is
			// clamped to 0.
			position = position - headerIndex;
			if(position < 0)
			{
				position = 0;
			}
			return getMediaObjectForPosition(position);
	    }
	    	    
        /**
         * Retrieves the AirMediaItem in the list corresponding to index <code>position</code>
         * Safely handles threaded access to mediaObjects list
         * 
         * @param position	Integer indicating the desired AirMediaItem's position in the list
         * @return	Requested AirMediaItem or null
         */
        private AirMediaPlayableObject getMediaObjectForPosition(int position)
        {
            AirMediaPlayableObject obj = null;
            synchronized (mediaObjects) {
                if (mediaObjects != null && position >= 0 && position < mediaObjects.size()) {
                    obj = mediaObjects.get(position);
                }
            }
            return obj;
        }
	}
}
