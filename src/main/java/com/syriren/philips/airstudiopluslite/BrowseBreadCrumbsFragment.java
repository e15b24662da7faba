/*
 * Shows a horizontal row of breadcrumb labels, one per browsing level, for the BrowseFragment that
 * hosts it as a child. BrowseFragment calls addNewBreadCrumb after committing a level and
 * removeLastBreadCrumb after each pop, so the vector of crumbs grows and shrinks in step with the
 * child back stack. Both calls rebuild the row from the vector. A tap on a crumb asks the parent
 * to pop until the back stack is as deep as that crumb's index. Only the crumb names survive a
 * recreation, through the saved instance state.
 */
package com.syriren.philips.airstudiopluslite;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.syriren.philips.airstack.ALog;

import java.util.ArrayList;
import java.util.Vector;

/**
 * The lint check is suppressed for the FragmentManager constructor. A fragment rebuilt through the
 * no-arg constructor takes its own FragmentManager, the one it was added to, in onCreate.
 */
@SuppressLint("ValidFragment") 
public class BrowseBreadCrumbsFragment extends SherlockFragment implements FragmentManager.OnBackStackChangedListener
{
	/**
	 * Bundle key for the list of crumb names, written in onSaveInstanceState and read in onCreate.
	 */
	private static final String BREADCRUMB_NAMES_KEY = "com.syriren.philips.airstudioplus.breadcrumbnames";
	
	private FragmentManager mFragMan;
	/**
	 * Crumbs in order, oldest first. Each crumb's mBackStackEntry equals its index here, because
	 * addNewBreadCrumb passes the vector size before adding.
	 */
	private Vector<FragmentBreadCrumb> mBreadCrumbs = new Vector<FragmentBreadCrumb>();
	
	private class FragmentBreadCrumb
	{
		public static final String BREADCRUMBS_SEPARATOR = " >";
		
		private String mName;
		private int mBackStackEntry;
		private View mView;
		
		public FragmentBreadCrumb(String name, int backStackId, int backStackEntry)
		{
			mName = name;
			mBackStackEntry = backStackEntry;
		}
		
		/**
		 * Inflates on the first call and returns the cached view afterwards. The view stays null
		 * while either argument is null.
		 */
		public View getView(Context context, View superView)
		{
			if (mView == null)
			{
				generateView(context, superView);
			}
			
			return mView;
		}
		
		private void generateView(Context context, View superView)
		{
			if (context != null && superView != null)
			{
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				mView = inflater.inflate(R.layout.breadcrumb_browsefragment, (ViewGroup) superView, false);
				
				TextView nameView = (TextView) mView.findViewById(R.id.breadcrumb_name_tv);
				
				if (nameView != null)
				{
					nameView.setText(mName + BREADCRUMBS_SEPARATOR);
				}
				
				// The click hands the stored index to onBreadCrumbClick, which pops every level
				// above this crumb.
				mView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						onBreadCrumbClick(mBackStackEntry);
						
						ALog.d("BreadCrumb", "Clicked on breadcrumb: " + mName);
					}
				});
				
