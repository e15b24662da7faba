/*
 * Shows the splash layout for two seconds while starting the air stack and an analytics session.
 * It then routes to the privacy-policy intro, the first-launch intro or MainActivity. When
 * AirService is already running, routing happens at once in onCreate, with no layout, stack start
 * or timer. The timer task calls goToNextActivity on the timer's own thread, and onDestroy cancels
 * it.
 */
package com.syriren.philips.airstudiopluslite;

import android.content.Intent;
import android.os.Bundle;

import com.syriren.philips.airstack.ALog;
import com.syriren.philips.airstack.AirController;
import com.syriren.philips.airstack.AirService;
import com.syriren.philips.airstudiopluslite.intro.IntroActivity;
import com.syriren.philips.airstudiopluslite.intro.IntroNewOrExistingActivity;

import java.util.Timer;
import java.util.TimerTask;

/**
 * @description Splash activity
 */
public class SplashActivity extends AirFragmentActivity {

    /**
     * Delay in milliseconds: 2 * 1000 = 2000.
     */
    public final static long SPLASH_DURATION = 2 * 1000;

    /**
     * Null when onCreate took the service-running path, hence the null check in onDestroy.
     */
    private Timer mTimer = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AirService.isServiceRunning()) {
            goToNextActivity(true);
        } else {
            setContentView(R.layout.activity_splashscreen);
            // Started before the timer is scheduled, so discovery runs during the splash delay.
            AirController.instance().start(this.getApplication(), false, false, false);
            ALog.d("Debug", "Start Discovery stack");

            TimerTask mainTask = new TimerTask() {
                @Override
                public void run() {
                    // Passes false because the service was not running when this splash started,
                    // so the first-launch intro can still be chosen.
                    goToNextActivity(false);
                }
            };

            mTimer = new Timer();
            mTimer.schedule(mainTask, SPLASH_DURATION);
            Analytics.instance().initSession(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Ends the timer thread; a splash destroyed before the delay (e.g. rotated) starts no
        // next screen from its old task.
        if (mTimer != null) {
            mTimer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Swallowing Back keeps the user on the splash until routing finishes it.
     */
    @Override
    public void onBackPressed() {
        // Disable back button
    }

    private void goToNextActivity(boolean isServiceRunning) {
        // The policy check comes first, so a user who has not accepted the policy goes to
        // IntroActivity even when the service is running.
        if (!IntroActivity.didUserAcceptPPolicy(this)) {
            Intent i = new Intent(getApplicationContext(), IntroActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(i);
            finish();
        } else if (IntroActivity.runIntroduction(this) && !isServiceRunning) {
            Analytics.instance().postSystemActionEvent("firstlaunch", null, null);
            Intent i = new Intent(getApplicationContext(), IntroNewOrExistingActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(i);
            // Bumps the count of intro displays each time this branch starts the intro.
            IntroActivity.incrementNumTimesDisplayedIntro(this);
            finish();
        } else {
            // Each branch finishes the splash after starting the next screen, so Back cannot
            // return to it.
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
        }
    }
}
