package com.syriren.philips.airstudiopluslite;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.syriren.philips.airstack.ALog;

import java.util.Stack;

/**
 * This class implements a <code>HorizontalScrollView</code> which is able to keep track every added FragmentContainer. The layout that
 * can contain this scrollview should be a <code>LinearLayout</code> with orientation set to horizontal.
 */
public class AirBrowseScrollView extends HorizontalScrollView {
	
	// We will keep a stack (which is easy to manage since we need a LIFO
	// (Last-In-First-Out) anyway) to keep track of all the visible
	// fragmentcontainers in this scroll-view:
	private Stack<LinearLayout> fragmentContainers = new Stack<LinearLayout>();
	
    /**
	 * Variable that holds the current fragment container width (in pixels).
	 */
	private int fragmentContainerWidth = 0;
	
	/**
	 * Variable that holds a boolean indicating whether scrolling is still allowed, as it can limit the scrolling possibility.
	 */
	private boolean scrollingEnabled = false;
	
    /**
     * Starts as true, so the first layout always scrolls to the right end once.
     */
    private boolean pendingScrollToEnd = true;
    
    /**
     * A lock of its own guards only the scroll flag, so it never waits on the container stack
     * lock.
     */
    private Object pendingScrollToEndLock = new Object();

	/**
	 * Constructor for the <code>AirBrowseScrollView</code> when the layout is <b>inflated</b> from an XML file (often R.layout.something).
	 * 
	 * @param context
	 *            (The Context the view is running in, through which it can access the current theme, resources, etc.).
	 * @param attrs
	 *            (The attributes of the XML tag that is inflating the view.).
	 */
	public AirBrowseScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initializeLayoutWidths();
		setSmoothScrollingEnabled(true);
	}

	/**
	 * Constructor for the <code>AirBrowseScrollView</code> when the layout is <b>inflated</b> from an XML file with a style (often
	 * R.attr.something in the theme).
	 * 
	 * @param context
	 *            (The Context the view is running in, through which it can access the current theme, resources, etc.).
	 * @param attrs
	 *            (The attributes of the XML tag that is inflating the view.).
	 * @param defStyle
	 *            (The default styles to apply to this view. If 0, no style will be applied.).
	 */
	public AirBrowseScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initializeLayoutWidths();
		setSmoothScrollingEnabled(true);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		
		// The width is computed here only while it is still unknown. The layout listener from
		// initializeLayoutWidths() covers the same case.
		if (this.fragmentContainerWidth <= 0) {
			// Whenever we have our layout initially, we will set the
			// Fragment width, to make sure that our fragments are also
			// having the correct width:
			setFragmentContainerWidth();
		}
		
        // The flag is consumed by the first layout after it is set. The scroll is posted with a
        // 100 ms delay so that it runs after the current layout pass has finished.
        synchronized (this.pendingScrollToEndLock) {
            if (this.pendingScrollToEnd) {
				// If we should be at the end...:
            	postDelayed(new Runnable() {
                    public void run() {
                    	fullScroll(ViewGroup.FOCUS_RIGHT);
                    	ALog.d("BrowseFragments", "Executed pending Scrolled to end");
                    }
            	}, 100L);
            	
                // Reset the flag, so that the pending scroll will be executed once :-)
                this.pendingScrollToEnd = false;
            }
        }
	}

	/**
	 * Method used to plan the scroll to the end of the container after the current (container) items have been finished.
	 */
	public void planScrollToEnd() {
		
		// This only raises the flag. The scroll itself happens in the next onLayout(), so nothing
		// scrolls until a layout occurs.
		synchronized (this.pendingScrollToEndLock) {
            this.pendingScrollToEnd = true;
        }
	}

	/**
	 * Method to determine whether the fragment with the given <code>id</code> is now on top of the container-stack.
	 * 
	 * @param id
	 *            The <code>id</code> of the fragment to check.
	 * @return Returns <code>true</code> if the given <code>id</code> is on top of the container-stack, <code>false</code> otherwise.
	 */
	public boolean isFragmentOnTop(int id) {
      
      synchronized (this.fragmentContainers) {
			
      	// An empty stack counts as "on top", so the first container can always be added.
      	if (this.fragmentContainers == null) return true; // If there are no containers at all, we want to be able to add a new one
      	if (this.fragmentContainers.size() == 0) return true; // When the container is empty, we also want to be able to add a new one
      	
      	// Get the topmost fragment from the stack:
      	LinearLayout topContainer = this.fragmentContainers.peek();
      	// Check if our id matches the id of that container:
      	if (topContainer.getId() == id) {
				return true;
			}
			// No match found, where our id has the topmost container:
      	return false;
		}
	}

	/**
	 * Method that retrieves the <code>id</code> of the FragmentContainer that is on top of the stack.
	 * 
	 * @return Returns the <code>id</code> of the FragmentContainer that is currently on top of the stack. If there no FragmentContainers are
	 *         currently added, -1 will be returned.
	 */
	public int getIdOfTopFragment() {
		
		// Stays -1 when no container is stacked.
		int result = -1;
		
		if (this.fragmentContainers != null) {
			
			synchronized (this.fragmentContainers) {
				
				if (this.fragmentContainers.size() > 0) {
					
					// Get the topmost fragment from the stack:
					LinearLayout topContainer = this.fragmentContainers.peek();
					
					if (topContainer != null) {
						
						// Return the id of that container:
						result = topContainer.getId();
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Method to create (and add) a new <code>LinearLayout</code> to this <code>AirBrowseScrollView</code>. This is the first thing that has
	 * to be done before a fragment can be added to this <code>AirBrowseScrollView</code>. When the container has been successfully added, its
	 * <b>id</b> is returned, which can be used to add a <code>Fragment</code> to this container.
	 * 
	 * @param context
	 *            Reference to the <code>ActionBarSherlock</code> activity to be used to access the GUI.
	 * @return Returns the <b>id</b> of the newly created <code>LinearLayout</code> container, or -1 if no container could be added.
	 */
	public int addNewFragmentContainer(Context context, boolean scrollToEnd) {
		
		int result = -1;
		
		if (context == null) return result;
		
		// Create a random integer:
		int layout_id = (int)((Math.random() * (Integer.MAX_VALUE - 1)) + 1);
		
		// Create a new LinearLayout instance:
		LinearLayout newFragmentContainer = new LinearLayout(context);
		
		// Set its layout-params and id to the just generated random integer:
		newFragmentContainer.setLayoutParams(new LinearLayout.LayoutParams(this.fragmentContainerWidth, LinearLayout.LayoutParams.MATCH_PARENT));
		// The random id lies between 1 and Integer.MAX_VALUE - 1, so it is never 0 or -1, and -1
		// stays free to mean "no container". The id is not checked against ids already in use.
		// Before the first layout the width may still be 0; setFragmentContainerWidth() resizes
		// the container later.
		newFragmentContainer.setId(layout_id);
		
		// Use our content-container view defined earlier to addd this new LinearLayout to:
		LinearLayout fragmentLayout = (LinearLayout) findViewById(R.id.containerTabletFragments);
		
		// Returning here, before the stack is touched, keeps the stack and the child views of
		// fragmentLayout in step.
		if (fragmentLayout == null) return result;
		
		synchronized (this.fragmentContainers) {
			
			// Every container except the newest gets a right-hand separator.
			// removeLastFragmentContainer() clears it again on the new top.
			if (this.fragmentContainers.size() > 0) {
				
				// Make the background of the current top container visible, by adding a vertical separation line:
				LinearLayout prevFragmentContainer = this.fragmentContainers.peek();
				if (prevFragmentContainer != null)
					prevFragmentContainer.setBackgroundResource(R.drawable.separator_vertical_right);
			}
			
			// Plan scrolling after FragmentLayout has been added...
			if (scrollToEnd) planScrollToEnd();
			
			// The scroll is planned before addView(), so the layout triggered by adding the view
			// already sees the flag. Adding to the view and to the stack under the same lock keeps
			// their order identical.
			fragmentLayout.addView(newFragmentContainer);
	                
	        // Add the new FragmentLayout to the end of the stack:
			this.fragmentContainers.add(newFragmentContainer);
		}
		
		// Return the id of this newly created container, so it can be
		// used to add a fragment to it.
		result = layout_id;
		
		ALog.d("BrowseFragments", "Added new FragmentContainer: " + layout_id);
		
		return result;
	}

	/**
	 * Method to remove the FragmentContainer from the top of the stack from this <code>AirBrowseScrollView</code>.
	 */
	public void removeLastFragmentContainer(boolean scrollToEnd) {
		
		synchronized (this.fragmentContainers) {
			
			if (!this.fragmentContainers.isEmpty()) {
				
				LinearLayout fragmentContainer = this.fragmentContainers.pop();
				
				// Use our content-container view defined earlier to remove the LinearLayout from:
				LinearLayout fragmentLayout = (LinearLayout) findViewById(R.id.containerTabletFragments);
				
				if (fragmentLayout == null) return;
				
				// Also make sure our previous container will not get a separator:
				if (this.fragmentContainers.size() > 0) {
					
					// The new top has nothing to its right, so its separator is removed.
					LinearLayout prevFragmentContainer = this.fragmentContainers.peek();
					
					if (prevFragmentContainer != null)
						prevFragmentContainer.setBackgroundColor(Color.TRANSPARENT);
				}
						
				fragmentLayout.removeView(fragmentContainer);
				
				ALog.d("BrowseFragments", "Removed FragmentContainer: " + fragmentContainer.getId());
			}
		}
		
		// Plan scrolling after FragmentLayout has been removed...
		if (scrollToEnd) planScrollToEnd();
	}

	/**
	 * Private method to initialize the layout we use for the root fragment of the browse tree since it is always visible. 
	 */
	private void initializeLayoutWidths() {
		
		// The listener stays registered until a positive width can be computed. getWidth() is 0
		// before the first layout.
		final ViewTreeObserver observer = getViewTreeObserver();
			
		// Register our layout listener so we can check the available
		// layout width of the browse tablet container:
		observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@SuppressLint("NewApi")
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				
				// After observing first layout change, we make ourselves 
				// nice and free to be deleted from the observer (when
				// setting the relative width was successfull):
				
				// Try to set the relative fragment (container) width:
				if (setFragmentContainerWidth()) {
					
					// Only when this has been done successfully
					// we can release our listener again:
					int sdk = 0;
			        try {
			            sdk = android.os.Build.VERSION.SDK_INT;
			        } catch(Exception ex) {
			        	// Ignore this error
			        }
					// removeOnGlobalLayoutListener() exists only from Jelly Bean (API 16); older
					// versions need the deprecated name.
					if(sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
					    // A fresh observer is fetched because the one captured at registration may
					    // have been replaced and no longer be alive.
					    getViewTreeObserver().removeGlobalOnLayoutListener(this);
					} else  {
					    getViewTreeObserver().removeOnGlobalLayoutListener(this);
					}
					
					ALog.d("BrowseFragments", "Setted width of root fragment");
				}
			}
		});
	}
	
	/**
	 * Private method to set the relative fragment (container) width and, if fragments have already been added, to set the width of all those
	 * fragments.
	 * 
	 * @return Returns <code>true</code> when the fragment (container) width was <b>successfully set</b>, <code>false</code> otherwise.
	 */
	private boolean setFragmentContainerWidth() {
		
		// Browse scroll view should by default be half the
		// screen of the window (which only is visible part
		// of display):
		this.fragmentContainerWidth = this.getWidth() / 2;
		
		// The width is half of this view's width; for example, a 1280 px scroll view gives 640 px
		// containers. A result of 0 or less returns false, so the layout listener tries again.
		if (this.fragmentContainerWidth <= 0) return false;
		
		// Try to set the width:
		View browseLocalView = findViewById(R.id.browseBrowseLocalFragment);
		// Both placeholders must be LinearLayouts for the casts below.
		View browseNetworkView = findViewById(R.id.browseBrowseNetworkFragment);
		
		// Only update the layout params when we have found one:
		if (browseLocalView != null) {
			// Make root fragment half as wide as the scrollable view:
			ViewGroup.LayoutParams params = ((LinearLayout) browseLocalView).getLayoutParams();
			params.width = this.fragmentContainerWidth;
			browseLocalView.setLayoutParams(params);
			
			// Trigger layout to be updated:
			this.requestLayout();
			
			ALog.d("BrowseFragments", "Setted width of (local) FragmentPlaceholder to: " + this.fragmentContainerWidth);
		}
		if (browseNetworkView != null) {
			// Make root fragment half as wide as the scrollable view:
			ViewGroup.LayoutParams params = ((LinearLayout) browseNetworkView).getLayoutParams();
			params.width = this.fragmentContainerWidth;
			browseNetworkView.setLayoutParams(params);
			
			// Trigger layout to be updated:
			this.requestLayout();
			
			ALog.d("BrowseFragments", "Setted width of (network) FragmentPlaceholder to: " + this.fragmentContainerWidth);
		}
		
		// Also update the width of all containers when we have containers loaded as well:
		Object[] stackObjects = null;
		
		// First get really local so we can perform our lenghty operations
		// on the array instead on the stack, to ensure the stack will not
		// be locked for a long time:
		synchronized (this.fragmentContainers) {
			
			// The stack is only copied under its lock; the resizing below runs on the copy.
			if (this.fragmentContainers != null) {
				
				if (this.fragmentContainers.size() > 0) {
					
					// Get an array of the stacked objects:
					stackObjects = this.fragmentContainers.toArray();
				}
			}
		}
		
		if (stackObjects != null) {
			
			// Every stacked container gets the new width, and a scroll to the end is then planned
			// so the rightmost container stays in view.
			for (int i=0; i<stackObjects.length; i++) {
				
				// Get its id, and search for it in XML layout to set the width
				int id = ((LinearLayout)stackObjects[i]).getId();
				View container = findViewById(id);
				ViewGroup.LayoutParams params = ((LinearLayout) container).getLayoutParams();
				params.width = this.fragmentContainerWidth;
				container.setLayoutParams(params);
				
				ALog.d("BrowseFragments", "Setted width of FragmentPlaceholder (" + id + ") to: " + this.fragmentContainerWidth);
			}
			
			// Trigger layout to be updated:
			this.requestLayout();
			
			// Plan scrolling after FragmentPlaceholder's have been resized...
	        planScrollToEnd();
		}
		
		return true;
	}

	/**
	 * Method to get current state so it can be persisted during activity switches.
	 * 
	 * @return Returns an array of all FragmentContainer ids to recreate this state.
	 */
	public int[] getCurrentState() {
		
		// Returns null rather than an empty array when no container is stacked.
		int[] result = null;
		
		Object[] stackObjects = null;
		
		// First get really local so we can perform our lenghty operations
		// on the array instead on the stack, to ensure the stack will not
		// be locked for a long time:
		synchronized (this.fragmentContainers) {
			
			if (this.fragmentContainers == null) return result;
			if (this.fragmentContainers.size() == 0) return result;
			
			// Get an array of the stacked objects:
			stackObjects = this.fragmentContainers.toArray();
		}
		
		// Convert array of objects to integer array:
		if (stackObjects == null) return result;
		// Ids are listed from the bottom of the stack to the top. restoreState() adds them in this
		// same order, so the last id ends up on top again.
		result = new int[stackObjects.length];
		for (int i=0; i<stackObjects.length; i++) {
			
			// Get its id, and put in the result array:
			int id = ((LinearLayout)stackObjects[i]).getId();
			result[i] = id;
		}
		
		return result;
	}

	/**
	 * Method which performs the actual restore procedure of restoring fragment containers (and fragments themselves, which get restored
	 * automatically when we restore the containers).
	 * 
	 * @param context
	 *            The context to be used for creating the containers to be used to add the fragments to.
	 * @param fragmentContainerIdsToRestore
	 *            Array of id's of the fragment containers to be restored.
	 * @return Returns <code>true</code> when all containers could be restored, <code>false</code> otherwise.
	 */
	public boolean restoreState(Context context, int[] fragmentContainerIdsToRestore) {
		
		// Restoring appends to any containers already stacked and uses the current width, which
		// may still be 0. An empty array still returns true.
		boolean result = false;
		
		if (context == null) return result;
		if (fragmentContainerIdsToRestore == null) return result;
		
		// Use our content-container view defined earlier to addd this new LinearLayout to:
		LinearLayout fragmentLayout = (LinearLayout) findViewById(R.id.containerTabletFragments);
		
		if (fragmentLayout == null) return result;
		
		synchronized (this.fragmentContainers) {
			
			// For each of the given id's...:
			for (int i=0; i<fragmentContainerIdsToRestore.length; i++) {
				
				// Create a new LinearLayout instance:
				LinearLayout newFragmentContainer = new LinearLayout(context);
				
				// Set its layout-params and id to the id to be restored:
				newFragmentContainer.setLayoutParams(new LinearLayout.LayoutParams(this.fragmentContainerWidth, LinearLayout.LayoutParams.MATCH_PARENT));
				// The saved id is reused unchanged, so fragments restored by the system find the
				// container they were attached to.
				newFragmentContainer.setId(fragmentContainerIdsToRestore[i]);
				
				if (this.fragmentContainers.size() > 0) {
					
					// Make the background of the current top container visible, by adding a vertical separation line:
					LinearLayout prevFragmentContainer = this.fragmentContainers.peek();
					if (prevFragmentContainer != null)
						prevFragmentContainer.setBackgroundResource(R.drawable.separator_vertical_right);
				}
				
				// Also add this new LinearLayout to the end of the stack:
				fragmentLayout.addView(newFragmentContainer);
				this.fragmentContainers.add(newFragmentContainer);
				
				ALog.d("BrowseFragments", "Restored FragmentContainer: " + fragmentContainerIdsToRestore[i]);
			}
		}
		
        // Plan scrolling after FragmentContainer's have been restored and added...
        planScrollToEnd();
		
		result = true;
		
		return result;
	}
	
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		boolean result = true;

		// While scrollingEnabled is false (its initial value), ACTION_DOWN is refused, so the rest
		// of the gesture never reaches this view. fullScroll() calls still move it.
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Only when scrolling is allowed, we will allow the user to scroll:
			return scrollingEnabled ? super.onTouchEvent(ev) : scrollingEnabled;
		}
		result = super.onTouchEvent(ev);
		return result;
	}

	/**
	 * Not intercepting lets the child containers receive the touches instead.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Only when scrolling is allowed, we will allow the user to scroll:
		return scrollingEnabled ? super.onInterceptTouchEvent(ev) : scrollingEnabled;
	}
}
