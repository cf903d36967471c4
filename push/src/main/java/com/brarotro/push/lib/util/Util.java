/*
 * Static helpers shared across the library. They cover debug-gated logging under one tag, and
 * checks that throw configuration exceptions when the host app's manifest lacks a permission,
 * service or receiver. Other helpers look up device, network, SIM and package details, send a
 * package-scoped broadcast and generate device ids. The only shared state is the static debugMode
 * flag, which every Log* method reads before writing, so nothing is logged until
 * setDebugModeEnabled(true) is called. The check* methods come in push and location pairs that do
 * the same lookup and differ only in which exception they throw.
 */
package com.brarotro.push.lib.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.brarotro.push.LocationConfigurationException;
import com.brarotro.push.PushConfigurationException;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

/**
 * This class contains static functions which can be used in the whole library
 */
public class Util {

	/** Our Debug TAG */
	private static final String DEBUG_TAG = "Push library";
	
	/** Flag which indicates if debug logging is enabled */
	private static boolean debugMode = false;
	
	/** 
	 * Returns a value indicating if debug mode is enabled
	 * 
	 * @return true if it is		
	 */
	public static boolean isDebugModeEnabled(){ return debugMode; }
	/**
	 * Sets the process-wide flag read by every Log* method; it starts false, so all logging below
	 * is silent until this is called with true.
	 */
	public static void setDebugModeEnabled(boolean isEnabled){ Util.debugMode = isEnabled; }
	
	/**
	 * Logs debug message
	 * 
	 * @param message - message to log
	 */
	public static void LogDebug(final String message){
		// The message is written under DEBUG_TAG only when debug mode is on; otherwise the call
		// does nothing.
		if(isDebugModeEnabled()) Log.d(DEBUG_TAG, message);
	}
	/**
	 * Logs debug message and class name
	 * 
	 * @param message
	 * @param objectClass
	 */
	public static void LogDebug(final String message, Object objectClass){
		// Prefixes the simple class name of the passed object, so an instance of MediaActivity
		// gives "MediaActivity: message"; a null objectClass only throws when debug mode is on,
		// because the flag is tested first.
		if(isDebugModeEnabled()) Log.d(DEBUG_TAG, objectClass.getClass().getSimpleName() + ": " + message);
	}
	
	/**
	 * Logs error message
	 * 
	 * @param message - message to log
	 */
	public static void LogError(final String message){
		if(isDebugModeEnabled()) Log.e(DEBUG_TAG, message);
	}
	/**
	 * Logs error message and class name
	 * 
	 * @param message
	 * @param objectClass
	 */
	public static void LogError(final String message, Object objectClass){
		if(isDebugModeEnabled()) Log.e(DEBUG_TAG,objectClass.getClass().getSimpleName() + ": "  + message);
	}
	
	/**
	 * Logs info messages
	 * 
	 * @param message - message to log
	 */
	public static void LogInfo(final String message){
		if(isDebugModeEnabled()) Log.i(DEBUG_TAG, message);
	}
	/**
	 * Logs info messages and class name
	 * 
	 * @param message
	 * @param objectClass
	 */
	public static void LogInfo(final String message, Object objectClass){
		if(isDebugModeEnabled()) Log.i(DEBUG_TAG, objectClass.getClass().getSimpleName() + ": " + message);
	}
	
	/**
	 * Logs verbose message
	 * 
	 * @param message - message to log
	 */
	public static void LogVerbose(final String message){
		if(isDebugModeEnabled()) Log.v(DEBUG_TAG, message);
	}	
	/**
	 * Logs verbose message and class name
	 * 
	 * @param message
	 * @param objectClass
	 */
	public static void LogVerbose(final String message, Object objectClass){
		if(isDebugModeEnabled()) Log.v(DEBUG_TAG, objectClass.getClass().getSimpleName() + ": " + message);
	}	
	
	/**
	 * Logs warn message
	 * 
	 * @param message - message to log
	 */
	public static void LogWarn(final String message){
		if(isDebugModeEnabled()) Log.w(DEBUG_TAG, message);
	}
	/**
	 * Logs warn message and class name
	 * 
	 * @param message
	 * @param objectClass
	 */
	public static void LogWarn(final String message, Object objectClass){
		if(isDebugModeEnabled()) Log.w(DEBUG_TAG, objectClass.getClass().getSimpleName() + ": " + message);
	}
	
