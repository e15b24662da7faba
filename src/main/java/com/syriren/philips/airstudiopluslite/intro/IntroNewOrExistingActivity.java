package com.syriren.philips.airstudiopluslite.intro;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;

import com.syriren.philips.airstack.ALog;
import com.syriren.philips.airstudiopluslite.AirFragmentActivity;
import com.syriren.philips.airstudiopluslite.MainActivity;
import com.syriren.philips.airstudiopluslite.R;
import com.syriren.philips.airstudiopluslite.ews.WifiSetupActivity;

/**
 * Activity intro view which user sees when app is first installed
 */
public class IntroNewOrExistingActivity extends AirFragmentActivity {

    private static final int FRAGMENT_CONTAINER_ID = R.id.fragment_container;
	
	private static IntroNewOrExistingActivity _instance = null;

    private static final String SHOW_INTRO_NEWOREXISTING = "com.syriren.philips.airstudio.showIntroNewOrExisting";
    private static final int NUM_TIMES_SHOW_INTRO_NEWOREXISTING = 1;

    private static SharedPreferences mPreferences = null;

	/**
	 * Returns the instance stored by onCreate; null before any onCreate and after onDestroy.
	 */
	public static IntroNewOrExistingActivity instance() {
		return _instance;
	}
	
	/* (non-Javadoc)
     * @see android.support.v4.app.FragmentActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// Window features must be requested before setContentView adds content, or the framework
    	// throws, so these calls come first.
    	requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
    	requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    	requestWindowFeature(Window.FEATURE_PROGRESS);
        super.onCreate(savedInstanceState);
        
        // Registers the live activity so instance() returns it; onDestroy lets it go again.
        _instance = this;

        this.setContentView(R.layout.activity_introneworexisting);
        
        this.showIntroNewOrExistingLayout();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (_instance == this) {
            _instance = null;
        }
    }

    /**
     * Shows the intro new or existing layout
     */
    public void showIntroNewOrExistingLayout() {
        ALog.d("Activitie", "showIntroNewOrExistingLayout called");
        IntroNewOrExistingFragment introFragment = IntroNewOrExistingFragment.newInstance();
        
        this.showFragment(introFragment, false);
    }
    
    /**
     * Shows the specified fragment in the View
     * @param fragment the fragment to display
     * @param addToBackStack indicates whether this addition of the fragment should be added to the backstack
     * @return the id for the fragment transaction
     */
    private synchronized int showFragment(Fragment fragment, boolean addToBackStack) {
        // Stays -1 when nothing is committed: no fragment manager, no transaction, or commit
        // throws.
        int result = -1;

        FragmentManager fragMan = this.getSupportFragmentManager();


        if (fragMan != null) {
            FragmentTransaction fragTrans = fragMan.beginTransaction();

            if (fragTrans != null) {
                // replace removes whatever fragment already sits in the container, so only one is
                // shown at a time.
                fragTrans.replace(FRAGMENT_CONTAINER_ID, fragment);

                if (addToBackStack) {
                    fragTrans.addToBackStack(null);
                    ALog.d("Activitie", "Added fragment to back stack: " + fragment.getClass());
                }

                // commit throws IllegalStateException if the activity state is already saved; it
                // is logged and -1 is returned.
                try {
                    result = fragTrans.commit();
                    ALog.d("Activitie", "Added new fragment: " + fragment.getClass());
                } catch (Exception e) {
                    ALog.e("Activitie", "Illegal state exception caught on swapping fragments");
                }
            }
        }

        return result;
    }
    
    /**
     * Finishes this activity and the intro activity and starts the
     * main activity
     */
    public void finishAndStartMainActivity(){
        Intent mainIntent = new Intent(this, MainActivity.class);

        // If the target activity is already in the task, the activities above it are cleared, and
        // the existing instance receives this intent in onNewIntent instead of being recreated.
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        
        this.startActivity(mainIntent);
        
        this.finish();

        try {
            IntroActivity.instance().finish();
        }
        catch (Exception e) {
            // Ignored: the intro activity may already be gone
        }
    }


    /**
     * Finishes this activity and the intro activity and starts the
     * wifi setup activity
     */
    public void finishAndStartWifiSetupActivity(){
        Intent ewsIntent = new Intent(this, WifiSetupActivity.class);

        ewsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        
        this.startActivity(ewsIntent);
        
        this.finish();

        try {
            IntroActivity.instance().finish();
        }
        catch (Exception e) {
            // Ignored: the intro activity may already be gone
        }
    }


    /**
     * Finishes this activity and starts the intro activity
     */
    public void finishAndStartIntroActivity() {
        Intent introIntent = new Intent(this, IntroActivity.class);

        introIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        this.startActivity(introIntent);

        this.finish();
    }


    /**
     * True only while the stored count is below NUM_TIMES_SHOW_INTRO_NEWOREXISTING (1). For
     * example, count 0 gives true, and after one increment count 1 gives false. A null context
     * gives false.
     */
    public static boolean runIntroNewOrExisting(Context c) {
        boolean result = false;

        if (c != null) {
            int numTimesShown = 0;

            // Cached statically and shared by all three methods, so they read and write the same
            // file and key.
            if (mPreferences == null) {
                mPreferences = c.getSharedPreferences("com.syriren.philips.airstudio", MODE_PRIVATE);
            }

            if (mPreferences != null) {
                numTimesShown = mPreferences.getInt(SHOW_INTRO_NEWOREXISTING, 0);
            }

            if (numTimesShown < NUM_TIMES_SHOW_INTRO_NEWOREXISTING) {
                result = true;
            }
        }

        return result;
    }


    /**
     * Returns 0 if the count has never been stored.
     */
    public int getNumIntrosNewOrExistingShown() {
        int numTimesShown = 0;

        if (mPreferences == null) {
            mPreferences = this.getSharedPreferences("com.syriren.philips.airstudio", MODE_PRIVATE);
        }

        if (mPreferences != null) {
            numTimesShown = mPreferences.getInt(SHOW_INTRO_NEWOREXISTING, 0);
        }

        return numTimesShown;
    }


    /**
     * commit writes synchronously, so the new count is stored before the caller finishes this
     * activity.
     */
    public void incrementNumTimesDisplayedIntroNewOrExisting() {
        if (mPreferences == null) {
            mPreferences = this.getSharedPreferences("com.syriren.philips.airstudio", MODE_PRIVATE);
        }

        if (mPreferences != null) {
            int numTimesShown = mPreferences.getInt(SHOW_INTRO_NEWOREXISTING, 0);
            mPreferences.edit().putInt(SHOW_INTRO_NEWOREXISTING, (numTimesShown + 1)).commit();
        }
    }
}
