/*
 * Shows the media servers found on the network and lets the user walk a server's containers,
 * playing or queueing tracks on the current renderer. A home instance lists the online servers
 * held by MainActivity and follows controller and server broadcasts; picking a server asks the
 * parent BrowseFragment for a navigation instance. A navigation instance browses its container in
 * groups: newInstance prefetches a few items, onResume starts group browsing, scrolling near the
 * loaded end asks for more, and the AirDMSBrowseListener callbacks fill a shared object vector
 * that MediaListAdapter reads. Group flags gate new browse requests and remember one follow-up
 * request. Receivers are registered in onResume and dropped in onPause.
 */
package com.syriren.philips.airstudiopluslite;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.syriren.philips.airstack.ALog;
import com.syriren.philips.airstack.AirController;
import com.syriren.philips.airstack.AirDMR;
import com.syriren.philips.airstack.AirDMS;
import com.syriren.philips.airstack.AirDMSBrowseListener;
import com.syriren.philips.airstack.AirIntents;
import com.syriren.philips.airstack.AirMediaContainerObject;
import com.syriren.philips.airstack.AirMediaObject;
import com.syriren.philips.airstack.AirMediaPlayableObject;
import com.syriren.philips.airstack.CustomWifiManager;

import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class BrowseNetworkFragment extends SherlockListFragment implements AirDMSBrowseListener{

	
	/**
	 * Items asked for per group browse; each request spans from the vector's last object index to
	 * that index plus this value.
	 */
	public static final int BROWSE_OBJECTGROUP_SIZE = 200;
	/**
	 * When the first visible row passes the last loaded index minus this margin, the scroll
	 * listener asks for the next group.
	 */
	public static final int BROWSE_REMAININGOBJECTGROUP_SIZE = 100;
	/**
	 * Item count and timeout in milliseconds for the synchronous prefetch done in newInstance
	 * before the fragment is shown.
	 */
	public static final int BROWSE_PREFETCH_OBJECTGROUP_SIZE = 12;
	public static final int BROWSE_PREFETCH_TIMEOUT = 1500;
	/**
	 * Counts onBrowseStarted calls; it is read only by log messages.
	 */
	private int numberOfGroupsBrowsed = 0;
	
	/**
	 * Argument bundle keys: the fragment type, the identifier of the container to browse, and that
	 * container's title for the breadcrumb.
	 */
	private static final String FRAGMENT_TYPE_KEY = "com.syriren.philips.airstudio.fragmenttypekey";
	private static final String PARENT_CONTAINER_KEY = "com.syriren.philips.airstudio.parentcontainerkey";
	private static final String PARENT_CONTAINER_TITLE = "com.syriren.philips.airstudio.parentcontainertitle";
	
	public static final int TYPE_HOME = 0;
	public static final int TYPE_NAVIGATION = 1;
	
	/**
	 * Read from the arguments in onCreate and used by every dispatch switch to pick home or
	 * navigation behaviour.
	 */
	private int mCurrentType = TYPE_HOME;
	
	/**
	 * Built in browseNetworkMediaObject from the identifier alone; its other fields are null, so
	 * only getIdentifier is relied on here.
	 */
	private AirMediaContainerObject mContainer;
	
	/**
	 * Set on the first playable object reported by a browse; onCreateOptionsMenu offers the
	 * add-all action only while it is true.
	 */
	private boolean playableItems = false;
	
	/**
	 * Per-group browse state: started and finished bracket the current group, an error string
	 * stops further groups, and pending records one request made while a group was still running.
	 */
	private boolean groupBrowseStarted = false;
	private boolean groupBrowseFinished = false;
	private String groupBrowseError = null;
	private boolean groupBrowseRequestPending = false;
	
	/**
	 * Whole-container state; globalBrowseFinished stops all further group requests once set.
	 */
	private boolean globalBrowseStarted = false;
	private boolean globalBrowseFinished = false;
	
	/**
	 * Total size reported by the server, -1 until onContainerSizeDetected arrives;
	 * onBrowseFinished compares it with the vector's last index.
	 */
	private int numberOfObjectsInContainer = -1;
	
	/**
	 * First visible row saved in onPause and restored in onResume.
	 */
	private int mListPosition = 0;
	/**
	 * The timer is kept for the fragment's lifetime while the task is replaced on each placeholder
	 * refresh and cancelled on pause or lost wifi.
	 */
	private TimerTask mDiscoveryTimerTask = null;
	private Timer mDiscoveryTimer = null;
	
	/**
	 * Written by addMediaObject from the browse callbacks and read by MediaListAdapter, which
	 * counts and indexes its non-null entries.
	 */
	private AirMediaObjectVector<AirMediaObject> mContainerMediaObjects = new AirMediaObjectVector<AirMediaObject>();
	
	private DMSListAdapter mDMSListAdap;
	private MediaListAdapter mMediaListAdap;
	
	private AirDMR mDMR;	
	/**
	 * Loading row shown under the list while a group is being browsed; inflated once and reused.
	 */
	private View mFooterView;
	
	private AirDMS mDMS;
	
	/**
	 * Each receiver is created in onResume or on demand, and nulled after unregistering so a later
	 * onResume registers a fresh one.
	 */
	private AirControllerReceiver mCtrlReceiver;	
	private AirDMSReceiver mDMSReceiver;
	private DMRChangeReceiver mChangeReceiver;
	private AirDMRReceiver mDMRReceiver;
		
	/**
	 * Builds the fragment and, for navigation with a server, prefetches the first 12 items
	 * synchronously with a 1500 ms limit, passing the new fragment as listener so the callbacks
	 * fill its object vector before it is attached. The caller's bundle is reused and gets the
	 * type key written into it; a null bundle means the server root.
	 */
	public static BrowseNetworkFragment newInstance(int type, Bundle argsFromFragman, AirDMS dms) {
		
		BrowseNetworkFragment fragment = new BrowseNetworkFragment();
		
		Bundle args = argsFromFragman;
		
		if (args == null) {
			args = new Bundle();
		}
		
		args.putInt(FRAGMENT_TYPE_KEY, type);
		fragment.setArguments(args);
		
		if(type == TYPE_NAVIGATION && dms != null){
			
			String container = null;
									
			if (args != null && args.getString(PARENT_CONTAINER_KEY) != null) {
				
				container = args.getString(PARENT_CONTAINER_KEY);
			}
			
			// Runs before the fragment has an activity, so the callbacks skip their UI work; the
			// group flags they set decide where browseNextGroupInContainer resumes.
			boolean success = dms.browseSynchronous(container, fragment, 0, BROWSE_PREFETCH_OBJECTGROUP_SIZE, BROWSE_PREFETCH_TIMEOUT);
			
			if (success) {
				
				ALog.d("BrowseNetwork", "Successfully prefetched first " + BROWSE_PREFETCH_OBJECTGROUP_SIZE + " items" );
			}
			else {
				
				ALog.d("BrowseNetwork", "Failed to prefetch first " + BROWSE_PREFETCH_OBJECTGROUP_SIZE + " items" );
			}
		}
		
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// Retrieve parameter bundle passed to this Fragment
		if (getArguments() != null) {
			// Missing arguments or a missing key fall back to the home type.
			mCurrentType = getArguments().getInt(FRAGMENT_TYPE_KEY, TYPE_HOME);
		}		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_browsenetwork, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		
		// The current server is taken from the activity here, so navigation browsing in onResume
		// uses the server chosen when this fragment came up.
		Activity parent = getActivity();
		if (parent != null && parent instanceof MainActivity) {
			mDMS = ((MainActivity)parent).getCurrentDMS();
		}
		
		// Enable list elements
		ListView list = getListView();
		if (list != null) {
			// Rows are not focusable containers, so a tap reaches onListItemClick rather than the
			// row's add button.
			list.setItemsCanFocus(false);
			setListScrollListener();
		}
	}
	
	@Override
	public void onResume() {
		
		super.onResume();
			
		// Receivers go in before the list is filled so updates from servers or the renderer during
		// the first browse are not missed.
		initialiseAirControllerReceiver();		
		initialiseAirDMSReceiver();
		initialiseDMRChangeReceiver();
		
		updateCurrentDMR();
		
		// Home refreshes the server list; navigation starts or resumes group browsing and attaches
		// the media adapter.
		populateListView();
		
		if (getListView() != null) {
			getListView().setSelection(mListPosition);
		}
		
		// Set title of screen
		Activity parent = getActivity();
		if (parent != null) {
			parent.setTitle(R.string.source_network);
		}
		
		//Refresh Actionbar
		VersionHelper.refreshActionBarMenu((SherlockFragmentActivity)getActivity());		
		
		// Resets the empty-view text and spinner and, with no servers online, arms the 45 second
		// no-servers timer.
		applyPlaceholders();
	}
	
	@Override
	public void onPause() {
		
		super.onPause();
		
		Activity parent = getActivity();
		
		// With no activity nothing is unregistered and the receiver fields stay set.
		if (parent != null) {
			
			// Unregister receivers
			if (mCtrlReceiver != null) {				
				parent.unregisterReceiver(mCtrlReceiver);
				mCtrlReceiver = null;
			}
			
			if (mDMSReceiver != null) {				
				parent.unregisterReceiver(mDMSReceiver);
				mDMSReceiver = null;
			}
			
			if (mChangeReceiver != null) {				
				parent.unregisterReceiver(mChangeReceiver);
				mChangeReceiver = null;
			}
			
			if (mDMRReceiver != null) {				
				parent.unregisterReceiver(mDMRReceiver);
				mDMRReceiver = null;
			}
			
			// Save scroll position of ListView for future onResume
			if (getListView() != null) {
				// Kept for onResume, which scrolls the list back to this position.
				mListPosition = getListView().getFirstVisiblePosition();
			}
			
			// Clears any queueing spinner left by onCreateOptionsMenu.
			getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
			
			if ( mDiscoveryTimerTask != null ) {
				
				// Only the pending task is cancelled; the timer thread lives on until onDestroy.
				mDiscoveryTimerTask.cancel();
				mDiscoveryTimerTask = null;
			}	
		}
	}
	
	@Override
	public void onDestroy() {
		
		//Reset playable items boolean
		playableItems = false;
		
		updateOptionsMenu();
		
		if (mDiscoveryTimer != null) {
			
			// Ends the timer thread created in applyPlaceholders.
			mDiscoveryTimer.cancel();
			mDiscoveryTimer = null;
		}
		
		super.onDestroy();
	}
	
	@Override
	public void onCreateOptionsMenu (Menu menu, MenuInflater inflater){
		
		// The add-all action appears only after a playable item was seen and while the server is
		// online. While the renderer is still queueing, a spinner is shown instead so the action
		// cannot be pressed twice.
		if(playableItems && mDMS.isOnline()){
			
			if(mDMR != null && mDMR.isAddingToQueue()){
				
				getSherlockActivity().getSupportActionBar();
				getSherlockActivity().setSupportProgressBarIndeterminateVisibility (true);
			}
			else{			
				
				getSherlockActivity().setSupportProgressBarIndeterminateVisibility (false);
				inflater.inflate(R.menu.browse, menu);
				
				MenuItem item = menu.findItem(R.id.action_add);
				// The action has a custom view, so its clicks are routed to onOptionsItemSelected
				// here.
				item.getActionView().setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						onOptionsItemSelected(item);
					}
				});
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean result = false;
		
		switch(item.getItemId()){		
		
			case R.id.action_add:
				
				// Queues the whole current container on the renderer rather than single tracks.
				addAllTracksToCurrentDMR(false);
				result = true;
				break;
				
			default:

				result = super.onOptionsItemSelected(item);
				break;
		}
		
		return result;
	}
	
	/**
	 * Returns null instead of throwing when the list view does not exist yet or any more, so every
	 * caller here checks for null.
	 */
	@Override
	public ListView getListView() {
		
		ListView list = null;
		try {
			list = super.getListView();
		}
		catch (IllegalStateException e) {
			list = null;
		}
		
		return list;
	}
	
	/**
	 * Unknown types are treated as home.
	 */
	private void populateListView() {
		
    	switch (mCurrentType) {
    		
            case TYPE_HOME:
            	browseNetworkHome();
                break;
            case TYPE_NAVIGATION:
                browseNetworkMediaObject();
                break;
            default:
            	browseNetworkHome();
                break; 
    	}
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int pos, long id) {
		
    	switch (mCurrentType) {
    		
            case TYPE_HOME:
            	onClickHomeItem(pos);
                break;
            case TYPE_NAVIGATION:
            	onClickMediaObject(pos);
                break;
            default:
            	ALog.e("BrowseNetwork", "No onClick action preformed - unknown fragment type");
                break; 
    	}
	}
	
	/**
	 * Has no default branch, so an unknown type refreshes nothing.
	 */
	private void updateListViewAdapter() {
		
		switch (mCurrentType) {
		
	        case TYPE_HOME:
	        	updateHomeListAdapter();
	            break;
	        case TYPE_NAVIGATION:
	            updateMediaListAdapter();
	            break;
        }
	}
	
	@SuppressLint("NewApi")
	public void updateOptionsMenu() {
		
		SherlockFragmentActivity parent = getSherlockActivity();
		
		if (parent != null) {
			
			// Makes the activity call onCreateOptionsMenu again, picking up the current
			// playableItems and queueing state.
			parent.invalidateOptionsMenu();
		}
	}
		
	/**
	 * Only navigation lists page in more items on scroll; the home list is filled in one go.
	 */
	private void setListScrollListener() {

		switch (mCurrentType) {
			
	        case TYPE_NAVIGATION:
	        	setMediaListScrollListener();
	            break;
	        default:
	        	// Do nothing
	            break; 
    	}
	}
	
	private void setMediaListScrollListener() {
		
		ListView list = getListView();
		
		if (list != null) {
			
			list.setOnScrollListener(new AbsListView.OnScrollListener() {
		        
				@Override
		        public void onScrollStateChanged(AbsListView view, int scrollState) {
		        }

		        @Override
		        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		        	
		            // With 200 objects loaded, scrolling so that row 101 is first on screen passes
		            // 200 - 100 = 100 and requests the next group. The call returns false when a
		            // request is already pending, the container is done, or an error was recorded.
		            if (firstVisibleItem > (mContainerMediaObjects.getIndexOfLastNonNullObject() - BROWSE_REMAININGOBJECTGROUP_SIZE) ) {
		            	
		            	if(browseNextGroupInContainer()){
		            		
		            		ALog.d("BrowseNetwork", "User scrolling down, requesting new group browse");
		            	}
		            }
		        }
			});
		}
	}

	/**
	 * Home gives the network source title; navigation at a server root gives the current server's
	 * name or "root"; deeper levels give the container title stored by onClickMediaObject.
	 */
	public String getBreadCrumbName() {
		
		String name = "unknown";
		
		// Read from the arguments rather than mCurrentType so the name is available before
		// onCreate has run.
		int fragmentType = TYPE_HOME;		
		if (getArguments() != null) {
			
			fragmentType = getArguments().getInt(FRAGMENT_TYPE_KEY, TYPE_HOME);
		}
		
		if (fragmentType == TYPE_HOME) {
			
			name = ASApplication.getAppContext().getResources().getString(R.string.source_network);
		}
		else {
			
			Bundle bundle = getArguments();
			
			if (bundle.getString(PARENT_CONTAINER_KEY) == null) {
				
				AirDMS dms = MainActivity.instance().getCurrentDMS();
				name = (dms != null) ? dms.getName() : "root";
			}
			else {		
				
				if (bundle != null && bundle.getString(PARENT_CONTAINER_KEY) != null) {
					name = bundle.getString(PARENT_CONTAINER_TITLE);
				}						
			}
		}
		
		return name;
	}
	
	private void browseNetworkHome() {
		
		// Creates the server adapter on first use and fills it with the currently online servers.
		boolean success = updateHomeListAdapter();
		
		if (success) {
			ALog.d("BrowseNetwork", "Browse Home");
		}
		else {
			ALog.e("BrowseNetwork", "Failed to browse Home");
		}
	}
	
	private void browseNetworkMediaObject() {
		
		String container = null;
		
		Bundle bundle = getArguments();
		
		if (bundle != null && bundle.getString(PARENT_CONTAINER_KEY) != null) {
			container = bundle.getString(PARENT_CONTAINER_KEY);
		}
				
		// The identifier is null at a server root; the trailing arguments are passed to the
		// object's constructor as 0 and -1.
		mContainer = new AirMediaContainerObject(container, null, null, null, null, null, 0, -1);
		
		// A false result with the container already fully browsed is expected, e.g. when the
		// prefetch got everything, so only other failures are logged as errors.
		boolean success = browseNextGroupInContainer();
		
		if(!success && !globalBrowseFinished){
			
			ALog.e("BrowseNetwork", "Failed to browse Container using groups");
		}
		else{
			
			ALog.d("BrowseNetwork", "Browse Container using groups");
		}
		
		// Creates the media adapter on first use and shows whatever objects the prefetch already
		// stored.
		updateMediaListAdapter();	
	}
	
	/**
	 * Synchronized because it is called from the scroll listener and from onBrowseFinished. If no
	 * group has started or the last one finished, it browses the next range and clears the pending
	 * mark; if a group is still running, it sets the pending mark so onBrowseFinished starts the
	 * next group. It returns true in both cases.
	 */
	private synchronized boolean browseNextGroupInContainer(){
				
		boolean result = false;
		
		// Once onBrowseFailed records an error, no further group is requested; only
		// onBrowseStarted clears the error.
		if(mDMS != null && mContainer != null && !globalBrowseFinished && groupBrowseError == null){
						
			if(!groupBrowseStarted || (groupBrowseStarted && groupBrowseFinished)){
				
				// Reset pending group browse request
				groupBrowseRequestPending = false;
				
				// The range continues from where the vector ends: if getIndexOfLastObject returns
				// 0 the request covers 0 to 200, and if it returns 200 it covers 200 to 400.
				mDMS.browse(mContainer.getIdentifier(), BrowseNetworkFragment.this, mContainerMediaObjects.getIndexOfLastObject(), (mContainerMediaObjects.getIndexOfLastObject() + BROWSE_OBJECTGROUP_SIZE));
				result = true;
			}
			else if(groupBrowseStarted && !groupBrowseFinished && !groupBrowseRequestPending){
				
				groupBrowseRequestPending = true;
				result = true;
			}
		}
		
		return result;
	}
	
	private void onClickHomeItem(int pos) {
		
		ALog.d("BrowseNetwork", "Clicked Home");
		
		if (mDMSListAdap != null) {
			
			// Returns null for an out-of-range position, so a click on a stale row does nothing.
			AirDMS selectedDMS = mDMSListAdap.getDMSForPosition(pos);
			
			if (selectedDMS != null) {
				
				// Update MainActivity's CurrentDMS item to selected DMS then jump to BrowseNetwork fragment
				Activity parent = getActivity();
				if (parent != null && parent instanceof MainActivity) {
					
					((MainActivity)parent).setCurrentDMS(selectedDMS);
					
					// Navigate to Browse Fragment
					Fragment parentFrag = getParentFragment();
					if (parentFrag != null && parentFrag instanceof BrowseFragment) {
						
						((BrowseFragment)parentFrag).browseNetwork(getId(), TYPE_NAVIGATION, null, selectedDMS);						
					}
				}
			}
		}
	}
		
	private void onClickMediaObject(int pos) {
		
		ALog.d("BrowseNetwork", "Clicked Media Object");
		
		if (mMediaListAdap != null) {
			
			AirMediaObject selected = mMediaListAdap.getItem(pos);
			
			if (selected != null) {
				
				if (selected instanceof AirMediaPlayableObject) {
					
					// Attempt to play object on currently selected DMR then jump to DMRPlayer fragment
					playTrackOnCurrentDMR(((AirMediaPlayableObject)selected), true);
				}
				else if (selected instanceof AirMediaContainerObject) {
										
					// Navigate to BrowseNetwork Fragment - and Browse next level
					Activity parent = getActivity();
					if (parent != null && parent instanceof MainActivity) {
					
						Fragment parentFrag = getParentFragment();
						if (parentFrag != null && parentFrag instanceof BrowseFragment) {
							
							// Read back by browseNetworkMediaObject for the container to browse
							// and by getBreadCrumbName for its label.
							Bundle args = new Bundle();
							args.putString(PARENT_CONTAINER_KEY, selected.getIdentifier());
							args.putString(PARENT_CONTAINER_TITLE, selected.getTitle());						
							
							((BrowseFragment)parentFrag).browseNetwork(getId(), TYPE_NAVIGATION, args, mDMS);						
						}
					}
				}
			}
		}
	}
	
	/**
	 * Reached from a row's add button; the result tells the button listener whether to enable the
	 * button again.
	 */
	private boolean onClickMediaAddButton(int pos){
		
		ALog.d("BrowseNetwork", "Clicked add button of Media Object");
		boolean result = false;
		
		AirMediaObject selected = mMediaListAdap.getItem(pos);
		
		if (selected != null && selected instanceof AirMediaPlayableObject) {			
			
			// Only playable objects are queued; containers return false.
			result = addTracktoCurrentDMR(((AirMediaPlayableObject)selected), false);	
		}		
		
		return result;
	}
	
	private boolean addHomeListAdapter() {
		
		boolean result = false;
		
		Context context = getActivity();
		
		if (context != null) {
			
			// Shows the server-search placeholder while the server list is empty.
			addDMSSearchEmptyView();
			// Starts with an empty vector, which DMSListAdapter.setData later clears and refills.
			mDMSListAdap = new DMSListAdapter(context, R.layout.listitem_content_singleline, R.id.listitem_content_tv1, new Vector<AirDMS>());
			setListAdapter(mDMSListAdap);
			
			result = true;
		}
		
		return result;
	}
	
	private boolean updateHomeListAdapter() {
		
		boolean result = false;
		
		// Creates the adapter only when none exists; the activity's online servers then replace
		// its content.
		if (mDMSListAdap != null || addHomeListAdapter()) {

			Activity parent = getActivity();
			if (parent != null && parent instanceof MainActivity) {
				
				Set<AirDMS> DMSs = ((MainActivity)parent).getOnlineDMSs();
				mDMSListAdap.setData(DMSs);
				
				result = true;
			}
		}
		else {
			ALog.d("BrowseNetwork", "HomeListAdapter not updated - ListAdapter initialisation failed");
		}
		
		return result;
	}
	
	private boolean addMediaListAdapter() {
		
		boolean result = false;
		
		Context context = getActivity();
		
		if (context != null) {
			
			// With the browse already over and no adapter yet, the no-content placeholder is
			// shown; otherwise a loading footer signals more to come.
			if (globalBrowseFinished) {
				
				addErrorEmptyView(loadStringResource(R.string.emptyview_browsenetwork_nocontent_text));
			}
			else {
				
				showLoadingFooterOnUIThread();
			}
			
			// The vector given here stays empty; the adapter reads mContainerMediaObjects through
			// its overridden getCount and getItem.
			mMediaListAdap = new MediaListAdapter(context, R.layout.listitem_content_doubleline, R.id.listitem_content_tv1, new Vector<AirMediaObject>());
			setListAdapter(mMediaListAdap);
			
			result = true;
		}	
		
		return result;
	}
	
	private boolean updateMediaListAdapter() {
		
		boolean result;
		
		if (mMediaListAdap != null || addMediaListAdapter()) {
			
			// The count refresh and notify are posted to the UI thread since the browse callbacks
			// that call this may run on another thread.
			mMediaListAdap.updateDataSetOnUIThread();				

			result = true;
		}
		else {
			ALog.d("BrowseNetwork", "MediaListAdapter not updated - ListAdapter initialisation failed");
			result = false;
		}
		
		return result;
	}
	
	private void addDMSSearchEmptyView() {
		
		ListView list = getListView();
		
		if (list != null && getView() != null) {
			
			View emptyView = getView().findViewById(R.id.emptylistview_browsenetwork_dmssearch);
			
			if (emptyView != null) {			
				
				emptyView.setVisibility(View.VISIBLE);
				// The ListView shows this view whenever its adapter reports no rows.
				list.setEmptyView(emptyView);
			}
		}
	}
	
	private void addErrorEmptyView(String error) {
		
		ListView list = getListView();
		
		if (list != null && getView() != null) {
			
			View emptyView = getView().findViewById(R.id.emptylistview_browsenetwork_error);
						
			if (emptyView != null) {
				
				// A null message, also returned by loadStringResource for a detached fragment,
				// falls back to the no-content text.
				if (error == null) {
					
					error = loadStringResource(R.string.emptyview_browsenetwork_nocontent_text);
				}
				
				TextView errorTv = (TextView)emptyView.findViewById(R.id.browsenetwork_errormessage_tv);
				
				if (errorTv != null && error != null) {
					
					errorTv.setText(error);
				}
				
				emptyView.setVisibility(View.VISIBLE);
				list.setEmptyView(emptyView);				
			}
		}
	}
	
	/**
	 * Inflation happens on the calling thread and only once; adding the footer is posted to the UI
	 * thread. Failures while adding are logged and swallowed so a browse callback never throws.
	 */
	private void showLoadingFooterOnUIThread() {
		
		Activity parent = getActivity();
		
		if (parent != null) {
			
			if (mFooterView == null) {
				
				ListView list = getListView();
				
				// Without a list there is nothing to inflate against, so no footer is added this
				// time.
				if (list == null) {
					return;
				}
				
				LayoutInflater inflater = (LayoutInflater)parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            mFooterView = inflater.inflate(R.layout.listitem_content_loading, list, false);
			}
			
			parent.runOnUiThread(new Runnable(){
				
				@Override
				public void run() {
					
					try {
					
						ListView lv = getListView();
						if (lv != null && mFooterView != null) {
							
							lv.addFooterView(mFooterView, null, false);
						}
					}
					catch (Exception e) {
						
						ALog.e("BrowseNetwork", "Adding footerview caused error - should not happen");
					}
				}});
		}
	}
	
	/**
	 * Removal is posted to the UI thread like the add, and errors are logged instead of thrown.
	 */
	private void hideLoadingFooterOnUIThread() {
		
		Activity parent = getActivity();
		
		if (parent != null) {
			
			parent.runOnUiThread(new Runnable(){
					
				@Override
				public void run() {
					
					try {
					
						ListView lv = getListView();
						if (lv != null && mFooterView != null) {
							
							lv.removeFooterView(mFooterView);
						}
					}
					catch (Exception e) {
						
						ALog.e("BrowseNetwork", "Removing footerview caused error - should not happen");
					}
				}});
		}
	}
	
	/**
	 * Returns null when the fragment has no activity or the id is missing, so callers treat null
	 * as no text.
	 */
	private String loadStringResource(int id) {
		
		String text = null;
		
		Activity parent = getActivity();
		
		if (parent != null) {
			
			try {
				
				text = parent.getResources().getString(id);
			}
			catch (Resources.NotFoundException e) {
				// Return default(null) on missing text id
			}
		}
		
		return text;
	}
	
	/**
	 * Only the home list needs controller events, to follow wifi state and new servers.
	 */
	private void initialiseAirControllerReceiver() {
		
		switch (mCurrentType) {
    		
            case TYPE_HOME:
            	listenToAirControllerBroadcasts();
            	break;
            default:
            	// Do nothing
                break; 
    	}
	}
	
	/**
	 * Home listens to every online server; navigation only to the server being browsed.
	 */
	private void initialiseAirDMSReceiver() {
		
		switch (mCurrentType) {
			
	        case TYPE_HOME:
	        	listenToAllOnlineDMSBroadcasts();
	            break;
	        case TYPE_NAVIGATION:
	        	listenToDMSBroadcasts(mDMS);
	        	break;
	        default:
	        	// Do nothing
	            break; 
    	}
	}
	
	private void listenToAirControllerBroadcasts() {
		
		Activity parent = getActivity();
		if (parent != null) {
			
			IntentFilter controllerActions = AirController.instance().getAllActionsFilter();
			mCtrlReceiver = new AirControllerReceiver();
			parent.registerReceiver(mCtrlReceiver, controllerActions);
		}
	}
	
	/**
	 * Servers that come online later are added by the controller receiver's list-changed branch.
	 */
	private void listenToAllOnlineDMSBroadcasts() {
		
		Activity parent = getActivity();
		
		if (parent != null && parent instanceof MainActivity) {
			
			Set<AirDMS> DMSs = ((MainActivity)parent).getOnlineDMSs();
			
			for (AirDMS dms : DMSs) {
				listenToDMSBroadcasts(dms);
			}
		}
	}
	
	/**
	 * A single receiver object is registered once per server with that server's filter, so the one
	 * unregisterReceiver in onPause removes all of its registrations.
	 */
	private void listenToDMSBroadcasts(AirDMS dms) {
		
		if (dms != null) {
			
			Activity parent = getActivity();
			if (parent != null) {
						
				if (mDMSReceiver == null) {
					
					mDMSReceiver = new AirDMSReceiver();
				}
				
				IntentFilter filter = dms.getActionsFilter(AirIntents.FILTER_DMS_UPDATED | AirIntents.FILTER_DMS_OFFLINE
						| AirIntents.FILTER_DMS_ONLINE);
				parent.registerReceiver(mDMSReceiver, filter);
			}
		}
	}
	
	private void initialiseDMRChangeReceiver(){
		
		Activity parent = getActivity();
		
		if (parent != null) {
			
			mChangeReceiver = new DMRChangeReceiver();
			// Listens for a plain action string so the renderer can be swapped while this fragment
			// is showing.
			IntentFilter filter = new IntentFilter("VIEW_DMR_CHANGED");
			parent.registerReceiver(mChangeReceiver, filter);
		}
	}
	
	/**
	 * The previous renderer's receiver is dropped first so events from a renderer no longer
	 * current are not handled.
	 */
	private void listenToCurrentDMRBroadcasts() {
		
		Activity parent = getActivity();
		if (parent != null) {
			
			if (mDMRReceiver != null) {				
				parent.unregisterReceiver(mDMRReceiver);
				mDMRReceiver = null;
			}
			
			if (mDMR != null) {
				
				mDMRReceiver = new AirDMRReceiver();
				// Queue update and error events drive list refresh and the queueing spinner;
				// online and offline events are only logged.
				IntentFilter filter = mDMR.getActionsFilter(AirIntents.FILTER_DMR_OFFLINE | AirIntents.FILTER_DMR_ONLINE
						| AirIntents.FILTER_DMR_QUEUE_ASYNC_ERROR | AirIntents.FILTER_DMR_QUEUE_UPDATED);
				parent.registerReceiver(mDMRReceiver, filter);
			}
		}
	}
	
	public class AirControllerReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			// Check for controller action first
			if (AirIntents.isControllerActionInIntent(intent, "WIFI_NOT_CONNECTED")) {
				
				updateListViewAdapter();
				
				if ( mDiscoveryTimerTask != null ) {
					
					mDiscoveryTimerTask.cancel();
					mDiscoveryTimerTask = null;
				}
				
				TextView emptyTextView = (TextView)getView().findViewById(R.id.emptylistview_browsenetwork_tv);
				
				if (emptyTextView != null) {
				
					emptyTextView.setText(R.string.emptyview_dmrsources_waiting_wifi_text);
				}
			}
			else if (AirIntents.isControllerActionInIntent(intent, "WIFI_CONNECTED")) {
				
				//Refresh all information
				updateListViewAdapter();	
				
				// Restarts the search text, spinner and, if still no servers, the 45 second timer.
				applyPlaceholders();
			}
			
			// Next check for required DMS information intent
			String uuid = intent.getStringExtra("UUID");
			
			if (uuid != null) {
				if (AirIntents.isControllerActionInIntent(intent, "DMS_LIST_CHANGED")) {
					
					AirDMS dms = AirController.instance().getDMS(uuid);
					if (dms != null) {
						
						ALog.d("BrowseNetwork", "+ DMS Added:" + dms.getName());
						listenToDMSBroadcasts(dms);
						updateListViewAdapter();
					}
				}
				else {
					
					ALog.d("SelectFrag", "Unrecognised event for controller: " + intent.getAction());
				}
			}			
			else if (AirIntents.isControllerActionInIntent(intent, "DMS_LIST_CHANGED")) {
				
				updateListViewAdapter();
			}
		}
	}
	
	public class AirDMSReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {

			String uuid = intent.getStringExtra("UUID");
			// Used only in log lines when the controller no longer knows the UUID.
			String name = "<unknown DMS>";
			
			if (AirController.instance().getDMS(uuid) != null) {
				name = AirController.instance().getDMS(uuid).getName();
			}
			
			if (AirIntents.isDeviceActionInIntent(intent, "DMS_UPDATED")) {
				
				ALog.d("BrowseNetwork", "Updated DMS - " + name);
				updateListViewAdapter();						
			}
			else if (AirIntents.isDeviceActionInIntent(intent, "DMS_OFFLINE")) {
				
				ALog.d("BrowseNetwork", "DMS offline - " + name);
				
				MainActivity parent = (MainActivity)getActivity();
				if (parent != null) {
					
					// The offline server is passed as the controller still reports it, which may
					// be null if it is already unknown.
					parent.showDMSOfflineToast(AirController.instance().getDMS(uuid));
				}
				
				updateListViewAdapter();
				// Server state drives the add-all action, which onCreateOptionsMenu shows only
				// while the server is online.
				updateOptionsMenu();
			}
			else if (AirIntents.isDeviceActionInIntent(intent, "DMS_ONLINE")) {
				
				ALog.d("BrowseNetwork", "DMS online - " + name);
				
				updateListViewAdapter();
				updateOptionsMenu();
			}			
			else {
				ALog.d("BrowseNetwork", "Unknown action received");
			}
		}
	}
	
	public class DMRChangeReceiver extends BroadcastReceiver{
		
		@Override
		public void onReceive(Context context, Intent intent){
					
			if(intent.getAction().equals("VIEW_DMR_CHANGED")){
				
				// Rereads the activity's renderer, moves the renderer receiver to it and refreshes
				// the rows so the add buttons reflect its queue.
				updateCurrentDMR();
			}
		}
	}
	
	public class AirDMRReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {

			if (AirIntents.isDeviceActionInIntent(intent, "DMR_QUEUE_UPDATED")) {
				
				ALog.d("BrowseNetwork", "Queue updated - refreshing listView");
				// Refreshes rows so tracks now in the queue show disabled, selected add buttons.
				updateListViewAdapter();
				
				// When queueing has finished, the spinner is cleared and the menu rebuilt so the
				// add-all action returns.
				if(mDMR != null && !mDMR.isAddingToQueue()){
					
					SherlockFragmentActivity act = getSherlockActivity();
					if(act != null){
						
						act.setSupportProgressBarIndeterminateVisibility(false);
						VersionHelper.refreshActionBarMenu((SherlockFragmentActivity)getActivity());
					}
				}
			}
			else if (AirIntents.isDeviceActionInIntent(intent, "DMR_QUEUE_ERROR")) {
				
				ALog.d("BrowseNetwork", "Async operation failed - refreshing listView");
				updateListViewAdapter();
			}
			else if (AirIntents.isDeviceActionInIntent(intent, "DMR_OFFLINE")) {
				
				ALog.d("BrowseNetwork", "Current device went offline - don`t do anything");
			}
			else if (AirIntents.isDeviceActionInIntent(intent, "DMR_ONLINE")) {
				
				ALog.d("BrowseNetwork", "Current device went online again - don`t do anything");
			}
			else {
				
				ALog.d("SourceFrag", "Event received from DMR");
			}
		}
	}
	
	// AirDMSBrowseListener methods
	@Override
	public void onBrowseStarted() {
		
		if(!globalBrowseStarted){
			
			globalBrowseStarted = true;
			ALog.d("BrowseNetwork", "***Started browsing Container: " + ((mContainer == null) ? "null" : (mContainer.getIdentifier() + ")")));
		}
		
		numberOfGroupsBrowsed++;
		groupBrowseStarted = true;
		groupBrowseFinished = false;
		groupBrowseError = null;
		
		ALog.d("BrowseNetwork", "Started browsing of group number " + numberOfGroupsBrowsed + " with size " + BROWSE_OBJECTGROUP_SIZE);
		
		// Both helpers do nothing until the fragment is attached, which covers callbacks during
		// the newInstance prefetch.
		showLoadingFooterOnUIThread();
		updateMediaListAdapter();
	}
	
	@Override
	public void onContainerSizeDetected(int containerSize) {
		
		// A repeat of the same size is ignored; any change replaces the stored size.
		if(containerSize != numberOfObjectsInContainer){
			
			numberOfObjectsInContainer = containerSize;
			ALog.d("BrowseNetwork", "---Updated containersize to: " + numberOfObjectsInContainer);
		}
	}
	
	/**
	 * Stores each object at the index the server reported, whether or not it follows the current
	 * end; null objects are stored too and logged.
	 */
	@Override
	public void addMediaObject(AirMediaObject mediaObject, int index) {
		
		if(mediaObject == null){
			
			ALog.d("BrowseNetwork", "!!!Null object added while browsing - index: " + index);
		}
		
		if(index > mContainerMediaObjects.getIndexOfLastObject()){
			
			ALog.d("BrowseNetwork", "!!!Object index not in sync with vector - Browsing may have skipped objects");
			mContainerMediaObjects.add(index,mediaObject);
		}
		else{
				
			mContainerMediaObjects.add(index, mediaObject);
		}
	}
	
	@Override
	public void onPlayableMediaObjectDetected() {
		
		// Only the first playable object triggers a menu rebuild; later ones return at once.
		if(!playableItems){
			
			playableItems = true;
			ALog.d("BrowseNetwork", "---Detected playable item");
			
			Activity parent = getActivity();
			if(parent != null){
				
				parent.runOnUiThread(new Runnable(){
					
					@Override
					public void run() {
										
						updateOptionsMenu();
					}});
			}			
		}
	}
	
	@Override
	public void onBrowseUpdated() {
		
		updateMediaListAdapter();
		
		ALog.d("BrowseNetwork", "---Called Browse Updated");
	}
	
	/**
	 * Ends the current group and decides whether the container is done: either the last index
	 * equals the reported size, e.g. 350 objects for a size of 350, or nothing at all was stored.
	 * Either way the pending request is dropped.
	 */
	@Override
	public void onBrowseFinished() {
		
		groupBrowseFinished = true;
		
		if (mContainerMediaObjects.getIndexOfLastObject() == numberOfObjectsInContainer) {
			
			globalBrowseFinished = true;
			groupBrowseRequestPending = false;			
			ALog.d("BrowseNetwork", "***Finished browsing Container: " + ((mContainer == null) ? "null" : (mContainer.getIdentifier() + ")")));
		}
		
		if(mContainerMediaObjects.getIndexOfLastObject() == 0){
			
			globalBrowseFinished = true;
			groupBrowseRequestPending = false;
			ALog.d("BrowseNetwork", "***Finished browsing Container - no valid objects found in group: " + ((mContainer == null) ? "null" : (mContainer.getIdentifier() + ")")));
		}
		
		ALog.d("BrowseNetwork", "Finished browsing of group number " + numberOfGroupsBrowsed + " - items in list: " + ((mContainerMediaObjects == null) ? "unknown" : mContainerMediaObjects.getIndexOfLastNonNullObject()));
		
		Activity parent = getActivity();
		// The rest, including any pending next group, runs only while attached, so prefetch
		// completion during newInstance leaves the pending mark for later.
		if(parent != null){
			
			parent.runOnUiThread(new Runnable(){
				
				@Override
				public void run() {

					updateOptionsMenu();
					
					// With no rows, the no-content placeholder is set and a fresh empty adapter
					// attached so the ListView shows it.
					if(mMediaListAdap.getCount() <= 0){
						
						addErrorEmptyView(loadStringResource(R.string.emptyview_browsenetwork_nocontent_text));
						addMediaListAdapter();
					}
				}});
			
			// Starts the group requested while this one was running; the flags were updated above,
			// so the request goes out now.
			if(groupBrowseRequestPending){
								
				browseNextGroupInContainer();
			}
			
			hideLoadingFooterOnUIThread();
			updateMediaListAdapter();
		}
	}
	
	@Override
	public void onBrowseFailed(String error, int errorCode) {
		
		// Marking the group finished lets a later call start another group, though a recorded
		// error stops that in browseNextGroupInContainer.
		groupBrowseFinished = true;
				
		Activity parent = getActivity();
				
		if(parent != null){
			
			switch(errorCode){
			
				// A server error keeps the server's own message; any other code uses the generic
				// failure text.
				case ERROR_DMSERROR:					
					groupBrowseError = error;					
					break;
					
				case ERROR_BROWSEFAILED:
				default:
					groupBrowseError = parent.getResources().getString(R.string.emptyview_browsenetwork_failed_text);
					break;
			}
			
			ALog.d("BrowseNetwork", "!!!Failed browsing of group number " + numberOfGroupsBrowsed + " - items in list: " + ((mContainerMediaObjects == null) ? "unknown" : mContainerMediaObjects.getIndexOfLastNonNullObject()));
			ALog.d("BrowseNetwork", "!!!ERROR: " + error);
			
			// Null only for a server error without a message: then a toast is shown and the parent
			// BrowseFragment navigates back.
			if (groupBrowseError == null) {
				
				parent.runOnUiThread(new Runnable(){
					
					@Override
					public void run(){
						
						Toast.makeText(ASApplication.getAppContext(), R.string.toast_browsedmsfailed_text, Toast.LENGTH_SHORT).show();
						
						Fragment parent = getParentFragment();
		    			if(parent != null && parent instanceof BrowseFragment){
		    				
		    				((BrowseFragment)parent).handleBackNavigation();
		    			}
					}
				});
				
			}
			else {
				
				parent.runOnUiThread(new Runnable(){
					
					@Override
					public void run(){
						
						updateOptionsMenu();
						
						// The error is shown as the empty view only when nothing was loaded; rows
						// already shown stay in place.
						if(mContainerMediaObjects.getIndexOfLastNonNullObject() <= 0){
							
							addErrorEmptyView(groupBrowseError);
							addMediaListAdapter();
						}
					}
				});
			
				hideLoadingFooterOnUIThread();
				updateMediaListAdapter();
			}
		}	
	}
	
	@Override
	public void onBrowseCancelled() {
		
		// Unlike a failure, no error is recorded, so the next scroll can request the group again.
		groupBrowseFinished = true;
		ALog.d("BrowseNetwork", "!!!Cancelled browsing of group number " + numberOfGroupsBrowsed + " - items in list: " + ((mContainerMediaObjects == null) ? "unknown" : mContainerMediaObjects.getIndexOfLastNonNullObject()));
		hideLoadingFooterOnUIThread();
		updateMediaListAdapter();
	}
		
	/**
	 * Also called from onResume before the list is filled, so rows are drawn against the current
	 * renderer's queue.
	 */
	private void updateCurrentDMR() {
		
		Activity parent = getActivity();
		if (parent != null && parent instanceof MainActivity) {
			
			mDMR = ((MainActivity)parent).getCurrentDMR();
			listenToCurrentDMRBroadcasts();			
			
			ALog.d("BrowseNetwork", "updated to DMR - " + ((mDMR == null) ? "<none>" : mDMR.getName()));	
			
			updateListViewAdapter();
		}
		else {
			ALog.d("BrowseNetwork", "No DMR Set - No Activity bound");
		}
	}
		
	/**
	 * Returns true once the renderer is online and handled the request, even when it cannot play
	 * the track and only a toast is shown. Returns false with no renderer, no track, no
	 * MainActivity, or an offline renderer, which shows the offline dialog.
	 */
	private boolean playTrackOnCurrentDMR(AirMediaPlayableObject track, boolean showDMRPlayerFragment) {
		
		boolean result = false;
		
		if (mDMR != null && track != null) {
			
			// Retrieve Activity:
			Activity parent = getActivity();
			if (parent != null && parent instanceof MainActivity) {
				
				// First check if dmr is online?
				if (!mDMR.isOnline()) {
					
					((MainActivity)parent).showDMROfflineDialog(mDMR);
				}
				else {				
					
					if (mDMR.canPlay(track)) {
						
						mDMR.playNowAsync(track);
						ALog.d("BrowseNetwork", "Playing track: " + track.getTitle());
						
						if (showDMRPlayerFragment) {
						
							((MainActivity)parent).showDMRPlayerLayout();
							ALog.d("BrowseNetwork", "Showing DMRPlayerFragment");
						}
					}
					else {
						ALog.d("BrowseNetwork", "Cannot play track: " + track.getTitle() + " on this DMR.");
						Toast.makeText(parent, track.getTitle() + " " + getResources().getString(R.string.cannotBePlayed) + " " + mDMR.getName(),Toast.LENGTH_SHORT).show();
					}
					
					result = true;
				}		
			}
		}
		
		return result;
	}
	
	/**
	 * Returns true only when the track was handed to the renderer's queue; any other outcome
	 * returns false, which makes the row's add button clickable again.
	 */
	private boolean addTracktoCurrentDMR(AirMediaPlayableObject track, boolean showDMRPlayerFragment) {
		
		boolean result = false;
		
		if (mDMR != null && track != null) {
			
			// Retrieve Activity:
			Activity parent = getActivity();
			if (parent != null && parent instanceof MainActivity) {
				
				// First check if dmr is online?
				if (!mDMR.isOnline()) {
					
					((MainActivity)parent).showDMROfflineDialog(mDMR);
				}
				else {
					
					if (mDMR.canPlay(track)) {
						
						mDMR.addToQueueAsync(track);
						
						ALog.d("BrowseNetwork", "Add track to current dmr - " + track.getTitle() );
						
						result = true;
					}
					else {
						
						ALog.d("BrowseNetwork", "Cannot play track: " + track.getTitle() + " on this DMR.");
						Toast.makeText(parent, track.getTitle() + " " + getResources().getString(R.string.cannotBePlayed) + " " + mDMR.getName(),Toast.LENGTH_SHORT).show();
					}
				}		
			}
		}		

		return result;
	}
	
	/**
	 * Hands the whole current container to the renderer's queue; the flag argument is not read
	 * here.
	 */
	private boolean addAllTracksToCurrentDMR(boolean showDMRPlayerFragment){
		
		boolean result = false;
		
		if(mDMR != null){
			
			// Retrieve Activity:
			Activity parent = getActivity();
			if (parent != null && parent instanceof MainActivity) {
				
				// First check if dmr is online?
				if (!mDMR.isOnline()) {
					
					((MainActivity)parent).showDMROfflineDialog(mDMR);
				}
				else{
					
					if(mContainer != null){
						
						mDMR.addContainerToQueueAsync(mContainer);
						
						//Refresh Actionbar
						VersionHelper.refreshActionBarMenu((SherlockFragmentActivity)getActivity());
						
						result = true;
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Any earlier timer task is cancelled first so at most one no-servers timeout from this method
	 * is scheduled at a time.
	 */
	private void applyPlaceholders() {
		
		if ( mDiscoveryTimerTask != null ) {
			
			mDiscoveryTimerTask.cancel();
			mDiscoveryTimerTask = null;
		}	
			
		Activity parent = getActivity();
		if (parent != null) {
			
			ProgressBar bar = (ProgressBar)getView().findViewById(R.id.emptylistview_browsenetwork_pb);
			
			if (bar != null) {
			
				bar.setVisibility(View.VISIBLE);
			}
			
			// The connected network's SSID is appended in brackets so the user sees which network
			// is being searched.
			String msg = getResources().getString(R.string.emptyview_browsenetwork_dmssearch_text) + " (" + CustomWifiManager.getInstance(parent).getSsidOfConnectedNetwork() + ")";
			
			TextView emptyTextView = (TextView)getView().findViewById(R.id.emptylistview_browsenetwork_tv);
			
			if (emptyTextView != null) {
			
				emptyTextView.setText(msg);
			}
			
			Set<AirDMS> dmss = ((MainActivity)parent).getOnlineDMSs();
			
			// Only an empty server set arms the timeout; a null set arms nothing.
			if(dmss != null && dmss.isEmpty()){
				
				// Runs on the timer thread, so the view changes are posted to the UI thread, and
				// the activity is checked again in both places because the fragment may have
				// detached meanwhile.
				mDiscoveryTimerTask = new TimerTask() {
					
					@Override
					public void run() {
						
						Activity parent = getActivity();
						
						if (parent != null) {
							
							parent.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									
									Activity parent = getActivity();
									if (parent != null) {
										
										ProgressBar bar = (ProgressBar)getView().findViewById(R.id.emptylistview_browsenetwork_pb);
										
										if (bar != null) {
										
											bar.setVisibility(View.INVISIBLE);
										}
										
										String msg = getResources().getString(R.string.emptyview_browsenetwork_noserversfound) + " (" + CustomWifiManager.getInstance(parent).getSsidOfConnectedNetwork() + ")";
										
										TextView emptyTextView = (TextView)getView().findViewById(R.id.emptylistview_browsenetwork_tv);
										
										if (emptyTextView != null) {
										
											emptyTextView.setText(msg);
										}
									}
								}
							});
						 }
					}		
				};
				
				// One timer thread serves every search of this fragment; it ends in onDestroy.
				if (mDiscoveryTimer == null) {
					mDiscoveryTimer = new Timer();
				}
				// After 45000 ms, i.e. 45 seconds, without being cancelled, the spinner hides and
				// the no-servers text replaces the search text.
				mDiscoveryTimer.schedule(mDiscoveryTimerTask, 45000L);
			}
		}
	}
	
	/**
	 * The vector kept here is the one handed to ArrayAdapter, so setData changes what the adapter
	 * counts and lists.
	 */
	private class DMSListAdapter extends ArrayAdapter<AirDMS> {
		
		private Vector<AirDMS> onlineDMS;

		public DMSListAdapter(Context context, int resource,
				int textViewResourceId, Vector<AirDMS> onlineDMS) {
			
			super(context, resource, textViewResourceId, onlineDMS);
			
			this.onlineDMS = onlineDMS;
		}
		
		@Override
		public View getView(int pos, View listItemView, ViewGroup parent) {
			
			View result = null;
			
			// Out-of-range positions give no server, and the method then returns null rather than
			// a row.
			AirDMS current = getDMSForPosition(pos);
			
			if (current != null) {
				
				if (listItemView == null) {
					
					Context context = getActivity();
					if (context == null) {
						return result;
					}
					
					listItemView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.listitem_content_singleline, null);
				}
				
				TextView nameTv = (TextView)listItemView.findViewById(R.id.listitem_content_tv1);
				if (nameTv != null) {
					
					nameTv.setText(current.getName());
				}
				
				ImageView iconIv = (ImageView)listItemView.findViewById(R.id.listitem_content_iv);
				setDMSIcon(iconIv, current);
				
				result = listItemView;
			}
			
			return result;
		}
		
		/**
		 * Sets all the data of the DMSList adapter and updates the data.
		 * <p>
		 * Synchronised on the DMS list internally.
		 * @param DMSs The data to be set.
		 */
		public void setData(Set<AirDMS> DMSs) {
			
			// Holds the vector's lock while clearing and refilling so getDMSForPosition never sees
			// a half-filled list.
			synchronized (onlineDMS) {

				onlineDMS.clear();

				if (DMSs != null) {
					
					for (AirDMS dms : DMSs) {
						onlineDMS.add(dms);
					}
				}

				notifyDataSetChanged();
			}
		}
		
		private void setDMSIcon(ImageView iv, AirDMS dms) {
			
			if (iv != null && dms != null) {
			
				Bitmap bitmap = dms.getIconBitmap();
	
				// Servers without an icon get the default server icon.
				if (bitmap == null) {
					
					iv.setImageResource(R.drawable.listitem_server_select_icon_default);
				}
				else
					iv.setImageBitmap(bitmap);
			}
		}
		
		public AirDMS getDMSForPosition(int position) {
			
			synchronized (onlineDMS) {

				AirDMS dms = null;
				
				// Set data item (if valid index)
				if (onlineDMS != null && position >= 0 && position < onlineDMS.size()) {
					dms = onlineDMS.get(position);
				}
				
				return dms;
			}
		}
	}
	
	/**
	 * Shows the shared object vector rather than the empty vector handed to ArrayAdapter: getCount
	 * returns a snapshot taken on the UI thread and getItem reads the vector by non-null position.
	 * Rows not yet available show a shared loading view.
	 */
	private class MediaListAdapter extends ArrayAdapter<AirMediaObject> {
		
		private View loadingView;
		/**
		 * Changed only inside updateDataSetOnUIThread, together with the notify, so the count the
		 * ListView sees changes only with a notification.
		 */
		private int numberOfMediaObjects = 0;
		
		public MediaListAdapter(Context context, int resource, int textViewResourceId, Vector<AirMediaObject> mediaObjects) {
			
			super(context, resource, textViewResourceId, mediaObjects);
			generateLoadingView(context);
		}
		
		@Override
		public View getView(final int pos, View listItemView, ViewGroup parent) {
			
			View result = null;
			
			AirMediaObject current = getMediaObjectForPosition(pos);
			
			// A null object, including any position past the snapshot count, is shown as the
			// loading row.
			if(current == null){
				
				result = loadingView;
			}
			else {
			
				// A recycled view is reused only if it has the add button; otherwise a fresh
				// double-line row is inflated.
				if (listItemView == null || listItemView.findViewById(R.id.listitem_content_add_btn) == null) {
					
					Context context = getActivity();
					if (context == null) {
						return result;
					}
					
					listItemView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.listitem_content_doubleline, parent, false);
				}
				
				TextView nameTv = (TextView)listItemView.findViewById(R.id.listitem_content_tv1);
				if (nameTv != null) {
					
					nameTv.setText(current.getTitle());
				}
				
				TextView artistTv = (TextView)listItemView.findViewById(R.id.listitem_content_tv2);
				// Only playable objects set the second line; for containers it keeps whatever text
				// the recycled view held.
				if (artistTv != null && current instanceof AirMediaPlayableObject) {
					
					artistTv.setText(current.getArtist());
				}
				
				ImageButton addBtn = (ImageButton)listItemView.findViewById(R.id.listitem_content_add_btn);
				
				LinearLayout addBtnCont = (LinearLayout) listItemView.findViewById(R.id.listitem_content_btn_ll);
				
				formatButton(addBtn, addBtnCont, current, pos);  
				
				ImageView iconIv = (ImageView)listItemView.findViewById(R.id.listitem_content_iv);
				
				ASApplication.getImageLoader().DisplayImage(current.getAlbumArtURL(), iconIv);
				
				if (mDMS != null && !mDMS.isOnline()) {
					
					// A zero-length animation that fills after sets the row's alpha at once: half
					// for an offline server, full otherwise.
					AlphaAnimation animation = new AlphaAnimation (1.0f , 0.5f) ;
		            animation.setDuration(0);
		            animation.setFillAfter(true);
		            listItemView.setAnimation(animation);
					
		            if (addBtn != null && addBtn.getVisibility() == View.VISIBLE) {
		            	
		            	// Only a visible button is disabled; containers have theirs hidden by
		            	// formatButton.
		            	addBtn.setEnabled(false);
		            }
				}
				else {
					
					AlphaAnimation animation = new AlphaAnimation (0.5f , 1.0f) ;
		            animation.setDuration(0);
		            animation.setFillAfter(true);
		            listItemView.setAnimation(animation);
				}
				
				result = listItemView;
			}
			
			return result;
		}
		
		/**
		 * Containers hide the button's container. Playable objects show it and disable and select
		 * the button when the renderer already has the track queued.
		 */
		private void formatButton(ImageButton btn, View cont, AirMediaObject obj, int pos) {
			
			if (btn != null && cont != null) {
			
				// Configure button accordingly depending on whether added to queue
				if (!(obj instanceof AirMediaPlayableObject)) {
					
					cont.setVisibility(View.GONE);
				}
				else {					
					
					boolean trackInQueue = false; 
					try {
						
						if (mDMR != null) {
							
							trackInQueue = mDMR.isInQueue(obj.getIdentifier());
						}
					}
					catch (Exception e) {
						// Treat track as not queued
					}
					
					// The listener is set again on every bind because rows are recycled across
					// positions.
					addButtonListener(btn, pos);
					btn.setEnabled(!trackInQueue);
					btn.setSelected(trackInQueue);
					cont.setVisibility(View.VISIBLE);
					btn.setVisibility(View.VISIBLE);
					// Keeps the button from taking focus so row taps still reach onListItemClick.
					btn.setFocusable(false);	
				}
			}
		}
		
		private void addButtonListener(ImageButton button, final int pos) {
			
			button.setOnClickListener(new View.OnClickListener() {
						
			    // Captures the position bound at the time, which addButtonListener replaces when
			    // the row is bound to another item.
			    private int position = pos;
			    
				@Override
				public void onClick(View view) { 
					
					// Disable button while processing onClickMediaAddButton(position) method
					// Note: this button may be reenabled when the associated listitem
					// 		 is downloaded once more (eg. when user scrolls) - unless
					// 		 the item has been successfully added
					view.setEnabled(false);
					
					boolean success = onClickMediaAddButton(position);
					
					if (!success) {
						// Operation failed - retry button click
						view.setEnabled(true);
					}
				}
			 });
		}
		
		public void updateDataSetOnUIThread() {
			
			Activity parent = getActivity();
			
			if (parent != null) {
				
				parent.runOnUiThread(new Runnable(){

					@Override
					public void run() {

						// Setup number of media objects in ListAdapter from Browse Objects
						numberOfMediaObjects = mContainerMediaObjects.getIndexOfLastNonNullObject();
						
						//Update Dataset
						mMediaListAdap.notifyDataSetChanged();
					}});
			}
		}
		
		@Override
		public boolean isEnabled (int position) {
			
			// Rows are clickable only while the browsed server is online.
			return (mDMS == null) ? false : mDMS.isOnline();
		}
		
		private AirMediaObject getMediaObjectForPosition(int position) {
		
			AirMediaObject object = null;
			
			// Positions past the snapshot give null, which getView shows as loading and click
			// handlers ignore.
			if(position > numberOfMediaObjects){
				
				object = null;
			}
			else{
			
				object = mContainerMediaObjects.getNonNullObjectAtPosition(position);
			}
			
			return object;
		}
		
		@Override
		public AirMediaObject getItem(int position) {
			
			return getMediaObjectForPosition(position);
		}
		
		@Override
		public int getCount(){
			
			return numberOfMediaObjects;
		}
		
		/**
		 * Inflated once per adapter; without a list it stays null, and null rows are then returned
		 * as null.
		 */
		private void generateLoadingView(Context context){
			
			ListView list = getListView();
			
			if(list != null){
				
				LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        loadingView = inflater.inflate(R.layout.listitem_content_loading, list, false);
			}
		}
	}
}
