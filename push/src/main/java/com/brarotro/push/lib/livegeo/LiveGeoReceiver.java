/*
 * Reacts to three broadcasts, each ignored unless a registration id is stored. A location provider
 * change with the network provider on schedules an alarm that broadcasts NETWORK_ENABLED_ACTION
 * back to this receiver. On that broadcast, it re-adds the stored areas to Play services when live
 * geo is enabled and the last request was an add. An area request either prunes expired areas from
 * storage when offline or is forwarded to LiveGeoIntentService.
 */
package com.brarotro.push.lib.livegeo;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.text.TextUtils;

import com.brarotro.push.lib.util.LiveGeoUtil;
import com.brarotro.push.lib.util.Prefs;
import com.brarotro.push.lib.util.Util;

public class LiveGeoReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        String action = intent.getAction();
        Prefs prefs = new Prefs(context);

        if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(action)) {
            // schedule local alarm to restore geofences
            if (TextUtils.isEmpty(prefs.getRegistrationId())) {
                return;
            }
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            boolean networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            // Only the network provider being on triggers the retry. Provider changes that leave
            // it off do nothing.
            if (networkEnabled) {
                scheduleLocalAlarm(context);
            }
        } else if (LiveGeoUtil.NETWORK_ENABLED_ACTION.equals(action)) {
            // re-add the stored live geos to Play services
            if (TextUtils.isEmpty(prefs.getRegistrationId()) || !prefs.isLiveGeoEnabled()) {
                return;
            }
            String liveGeoRequestType = prefs.getLiveGeoRequestType();
            if (LiveGeoUtil.REQUEST_TYPE_ADD.equals(liveGeoRequestType)) {
                LiveGeoUtil.addLiveGeosToPlayServices(context);
            }
        } else if (LiveGeoUtil.REQUEST_AREAS_ACTION.equals(action)) {
            if (TextUtils.isEmpty(prefs.getRegistrationId()) || !prefs.isLiveGeoEnabled()) {
                return;
            }

            if (!Util.isNetworkConnected(context)) {
                LiveGeoUtil.filterExpiredGeofencesFromStorage(context, prefs);
                return;
            }

            // The same intent, still carrying REQUEST_AREAS_ACTION, is passed on, so the service
            // fetches the active areas from the push server.
            LiveGeoIntentService.runIntentInService(context, intent);
        }
    }


    private void scheduleLocalAlarm(final Context context) {
        Intent networkEnabledIntent = new Intent(context, LiveGeoReceiver.class);

        networkEnabledIntent.setAction(LiveGeoUtil.NETWORK_ENABLED_ACTION);

        // Request code 0 with no flags yields an equal PendingIntent each time, so
        // AlarmManager.set replaces a pending alarm instead of adding a second one.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, networkEnabledIntent, 0);
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC fires 15000 ms, which is 15 seconds, after now on the wall clock and does not wake a
        // sleeping device.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 15000, pi);
    }
}