				mView.invalidate();
			}
		}
	}
	
	
	public BrowseBreadCrumbsFragment() { }
	public BrowseBreadCrumbsFragment(FragmentManager fragMan) 
	{
		mFragMan = fragMan;
		mFragMan.addOnBackStackChangedListener(this);
	}
	
	/**
	 * Returns null, after logging an error, when no manager is given.
	 */
	public static BrowseBreadCrumbsFragment newInstance(FragmentManager fragMan)
	{
		BrowseBreadCrumbsFragment fragment = null;
		if (fragMan == null)
			ALog.e("BreadCrumb", "Error: you must supply a FragmentManager to create breadCrumbsFragment");
		else
			fragment = new BrowseBreadCrumbsFragment(fragMan);
		
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// Rebuilt after rotation or process restore: the crumbs saved in onSaveInstanceState come
		// back, and clicks pop the manager this fragment was added to.
		if (savedInstanceState != null)
		{
			// Only names are saved, so each restored crumb gets its index back from its position.
			// getView is still null during onCreate, so the row is drawn later in onCreateView.
			ArrayList<String> names = savedInstanceState.getStringArrayList(BREADCRUMB_NAMES_KEY);
			for (int i = 0; names != null && i < names.size(); i++)
			{
				addNewBreadCrumb(names.get(i), 0);
			}
			
			if (mFragMan == null)
			{
				mFragMan = getFragmentManager();
			}
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		ArrayList<String> names = new ArrayList<String>();
		// Views and indices are not saved; they are rebuilt from the names on restore.
		for (int i = 0; i < mBreadCrumbs.size(); i++)
		{
			names.add(mBreadCrumbs.get(i).mName);
		}
		outState.putStringArrayList(BREADCRUMB_NAMES_KEY, names);
	}
	
	@Override
	public void onDestroy()
	{
		// The manager outlives this fragment, so it must not keep calling it.
		if (mFragMan != null)
		{
			mFragMan.removeOnBackStackChangedListener(this);
		}
		
		super.onDestroy();
	}
	
	@SuppressLint("NewApi") 
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View view = inflater.inflate(R.layout.fragment_browsebreadcrumbs, container, false);
		
		updateAllBreadCrumbs(view);
		
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
	}
	
	/**
	 * Clears the crumb container and adds every crumb view again in order. A null view, or a
	 * layout without the container, makes this a no-op.
	 */
	private void updateAllBreadCrumbs(View container)
	{
		if (container != null)
		{
			final LinearLayout layout = (LinearLayout) container
					.findViewById(R.id.breadcrumbs_container_ll);
			
			if (layout != null)
			{
				layout.removeAllViews();

				for (int i = 0; i < mBreadCrumbs.size(); i++)
				{
					View current = mBreadCrumbs.get(i).getView(ASApplication.getAppContext(), layout);

					// A cached crumb view may still sit in the container of an earlier fragment
					// view. addView throws IllegalStateException for a child that already has a
					// parent, so the old parent is emptied first.
					if (current.getParent() != null)
					{
						((LinearLayout) current.getParent()).removeAllViews();
					}
					
					layout.addView(current);
				}
				
				final HorizontalScrollView scrollView = (HorizontalScrollView) container.findViewById(R.id.breadcrumbs_sv);
				
				if (scrollView != null)
				{
			        // The scroll waits briefly so the row is laid out with the new crumbs first
			        // and the scroll reaches the newest one at the right end.
			        scrollView.postDelayed(new Runnable() 
			        {
			            @Override
			            public void run() 
			            {
			            	scrollView.fullScroll(View.FOCUS_RIGHT);
			            }
			        }, 100L);
				}
			}
		}
	}

	@Override
	public void onBackStackChanged() 
	{
		ALog.d("BreadCrumb", "Back navigation detected");
	}
	
	/**
	 * Pops through the parent's handleBackNavigation, so crumbs, tablet panes and the menu follow
	 * each pop. The loop count is fixed from the count read before popping, because popBackStack
	 * only queues the pop. Example: with 3 entries, a click on the crumb with index 1 runs i = 3
	 * and 2, and those two pops leave one entry.
	 */
	public synchronized void onBreadCrumbClick(int backStackEntry) // POP!
	{
		Fragment parentFrag = getParentFragment();
		
		if (parentFrag != null && parentFrag instanceof BrowseFragment)
		{
			if (mFragMan != null)
			{
				if (mFragMan.getBackStackEntryCount() > 0)
				{
					int backStackEntryCount = mFragMan.getBackStackEntryCount();
					
					for (int i = backStackEntryCount; i > backStackEntry; i--)
					{
						((BrowseFragment) parentFrag).handleBackNavigation();
					}
				}
			}
		}
	}
	
	/**
	 * The new crumb's index is the current vector size. A crumb added when two already exist gets
	 * index 2, so tapping it later pops the back stack down to two entries. The row is redrawn
	 * only when the fragment has a view.
	 */
	public void addNewBreadCrumb(String name, int transactionId)
	{
		FragmentBreadCrumb newBreadCrumb = new FragmentBreadCrumb(name, transactionId,
				mBreadCrumbs.size());
		
		synchronized (mBreadCrumbs)
		{
			mBreadCrumbs.add(newBreadCrumb);
		}
		
		updateAllBreadCrumbs(getView());
	}
	
	/**
	 * Does nothing, and leaves the vector unchanged, while the fragment has no view. Otherwise it
	 * drops the newest crumb and redraws the row.
	 */
	public void removeLastBreadCrumb()
	{
		View fragmentView = getView();
		if (fragmentView != null)
		{
			synchronized (mBreadCrumbs)
			{
				mBreadCrumbs.remove(mBreadCrumbs.size() - 1);
			}
			
			updateAllBreadCrumbs(getView());
		}
	}
}
