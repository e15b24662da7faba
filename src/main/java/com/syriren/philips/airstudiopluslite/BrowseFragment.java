/*
 * Hosts a browsing screen made of child fragments: an optional breadcrumbs row, a local or network
 * list and a navigate bar, placed by the layout chosen from the type argument. The first view
 * creation fills the containers in one transaction kept off the back stack. After that,
 * browseLocal and browseNetwork each push one level onto the child back stack and
 * handleBackNavigation pops one, so the back stack, the crumbs and, in tablet mode, the scroll
 * view panes stay in step. In tablet mode each level gets its own container in the scroll view,
 * whose state is kept across view recreation in a field and in the saved Bundle. Options menu
 * calls are passed on to the child list fragments.
 */
package com.syriren.philips.airstudiopluslite;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.syriren.philips.airstack.ALog;
import com.syriren.philips.airstack.AirDMS;

public class BrowseFragment extends SherlockFragment
{
	private static final String FRAGMENT_TYPE_KEY = "com.syriren.philips.airstudio.fragmenttypekey";
	/**
	 * Key for the scroll view's int array state, written in onSaveInstanceState and read in
	 * onCreateView.
	 */
	public static final String PREVIOUS_BROWSESCROLLVIEWSTATE_KEY = "com.syriren.philips.airstudioplus.browsescrollviewstate";
	
	public static final int TYPE_LOCAL = 0;
	public static final int TYPE_NETWORK = 1;
    
    /**
     * Indexed by TYPE_LOCAL and TYPE_NETWORK; getLayout falls back to the first entry.
     */
    public static final int[] LAYOUTS = new int[]
    {
    	R.layout.browsefragment_local,
        R.layout.browsefragment_network
    };
    
    /**
     * Set in onCreateView only in tablet mode.
     */
    private AirBrowseScrollView mTabletScrollView;
    
    /**
     * Null when the layout has no crumbs container; each use checks it first.
     */
    private BrowseBreadCrumbsFragment mBreadCrumbsFrag;
	
