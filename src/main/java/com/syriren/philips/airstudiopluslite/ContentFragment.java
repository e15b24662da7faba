/*
 * Shows one player-side screen chosen by a type constant: home, DMR web view, DMR player, DMR
 * queue or equalizer. The type picks a layout, and each time a view is created, child fragments
 * are added in one transaction for whatever containers that layout has. The two web view types
 * need a title and a target URL in the arguments, so they are made through newWebViewInstance and
 * the others through newInstance. A fragment left without arguments shows the home layout. Options
 * menu calls go to the queue child when it exists.
 */
package com.syriren.philips.airstudiopluslite;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.syriren.philips.airstack.ALog;
import com.syriren.philips.airstack.WebViewSource;

public class ContentFragment extends SherlockFragment
{
	private static final String FRAGMENT_TYPE_KEY = "com.syriren.philips.airstudio.fragmenttypekey";
	
	public static final int TYPE_HOME = 0;
	public static final int TYPE_DMRWEBVIEW = 1;
	public static final int TYPE_DMRPLAYER = 2;
	public static final int TYPE_DMRQUEUE = 3;
	public static final int TYPE_EQUALIZER = 4;
	
    /**
     * Indexed by the TYPE_ constants, in the same order.
     */
    public static final int[] LAYOUTS = new int[]
    {
        R.layout.containerfragment_home,
        R.layout.containerfragment_dmrwebview,
        R.layout.containerfragment_dmrplayer,
        R.layout.containerfragment_dmrqueue,
        R.layout.containerfragment_equalizerwebview
    };
	
	/**
	 * A web view type gets no arguments here, so getType reads TYPE_HOME and the home layout is
	 * shown. For example, newInstance(TYPE_EQUALIZER) yields a home screen.
	 */
	public static ContentFragment newInstance(int type)
	{
		ContentFragment fragment = new ContentFragment();
		
		if (type != TYPE_DMRWEBVIEW && type != TYPE_EQUALIZER)
		{
			Bundle args = new Bundle();
			args.putInt(FRAGMENT_TYPE_KEY, type);
			fragment.setArguments(args);
		}
		else
		{
			ALog.d("Fragment", "!!! WebViewFragments need to be created via newWebViewInstance - "
					+ "returning empty ContentFragment");
		}
		
		return fragment;
	}
	
