package com.syriren.philips.airstudiopluslite.intro;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

import com.actionbarsherlock.view.Window;
import com.syriren.philips.airstack.ALog;
import com.syriren.philips.airstudiopluslite.AirFragmentActivity;
import com.syriren.philips.airstudiopluslite.Analytics;
import com.syriren.philips.airstudiopluslite.MainActivity;
import com.syriren.philips.airstudiopluslite.R;
import com.syriren.philips.airstudiopluslite.ews.WifiSetupActivity;

/**
 * Shows the intro pager and keeps the intro-shown count and the acceptance count in the shared
 * preferences file PREFERENCES_NAME.
 */
public class IntroActivity extends AirFragmentActivity 
{
	// Name of the shared preferences file
	private static final String PREFERENCES_NAME = "com.syriren.philips.airstudio";

	// Key used to store preference introduction shown
	private static final String SHOW_INTRO_SCREENS = "com.syriren.philips.airstudio.showIntro";
	/**
	 * Stored as a count, not a flag; any value of 1 or more means accepted.
	 */
	private static final String PP_ACCEPTED = "com.syriren.philips.airstudio.PPAccepted";
	
	// View pager
    private ViewPager mViewPager = null;

    // Number of times to show intro
    private static final int NUM_TIMES_SHOW_INTRO = 1;

	// Activity
	private static IntroActivity _instance = null;

	/**
	 * Static and filled by whichever method runs first, using the Context it was given. All later
	 * calls reuse that object.
	 */
	private static SharedPreferences mPreferences = null;
	
    /**
     * Returns the instance stored by onCreate; null before any onCreate and after onDestroy.
     */
    public static IntroActivity instance() 
    {
        return _instance;
    }
        
    /** Called when the activity is first created. */
    @Override
	protected void onCreate(Bundle savedInstanceState) 
    {
    	// Request action bar overlay and progress features before super call
    	requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
    	// Must stay ahead of setContentView below, or requestWindowFeature throws.
    	requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    	requestWindowFeature(Window.FEATURE_PROGRESS);
    	
        super.onCreate(savedInstanceState);

        // Store the instance
        _instance = this;

        // Inflate the main layout
        setContentView(R.layout.activity_intro);
        
        // Pick up reference to view pager
    	mViewPager = (ViewPager)findViewById(R.id.fragment_viewpager);
    	
    	// Setup a pager adapter
    	ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
		mViewPager.setAdapter(adapter);
    }