	public static BrowseFragment newInstance(int type) 
	{
		BrowseFragment fragment = new BrowseFragment();
		
		Bundle args = new Bundle();
		args.putInt(FRAGMENT_TYPE_KEY, type);
		fragment.setArguments(args);
		
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// Lets onCreateOptionsMenu and onOptionsItemSelected be called here so they can pass the
		// calls on to the children.
		setHasOptionsMenu(true);
		
		// Check if this layout requires the "tablet" view format
    	try
    	{
    		// Without an is_tablet resource, getBoolean throws and the catch swallows it, so the
    		// phone path stays in force.
    		tabletMode = getResources().getBoolean(R.bool.is_tablet);
    		ALog.d("BrowseFragments", "Started browsing in Tablet mode");
    	}
    	catch (Exception e) { }
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		if (tabletMode)
		{
			if (mTabletScrollView != null)
			{
				// Only the pane on top adds its items. A non-positive id means there is no pane to
				// look up.
				final int id = mTabletScrollView.getIdOfTopFragment();
				
				if (id > 0)
				{
					Fragment rightFrag = getChildFragmentManager().findFragmentById(id);
					
					if (rightFrag != null && rightFrag instanceof SherlockListFragment)
					{
						((SherlockListFragment) rightFrag).onCreateOptionsMenu(menu, inflater);
					}
				}
			}
		}
		
		// Unlike item selection, the local and network lists both add their items when they are
		// present.
		Fragment localFrag = getChildFragmentManager().findFragmentById(R.id.browseBrowseLocalFragment);
		if (localFrag != null && localFrag instanceof SherlockListFragment)
		{
			((SherlockListFragment) localFrag).onCreateOptionsMenu(menu, inflater);
		}
		
		Fragment networkFrag = getChildFragmentManager().findFragmentById(R.id.browseBrowseNetworkFragment);
		if (networkFrag != null && networkFrag instanceof SherlockListFragment)
		{
			((SherlockListFragment) networkFrag).onCreateOptionsMenu(menu, inflater);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean toReturn = false;
		
		// In tablet mode the rightmost pane, which added its items in onCreateOptionsMenu, is
		// asked first.
		if (tabletMode && mTabletScrollView != null)
		{
			final int id = mTabletScrollView.getIdOfTopFragment();
			Fragment rightFrag = (id > 0) ? getChildFragmentManager().findFragmentById(id) : null;
			if (rightFrag != null && rightFrag instanceof SherlockListFragment)
			{
				toReturn = ((SherlockListFragment) rightFrag).onOptionsItemSelected(item);
			}
		}
		
		// Then the local list takes priority. The network list is asked only when no local list
		// fragment exists.
		Fragment localFrag = getChildFragmentManager().findFragmentById(R.id.browseBrowseLocalFragment);
		if (!toReturn && localFrag != null && localFrag instanceof SherlockListFragment)
		{
			toReturn = ((SherlockListFragment) localFrag).onOptionsItemSelected(item);
		}
		else if (!toReturn)
		{
			Fragment networkFrag = getChildFragmentManager().findFragmentById(R.id.browseBrowseNetworkFragment);
			if (networkFrag != null && networkFrag instanceof SherlockListFragment)
			{
				toReturn = ((SherlockListFragment) networkFrag).onOptionsItemSelected(item);
			}
		}
		
		return toReturn;
	}
	
	@SuppressLint("NewApi") 
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
        final View view = inflater.inflate(getLayout(), container, false);
        
        if (tabletMode)
        {
        	mTabletScrollView = (AirBrowseScrollView) view.findViewById(R.id.scrollViewTabletBrowseFragments);
        	
        	// State from the Bundle wins. Without a Bundle, the field filled in onDestroyView
        	// still carries the panes when only the view is recreated within the same instance.
        	if (savedInstanceState != null)
        	{
            	int[] previousState = savedInstanceState.getIntArray(PREVIOUS_BROWSESCROLLVIEWSTATE_KEY);
            	
            	if (previousState != null)
            	{
            		previousTabletBrowseScrollViewState = previousState;
            	}
        	}
        	
        	if (previousTabletBrowseScrollViewState != null)
        	{
	        	mTabletScrollView.restoreState(getActivity(), previousTabletBrowseScrollViewState);
        	}
        }
        
        // A non-empty child back stack means the children from an earlier view still exist. Adding
        // them again would duplicate them and their crumbs. The crumbs fragment among them, also
        // one rebuilt after rotation or process restore, takes the crumbs from here on.
        if (getChildFragmentManager().getBackStackEntryCount() <= 0)
		{
        	addFragmentsToViewContainers(view);
		}
        else
        {
        	mBreadCrumbsFrag = (BrowseBreadCrumbsFragment) getChildFragmentManager().findFragmentById(R.id.browseBreadCrumbsFragment);
        }
        
        return view;
	}
	