	/**
	 * Arguments are set only when the type is not home, player or queue, the source is non-null
	 * and its target URL is non-null. Otherwise the fragment has no arguments and shows the home
	 * layout. The URL is stored as a string and the stop flag as a boolean, for the web view
	 * child.
	 */
	public static ContentFragment newWebViewInstance(int type, WebViewSource source)
	{
		ContentFragment fragment = new ContentFragment();
		
		if (type != TYPE_HOME && type != TYPE_DMRPLAYER && type != TYPE_DMRQUEUE)
		{
			if (source != null)
			{
				if (source.getTargetURL() != null)
				{
					Bundle args = new Bundle();
					args.putInt(FRAGMENT_TYPE_KEY, type);
					args.putString("ServiceTitle", source.getName());
					args.putString("RemoteTargetURI", source.getTargetURL().toString());
					args.putBoolean("ShouldCallStop", source.shouldCallStop());
					
					fragment.setArguments(args);
				}
			}
		}
		else
		{
			ALog.d("Fragment", "!!! WebViewFragments need to be created via newWebViewInstance - "
					+ "returning empty ContentFragment");
		}
		
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// Only the queue child takes part in the menu, both in building it and in item selection.
		Fragment queueFrag = getChildFragmentManager().findFragmentById(R.id.containerDMRQueueFragment);
		if (queueFrag != null && queueFrag instanceof SherlockListFragment)
		{
			((SherlockListFragment) queueFrag).onCreateOptionsMenu(menu, inflater);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean toReturn = false;
		
		Fragment queueFrag = getChildFragmentManager().findFragmentById(R.id.containerDMRQueueFragment);
		if (queueFrag != null && queueFrag instanceof SherlockListFragment)
		{
			toReturn = ((SherlockListFragment) queueFrag).onOptionsItemSelected(item);
		}
		
		return toReturn;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View view = inflater.inflate(getLayout(), container, false);
		addFragmentsToViewContainers(view);
		
		return view;
	}
	
	/**
	 * Each child is added only if the layout has its container. The two web view children also
	 * need arguments with a URL; without one, their container stays empty. An absent
	 * ShouldCallStop key reads as false.
	 */
	private void addFragmentsToViewContainers(View view)
	{
		FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
		
		View sources = view.findViewById(R.id.containerDMRSourcesFragment);
		if (sources != null)
		{
			transaction.replace(R.id.containerDMRSourcesFragment, new DMRSourcesFragment());
		}
		
		View select = view.findViewById(R.id.containerDMRSelectFragment);
		if (select != null)
		{
			transaction.replace(R.id.containerDMRSelectFragment, new DMRSelectFragment());
		}
		
		View webview = view.findViewById(R.id.containerDMRWebViewFragment);
		if (webview != null)
		{
			Bundle args = getArguments();
			if (args != null)
			{
				String url = args.getString("RemoteTargetURI");
				String title = args.getString("ServiceTitle");
				boolean shouldCallStop = args.getBoolean("ShouldCallStop");
				
				if (url != null)
				{
					transaction.replace(R.id.containerDMRWebViewFragment, 
							DMRWebViewFragment.newInstance(url, title, shouldCallStop));
				}
			}
		}
		
		View player = view.findViewById(R.id.containerDMRPlayerFragment);
		if (player != null)
		{
			transaction.replace(R.id.containerDMRPlayerFragment, new DMRPlayerFragment());
		}
		
		View queue = view.findViewById(R.id.containerDMRQueueFragment);
		if (queue != null)
		{
			transaction.replace(R.id.containerDMRQueueFragment, new DMRQueueFragment());
		}
		
		View equalizer = view.findViewById(R.id.containerEqualizerWebViewFragment);
		if (equalizer != null)
		{
			Bundle args = getArguments();
			if (args != null)
			{
				String url = args.getString("RemoteTargetURI");
				String title = args.getString("ServiceTitle");
				
				if (url != null)
				{
					transaction.replace(R.id.containerEqualizerWebViewFragment, 
							EqualizerWebViewFragment.newInstance(url, title));
				}
			}
		}
		
		View navigate = view.findViewById(R.id.containerNavigateFragment);
		if (navigate != null)
		{
			// The navigate bar gets this fragment's type, so a fragment without arguments passes
			// TYPE_HOME.
			transaction.replace(R.id.containerNavigateFragment, 
					NavigateFragment.newInstance(getType()));
		}
		
		try 
		{
			// commit can throw IllegalStateException after the state is saved. The exception is
			// logged, and the view is returned without children.
			transaction.commit();
			
			ALog.d("Fragment", "Populated ContainerViews of: " 
					+ String.valueOf(getClass()));
		}
		catch (Exception e)
		{
			ALog.e("Fragment", "Illegal state exception caught on " + 
					"populating ContainerViews of fragments: " 
					+ String.valueOf(getClass()));
		}
	}
	
	public int getType()
	{
		 // A fragment without arguments (a web view type made without its URL) counts as TYPE_HOME,
		 // as a missing type key does.
		 int toReturn = (getArguments() != null) ? getArguments().getInt(FRAGMENT_TYPE_KEY) : TYPE_HOME;
		 if (toReturn < 0)
			 toReturn = TYPE_HOME;
		 
		 return toReturn;
	}
	
	private int getLayout()
    {
    	int layoutType = getType();
        return (layoutType >= 0 && layoutType < LAYOUTS.length) ? LAYOUTS[layoutType] : LAYOUTS[0];
    }

	/**
	 * True when the current view's layout has the equalizer container, even if that container was
	 * left empty. False before the view exists or after it is gone.
	 */
	public boolean hasEqualizerFragment()
	{
		boolean toReturn = false;
		
		View view = getView();
		if (view != null)
		{
			View equalizer = view.findViewById(R.id.containerEqualizerWebViewFragment);
			
			if (equalizer != null)
			{
				toReturn = true;
			}
		}
		
		return toReturn;
	}
	
	/**
	 * Same check as hasEqualizerFragment, for the queue container.
	 */
	public boolean hasQueueFragment()
	{
		boolean toReturn = false;
		
		View view = getView();
		if (view != null)
		{
			View queue = view.findViewById(R.id.containerDMRQueueFragment);
			
			if (queue != null)
			{
				toReturn = true;
			}
		}
		
		return toReturn;
	}
	
	/**
	 * getType returns a web view type only when arguments exist, so getArguments is non-null
	 * inside the branch. Every other type gives null.
	 */
	public String getWebViewURL()
	{
		String toReturn = null;
		
		int type = getType();
		if (type == ContentFragment.TYPE_DMRWEBVIEW || type == ContentFragment.TYPE_EQUALIZER)
		{
			toReturn = getArguments().getString("RemoteTargetURI");
		}
		
		return toReturn;
	}
}
