package tv.tok.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

import tv.tok.AppConfig;

/**
 * Blocking one-shot location lookup that combines last-known and fresh fixes.
 */
public class LocationHelper
{
	private final static Handler mainHandler = new Handler(Looper.getMainLooper());
	
	/**
	 * Blocks for up to about 15 s. Listener callbacks run on the main looper while this thread
	 * waits, so a call from the main thread could never receive them. Returns null in debug
	 * builds, without permission, or when nothing is found.
	 */
	public static Location getBestLocation(final Context context) throws InterruptedException
	{
		if (Looper.myLooper() == Looper.getMainLooper())
		{
			throw new RuntimeException("don't use this blocking method on main thread");
		}
		
		if (AppConfig.locationOptOut)
		{
			return null;
		}
		
		final boolean fineAllowed = hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
		final boolean coarseAllowed = hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
		if (!fineAllowed && !coarseAllowed)
		{
			return null;
		}

		// results is both the data holder and the monitor: the listeners write under its lock and
		// notify the waiting thread.
		final LocationResults results = new LocationResults();

		// Create listeners
		SimpleLocationListener gpsLocationListener = new SimpleLocationListener() {
			@Override
			public void onLocationChanged(Location location)
			{
				synchronized (results)
				{
					results.gpsFix = location;
					results.notify();
				}
			}
		};

		SimpleLocationListener networkLocationListener = new SimpleLocationListener() {
			@Override
			public void onLocationChanged(Location location)
			{
				synchronized (results)
				{
					results.networkFix = location;
					results.notify();
				}
			}
		};
		
		// Register listeners
		final LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		
		// Start listeners on the main thread
		mainHandler.post(new Runnable() {
			@Override
			public void run()
			{
				// GPS is used only with fine permission and network only with coarse permission,
				// and each only if the device has that provider.
				if (fineAllowed && locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER))
				{
					results.lastGpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
					locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, gpsLocationListener, Looper.getMainLooper());
				}
				if (coarseAllowed && locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER))
				{
					results.lastNetworkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, networkLocationListener, Looper.getMainLooper());
				}
			}
		});

		// Wait for attempt to get location
		long timeLimit = 15000;
		long started = SystemClock.elapsedRealtime();
		long waitUntil;
		
		synchronized(results)
		{
			// Waits until every permitted provider has delivered a fix or time runs out. A
			// permitted provider the device lacks never delivers one, so the full 15 s is used.
			while ((fineAllowed && results.gpsFix == null) || (coarseAllowed && results.networkFix == null))
			{
				// Example: with 14,900 ms elapsed, 100 ms remain, which is under 250, so the loop
				// stops instead of waiting briefly.
				long waitTime = timeLimit - (SystemClock.elapsedRealtime() - started);
				// Wait for the remaining ms only while at least 250ms remain
				if (waitTime >= 250)
					waitUntil = waitTime;
				else
					waitUntil = 0;

				if (waitUntil < 250)
				{
					// Stop waiting if we have no real waiting time anyway
					break;
				}
				
				// wait can return on notify or spuriously; the loop re-checks both fixes and
				// recomputes the remaining time.
				results.wait(waitUntil);
			}
		}

		// Remove listeners
		mainHandler.post(new Runnable() {
			@Override
			public void run()
			{
				// Removal is posted to the main thread like registration; this method does not
				// wait for it.
				if (fineAllowed && locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER))
				{
					locationManager.removeUpdates(gpsLocationListener);
				}
				if (coarseAllowed && locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER))
				{
					locationManager.removeUpdates(networkLocationListener);
				}
			}
		});

		// Gather results and select the best available
		List<Location> locations = new ArrayList<Location>();
		
		// Cached locations come before fresh fixes, and the first candidate seeds the best.
		if (results.lastGpsLocation != null)
		{
			locations.add(results.lastGpsLocation);
		}
		if (results.lastNetworkLocation != null)
		{
			locations.add(results.lastNetworkLocation);
		}
		if (results.gpsFix != null)
		{
			locations.add(results.gpsFix);
		}
		if (results.networkFix != null)
		{
			locations.add(results.networkFix);
		}

		int count = locations.size();
		if (count == 0)
			return null;

		Location bestResult = locations.get(0);
		for (int i = 1; i < count; i++)
		{
			Location location = locations.get(i);
			if (isBetterLocation(location, bestResult))
			{
				bestResult = location;
			}
		}

		return bestResult;
	}

	private static boolean hasPermission(Context context, String permission)
	{
		int check = context.checkCallingOrSelfPermission(permission);
		if (check == PackageManager.PERMISSION_GRANTED)
			return true;

		return false;
	}

	private static class LocationResults
	{
		private Location lastGpsLocation;
		private Location lastNetworkLocation;
		private Location gpsFix;
		private Location networkFix;
		
	}

	private abstract static class SimpleLocationListener implements LocationListener
	{
		@Override public void onStatusChanged(String provider, int status, Bundle extras) {}
		@Override public void onProviderEnabled(String provider) {}
		@Override public void onProviderDisabled(String provider) {}
	}

	/**
	 * Example: a fix 3 min newer wins whatever its accuracy; one 3 min older loses. Within 2 min,
	 * a smaller accuracy radius wins. A newer fix that is 30 m less accurate wins only from the
	 * same provider, and one more than 200 m worse never wins.
	 */
	private static boolean isBetterLocation(Location newLocation, Location currentBestLocation)
	{
		if (currentBestLocation == null)
		{
			// A new location is always better than no location
			return true;
		}

		// Check whether the new location fix is newer or older
		long timeDelta = newLocation.getTime() - currentBestLocation.getTime();
		boolean isSignificantlyNewer = timeDelta > (1000*60*2);
		boolean isSignificantlyOlder = timeDelta < (-1000*60*2);
		boolean isNewer = timeDelta > 0;

		// If it's been more than two minutes since the current location, use the new location
		if (isSignificantlyNewer) {
		    return true;
		// If the new location is more than two minutes older, it must be worse
		} else if (isSignificantlyOlder) {
		    return false;
		}

		// Check whether the new location fix is more or less accurate
		int accuracyDelta = (int)(newLocation.getAccuracy() - currentBestLocation.getAccuracy());
		boolean isLessAccurate = accuracyDelta > 0;
		boolean isMoreAccurate = accuracyDelta < 0;
		boolean isSignificantlyLessAccurate = accuracyDelta > 200;

		// Check if the old and new location are from the same provider
		boolean isFromSameProvider = equalProviders(newLocation.getProvider(), currentBestLocation.getProvider());

		// Determine location quality using a combination of timeliness and accuracy
		if (isMoreAccurate) {
		    return true;
		}
		if (isNewer && !isLessAccurate) {
		    return true;
		}
		if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
		    return true;
		}
		return false;
	}

	/** Checks whether two providers are the same */
	private static boolean equalProviders(String provider1, String provider2)
	{
	    // Null-safe: two null providers count as equal.
	    if (provider1 == null)
	    	return provider2 == null;
	    
	    return provider1.equals(provider2);
	}

}