	/**
	 * Returns true only when an active network exists and reports itself connected; a null active
	 * network gives false.
	 */
	public static boolean isNetworkConnected(Context context){
		ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected()) {
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Throws PushConfigurationException naming the missing permission when isPermissionGranted is
	 * false; otherwise returns normally.
	 */
	public static void checkPushRequiredPermission(String permissionName, Context context){
		if(!isPermissionGranted(permissionName, context)){
			throw new PushConfigurationException("Missing required permission in AndroidManifest.xml, add: " + permissionName);
		}
	}
	
	/**
	 * Same check as checkPushRequiredPermission, but reported as LocationConfigurationException.
	 */
	public static void checkLocationRequiredPermission(String permissionName, Context context){
		if(!isPermissionGranted(permissionName, context)){
			throw new LocationConfigurationException("Missing required permission in AndroidManifest.xml, add: " + permissionName);
		}
	}
	
	/**
	 * Asks the PackageManager whether this app's own package holds the permission.
	 */
	public static boolean isPermissionGranted(String permissionName, Context context){
		PackageManager packageManager = context.getPackageManager();
		if ( packageManager.checkPermission(permissionName, context.getPackageName()) == PackageManager.PERMISSION_GRANTED)
		{
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Resolves serviceName as a component of this app's package; getServiceInfo throws
	 * NameNotFoundException when no such service is declared, and that is turned into a
	 * PushConfigurationException. ComponentName takes serviceName as the class name as given, so
	 * it must be fully qualified.
	 */
	public static void checkPushRequiredService(String serviceName, Context context){
        ComponentName comp = new ComponentName(context.getPackageName(), serviceName);
        try {
			context.getPackageManager().getServiceInfo(comp,PackageManager.GET_META_DATA);
		} catch (NameNotFoundException e) {
			throw new PushConfigurationException("Missing required service in AndroidManifest.xml, add: " + serviceName);
		}
    }
	
	/**
	 * Same lookup as checkPushRequiredService, reported as LocationConfigurationException.
	 */
	public static void checkLocationRequiredService(String serviceName, Context context){
        ComponentName comp = new ComponentName(context.getPackageName(), serviceName);
        try {
			context.getPackageManager().getServiceInfo(comp,PackageManager.GET_META_DATA);
		} catch (NameNotFoundException e) {
			throw new LocationConfigurationException("Missing required service in AndroidManifest.xml, add: " + serviceName);
		}
    }
	
	/**
	 * Same pattern as the service checks, but the component is looked up among declared broadcast
	 * receivers.
	 */
	public static void checkPushRequiredReceiver(String receiverName, Context context){
		ComponentName comp = new ComponentName(context.getPackageName(), receiverName);
        try {
			context.getPackageManager().getReceiverInfo(comp,PackageManager.GET_META_DATA);
		} catch (NameNotFoundException e) {
			throw new PushConfigurationException("Missing required receiver in AndroidManifest.xml, add: " + receiverName);
		}
	}
	
	public static void checkLocationRequiredReceiver(String receiverName, Context context){
		ComponentName comp = new ComponentName(context.getPackageName(), receiverName);
        try {
			context.getPackageManager().getReceiverInfo(comp,PackageManager.GET_META_DATA);
		} catch (NameNotFoundException e) {
			throw new LocationConfigurationException("Missing required receiver in AndroidManifest.xml, add: " + receiverName);
		}
	}
	
	/**
	 * Offset of the default time zone from UTC at the current instant, so daylight saving is
	 * included, converted from milliseconds to minutes: a zone at UTC+5:30 gives 19800000 / 1000 /
	 * 60 = 330, and zones west of UTC give negative values.
	 */
	public static int getTimeZoneOffset(Context context){
		TimeZone tz = TimeZone.getDefault();
		return tz.getOffset(System.currentTimeMillis()) / 1000 / 60;
	}
	
	/**
	 * Name of the registered network operator as reported by TelephonyManager.
	 */
	public static String getNetworkOperatorName(Context context){
		TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		return manager.getNetworkOperatorName();
	}
	
	/**
	 * The SIM operator string is the MCC followed by the MNC; only lengths 5 or 6 are accepted,
	 * and the first three characters are returned, so "12345" gives "123". Empty, null or other
	 * lengths give null.
	 */
	public static String getMcc(Context context){
		TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		String operator = manager.getSimOperator();
		String mcc = null;
		if(!TextUtils.isEmpty(operator)){
			if(operator.length() > 4 && operator.length() < 7){
				mcc = operator.substring(0,3);
			}
		}
		return mcc;
	}
	
	/**
	 * Takes everything after the first three characters of a 5 or 6 character SIM operator string,
	 * so "123456" gives "456" and "12345" gives "45"; any other input gives null.
	 */
	public static String getMnc(Context context){
		TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		String operator = manager.getSimOperator();
		String mnc = null;
		if(!TextUtils.isEmpty(operator)){
			if(operator.length() > 4 && operator.length() < 7){
				mnc = operator.substring(3,operator.length());
			}
		}
		return mnc;
	}
	
	
	/**
	 * Reads versionCode of this app's own package; a NameNotFoundException is rethrown as
	 * RuntimeException, so callers never receive the initial 0.
	 */
	public static int getAppVersion(Context context){
		int currentVersionCode = 0;
		
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			currentVersionCode = pInfo.versionCode;
		} catch (NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
		
		return currentVersionCode;
		
	}
	
	/**
	 * User-visible label of this app; if the package lookup fails the result is an empty string
	 * rather than null.
	 */
	public static String getAppName(Context context){
		PackageManager pm = context.getPackageManager();
		ApplicationInfo applicationInfo = null;
		try {
			applicationInfo = pm.getApplicationInfo(context.getPackageName(), 0);
		} catch (final NameNotFoundException e) {
			applicationInfo = null;
		}
		
		return applicationInfo != null ? pm.getApplicationLabel(applicationInfo).toString() : "";
	}
	
	/**
	 * Broadcasts receiverAction with the app's package name as category; a reason of -1 means no
	 * EXTRA_REASON extra is attached. Only receivers holding the permission formed by the package
	 * name followed by Consts.GCM_PERMISSION_C2D_MESSAGE receive it.
	 */
	public static void sendCustomBroadcast(Context context, String receiverAction, int reason){
		Intent broadcastIntent = new Intent(receiverAction);
		if(reason != -1){
			broadcastIntent.putExtra(Consts.EXTRA_REASON, reason);
		}
		broadcastIntent.addCategory(context.getPackageName());
		context.sendBroadcast(broadcastIntent, context.getPackageName() + Consts.GCM_PERMISSION_C2D_MESSAGE);
	}
	
	/**
	 * Builds "A", then the current time as 15 digits in yyMMddHHmmssSSS order, then four random
	 * letters, giving 20 characters in total.
	 */
	public static String generateDeviceId(){
		Date date = new Date();
		
		SimpleDateFormat formatter = new SimpleDateFormat("yyMMddHHmmssSSS", Locale.getDefault());
		// Formatting in UTC keeps the timestamp part independent of the device's time zone.
		TimeZone utcTimeZone = TimeZone.getTimeZone("UTC");
		formatter.setTimeZone(utcTimeZone);
		
		String formattedUtcDate = formatter.format(date);
		String randomChars = "";
		for(int i=0; i<4; i++){
			randomChars += randomChar();
		}
		
		return "A" + formattedUtcDate + randomChars;
	}
	
	/**
	 * Picks one of 52 letters: index 0 to 25 maps to 'A' to 'Z' and 26 to 51 maps to 'a' to 'z',
	 * so 3 gives 'D' and 30 gives 'a' + 4 = 'e'.
	 */
	private static char randomChar(){
		Random randomNumberGenerator =  new Random();
		int index = randomNumberGenerator.nextInt(52);
		
		char c = (index < 26) ? 'A' : 'a';
		
		c += index % 26;
		
		return c;
	}
}