	@Override
	public void onDestroyView()
	{
		if (tabletMode)
		{
			// Captured before the views go, so the next onCreateView can restore the panes.
			previousTabletBrowseScrollViewState = mTabletScrollView.getCurrentState();
		}
		
		super.onDestroyView();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		if (tabletMode)
		{
			previousTabletBrowseScrollViewState = mTabletScrollView.getCurrentState();
			
			outState.putIntArray(PREVIOUS_BROWSESCROLLVIEWSTATE_KEY, previousTabletBrowseScrollViewState);
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
	}
	
	/**
	 * Fills only the containers the inflated layout has, all in one transaction without
	 * addToBackStack. These roots therefore cannot be popped, and the child back stack count stays
	 * 0. commit returns a negative id for such a transaction, and that id is passed to the crumbs
	 * as it is.
	 */
	private void addFragmentsToViewContainers(View view)
	{
		FragmentManager fragMan = getChildFragmentManager();
		
		if (fragMan != null)
		{
			FragmentTransaction transaction = fragMan.beginTransaction();
			
			View breadCrumbs = view.findViewById(R.id.browseBreadCrumbsFragment);
			if (breadCrumbs != null)
			{
				// The crumbs get the child manager, whose back stack they mirror.
				mBreadCrumbsFrag = BrowseBreadCrumbsFragment.newInstance(fragMan);
				transaction.replace(R.id.browseBreadCrumbsFragment, mBreadCrumbsFrag);
			}
			
			BrowseLocalFragment browseLocal = null;
			
			View local = view.findViewById(R.id.browseBrowseLocalFragment);
			if (local != null)
			{
				browseLocal = BrowseLocalFragment.newInstance(BrowseLocalFragment.TYPE_HOME, null);
				transaction.replace(R.id.browseBrowseLocalFragment, browseLocal);
			}
			
			BrowseNetworkFragment browseNetwork = null;
			
			View network = view.findViewById(R.id.browseBrowseNetworkFragment);
			if (network != null)
			{
				browseNetwork = new BrowseNetworkFragment();
				transaction.replace(R.id.browseBrowseNetworkFragment, browseNetwork);
			}
			
			View navigate = view.findViewById(R.id.browseNavigateFragment);
			if (navigate != null)
			{
				transaction.replace(R.id.browseNavigateFragment, 
						NavigateFragment.newInstance(NavigateFragment.TYPE_BROWSE));
			}
			
			// commit throws IllegalStateException once the state has been saved. The catch logs
			// it, and no crumb is added because commit runs first.
			try 
			{
				int id = transaction.commit();
				
				if (mBreadCrumbsFrag != null)
				{
					if (browseLocal != null)
					{
						mBreadCrumbsFrag.addNewBreadCrumb(browseLocal.getBreadCrumbName(), id);
					}
					
					if (browseNetwork != null)
					{
						mBreadCrumbsFrag.addNewBreadCrumb(browseNetwork.getBreadCrumbName(), id);
					}
				}
				
				ALog.d("BrowseFragments", "Populated ContainerViews of: " 
						+ String.valueOf(getClass()));
			}
			catch (Exception e)
			{
				ALog.e("BrowseFragments", "Illegal state exception caught on " + 
						"populating ContainerViews of fragments: " 
						+ String.valueOf(getClass()));
			}
		}
	}
	
	/**
	 * Opens one more local level. In tablet mode, panes to the right of the caller are popped
	 * first so the new pane opens right after it; each handleBackNavigation removes the last
	 * container, which lets isFragmentOnTop become true. Example: with panes A, B and C and a call
	 * from A, C and B are popped, then a fresh container takes the new pane. On a phone the single
	 * local container is replaced. addToBackStack lets back undo the step, and the commit id goes
	 * into the new crumb.
	 */
	public void browseLocal(int callingFragmentId, int startIndex, Bundle extras)
	{
		FragmentManager fragMan = getChildFragmentManager();
		
		if (fragMan != null)
		{
			BrowseLocalFragment next = BrowseLocalFragment.newInstance(startIndex, extras);
			
			int containerId = R.id.browseBrowseLocalFragment;

			if (tabletMode)
			{
				while (!mTabletScrollView.isFragmentOnTop(callingFragmentId))
				{
					handleBackNavigation();
					
					ALog.d("BrowseFragments", "Popped backstack - calling fragment not on top");
				}
				
				containerId = mTabletScrollView.addNewFragmentContainer(getActivity(), true);
			}
			
			FragmentTransaction transaction = fragMan.beginTransaction();
			transaction.replace(containerId, next);
			transaction.addToBackStack(null);
			
			try
			{
				int id = transaction.commit();
				
				if (mBreadCrumbsFrag != null)
				{
					mBreadCrumbsFrag.addNewBreadCrumb(next.getBreadCrumbName(), id);
				}
			}
			catch (Exception e)
			{
				ALog.e("BrowseFragments", "Illegal state exception caught on " + 
						"populating ContainerViews of fragments: " 
						+ String.valueOf(getClass()));
				
				// No pane fills the container added above, so it goes again.
				if (tabletMode)
				{
					mTabletScrollView.removeLastFragmentContainer(true);
				}
			}
		}
	}
	
	/**
	 * Same steps as browseLocal, for a network level whose pane is built from type, extras and the
	 * DMS.
	 */
	public void browseNetwork(int callingFragmentId, int type,  Bundle extras, AirDMS dms)
	{
		FragmentManager fragMan = getChildFragmentManager();
		
		if (fragMan != null)
		{
			BrowseNetworkFragment next = BrowseNetworkFragment.newInstance(type, extras, dms);
			
			int containerId = R.id.browseBrowseNetworkFragment;
			
			if (tabletMode)
			{
				while (!mTabletScrollView.isFragmentOnTop(callingFragmentId))
				{
					handleBackNavigation();
					
					ALog.d("BrowseFragments", "Popped backstack - calling fragment not on top");
				}
				
				containerId = mTabletScrollView.addNewFragmentContainer(getActivity(), true);
			}
			
			FragmentTransaction transaction = fragMan.beginTransaction();
			transaction.replace(containerId, next);
			transaction.addToBackStack(null);
			
			try
			{
				int id = transaction.commit();
				
				if (mBreadCrumbsFrag != null)
				{
					mBreadCrumbsFrag.addNewBreadCrumb(next.getBreadCrumbName(), id);
				}
			}
			catch (Exception e)
			{
				ALog.e("BrowseFragments", "Illegal state exception caught on " + 
						"populating ContainerViews of fragments: " 
						+ String.valueOf(getClass()));
				
				// No pane fills the container added above, so it goes again.
				if (tabletMode)
				{
					mTabletScrollView.removeLastFragmentContainer(true);
				}
			}
		}
	}
	
	private int getLayout()
    {
    	// newInstance always sets the arguments. Example: type 1 gives the network layout, while 5
    	// or -1 gives the local one.
    	int layoutType = getArguments().getInt(FRAGMENT_TYPE_KEY);
        return (layoutType >= 0 && layoutType < LAYOUTS.length) ? LAYOUTS[layoutType] : LAYOUTS[0];
    }
	
	/**
	 * Pops one child level and undoes what the push added: the last crumb and, in tablet mode, the
	 * last pane container. The menu is then rebuilt for the new top pane. popBackStack only queues
	 * the pop, so the count does not drop at once. Returns true when a level was popped and false
	 * on an empty back stack.
	 */
	public boolean handleBackNavigation()
	{
		boolean toReturn = false;
    	
		FragmentManager fragMan = getChildFragmentManager();
		if (fragMan != null)
    	{
    		if (fragMan.getBackStackEntryCount() > 0)
    		{
    			fragMan.popBackStack();
    			
    			if (mBreadCrumbsFrag != null)
    			{
    				mBreadCrumbsFrag.removeLastBreadCrumb();
    			}
    			
    			if (tabletMode)
    			{
    				mTabletScrollView.removeLastFragmentContainer(true);
    			}
    			
    			SherlockFragmentActivity parent = getSherlockActivity();
    			if (parent != null)
    			{
    				// Force onCreateOptionsMenu callback to update contextually
    				parent.supportInvalidateOptionsMenu();
    			}
    			
    			toReturn = true;
    		}
    	}
		
		return toReturn;
	}
	
	/**
	 * Negative values read as TYPE_LOCAL. Values above TYPE_NETWORK are returned as they are,
	 * though getLayout maps them to the local layout.
	 */
	public int getType()
	{
		 int toReturn = getArguments().getInt(FRAGMENT_TYPE_KEY);
		 if (toReturn < 0)
			 toReturn = TYPE_LOCAL;
		 
		 return toReturn;
	}
	
	/**
	 * Read from resources in onCreate; it decides every tablet branch above.
	 */
	private boolean tabletMode = false;
	/**
	 * Kept in the instance across onDestroyView and onCreateView, and also saved in the Bundle.
	 */
	private int[] previousTabletBrowseScrollViewState = null;
}
