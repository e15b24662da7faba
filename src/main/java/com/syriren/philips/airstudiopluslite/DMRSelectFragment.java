package com.syriren.philips.airstudiopluslite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.internal.widget.IcsAdapterView;
import com.actionbarsherlock.internal.widget.IcsSpinner;
import com.syriren.philips.airstack.ALog;
import com.syriren.philips.airstack.AirController;
import com.syriren.philips.airstack.AirDMR;
import com.syriren.philips.airstack.AirIntents;
import com.syriren.philips.airstack.WebViewSource;

import java.net.URL;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Shows the online DMRs in a spinner and makes the chosen one MainActivity's current DMR. It
 * listens to controller and DMR broadcasts only between onResume and onPause.
 */
public class DMRSelectFragment extends SherlockFragment implements IcsAdapterView.OnItemSelectedListener {
	
	// UI Elements
	private IcsSpinner mDMRSpin;
	private ImageButton mNowPlayBtn;
	
	// UI Adapters
	private DevicesSpinnerAdapter mSpinAdap;
	
	// DMR
	private AirDMR mDMR;
	/**
	 * While true and the stored DMR is not yet found, updateSpinnerAdapter leaves the spinner
	 * unfilled, so the list does not flash other devices first. It is cleared when nothing is
	 * stored, when the stored DMR is found at start, by the 10 second task, or in onPause.
	 */
	private boolean mShowOnlyLastKnownDMR = true;
	private boolean mFoundLastKnownDMR = false;
	private TimerTask mDetectLastKnownTimerTask = null;
	
