/*
 * A Unity activity that exposes location and live-geo methods, each forwarding to one
 * PushLocationManager built from this activity and logging the call. The manager is created on
 * first use by the synchronized getter; apart from the constructor, that getter is the only code
 * that touches the field. saveUserLocation is the one method that builds data itself: it turns two
 * floats into an android.location.Location stamped with the current time.
 */
package com.brarotro.push.unity;

import android.content.res.Configuration;
import android.location.Location;
import android.util.Log;

import com.brarotro.push.PushLocationManager;
import com.unity3d.player.UnityPlayerNativeActivity;

public class IBPushLocationManager extends UnityPlayerNativeActivity {

    public IBPushLocationManager(){
        this.pushLocationManager = null;
    }

    private final String TAG = "BrarotroPushLocation";

    private PushLocationManager pushLocationManager;

    /**
     * Synchronized so two threads cannot both see null and create separate managers.
     */
    synchronized PushLocationManager getPushLocationManager(){
        if(pushLocationManager == null){
            pushLocationManager = new PushLocationManager(this);
        }
        return pushLocationManager;
    }

    public void enableLocation(){
        getPushLocationManager().enableLocation();
        Log.d(TAG, "EnableLocation method");
    }

    public void disableLocation(){
        getPushLocationManager().disableLocation();
        Log.d(TAG, "DisableLocation method");
    }

    public boolean isLocationEnabled(){
        Log.d(TAG, "IsLocationEnabled method");

        return getPushLocationManager().isLocationEnabled();
    }

    public int getLocationUpdateTimeInterval(){
        Log.d(TAG, "GetLocationUpdateTimeInterval method");
        return getPushLocationManager().getLocationUpdateTimeInterval();
    }

    /**
     * The value goes to the manager unchanged, with no range check here.
     */
    public void setLocationUpdateTimeInterval(int minutes){
        getPushLocationManager().setLocationUpdateTimeInterval(minutes);
        Log.d(TAG, "SetLocationUpdateTimeInterval method");
    }

    public void useCustomLocationService(boolean useCustomLocation) {
        getPushLocationManager().useCustomLocationService(useCustomLocation);
        Log.d(TAG, "UseCustomLocationService method");
    }

    public boolean isUsingCustomLocationService() {
        Log.d(TAG, "IsUsingCustomLocationService method");
        return getPushLocationManager().isUsingCustomLocationService();
    }

    /**
     * The float arguments widen to double in setLatitude and setLongitude, so a value such as
     * 45.1f is stored and logged with float precision rather than exactly 45.1.
     */
    public void saveUserLocation(float latitude, float longitude) {
        Location location = new Location("");

        location.setLatitude(latitude);
        Log.d(TAG, "latitude "+location.getLatitude());

        location.setLongitude(longitude);
        Log.d(TAG, "longitude "+location.getLongitude());

        // The timestamp is the wall-clock time of this call, not of when the coordinates were
        // measured.
        location.setTime(System.currentTimeMillis());
        Log.d(TAG, "time "+location.getTime());

        getPushLocationManager().saveUserLocation(location);
        Log.d(TAG, "SaveUserLocation method");
    }



    /**
     * The live-geo methods follow the same pattern of delegating and logging; the count and stop
     * methods return the manager's int unchanged.
     */
    public void enableLiveGeo(){
        getPushLocationManager().enableLiveGeo();
        Log.d(TAG, "enableLiveGeo");

    }

    public void disableLiveGeo(){
        getPushLocationManager().disableLiveGeo();
        Log.d(TAG, "disableLiveGeo");


    }

    public boolean isLiveGeoEnabled(){
        Log.d(TAG, "isLiveGeoEnabled");

        return getPushLocationManager().isLiveGeoEnabled();


    }

    public int getActiveLiveGeoAreasNumber(){
        Log.d(TAG, "getActiveLiveGeoAreasNumber");

        return getPushLocationManager().getActiveLiveGeoAreasNumber();
    }


    public int stopMonitoringLiveGeoAreas(){
        Log.d(TAG, "stopMonitoringLiveGeoAreas");

        return getPushLocationManager().stopMonitoringLiveGeoAreas();
    }



    protected void onConfigurationChange(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

}
