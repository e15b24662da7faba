/*
 * Wraps the Android WifiManager and ConnectivityManager in a process-wide singleton that scans for
 * nearby networks, keeps a list of WifiNetwork entries built from scan results, and moves the
 * phone between networks. A background thread started by startScan repeatedly triggers scans,
 * broadcasts SCAN_UPDATE_ACTION and rebuilds the list through updateWifiInformation; while that
 * thread is off, getConnectedWifiNetwork rebuilds the list on demand. connectToWifiNetwork finds a
 * requested SSID in the list, raises its saved priority above every other saved network, enables
 * it, reassociates and polls until connected, falling back to the previously connected network if
 * that fails. switchToWifiNetwork and undoSwitchToWifiNetwork record and restore the previous
 * SSID, resetWifiConnectionManager raises a shared abort flag that the wait loops poll, and
 * keepAlive registers a receiver that turns system Wi-Fi broadcasts into connected or
 * not-connected controller actions.
 */
package com.syriren.philips.airstack;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Obtain the shared instance through getInstance; the constructor is protected and the instance is
 * cached in mInstance.
 */
public class CustomWifiManager {
  // ---------------------------------------------------------------------//
  /************************* LOCAL EVENT RECEIVERS *************************/
  // ---------------------------------------------------------------------//
  private class AirWIFIReceiver extends BroadcastReceiver {
    @Override
    @SuppressLint("InlinedApi")
    public void onReceive(Context context, Intent intent) {
      // Declared once so each branch can assign it; it is used only for logging.
      @SuppressWarnings("unused")
      SupplicantState state=null;
      
      String action = intent.getAction();
      ALog.d("AirWIFI","AirWIFIReceiver::onReceive action="+action);
      
      // Other actions fall straight through with no logging beyond the line above and no
      // broadcast.
      if (action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION) ||
          action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION) ||
          action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION) ||
          action.equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION) ||
          action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
        // Unlike the other branches, this one returns without broadcasting a connection state.
        if (action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
          ALog.d("AirWIFI","AirWIFIReceiver: detected supplicant state change ("+isWifiConnectedToANetwork()+") - ignoring for now");
          // A missing extra leaves state null, so state.toString() throws; the catch swallows it
          // so logging can never stop the receiver.
          try {
            state = (SupplicantState) intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
            ALog.d("AirWIFI","   New state: " + state.toString() + "     -     Supplicant error: " + intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, 0));
            ALog.d("AirWIFI","   -> " + intent.toString());
            ALog.d("AirWIFI","   -> " + intent.getExtras().toString());
          } 
          catch(Exception ex) {
            //do nothing
          }
        }
        else {
          if (action.equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)) {
            ALog.d("AirWIFI","AirWIFIReceiver: detected supplicant connection change ("+isWifiConnectedToANetwork()+")");
            try {
              state = (SupplicantState) intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
              ALog.d("AirWIFI","   New state: " + state.toString() + "     -     Supplicant error: " + intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, 0));
              ALog.d("AirWIFI","   -> " + intent.toString());
              ALog.d("AirWIFI","   -> " + intent.getExtras().toString());
            } 
            catch(Exception ex) {
              //do nothing
            }
          }
          else if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
            ALog.d("AirWIFI","AirWIFIReceiver: detected wifi state change ("+isWifiConnectedToANetwork()+")");
            try {
              ALog.d("AirWIFI","   Previous state: " + intent.getIntExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE,-1) + "     -     Current state: " + intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,-1));
              ALog.d("AirWIFI","   -> " + intent.toString());
              ALog.d("AirWIFI","   -> " + intent.getExtras().toString());
            } catch(Exception ex) {
              //do nothing
            }
          }
          else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
            ALog.d("AirWIFI","AirWIFIReceiver: detected network state change ("+isWifiConnectedToANetwork()+")");
            try {
              // If the intent carries no WifiInfo, info.getSSID() throws and the catch below skips
              // the rest of this logging block.
              WifiInfo info = (WifiInfo) intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
              ALog.d("AirWIFI","   SSID: " + info.getSSID() + "    IP:" + info.getIpAddress());
              ALog.d("AirWIFI","   -> " + intent.toString());
              ALog.d("AirWIFI","   -> " + intent.getExtras().toString());
            } 
            catch(Exception ex) {
              //do nothing
            }
          }
          else if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
            ALog.d("AirWIFI","AirWIFIReceiver: scan results available");
          }

          // For any of the above changes, check whether the network state changed and broadcast any changes
          if (isWifiOn() && isWifiConnectedToANetwork())
          {
            // Both checks must hold; a radio that is on but not associated, or a stale association
            // with the radio off, counts as not connected.
            AirIntents.broadcastAction(AirIntents.createControllerAction(AirIntents.ACTION_WIFI_CONNECTED), null);
          }
          else
          {
            AirIntents.broadcastAction(AirIntents.createControllerAction(AirIntents.ACTION_WIFI_NOT_CONNECTED), null);
            
            // The not-connected broadcast has already gone out, so a failure here only skips
            // marking devices offline and is ignored.
            try
            {
              AirService.getStackController().setAllDevicesOffline();
              ALog.d("AirWIFI","AirWIFIReceiver: WIFI NOT CONNECTED - all DMRs offline");
            }
            catch (Exception e)
            {
              // Do nothing
            }
          }
        }
      }
    }
  }
  
  // ---------------------------------------------------------------------//
  /**************************** LOCAL CONSTANTS ****************************/
  // ---------------------------------------------------------------------//
  private static final String DEBUG = "Debug";
  
  /**
   * Action of the intent the scan thread sends after each WifiManager.startScan call and before it
   * rebuilds the list, so a listener reacting at once may still read the previous list.
   */
  public static final String SCAN_UPDATE_ACTION = "com.syriren.philips.assistedsetup2.activities.scanupdate";
  
 
  private static final String UPDATE = "Update";
  
  /**
   * Setup-network name fragments; isConnectedToPhilipsInstallNetwork matches them
   * case-insensitively as substrings of the connected SSID, so "Headless_AB12" matches
   * "Headless_".
   */
  public static final String[] ACCESPOINT_NAMES = {"Philips_Install", "Headless_", "Philips Setup"};
  
  
  // ---------------------------------------------------------------------//
  /***************************** LOCAL GLOBALS *****************************/
  // ---------------------------------------------------------------------//
  protected static CustomWifiManager mInstance=null;
  
  /**
   * Replaced by a new list on each updateWifiInformation rather than cleared, so a list returned
   * earlier by getWifiNetworks is not changed by later updates.
   */
  private ArrayList<WifiNetwork> wifiNetworks = new ArrayList<WifiNetwork>();
  private WifiManager myWifiManager;
  private ConnectivityManager myConnectivityManager;
  private Context myContext;
  
  private String deviceIp;
  
  /**
   * Set to true by checkWifiConnectionIsAvailable when it finds a connection; no code here sets it
   * back to false.
   */
  private boolean wifiActivated;
  /**
   * Recomputed on every updateWifiInformation call, so it reflects the last update, not the live
   * state.
   */
  private boolean wifiConnectionAvailable;
  /**
   * Taken in the constructor from the network connected at that time, or from the first successful
   * connectToWifiNetwork if none was; resetWifiConnectionManager reconnects to it.
   */
  private String defaultWifiNetworkSsid;
  /**
   * Recorded by switchToWifiNetwork just before it connects, and read by undoSwitchToWifiNetwork
   * to go back.
   */
  private String previousWifiNetworkSsid;

  /**
   * Milliseconds the scan thread sleeps before each scan, including the first, so the first
   * refresh comes about 2 s after startScan.
   */
  private int timeBetweenScans=2000;
  /**
   * Read by the scan thread's loop condition and cleared by stopScan to end it; while true,
   * getConnectedWifiNetwork relies on the thread's updates instead of refreshing itself, and
   * waitForConnectionToBeMade requires it.
   */
  private volatile boolean scanningEnabled=false;
  /**
   * Handshake with the scan thread: stopScan sets it and waits until the thread clears it on exit,
   * and startScan will not start a new thread while it is set.
   */
  private boolean stopScanRequested=false;
  
  /**
   * With connectionTimeout of 22 s, three attempts can block connectToWifiNetwork for about 66 s
   * before the fallback to the previous network begins.
   */
  private int numberOfConnectionAttempts=3;
  /**
   * Seconds; waitForConnectionToBeMade turns it into a deadline of 22 * 1000 = 22000 ms from the
   * start of its wait.
   */
  private int connectionTimeout=22;
  
  /**
   * True only after a successful switchToWifiNetwork; undoSwitchToWifiNetwork acts only when it is
   * set and clears it after a successful undo.
   */
  private boolean switchedWifiNetwork=false;
  /**
   * This flag and the two below mark operations in progress; resetWifiConnectionManager waits
   * until all three are false.
   */
  private boolean connectingToWifiNetwork=false;
  private boolean switchingToWifiNetwork=false;
  private boolean undoingSwitchingToWifiNetwork=false;
  
  /**
   * Polled by waitForConnectionToBeMade and by the range wait in switchToWifiNetwork so that
   * resetWifiConnectionManager can end both early.
   */
  private boolean abortAllPendingConnections=false;

  /**
   * Replaced by a new receiver on each keepAlive call.
   */
  private AirWIFIReceiver mWIFIReceiver=null;  
  
  // Guards access to wifiNetworks
  private Object mWifiNetworksLock = new Object();
  
  // List of all Wifi networks within range
  private ArrayList<String> availableWifisInRange = new ArrayList<String>();
  
  // ---------------------------------------------------------------------//
  /*************************** LOCAL CONSTRUCTOR ***************************/
  // ---------------------------------------------------------------------//  
  protected CustomWifiManager (WifiManager wifiManager, ConnectivityManager connectivityManager, Context context) {
    // No scan has run yet at this point, so scanningEnabled is false and getConnectedWifiNetwork
    // below builds the list itself.
    myWifiManager = wifiManager;
    myConnectivityManager = connectivityManager;
    myContext = context;

    // When no scanned entry is flagged connected this returns null, getSsid then throws, and the
    // catch leaves the default SSID null until a later successful connect sets it.
    WifiNetwork defaultWifiNetwork = getConnectedWifiNetwork();
    try {
      defaultWifiNetworkSsid = defaultWifiNetwork.getSsid();
      Log.v(DEBUG, "Default network set to \"" + defaultWifiNetworkSsid + "\"");
    } 
    catch(Exception ex) {
      defaultWifiNetworkSsid = null;
    }
  }
  
  /**
   * The first call builds the instance from the given context's system services; later calls
   * return that same instance whatever context they pass.
   */
  public static CustomWifiManager getInstance(Context appContext) {
    if(mInstance == null) {
      android.net.wifi.WifiManager wm = (android.net.wifi.WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
      ConnectivityManager cm = (ConnectivityManager)appContext.getSystemService(Context.CONNECTIVITY_SERVICE);      
      mInstance = new CustomWifiManager(wm,cm,appContext);
    }

    return mInstance;
  }
  
  // ---------------------------------------------------------------------//
  /****************************** LOCAL METHODS ****************************/
  // ---------------------------------------------------------------------//
  private boolean checkWifiConnectionIsAvailable() {
    // Returns true only when ConnectivityManager reports the Wi-Fi network as connected (or, from
    // API 20, connecting) and WifiInfo has a non-null SSID; a true result also sets wifiActivated.
    Log.v(DEBUG, "checkWifiConnectionIsAvailable invoked");
    boolean result = false;
    boolean connected;

    // check to see if we're connected to a network already
    if (myWifiManager!=null) {
      
      WifiInfo myWifiInfo = myWifiManager.getConnectionInfo();
      if (myWifiInfo!=null) {
        // Surrounding quotes are stripped; a null SSID stays null and makes the result false.
        String connectedNetwork = getSafeSSID(myWifiInfo.getSSID());
        NetworkInfo networkInfo = null;
        if (myConnectivityManager!=null)
          networkInfo = myConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // KITKAT_WATCH is API 20; from there a connection still being set up also counts as
        // connected.
        if (android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT_WATCH)
          connected = networkInfo.isConnectedOrConnecting();
        else
          connected = networkInfo.isConnected();
        Log.v(DEBUG, "checkWifiConnectionIsAvailable connected="+connected+", connectedNetwork="+connectedNetwork);

        // Only a null SSID counts as absent here; the placeholder values that
        // isWifiConnectedToANetwork rejects are accepted by this check.
        if ((connected) && (connectedNetwork!=null)) {
          Log.v(DEBUG, "checkWifiConnectionIsAvailable returning true");
          wifiActivated=true;
          result = true;
        }
        else
        {
          Log.v(DEBUG, "checkWifiConnectionIsAvailable returning false");
        }
      }
    }

    return result;
  }
  
  /**
   * Rebuilds wifiNetworks from the latest scan results, tagging each entry with its saved
   * networkId, WPS flags, security type and whether it is the connected network. It runs from the
   * scan thread and from getConnectedWifiNetwork, holding both this object's monitor and
   * mWifiNetworksLock.
   */
  synchronized private void updateWifiInformation() {
    String connectedNetwork;
    int networkId;
    WifiNetwork nextWifiNetwork;

    Log.v(UPDATE, "updateWifiInformation() invoked");
    
    WifiInfo myWifiInfo = myWifiManager.getConnectionInfo();
    if (myWifiInfo!=null) {
      Log.v(UPDATE, "updateWifiInformation() state:"+myWifiInfo.getSupplicantState());
      
      SupplicantState state = myWifiInfo.getSupplicantState();
      Log.v(UPDATE, "updateWifiInformation() detailedState:"+WifiInfo.getDetailedStateOf(state));
      Log.v(UPDATE, "updateWifiInformation() macAddress of connected network="+myWifiInfo.getMacAddress());
      connectedNetwork = getSafeSSID(myWifiInfo.getSSID());
      
      // Connection availability is recomputed first because the connected flag of each entry below
      // depends on it.
      if (checkWifiConnectionIsAvailable()) {
        wifiConnectionAvailable = true;
      }
      else {
        wifiConnectionAvailable = false;
      }
      
      Log.v(DEBUG, "updateWifiInformation():WifiConnection available: " + wifiConnectionAvailable);
      
      // The new list is assigned and filled under the lock that every reader of wifiNetworks also
      // takes, so a reader sees either the previous list or the finished one.
      synchronized (mWifiNetworksLock)
      {
        // Get the latest list of scan results
        wifiNetworks = new ArrayList<WifiNetwork>();
      
        try {
          List<ScanResult> networkList = myWifiManager.getScanResults();
          ALog.d("WIFISetup", "updateWifiInformation::getScanResults() networkList = "+networkList);
        
          // Check the scan results are OK, if not, check the wifi chip is on            
          if (networkList == null || networkList.size() == 0)
          {
              // With no results the radio is switched on and a fresh scan requested; results
              // arrive only later, so this call's list stays empty, and if the results are null
              // the loop below throws and the catch ends the update with an empty list.
              ALog.d("WIFISetup","updateWifiInformation::scanResults empty");
              myWifiManager.setWifiEnabled(true);
              myWifiManager.startScan();
          }      
          
          // If this returns null, the inner loop throws and the outer catch ends the whole update,
          // leaving wifiNetworks with only the entries added so far.
          List<WifiConfiguration> configuredNetworkList = myWifiManager.getConfiguredNetworks();
          for (ScanResult network : networkList) {
            ALog.d("WIFISetup", "updateWifiInformation::scanResult, ssid: " + network.SSID + ", BSSID: " + network.BSSID+", network: "+network.toString());
            
            // Stays -1 when no saved configuration has the same unquoted SSID, which
            // connectToWifiNetwork reads as a network still to be configured.
            networkId = -1;
            for(WifiConfiguration networkConfiguration : configuredNetworkList) {
              try {
                String configurationSsid = getSafeSSID(networkConfiguration.SSID);
                if (!configurationSsid.equals(getSafeSSID(network.SSID)))
                  continue;
                networkId = networkConfiguration.networkId;
                break;
              }
              catch (Exception e) {
                ALog.e("WIFISetup", "updateWifiInformation() networkConfiguration error: "+e.getMessage());
              }
            }
            
            // One entry is added per ScanResult, so an SSID seen from several access points
            // appears several times in the list.
            nextWifiNetwork = new WifiNetwork(getSafeSSID(network.SSID), networkId);

            String capabilities = network.capabilities;
            // "[WPS-PBC]" does not contain "[WPS]", so the second check sets both flags itself;
            // "[WPS]" alone sets only WPS enabled.
            if (capabilities.contains("[WPS]"))
              nextWifiNetwork.setWpsEnabled(true);
            if (capabilities.contains("[WPS-PBC]")) {
              nextWifiNetwork.setWpsEnabled(true);
              nextWifiNetwork.setWpsButtonPressed(true);
            }
            ALog.d("WIFISetup","updateWifiInformation::ssid: "+network.SSID+", connectedNetwork="+connectedNetwork+", nextWifiNetwork="+nextWifiNetwork.getSsid());
            // An entry is flagged connected only when its SSID equals the connected SSID and the
            // availability check above passed; every duplicate entry of that SSID gets the flag.
            if (getSafeSSID(network.SSID).equals(getSafeSSID(connectedNetwork)) && wifiConnectionAvailable) {
              nextWifiNetwork.setConnected(true);
              ALog.d("WIFISetup", "updateWifiInformation::ssid setConnected(true) nextWifiNetwork="+nextWifiNetwork.getSsid());
            }
            
            // WPA is checked first, so WPA2 entries such as "[WPA2-PSK-CCMP]" also get WPA.
            // WEP comes next, and NONE covers everything else.
            if (capabilities.contains("WPA"))
              nextWifiNetwork.setSecurityType(WifiNetwork.SECURITYTYPE_WPA);
            else if (capabilities.contains("WEP"))
              nextWifiNetwork.setSecurityType(WifiNetwork.SECURITYTYPE_WEP);
            else
              nextWifiNetwork.setSecurityType(WifiNetwork.SECURITYTYPE_NONE);
            
            wifiNetworks.add(nextWifiNetwork);
          }        
        } catch (Exception e) {
          ALog.e("WIFISetup", "updateWifiInformation() error: " + e.getMessage());
        }
      }
    }
  }
  
  public boolean isWifiActivated() {
    return this.wifiActivated;
  }
  
  /**
   * Value from the last updateWifiInformation, not a live query.
   */
  public boolean isWifiConnectionAvailable() {
    return this.wifiConnectionAvailable;
  }
    
  /**
   * Substring variant: collects into availableWifisInRange every scanned SSID that contains any of
   * the given patterns, in scan order. The inner break adds each entry at most once even if
   * several patterns match, but duplicate SSIDs from several access points are added once per
   * entry.
   */
  synchronized private boolean isWifiNetworkInRangeWildcard(String... wifiSsidList) {
    boolean wifiNetworkInRange = false;
    String wifiSsid;
    synchronized(mWifiNetworksLock) {
      // Cleared on every call, so availableWifisInRange holds only the latest query's matches;
      // connectToWifiNetwork reads index 0 right after calling this.
      availableWifisInRange.clear();
      for(int i=0;i<wifiNetworks.size();i++) {
        for(int k = 0; k<wifiSsidList.length; k++) { 
          wifiSsid = wifiSsidList[k];
          if(getSafeSSID(wifiNetworks.get(i).getSsid()).contains(getSafeSSID(wifiSsid))) {
            wifiNetworkInRange = true;
            ALog.d("WIFISetup", "Wifi available: "+wifiNetworks.get(i).getSsid());
            availableWifisInRange.add(getSafeSSID(wifiNetworks.get(i).getSsid()));
            break;
          }
        }
      }
    }  
    return wifiNetworkInRange;
  }
  
  /**
   * Exact-name variant of the method above; "Setup" does not match a scanned "Setup 12" here
   * although the wildcard version would match it.
   */
  synchronized private boolean isWifiNetworkInRange(String... wifiSsidList) {
    boolean wifiNetworkInRange = false;
    String wifiSsid;
    
    synchronized(mWifiNetworksLock)  {
      availableWifisInRange.clear();
      for(int i=0;i<wifiNetworks.size();i++) {
        for(int k = 0; k<wifiSsidList.length; k++) { 
          wifiSsid = wifiSsidList[k];
          if(getSafeSSID(wifiNetworks.get(i).getSsid()).equals(getSafeSSID(wifiSsid))) {
            wifiNetworkInRange = true;
            ALog.d("WIFISetup", "Wifi available: "+wifiNetworks.get(i).getSsid());
            availableWifisInRange.add(getSafeSSID(wifiNetworks.get(i).getSsid()));
            break;
          }
        }
      }
    }
    return wifiNetworkInRange;
  }
  
  /**
   * Wildcard form: the first scanned SSID containing any pattern is joined.
   */
  public boolean connectToWifiNetworksWithWildcardName(String... wifiNetworks) {
    return connectToWifiNetwork(true, wifiNetworks);
  }
  
  public boolean connectToWifiNetworks(String... wifiNetworks) {
    return connectToWifiNetwork(false,wifiNetworks);
  }
  
    
  /**
   * Joins the first in-range network matching the given names and returns true only if that
   * network ends up connected. Up to numberOfConnectionAttempts times it ensures a saved
   * configuration exists, raises its priority above all others, enables it and waits; if every
   * attempt fails it tries to rejoin the network connected before the last attempt and still
   * returns false.
   */
  public boolean connectToWifiNetwork(boolean useWildcard, String... nextWifiSsidArray) {
    int numberOfConnectionAttempt, newWifiNetworkPriority, wifiId;
    String nextWifiSsid, previousWifiSsid;
    WifiConfiguration wifiConfiguration;
    boolean success=false;
    boolean scanningEnabledByMethod=false;
    boolean wifiNetworkInRange;
    
    connectingToWifiNetwork = true;

    // Only logs each name; the array keeps its original, possibly quoted, values for the range
    // check below.
    for(String wifiSsid : nextWifiSsidArray) {
      wifiSsid = getSafeSSID(wifiSsid);      
      Log.v(DEBUG, "Trying to connect to \"" + wifiSsid + "\"");
    }
    
    // Needed because waitForConnectionToBeMade returns false at once while scanning is off;
    // scanningEnabledByMethod makes every exit below stop only a scan that this call started.
    if (!scanningEnabled) {
      Log.v(DEBUG, "Scanning is not enabled. Enabling wifiManager scanning now.");
      scanningEnabledByMethod=true;
      startScan();

    }
    
    nextWifiSsid = null;
    previousWifiSsid = "";
    
    // The new scan thread sleeps before its first update, so this check reads the list left by an
    // earlier update.
    if (useWildcard)
      wifiNetworkInRange = isWifiNetworkInRangeWildcard(nextWifiSsidArray);
    else
      wifiNetworkInRange = isWifiNetworkInRange(nextWifiSsidArray);
    
    if (wifiNetworkInRange) {
      
      // For the wildcard form this is the first scanned SSID containing any pattern, which may
      // differ from every name passed in.
      nextWifiSsid = availableWifisInRange.get(0) ;
     
      for (numberOfConnectionAttempt = 0; numberOfConnectionAttempt < numberOfConnectionAttempts; numberOfConnectionAttempt++) {        
        Log.v(DEBUG, "Connection attempt number: " + (numberOfConnectionAttempt + 1));

        // Read anew on each attempt, so the fallback below uses the network connected just before
        // the last attempt.
        WifiNetwork previousWifiNetwork = getConnectedWifiNetwork();
        if (previousWifiNetwork != null)
          previousWifiSsid = getSafeSSID(previousWifiNetwork.getSsid());
        else
          previousWifiSsid = null; 
  
        // The id comes from the cached list, which is not refreshed after adding; later lookups
        // therefore use getWifiNetworkConfiguration, which reads the saved networks from
        // WifiManager directly.
        if (getWifiNetworkId(nextWifiSsid) == -1)
          configureNewOpenWifiNetwork(nextWifiSsid);        
        
        // Null when no saved configuration matches; the attempt is then skipped and counts toward
        // the limit.
        wifiConfiguration = getWifiNetworkConfiguration(nextWifiSsid);
        
        if (wifiConfiguration == null)
          continue;
        
        // Saved priorities of 3, 7 and 40 give 41, making this network the highest-priority saved
        // one.
        newWifiNetworkPriority = getMaxWifiNetworkPriority() + 1;
        
        // A result of 1 means no configured network had a priority above 0, and the method returns
        // false here, ending the scan it started.
        if (newWifiNetworkPriority == 1) {
          if (scanningEnabledByMethod)
            stopScan();
          connectingToWifiNetwork = false;
          return false;
        }
        wifiConfiguration.priority = newWifiNetworkPriority;

        // updateNetwork returns -1 on failure, in which case the cached scan-list id is used
        // instead, and that can also be -1.
        wifiId = myWifiManager.updateNetwork(wifiConfiguration);        
        ALog.d("AirWIFI", "connectToWifiNetwork() wifiId="+wifiId);
        
        if (wifiId==-1)
          wifiId = getWifiNetworkId(nextWifiSsid);            
        
        // Enabling without disabling others, then saving, persists the new priority; the
        // configuration is then re-read to get its current id before enableNetwork with true
        // disables every other network so reassociate can only pick this one.
        myWifiManager.enableNetwork(wifiId, false);
        
        myWifiManager.saveConfiguration();
        
        wifiConfiguration = getWifiNetworkConfiguration(nextWifiSsid);
        
        if (wifiConfiguration == null)
          continue;
        
        wifiId = wifiConfiguration.networkId;
                       
        myWifiManager.enableNetwork(wifiId, true);
        
        myWifiManager.reassociate();
        
        // A failed wait falls through to a full new attempt, repeating configuration, priority
        // bump and reassociation.
        success = waitForConnectionToBeMade(nextWifiSsid);        
        if (success)
          break; 
      }
      
      if (success)
        Log.v(DEBUG, "connectToWifiNetwork() Successfully connected to \"" + nextWifiSsid + "\"");
      else
        Log.v(DEBUG, "connectToWifiNetwork() Failed to connect to \"" + nextWifiSsid + "\"");
      
      // previousWifiSsid is null when nothing was connected before the last attempt, in which case
      // no fallback is tried.
      if (!success && previousWifiSsid != null) {
        Log.v(DEBUG, "Couldn`t connect to \"" + nextWifiSsid + "\". Reconnecting to \"" + previousWifiSsid + "\". ");
  
        if (getWifiNetworkId(previousWifiSsid) == -1)
          configureNewOpenWifiNetwork(previousWifiSsid);      
        
        wifiConfiguration = getWifiNetworkConfiguration(previousWifiSsid);
        newWifiNetworkPriority = getMaxWifiNetworkPriority() + 1;
        
        // Both failure exits below stop the scan this call started and clear the busy flag, like
        // the normal exit at the end.
        if (wifiConfiguration == null || newWifiNetworkPriority == 1) {
          if (scanningEnabledByMethod)
            stopScan();
          connectingToWifiNetwork = false;
          return false;
        }
        wifiConfiguration.priority = newWifiNetworkPriority;
        
        wifiId = myWifiManager.updateNetwork(wifiConfiguration);
        if (wifiId==-1) {
          ALog.d("AirWIFI", "connectToWifiNetwork() wifiId="+wifiId);
          wifiId = getWifiNetworkId(previousWifiSsid);                      
        }
        myWifiManager.enableNetwork(wifiId, false);
        myWifiManager.saveConfiguration();
        wifiConfiguration = getWifiNetworkConfiguration(previousWifiSsid);
        if (wifiConfiguration == null) {
          if (scanningEnabledByMethod)
            stopScan();
          connectingToWifiNetwork = false;
          return false;
        }
        wifiId = wifiConfiguration.networkId;  
        
        myWifiManager.enableNetwork(wifiId, true);
        myWifiManager.reassociate();
  
        success = waitForConnectionToBeMade(previousWifiSsid);
        if (success) {
          Log.v(DEBUG, "Successfully connected to \"" + previousWifiSsid + "\"");
        } 
        else {
          Log.v(DEBUG, "Couldn`t connect to \"" + previousWifiSsid + "\". WARNING! Smartphone is not connected to any network");
        }
        // Forced false even when the fallback reconnects, since the requested network was not
        // joined.
        success = false;
      }
    }
    else {
      Log.v(DEBUG, "Couldn`t connect to \"" + Arrays.toString(nextWifiSsidArray) + "\", because the network is not in range");
    }    
    
    // The default is filled in only once, on the first successful connect while it is still null.
    if (success && defaultWifiNetworkSsid==null) {
      defaultWifiNetworkSsid = availableWifisInRange.get(0);
      Log.v(DEBUG, "Default network set to \"" + defaultWifiNetworkSsid + "\"");
    }
    
    // A scan that was already running when the call began is left running.
    if (scanningEnabledByMethod)
      stopScan();
    
    connectingToWifiNetwork = false;
    return success;
  }
  
  /**
   * Waits up to timeout seconds for nextWifiSsid to appear in the scan list, then joins it with
   * connectToWifiNetwork, remembering the current network for undoSwitchToWifiNetwork; for timeout
   * 10 the deadline is now plus 10000 ms. Without a current connection it returns false at once.
   */
  public boolean switchToWifiNetwork(String nextWifiSsid,int timeout) {
    long timeoutTime;
    WifiNetwork previousWifiNetwork, currentPreviousWifiNetwork;
    boolean success = false, wifiNetworkInRange;
    boolean scanningEnabledByMethod = false;
    
    switchingToWifiNetwork = true;
    
    nextWifiSsid = getSafeSSID(nextWifiSsid);    
    
    timeoutTime = System.currentTimeMillis() + timeout * 1000;
    
    Log.v(DEBUG, "Trying to switch to \"" + nextWifiSsid + "\"");
    
    if (getConnectedWifiNetwork() == null) {
      Log.v(DEBUG, "Not connected to a wifiNetwork, cannot switch networks");
      switchingToWifiNetwork = false;
    }
    else {
      previousWifiNetwork = getConnectedWifiNetwork();    
      
      if (!scanningEnabled) {
        Log.v(DEBUG, "Scanning is not enabled. Enabling wifiManager scanning now.");
        scanningEnabledByMethod = true;
        startScan();
      }
          
      wifiNetworkInRange = isWifiNetworkInRange(nextWifiSsid);
    
      // Checks once per second against the list the scan thread keeps refreshing, until the
      // network appears, the deadline passes or a reset raises the abort flag.
      while (System.currentTimeMillis()<timeoutTime && !wifiNetworkInRange && !abortAllPendingConnections) {
        try {
          Thread.sleep(1000);  
        } 
        catch(Exception ex) {
          
        }
        
        wifiNetworkInRange = isWifiNetworkInRange(nextWifiSsid);
      }
      
      if (wifiNetworkInRange) {
        
        // The connection may have changed during the wait; the newer network is kept unless there
        // is none, in which case the one seen at the start is used.
        currentPreviousWifiNetwork = getConnectedWifiNetwork();
        if (currentPreviousWifiNetwork != null)
          previousWifiNetwork = currentPreviousWifiNetwork;
        
        previousWifiNetworkSsid = getSafeSSID(previousWifiNetwork.getSsid());
        
        // Scanning is already on here, so the nested call does not stop it; this method stops its
        // own scan below.
        success = connectToWifiNetwork(false,nextWifiSsid);            
        switchedWifiNetwork = success;
      }
      else {
        Log.v(DEBUG, "Couldn`t connect to \"" + nextWifiSsid + "\", because the network is not in range");
        switchedWifiNetwork = false;
        success = false;
      }    
      
      if (success)
        Log.v(DEBUG, "Successfully switched to \"" + nextWifiSsid + "\"");
      else
        Log.v(DEBUG, "Couldn`t switch to \"" + nextWifiSsid + "\"");
      
      switchingToWifiNetwork = false;
      
      if (scanningEnabledByMethod)
        stopScan();     
    }
    return success;
  }
  
  /**
   * Returns true when there is nothing to undo; after a failed undo switchedWifiNetwork stays
   * true, so the undo can be retried.
   */
  public boolean undoSwitchToWifiNetwork() {
    boolean success = true;
    
    undoingSwitchingToWifiNetwork = true;
    Log.v(DEBUG, "Trying to undo the wifinetwork switching"); 
    
    if (switchedWifiNetwork) {
      success = connectToWifiNetwork(false,previousWifiNetworkSsid);
      switchedWifiNetwork = !success;
      if (success)
        Log.v(DEBUG, "Succesfully undid the wifinetwork switching.");
      else
        Log.v(DEBUG, "Couldn`t undo the wifinetwork switching.");
    }
    else
      Log.v(DEBUG, "Couldn`t undo the wifinetwork switching, because no previous switch was made");
    
    undoingSwitchingToWifiNetwork = false;
    return success;
  }

  /**
   * Adds a saved open network for wifiSsid and returns its new id, or -1 if WifiManager rejects
   * it. The SSID is quoted as WifiManager expects for a text SSID, KeyMgmt.NONE means no
   * passphrase, and the entry starts disabled with priority 40 until connectToWifiNetwork enables
   * and re-prioritises it. Callers ignore the returned id and look the network up by SSID
   * afterwards.
   */
  private int configureNewOpenWifiNetwork(String wifiSsid) {
    Log.v(DEBUG, "Configuring the wifinetwork \"" + wifiSsid + "\"");
    WifiConfiguration newWifiNetworkConfiguration = new WifiConfiguration();
    newWifiNetworkConfiguration.SSID = "\"" + wifiSsid + "\"";
    newWifiNetworkConfiguration.status = WifiConfiguration.Status.DISABLED;
    newWifiNetworkConfiguration.priority = 40;

    newWifiNetworkConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
    newWifiNetworkConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
    newWifiNetworkConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
    newWifiNetworkConfiguration.allowedAuthAlgorithms.clear();
    newWifiNetworkConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
    newWifiNetworkConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
    newWifiNetworkConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
    newWifiNetworkConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
    newWifiNetworkConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
    newWifiNetworkConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);

    int networkId = myWifiManager.addNetwork(newWifiNetworkConfiguration);
    if (networkId == -1) {
      Log.v(DEBUG, "Failed to configure the wifi network \"" + wifiSsid + "\"");
    }
    else {
      Log.v(DEBUG, "Successfully configured the wifi network \"" + wifiSsid + "\"");
    }
    return networkId;
  }

  /**
   * Searches the cached scan list with no break, so the last entry with the name wins; -1 means
   * the name was not scanned or has no saved configuration.
   */
  synchronized private int getWifiNetworkId(String wifiSsid) {

    int wifiNetworkId = -1;

    synchronized(mWifiNetworksLock)  {
      for (int i = 0; i < wifiNetworks.size(); i++) {
        if (getSafeSSID(wifiNetworks.get(i).getSsid()).equals(getSafeSSID(wifiSsid))) {
          wifiNetworkId = wifiNetworks.get(i).getNetworkId();
        }
      }
    }
    
    return wifiNetworkId;

  }
  
  /**
   * Reads the saved networks from WifiManager on each call; a leading quote makes it drop the
   * first and last characters, and the result is compared with wifiSsid as given. The last match
   * wins, and null is returned when nothing matches or the list is null.
   */
  synchronized private WifiConfiguration getWifiNetworkConfiguration(String wifiSsid) {
    WifiConfiguration wifiNetworkConfiguration = null;
    List<WifiConfiguration> configuredWifiList = myWifiManager.getConfiguredNetworks();

    if (configuredWifiList != null) {
      for (int i = 0; i < configuredWifiList.size(); i++) {
        String configurationSsid = configuredWifiList.get(i).SSID;
        if (configurationSsid.startsWith("\"")) {
          configurationSsid = configurationSsid.substring(1, configurationSsid.length() - 1);
        }
        if (configurationSsid.equals(wifiSsid)) {
          wifiNetworkConfiguration = configuredWifiList.get(i);
        }
      }
    }
    return wifiNetworkConfiguration;
  }

  /**
   * Starts at 0, so a list that is empty or has only priorities of 0 or below returns 0, which
   * connectToWifiNetwork treats as a failure.
   */
  synchronized private int getMaxWifiNetworkPriority() {
    int maximumPriority = 0;
    List<WifiConfiguration> configuredWifiList = myWifiManager.getConfiguredNetworks();
    for (int i = 0; i < configuredWifiList.size(); i++) {
      if (configuredWifiList.get(i).priority > maximumPriority) {
        maximumPriority = configuredWifiList.get(i).priority;
      }
    }
    return maximumPriority;
  }

  /**
   * Polls once per second until the connected SSID equals wifiNetworkSsid, then returns whether
   * ConnectivityManager reports Wi-Fi connected or connecting. It returns false on timeout, when
   * the abort flag ends the loop, or at once if scanning is off.
   */
  private boolean waitForConnectionToBeMade(String wifiNetworkSsid) {
    long timeoutTime;
    timeoutTime = System.currentTimeMillis() + connectionTimeout * 1000;
    if (scanningEnabled) {
      while (!abortAllPendingConnections) {
        try {
          Thread.sleep(1000);

          // Check for timeout
          if (System.currentTimeMillis() > timeoutTime) {
            Log.v(DEBUG, "Connection timeout");
            return false;
          }

          String connectedNetworkSsid = getSsidOfConnectedNetwork();
          // While disconnected the SSID can be null, so equals throws; the catch below logs it and
          // the loop keeps polling.
          if (getSafeSSID(connectedNetworkSsid).equals(getSafeSSID(wifiNetworkSsid))) {
            // Check for Connected State
            WifiManager wifiManager = (WifiManager) myContext.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            SupplicantState state = wifiInfo.getSupplicantState();
            String ssid = wifiInfo.getSSID();
            ALog.d("AirWIFI", "ssid="+ssid+", state="+state.toString());
            
            ConnectivityManager cm = (ConnectivityManager)
                myContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            return networkInfo.isConnectedOrConnecting();
          }
        } catch (Exception e) {
          ALog.e("AirWIFI", "waitForConnectionToBeMade() Exception=" + e.getMessage());
        }
      } 
    }
    else {
      Log.v(DEBUG, "FATAL ERROR! No sense to wait for a connection if scanning is disabled.");
      return false;
    }
    // Reached only when abortAllPendingConnections ends the loop.
    return false;
  }
  
  /////////////////
  //GETTERS METHODS
  /////////////////
  synchronized public ArrayList<WifiNetwork> getWifiNetworks() {  
    // updateWifiInformation holds the same monitor while building a new list, so the returned list
    // is complete and this class does not modify it after returning it.
    if (wifiNetworks == null) {
      synchronized(mWifiNetworksLock) {
        wifiNetworks = new ArrayList<WifiNetwork>();
      }
    }
    return wifiNetworks;
  }
  
  /**
   * Refreshes the list first only when the scan thread is not doing so, then returns the first
   * entry flagged connected, or null if none is.
   */
  synchronized public WifiNetwork getConnectedWifiNetwork() {
    if (!scanningEnabled)
      updateWifiInformation();

    synchronized(mWifiNetworksLock) {
      ALog.d("WIFISetup", "getConnectedWifiNetwork() wifiNetworks="+wifiNetworks.size());
      for (int i = 0; i < wifiNetworks.size(); i++) {
        if (wifiNetworks.get(i).isConnected())
          return wifiNetworks.get(i);
      }
    }
    ALog.d("WIFISetup", "getConnectedWifiNetwork() returning null");
    return null;
  }
  
  public String getDeviceIp() {
    return deviceIp;
  }
  
    
  /**
   * Starts the background scan loop once; calls while it runs, or while a stop is still pending,
   * do nothing. Each pass sleeps, requests a scan, broadcasts SCAN_UPDATE_ACTION and rebuilds the
   * list, and a failing pass is logged without ending the loop.
   */
  public void startScan() {
    if (!scanningEnabled && !stopScanRequested) {
      scanningEnabled = true;
      Thread scanThread = new Thread() {
                      
        public void run() {
          Log.v(DEBUG, "Wifimanager started scanning for networks");

          Intent scanUpdate = new Intent();
          scanUpdate.setAction(SCAN_UPDATE_ACTION);
          
          do {
            try {
              Thread.sleep(timeBetweenScans);
              ALog.d("WIFISetup","startScan() issue scan of wifi networks");
              myWifiManager.startScan();
              myContext.sendBroadcast(scanUpdate);
              updateWifiInformation();
            }
            catch (Exception e) {
              ALog.e("WIFISetup", "startScan() error: "+e.getMessage());
            }            
          } while (scanningEnabled);
          // Clearing this last releases a stopScan caller waiting for the thread to finish.
          stopScanRequested = false;
          Log.v(DEBUG, "Wifimanager stopped scanning for networks");
        }
      };
      scanThread.start(); 
    }
  }

  /**
   * Blocks the caller until the scan thread has exited; because the loop condition is checked only
   * after a sleep and an update, this can take about timeBetweenScans plus one update.
   */
  public void stopScan() {
    if (scanningEnabled) {

      stopScanRequested = true;

      scanningEnabled = false;
      
      ALog.d("WIFISetup","stopScan()");
      
      while (stopScanRequested) {
        
        try {
          Thread.sleep(100);
        } catch (Exception e) {
          
        }
      }
    }
  }

  public boolean isScanningEnabled() {
    return scanningEnabled;
  }
  
  /**
   * Raises the abort flag, waits in 500 ms steps until no connect, switch or undo is running,
   * clears the flag and then reconnects to defaultWifiNetworkSsid. The final connect runs on the
   * calling thread and can block for its full attempt and timeout budget.
   */
  public void resetWifiConnectionManager()
  {
    abortAllPendingConnections = true;
    
    Log.v(DEBUG, "Aborting all the current networking activities");
    
    while(connectingToWifiNetwork || switchingToWifiNetwork || undoingSwitchingToWifiNetwork) {
      try {
        Thread.sleep(500);
      }
      catch(Exception ex) {
        
      }
    }
    
    abortAllPendingConnections = false;
    connectToWifiNetwork(false,defaultWifiNetworkSsid);
    
    Log.v(DEBUG, "Successfully aborted all the current networking activities");
  }
  
    
  /**
   * Each call creates and registers a new receiver for the five Wi-Fi actions that AirWIFIReceiver
   * handles.
   */
  public void keepAlive ()
  {
    mWIFIReceiver = new AirWIFIReceiver();
    
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
    intentFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
    intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
    intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
    intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
   
    myContext.registerReceiver(mWIFIReceiver,intentFilter);
  }
  
  public void releaseLocks()
  {
  }
  
  /**
   * Reports whether the Wi-Fi radio is enabled, not whether it is associated; false when no
   * WifiManager is available.
   */
  public boolean isWifiOn() 
  {
    boolean result = false;
    if (myWifiManager == null)
    {
      ALog.d("AirWIFI","isWifiOn() returning false - myWifiManager == null");
      result = false;
    }
    else
    {
      result = myWifiManager.isWifiEnabled();
      ALog.d("AirWIFI","isWifiOn() returning "+result);
    }
    
    return result;
  }
  
  /**
   * Stricter than checkWifiConnectionIsAvailable: also requires NetworkInfo and WifiInfo to exist,
   * and treats an empty SSID, "0x" or "<unknown ssid>" as no network.
   */
  public boolean isWifiConnectedToANetwork() 
  {
    boolean result = false;
    boolean connected;
    
    if (myConnectivityManager == null)
    {
      ALog.d("AirWIFI","isWifiConnectedToANetwork() returning false - myConnectivityManager == null");
      result = false;
    }
    else
    {
      NetworkInfo networkInfo = myConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
      if (networkInfo == null)
      {
        ALog.d("AirWIFI","isWifiConnectedToANetwork() returning false - networkInfo == null");
        result = false;
      }
      else
      {
        if (myWifiManager == null)
        {
          ALog.d("AirWIFI","isWifiConnectedToANetwork() returning false - myWifiManager == null");
          result = false;
        }
        else
        {
          WifiInfo myWifiInfo = myWifiManager.getConnectionInfo();
          if (myWifiInfo == null)
          {
            ALog.d("AirWIFI","isWifiConnectedToANetwork() returning false - myWifiInfo == null");
            result = false;
          }
          else
          {
            String connectedNetwork = getSafeSSID(myWifiInfo.getSSID());
            if (connectedNetwork == null || connectedNetwork.equals("") ||
                connectedNetwork.equals("0x") || connectedNetwork.equals("<unknown ssid>"))
              connectedNetwork = null;
            ALog.d("AirWIFI","isWifiConnectedToANetwork() connectedNetwork = "+connectedNetwork);

            // From API 20 a connection still being set up also counts.
            if (android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT_WATCH)
              connected = networkInfo.isConnectedOrConnecting();
            else
              connected = networkInfo.isConnected();
                  
            if ((connected) && (connectedNetwork!=null))
            {
              ALog.d("AirWIFI","isWifiConnectedToANetwork() returning true");
              result = true;
            }
            else
            {
              ALog.d("AirWIFI","isWifiConnectedToANetwork() returning false");
              result = false;
            }
          }            
        }          
      }      
    }
    
    return result;
  }

  /**
   * Returns true when the connected SSID, lower-cased, contains any ACCESPOINT_NAMES entry,
   * lower-cased; placeholder SSIDs and a missing WifiInfo give false.
   */
  @SuppressLint("DefaultLocale")
  public boolean isConnectedToPhilipsInstallNetwork()
  {
    boolean result = false;
    
    if (myWifiManager != null)
    {
      WifiInfo wifiInfo = myWifiManager.getConnectionInfo();  
      if (wifiInfo != null)
      {
        String connectedWifiNetwork = getSafeSSID(wifiInfo.getSSID());
        if (connectedWifiNetwork != null && !connectedWifiNetwork.equals("") && 
            !connectedWifiNetwork.equals("0x") && !connectedWifiNetwork.equals("<unknown ssid>"))
        {
          for(String setupNetwork : ACCESPOINT_NAMES)
          {
            if(connectedWifiNetwork.toLowerCase().contains(setupNetwork.toLowerCase()))
            {
              ALog.d("WIFISetup", "Connected to Philips_Install: "+setupNetwork);
              result = true;
              break;
            }
          }
        }          
        else
        {
          ALog.d("WIFISetup", "Warning, Not connected to a Wifi Network");
          result = false;
        }          
      }
    }    
    
    return result;
  }

  
  /**
   * Compares the unquoted connected SSID with each raw ScanResult SSID and returns true only if a
   * match above 5000 MHz is found and none below 3000 MHz; an SSID seen at both 2437 and 5180 MHz
   * gives false, and frequencies between 3000 and 5000 MHz are ignored.
   */
  public boolean isConnectedTo5GhzNetwork()
  {
    boolean result = false;
    
    if (myWifiManager == null)
      result = false;
    else
    {
      String connectedNetworkSSID = getSsidOfConnectedNetwork();
      List<ScanResult> scanResults = myWifiManager.getScanResults();
      boolean bFound24ghz = false, bFound5ghz = false;
      for (int i = 0; i < scanResults.size(); i++)
      {
        if (connectedNetworkSSID.equals(scanResults.get(i).SSID))
        {
          if (scanResults.get(i).frequency > 5000)
            bFound5ghz = true;
          else if (scanResults.get(i).frequency < 3000)
            bFound24ghz = true;
        }
      }
      
      if (bFound24ghz)
        result = false;
      else
        result = bFound5ghz;
    }  
    
    return result;
  }
  
  /**
   * From API 20 it always returns false. On API 17 to 19 it reads the watchdog setting from
   * Settings.Global, on API 15 and 16 from Settings.Secure, where 1 means true and any other value
   * false. If the setting is absent (-1) on API 17 or 18, it reads the default from a platform
   * field through reflection, and any failure leaves false.
   */
  @SuppressLint("NewApi")
  public boolean isPoorNetworkAvoidanceEnabled()
  {
    int result;
    boolean poorNetworkAvoidance;
    ContentResolver cr = myContext.getContentResolver();
    
    if (android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT_WATCH)
      poorNetworkAvoidance = false;
    else
    {
      if (android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1)
        result = Settings.Global.getInt(cr,"wifi_watchdog_poor_network_test_enabled",-1);
      else if (android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
        result = Settings.Secure.getInt(cr,"wifi_watchdog_poor_network_test_enabled",-1);
      else
        result = -1;    

      if (result == -1)
      {
        if (android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1 &&
            android.os.Build.VERSION.SDK_INT<Build.VERSION_CODES.KITKAT)
        {
          poorNetworkAvoidance = false;
          try 
          {
            Class<?> wifiWatchdogStateMachine =  Class.forName("android.net.wifi.WifiWatchdogStateMachine");    
            Field DEFAULT_POOR_NETWORK_AVOIDANCE_ENABLED = wifiWatchdogStateMachine.getField("DEFAULT_POOR_NETWORK_AVOIDANCE_ENABLED");
            
            if (!DEFAULT_POOR_NETWORK_AVOIDANCE_ENABLED.isAccessible())
              DEFAULT_POOR_NETWORK_AVOIDANCE_ENABLED.setAccessible(true);
            
            poorNetworkAvoidance = DEFAULT_POOR_NETWORK_AVOIDANCE_ENABLED.getBoolean(null);
          } 
          catch (IllegalAccessException ex) 
          {
          } 
          catch (NoSuchFieldException ex) 
          {
          } 
          catch (ClassNotFoundException ex) 
          {
          }
          catch (IllegalArgumentException ex) 
          {
          }
        }
        else
          poorNetworkAvoidance = false;
      }
      else
        poorNetworkAvoidance = result == 1;      
    }
    
    return poorNetworkAvoidance;
  }
    
  /**
   * Removes one pair of surrounding quotes, so the quoted form of Home becomes Home; an unquoted
   * value or null is returned unchanged.
   */
  public static String getSafeSSID(String ssid) 
  {
    if (ssid != null && ssid.startsWith("\"") && ssid.endsWith("\""))
      ssid = ssid.substring(1, ssid.length()-1);
    
    return ssid;
  }
  
  /**
   * Unquoted SSID of the current connection, or null when no WifiManager or WifiInfo is available.
   */
  public String getSsidOfConnectedNetwork() 
  {
    String ssid = null;
    if (myWifiManager!=null) 
    {
      WifiInfo myWifiInfo = myWifiManager.getConnectionInfo();
      if (myWifiInfo!=null) 
        ssid = getSafeSSID(myWifiInfo.getSSID());
    }
    
    return ssid;
  }
  
  /**
   * Returns the BSSID of the access point in use, or null when no WifiManager or WifiInfo is
   * available.
   */
  public String getMacOfConnectedNetwork() 
  {
    String macAddress = null;
    if (myWifiManager!=null) 
    {
      WifiInfo myWifiInfo = myWifiManager.getConnectionInfo();
      if (myWifiInfo!=null) 
        macAddress = myWifiInfo.getBSSID();
    }
    
    return macAddress;
  }
  
  /**
   * Returns the MAC address WifiInfo reports for this device's Wi-Fi interface, or null when no
   * WifiManager or WifiInfo is available.
   */
  public String getMacOfAndroidDevice() 
  {
    String macAddress = null;
    if (myWifiManager!=null) 
    {
      WifiInfo myWifiInfo = myWifiManager.getConnectionInfo();
      if (myWifiInfo!=null) 
        macAddress = myWifiInfo.getMacAddress();
    }
    
    return macAddress;
  }
  
  /**
   * Blocks the caller 5 s after the request so the radio has time to come up; failures are only
   * logged.
   */
  public void turnOnWifi()
  {
    try
    {
      ALog.d("WIFISetup","turnOnWifi() invoked...");
      myWifiManager.setWifiEnabled(true);
      Thread.sleep(5000);
    }
    catch (Exception e)
    {
      ALog.d("WIFISetup","turnOnWifi() error: "+e.getMessage());
    }    
  }
  
  /**
   * Disconnects before disabling the radio, then blocks 5 s like turnOnWifi; failures are only
   * logged.
   */
  public void turnOffWifi() 
  {
    try
    {
      ALog.d("WIFISetup","turnOffWifi() invoked...");
      myWifiManager.disconnect();
      myWifiManager.setWifiEnabled(false);
      Thread.sleep(5000);
    }
    catch (Exception e)
    {
      ALog.d("WIFISetup","turnOffWifi() error: "+e.getMessage());
    }    
  }
}