	// Broadcast Receivers
	private AirControllerReceiver mCtrlReceiver;
	private AirDMRReceiver mDMRReceiver;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_dmrselect, container, false);

		// Assign the now play button
		mNowPlayBtn = (ImageButton) view.findViewById(R.id.btn_dmrselect_nowplay);
		// A new view has a new spinner, so the spinner is looked up and given an adapter again
		mDMRSpin = null;
		mSpinAdap = null;
		
		return view;
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        if (isLastKnownDMRSet())
        {
        	mFoundLastKnownDMR = setLastKnownDMR();
        	
        	if (!mFoundLastKnownDMR)
        	{
        		mDetectLastKnownTimerTask = new TimerTask() {
        		    @Override
        		    public void run() {
        		    	// This runs on the Timer thread, so UI work is posted to the UI thread. A
        		    	// detached fragment has no activity, and the retry is then skipped.
        		    	Activity fragParent = getActivity();
        		    	
        		    	if (fragParent != null)
        		    	{
        		    		fragParent.runOnUiThread(new Runnable() {
		                		public void run() {
		                			// After the wait, try once more and stop waiting whatever the
		                			// result, so the spinner fills with whatever is online.
		                			mFoundLastKnownDMR = setLastKnownDMR();
                    				mShowOnlyLastKnownDMR = false;
                    				updateCurrentDMR();
                    				updateSpinnerAdapter();
		                		}
            				});
        		    	}
        		    }
        		};
        		
        		Timer timer = new Timer();
				// Fires once after 10000 ms. onPause cancels it if it has not run yet.
				timer.schedule(mDetectLastKnownTimerTask, 10000);	// Wait 10 seconds and update UI again
        	}
        	else
        	{
        		mShowOnlyLastKnownDMR = false;
        	}
        }
        else
        {
        	mShowOnlyLastKnownDMR = false;
        }
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Begin listening to Air`s Controller broadcasts
		listenToAirControllerBroadcasts();
		// Begin listening to All DMR broadcasts
		listenToAllOnlineDMRBroadcasts();
		
		// Updates the state of the now play button
		updateNowPlayButton();
		// Update current DMR
		updateCurrentDMR();
		// Update DMR list and Spinner Adapter 
		updateSpinnerAdapter();
	}
	
	@Override
	public void onPause() {
		Activity fragParent = getActivity();
		
		// Stop listening to Air`s Controller broadcasts
		if (fragParent != null && mCtrlReceiver != null) {
			// Nulling the field makes listenToDMRBroadcasts create a new receiver on the next
			// resume, instead of reusing an unregistered one.
			fragParent.unregisterReceiver(mCtrlReceiver);
			mCtrlReceiver = null;
		}
		
		// Stop listening to All DMR broadcasts
		if (fragParent != null && mDMRReceiver != null) {
			fragParent.unregisterReceiver(mDMRReceiver);
			mDMRReceiver = null;
		}
		
		// Stop the timer now if still running
		if (mDetectLastKnownTimerTask != null)
		{
			mDetectLastKnownTimerTask.cancel();
			mDetectLastKnownTimerTask = null;
			
			// A cancelled wait is treated as over, so the next resume shows the full list.
			mShowOnlyLastKnownDMR = false;
		}
		
		super.onPause();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	    super.onSaveInstanceState(savedInstanceState);
	}
	
	@Override
    public void onDestroy(){
		// Remove strong references from UI Adapters to allow for the objects to be GC`d
		mSpinAdap = null;
		
		// A later updateSpinnerAdapter call would build a new adapter.
		super.onDestroy();
    }
	
	/**
	 * True only when a UUID is stored. Any exception while reading preferences yields false.
	 */
	private boolean isLastKnownDMRSet()
	{
		boolean result = false;
		Activity fragParent = getActivity();
		
		if (fragParent != null && fragParent instanceof MainActivity) {
			String lastKnownDMRUuid = null;
			// Try to read Last Known Used DMR from cache
			try
			{
				if (MainActivity.gPreferences == null)
				{
					// Preferences are created lazily and shared through MainActivity, so either
					// method may be first to read them.
					MainActivity.gPreferences = MainActivity.instance().getSharedPreferences(MainActivity.PHILIPS_REVERSE_DOMAIN, Context.MODE_PRIVATE);
				}
				
				if (MainActivity.gPreferences != null)
				{
					lastKnownDMRUuid = MainActivity.gPreferences.getString(MainActivity.LAST_USED_DMR, null);
				}
			}
			catch (Exception ex){}
			
			result = (lastKnownDMRUuid != null);
		}
		else
    	{
			ALog.d("SelectFrag", "setLastKnownDMR - No Activity bound");
    	}
		
		return result;
	}
	
	private boolean setLastKnownDMR()
	{
		boolean result = false;
		Activity fragParent = getActivity();
		
		if (fragParent != null && fragParent instanceof MainActivity) {
			// Try to set Last Known Used DMR from cache
			try
			{
				if (MainActivity.gPreferences == null)
				{
					MainActivity.gPreferences = MainActivity.instance().getSharedPreferences(MainActivity.PHILIPS_REVERSE_DOMAIN, Context.MODE_PRIVATE);
				}
				
				String lastKnownDMRUuid = null;
				
				if (MainActivity.gPreferences != null)
				{
					lastKnownDMRUuid = MainActivity.gPreferences.getString(MainActivity.LAST_USED_DMR, null);
				}
				
				if (lastKnownDMRUuid != null)
				{
					// The stored DMR only counts as found once the controller has discovered it.
					// Until then this returns false and callers retry later.
					AirDMR oldLastKnownDMR = AirController.instance().getDMR(lastKnownDMRUuid);
					if (oldLastKnownDMR != null)
					{
						((MainActivity) fragParent).setCurrentDMR(oldLastKnownDMR);
						
						updateCurrentDMR();
						updateSpinnerAdapter();
						
						result = true;
					}
				}
			}
			catch (Exception ex){}
		}
		else
    	{
			ALog.d("SelectFrag", "setLastKnownDMR - No Activity bound");
    	}
		
		return result;
	}
	
	private void updateCurrentDMR() {
		final MainActivity parent = (MainActivity)getActivity();
		
		if (parent != null && parent instanceof MainActivity)
		{
			AirDMR oldDMR = mDMR;
			final AirDMR newDMR = parent.getCurrentDMR();
			
			// The firmware prompt only shows when the DMR differs by UUID or one side is null.
			// Reselecting the same DMR never prompts again. Because mDMR starts null, a new
			// fragment prompts again on its first update.
			if ( oldDMR == null || newDMR == null || !(oldDMR.getUUID().equals(newDMR.getUUID())) )
			{
				if (newDMR != null && newDMR.newFirmwareAvailable())
				{
					Analytics.instance().postSystemActionEvent("softwareupdate", "updateavailable", null);
					
					// Show dialog to update to latest firmware
					AlertDialog.Builder builder = new AlertDialog.Builder(parent);
					builder.setTitle(R.string.software_update)
						.setMessage(R.string.new_firmware_available)
						.setNegativeButton(R.string.later, null)
						.setPositiveButton(R.string.upgrade_now, new DialogInterface.OnClickListener() {
							   public void onClick(DialogInterface dialog, int id) {
								      // User clicked the upgrade button
								   try
										{
											Analytics.instance().postUserActionEvent("softwareupdate", null, null);
											
											URL viewURL = new URL(newDMR.getFirmwareUpgradeUrl());
											WebViewSource viewSrc = new WebViewSource(viewURL.toString(), getResources().getString(R.string.software_update), null, viewURL, false, false, false);
											
											if (parent != null)
											{
												parent.showDMRWebViewLayout(viewSrc);
											}
										}
									catch(Exception ex){}
							   }
						   }).setCancelable(true);
					builder.show();
				}
			}
			
			// Store the new DMR only after the comparison above, which needs the old value.
			mDMR = newDMR;
			
			// Check if we should enable the now playing button or not
			updateNowPlayButton();
			if (mDMR != null)
			{
				ALog.d("SelectFrag", "updated to DMR - " + mDMR.getName());
			}
		}
		else
    	{
			ALog.d("SelectFrag", "No DMR Set - No Activity bound");
    	}
	}
	
	/**
	 * Returns false when the activity, the view or the spinner is missing. The adapter starts
	 * empty and setData fills it.
	 */
	private boolean addSpinnerAdapter() {
		boolean result = false;
		
		Context context = getActivity();
		if (context == null)
		{
			return result;
		}
		
		View view = getView();
		if (view == null)
		{
			return result;
		}
		
		if (mDMRSpin == null)
		{
			mDMRSpin = (IcsSpinner) view.findViewById(R.id.fragment_select_sp);
		}
		
		if (mDMRSpin == null)
		{
			return result;
		}
		
		// Create an ArrayAdaptor to display the names of online DMR devices found
		mSpinAdap = new DevicesSpinnerAdapter(context, R.layout.spinneritem_dmr, R.id.spinneritem_dmr_tv, new Vector<AirDMR>());
		
		mSpinAdap.setDropDownViewResource(R.layout.spinneritem_dmr);
		mDMRSpin.setOnItemSelectedListener(this);
		mDMRSpin.setAdapter(mSpinAdap);
		
		result = true;
		
		return result;
	}
	
	private void updateSpinnerAdapter() {
		// Reload Spinner from the online DMR list
		Activity parent = getActivity();
		if (parent != null && parent instanceof MainActivity)
		{
			Set<AirDMR> onlineDMRs = ((MainActivity) parent).getOnlineDMRs();
			
			// A network change clears the current DMR first. mDMR is then null and the
			// keep-offline-DMR step below is skipped.
			if (((MainActivity)parent).connectedToDifferentNetworkThanCurrentDMR())
			{
				// Remove the current DMR, since we are not on the same network any more!
				((MainActivity)parent).setCurrentDMR(null);
				updateCurrentDMR();
				
				ALog.d("SelectFrag", "Connected to different network - setting currentDMR to null");
			}
			
			if (((MainActivity)parent).connectedToCurrentDMRNetwork() && mDMR != null)
			{
				// Ensure the current DMR is present in the list, since we are still on the same network!
				if (!onlineDMRs.contains(mDMR))
				{
					onlineDMRs.add(mDMR);
					
					ALog.d("SelectFrag", "Connected to same network - Keeping offline DMR in list");
				}
			}
			
			// Suppressed only while still waiting for a stored DMR that has not been found.
			if (!mShowOnlyLastKnownDMR || mFoundLastKnownDMR)
			{
				// Create new Spinner Adapter if needed
				if (mSpinAdap == null && !addSpinnerAdapter())
				{
					ALog.d("SelectFrag", "SpinnerAdapter not updated - SpinnerAdapter initialisation failed");
				}
				else
				{
					// Update Spinner Adapter with updated list of DMRs
					mSpinAdap.setData(onlineDMRs);
				}
			}
		}
		else
    	{
			ALog.d("SelectFrag", "No online DMR`s shown - No Activity bound");
    	}
	}
	
	/**
	 * Enabled only when a DMR is set, the home fragment is on top, and the DMR is online and
	 * playing a source. With no activity, the home check is skipped.
	 */
	private void updateNowPlayButton() {
		// Update the now play button depending on the current Air Source
		// If the Current DMR is playing an Air Source, enable the button, else disable it
		if (mNowPlayBtn != null)
		{
			// If the current DMR device is still unknown, disable the now playing button
			if (mDMR == null)
			{
				mNowPlayBtn.setEnabled(false);
			}
			else
			{
				MainActivity parent = (MainActivity)getActivity();
				
				if (parent != null)
				{
					// Only enable when the Home Fragment is on top
					if (parent.homeFragmentOnTop())
					{
						mNowPlayBtn.setEnabled(true);
					}
					else
					{
						mNowPlayBtn.setEnabled(false);
						return;
					}
				}
				
				// If the current DMR device is playing, enable the button and show the currently playing page
				if ( mDMR.getPlayingSourceAsCopy() != null && mDMR.isOnline() )
				{
					// The listener reads mDMR at click time, so it follows later DMR changes.
					mNowPlayBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (mDMR != null)
							{
								MainActivity parent = (MainActivity)getActivity();
								
								if (parent != null)
								{
									parent.showNowPlayingLayout();
								}
							}
						}
					});
					
					mNowPlayBtn.setEnabled(true);
				}
				else
				{
					mNowPlayBtn.setEnabled(false);
				}
			}
		}
	}
	
	// Listener to check when the selected item in the spinner changes
	@Override
	public void onItemSelected(IcsAdapterView<?> parentView, View selectedItemView, int position, long id) {
		// setData calls setSelection, which can trigger this callback. The chosen DMR then becomes
		// MainActivity's current one and the list is rebuilt.
		if (mSpinAdap != null)
		{
			// Update the current DMR device with the selected DMR in the spinner
			AirDMR newDMR = mSpinAdap.getDMRForPosition(position);
			
			if (newDMR != null)
			{
				Activity parent = getActivity();
				if (parent != null && parent instanceof MainActivity)
				{
					((MainActivity) parent).setCurrentDMR(newDMR);
					updateCurrentDMR();
					updateSpinnerAdapter();
					
					ALog.d("SelectFrag", "Selected DMR: " + newDMR.getName());
				}
				else
		    	{
					ALog.d("SelectFrag", "DMR selection not updated - No Activity bound");
		    	}
			}
		}
	}
	
	@Override
	public void onNothingSelected(IcsAdapterView<?> parentView) {
	}
	
	public class AirControllerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String UUID = intent.getStringExtra("UUID");
			
			// The extra names the DMR whose status changed. Its broadcasts are subscribed so that
			// icon, online and source events reach this fragment.
			if (AirIntents.isControllerActionInIntent(intent, "DMR_LIST_CHANGED"))
			{
				AirDMR currentDMR = null;
				
				if (UUID != null) {
					currentDMR = AirController.instance().getDMR(UUID);
				}
				
				if (currentDMR != null) {
					ALog.d("SelectFrag", "DMR list changed: " + currentDMR.getName() + "  - status: " + (currentDMR.isOnline() ? "online" : "offline"));
					listenToDMRBroadcasts(currentDMR);
				}
				
				// Update DMR list and spinner adapter
				updateSpinnerAdapter();
			}
			else if (AirIntents.isControllerActionInIntent(intent, "WIFI_NOT_CONNECTED"))
			{
				// Update DMR list and spinner adapter
				updateSpinnerAdapter();
			}
			else if (AirIntents.isControllerActionInIntent(intent, "WIFI_CONNECTED"))
			{
				updateCurrentDMR();
				updateSpinnerAdapter();
			}
			else
			{
				ALog.d("SelectFrag", "Unhandled event from controller: " + intent.getAction());
			}
		}
	}
	
	public class AirDMRReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String UUID = intent.getStringExtra("UUID");
			String Name = "<unknown DMR>";
			
			if (AirController.instance().getDMR(UUID) != null) {
				Name = AirController.instance().getDMR(UUID).getName();
			}
			
			if (AirIntents.isDeviceActionInIntent(intent, "DEVICE_ICON_UPDATED"))
			{
				ALog.d("SelectFrag", "DMR icon updated - " + Name);
				updateSpinnerAdapter();
			}
			else if (AirIntents.isDeviceActionInIntent(intent, "DMR_OFFLINE"))
			{
				ALog.d("SelectFrag", "DMR went offline - " + Name);
			}
			else if (AirIntents.isDeviceActionInIntent(intent, "DMR_ONLINE"))
			{
				ALog.d("SelectFrag", "DMR came online - " + Name);
				// Any DMR coming online makes the stored DMR current again once the controller
				// knows it. A false result here sets the found flag back to false.
				mFoundLastKnownDMR = setLastKnownDMR();
			}
			else if (AirIntents.isDeviceActionInIntent(intent, "DMR_SOURCES_UPDATED"))
			{
				ALog.d("SelectFrag", "Current device sources updated - Updating Play button state");
				updateNowPlayButton();
			}
			else
			{
				// Every other device action lands here and is only logged.
				ALog.d("SelectFrag", "Volume on current device");
			}
		}
	}
	
	// Listens to all AirDMR broadcasts fired off from a DMR
	private void listenToAllOnlineDMRBroadcasts() {
		// Listen to online DMR`s
		Activity parent = getActivity();
		if (parent != null && parent instanceof MainActivity)
		{
			Set<AirDMR> onlineDMRs = ((MainActivity) parent).getOnlineDMRs();
			for (AirDMR dmr:onlineDMRs)
			{
				listenToDMRBroadcasts(dmr);
			}
		}
	}
	
	// Listens to AirDMR broadcasts fired off from a DMR
	private void listenToDMRBroadcasts(AirDMR dmr) {
		if (dmr != null)
		{
			Activity parent = getActivity();
			
			if (parent != null)
			{
				if (mDMRReceiver == null)
				{
					mDMRReceiver = new AirDMRReceiver();
				}
			
				IntentFilter currentFilter = dmr.getActionsFilter(AirIntents.FILTER_DMR_OFFLINE | AirIntents.FILTER_DMR_ONLINE
						| AirIntents.FILTER_DMR_ICON_UPDATED | AirIntents.FILTER_DMR_SOURCES_UPDATED);
				
				parent.registerReceiver(mDMRReceiver, currentFilter);
			}
		}
	}
	
	// Begin by listening to Air`s Controller broadcasts
	private void listenToAirControllerBroadcasts() {
		Activity parent = getActivity();
		
		if (parent != null)
		{
			IntentFilter currentFilter = new IntentFilter();
			currentFilter.addAction("DMR_LIST_CHANGED");
			currentFilter.addAction("WIFI_NOT_CONNECTED");
			currentFilter.addAction("WIFI_CONNECTED");
			
			// A fresh receiver is made on each resume. onPause unregisters it and drops the
			// reference.
			mCtrlReceiver = new AirControllerReceiver();
			parent.registerReceiver(mCtrlReceiver, currentFilter);
		}
	}
	
	/**
	 * Keeps the same Vector that ArrayAdapter displays, so setData changes the shown items in
	 * place.
	 */
	private class DevicesSpinnerAdapter extends ArrayAdapter<AirDMR> {
		private Vector<AirDMR> onlineDMRs;
		
		public DevicesSpinnerAdapter(Context context, int resource, int textViewResourceId, Vector<AirDMR> objects) {
			super(context, resource, textViewResourceId, objects);
			onlineDMRs = objects;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Returns null when the position is out of range or the fragment is detached.
			View v = null;
			
			AirDMR currentDMR = getDMRForPosition(position);
			
			if (currentDMR != null) {
				if (convertView == null)
				{
					// Inflate the XML for each spinner item into convertView
					Context context = DMRSelectFragment.this.getActivity();
					if (context == null)
					{
						return v;
					}
					
					LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = vi.inflate(R.layout.spinneritem_dmr, null);
				}
				
				// Assign the name of the DMR to the spinner item
				TextView nameTv = (TextView) convertView.findViewById(R.id.spinneritem_dmr_tv);
				nameTv.setText(currentDMR.getName());
				
				// Check to see what the device`s icon is and assign it to the spinner item
				ImageView iconView = (ImageView) convertView.findViewById(R.id.spinneritem_dmr_iv);
				setDMRIcon(iconView, currentDMR);
				
				v = convertView;
		    }
		    return v;
		}
		
		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			return getView(position, convertView, parent);
		}
		
		public void setData(Set<AirDMR> DMRs) {
			synchronized (onlineDMRs) {
				onlineDMRs.clear();
				
				if (DMRs != null) {
					for (AirDMR dmr : DMRs) {
						onlineDMRs.add(dmr);
					}
				}
				// The selection is set before notifying, so the spinner shows the current DMR as
				// soon as it redraws.
				selectCurrentDMR();
				
				notifyDataSetChanged();
			}
		}
		
		private void setDMRIcon(ImageView iconView, AirDMR currentDMR) {
			if (iconView != null && currentDMR != null) {
				Bitmap deviceIcon = currentDMR.getIconBitmap();
				if (deviceIcon == null) {
					iconView.setImageResource(R.drawable.image_devselect_renderer_icon_default);
				} else {
					iconView.setImageBitmap(deviceIcon);
				}
			}
		}
		
		/**
		 * Only runs once mDMR is set. If mDMR is not in the list, selection falls back to index 0.
		 * mDMRSpin is non-null because the adapter is only created after the spinner is found.
		 */
		private void selectCurrentDMR() {
			if (mDMR != null)
			{
				int position = onlineDMRs.indexOf(mDMR);
				
				if (position < 0 || position >= onlineDMRs.size())
				{
					// Fall back to the first entry of the Spinner
					mDMRSpin.setSelection(0);
				}
				else
				{
					// Display current DMR for the Spinner
					mDMRSpin.setSelection(position);
				}
			}
		}
		
		public AirDMR getDMRForPosition(int position) {
			// Guarded by the same lock as setData, so a lookup never sees a half-rebuilt list.
			synchronized (onlineDMRs) {
				AirDMR dmr = null;
				
				if (onlineDMRs != null && position >=0 && position < onlineDMRs.size()) {
					dmr = onlineDMRs.get(position);
				}
				
				return dmr;
			}
		}
	}
}