	@Override
	public void onStart() 
	{
		super.onStart();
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
    
    @Override
	public void onDestroy() 
    {
        super.onDestroy();
        if (_instance == this) {
            _instance = null;
        }
    }

    // Handler for starting the new or existing setup activity
    public void startIntroNewOrExistingActivity()
    {
        Intent i = new Intent(this, IntroNewOrExistingActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing instance of the target in this task and
        // drops activities above it, instead of stacking a new copy.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(i);
    }
    
	// Handler for return to main activity
	public void finishAndStartMainActivity()
    {
        Intent i = new Intent(this, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(i);
		finish();
    }
    
	// Handler for starting the Wi-Fi setup activity
    public void finishAndStartWifiSetupActivity()
    {
    	// Start Wi-Fi Activity
        Intent ewsIntent = new Intent(this, WifiSetupActivity.class);
        ewsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(ewsIntent);

		// Clean up this activity
		finish();
    }
    
    @Override
    public synchronized void onBackPressed() {
        // Shut down the stack before leaving
        ALog.d("Activitie", "Stopping IntroAcitivy & shutting down stack");
        // The stack is shut down before super, so it is stopped before the activity goes away.
        MainActivity.shutdown(this);
        super.onBackPressed();
    }
    
	private class ViewPagerAdapter extends FragmentPagerAdapter
	{
	    /**
	     * Constructor
	     */
	    public ViewPagerAdapter(FragmentManager fm) 
	    {
	        super(fm);
	    }

	    @Override
	    public Fragment getItem(int position)
	    {
	        // Only position 0 exists, matching getCount(); any other position yields null.
	        switch (position)
	        {
                case 0:
                    return IntroAcceptPPFragment.newInstance();
	            default:
                    return null;
	        }
	    }

	    @Override
	    public int getCount()
	    {
	        return NUM_TIMES_SHOW_INTRO;
	    }
	}
	
	
    /**
     * Acts at most once per gesture. A leftward drag on the last page starts
     * IntroNewOrExistingActivity; a rightward drag on the first page does nothing. With one page,
     * both tests look at the same page, so drag direction alone decides. Returns true only for
     * ACTION_DOWN, so the following moves are delivered.
     */
    private class OverScrollListener implements View.OnTouchListener {
        private boolean eventHandled = false;
        private float mXStartPos;
        private ViewPager overscrollViewPager;

        public OverScrollListener(ViewPager viewPager)
        {
            this.overscrollViewPager = viewPager;
        }

        @Override
        public boolean onTouch(View v, MotionEvent ev) {
            boolean handled = false;

            float xCurrentPos = ev.getX();

            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mXStartPos = xCurrentPos;
                    eventHandled = false;
                    handled = true;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (!eventHandled)
                    {
                        final PagerAdapter pagerAdapter = overscrollViewPager.getAdapter();
                        if (null == pagerAdapter)
                        {
                            handled = false;
                        }
                        else
                        {
                            // user is on first screen and pulling to the right
                            if (mXStartPos < xCurrentPos && overscrollViewPager.getCurrentItem() == 0)
                            {
                                onOverScrollLeft();
                                eventHandled = true;
                            }
                            // user is on last screen and pulling to the left
                            else if (mXStartPos > xCurrentPos && overscrollViewPager.getCurrentItem() == pagerAdapter.getCount() - 1)
                            {
                                onOverScrollRight();
                                eventHandled = true;
                            }
                        }
                    }
                    break;
            }

            return handled;
        }

        private void onOverScrollLeft()
        {
        	// Do nothing
		}

		private void onOverScrollRight()
        {
            startIntroNewOrExistingActivity();
		}
    }

    /**
     * Convenience method to determine whether the intro should be presented (or not).
     */
    public static boolean runIntroduction(Context cntx)
    {
    	int numTimesDisplayedIntro = 0; 
        boolean retValue = false;
        
        // A null context gives false, so no intro is shown.
        if(cntx != null)
        {
	    	if(mPreferences == null)
	    	{
	    		mPreferences = cntx.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	    	}
	    	
	    	if(mPreferences != null)
	    	{
	    		// Otherwise look up the value
	    		numTimesDisplayedIntro = mPreferences.getInt(SHOW_INTRO_SCREENS, 0); 
	    	}
	    	
	    	// Determine if we need to run introduction or not
	    	retValue = (numTimesDisplayedIntro < NUM_TIMES_SHOW_INTRO);
        }
        
        return retValue;
    }
    
    /**
     * Convenience method to determine how many times intro has been presented.
     */
    public int getNumIntrosShown()
    {
    	int retValue = 0;
    	
    	// Check if we have already looked up the preference
    	if(mPreferences == null)
    	{
    		mPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    	}
    	
    	if(mPreferences != null)
    	{
    		// Otherwise look up the value
    		retValue = mPreferences.getInt(SHOW_INTRO_SCREENS, 0); 
    	}
    	
    	return retValue;
    }
    
    /**
     * Convenience method to set preference, next time the intro screens will not appear.
     */
    public void setDontShowIntroAgain()
    {
    	// Set the number of times presented of intros to high to ensure 
    	// do not present again
    	setNumTimesDisplayedIntro(65535);
    }
    
    /**
     * Convenience method to increment number of times the intro has 
     * been displayed.
     */
    public static void incrementNumTimesDisplayedIntro(Context cntx)
    {
        if(mPreferences == null)
        {
    		mPreferences = cntx.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        }
        
        if(mPreferences != null)
        {
    		// Get amount and increment it by 1
        	int numTimesDisplayedIntro = mPreferences.getInt(SHOW_INTRO_SCREENS, 0);

    		// commit() writes synchronously and returns only after the value is stored.
    		mPreferences.edit().putInt(SHOW_INTRO_SCREENS, numTimesDisplayedIntro + 1).commit();
        }    	
    }
    
    /**
     * Convenience method to set the number of times presented intro.
     */
    private void setNumTimesDisplayedIntro(int numTimesDisplayedIntro)
    {
    	// Check if we have already looked up the preference
    	if(mPreferences == null)
    	{
    		mPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    	}
    	
    	if(mPreferences != null)
    	{
    		// Otherwise store amount
    		mPreferences.edit().putInt(SHOW_INTRO_SCREENS, numTimesDisplayedIntro).commit();
    	}
    }
    
    
    
    public void userDidAcceptPPolicy()
    {
    	// Check if we have already looked up the preference
    	if(mPreferences == null)
    	{
    		mPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    	}
    	
    	if(mPreferences != null)
    	{
    		// Counts acceptances; didUserAcceptPPolicy only checks that the count is at least 1.
    		int userAcceptedPP = 0;
    		userAcceptedPP = mPreferences.getInt(PP_ACCEPTED, 0);
    		
    		// Otherwise store amount
    		mPreferences.edit().putInt(PP_ACCEPTED, userAcceptedPP + 1).commit();
    	}
    	
    	if (null != mViewPager)
    	{
    		mViewPager.getAdapter().notifyDataSetChanged();
    	}
    	
    	// Leave a record of the intro having been presented
    	incrementNumTimesDisplayedIntro(this);
    	
    	// Analytics
    	Analytics.instance().postUserActionEvent("introprivacypolicy", "accepted", null);

    }
    
    /**
     * Convenience method to determine whether or not the user has 
     * accepted privacy policy in this or previous installed version.
     */
    public static boolean didUserAcceptPPolicy(Context cntx)
    {
    	int userAcceptedPP = 0; 
        boolean retValue = false;
        
    	if(mPreferences == null)
    	{
    		mPreferences = cntx.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    	}
        
    	if(mPreferences != null)
    	{
    		userAcceptedPP = mPreferences.getInt(PP_ACCEPTED, 0); 
    	}

    	// Determine if we should present new PP page to user or not
    	retValue = (userAcceptedPP >= 1);
    	return retValue;
    }

}
