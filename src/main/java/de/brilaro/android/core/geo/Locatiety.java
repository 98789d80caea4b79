/*
 * Finds the device position, first from the last fixes cached by the system location providers and
 * otherwise by listening for a fresh fix. getLastBestLocation chooses between the cached GPS and
 * network fixes, under an optional age limit. getLocation runs on GCD and tries that first.
 * Failing that, it starts a LocationService, which registers listeners on the main looper and
 * polls every 200 ms while publishing progress. The service hands back the first fix, or on
 * timeout the newest cached fix, through a SettableFuture. The remaining methods check provider
 * availability and show simple dialogs.
 */
package de.brilaro.android.core.geo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ListenableProgressFuture;
import de.brilaro.core.concurrent.ProgressCallable;
import de.brilaro.core.concurrent.SettableFuture;
import de.brilaro.core.log.Log;

import java.util.Date;

public class Locatiety
{
	public static Location getLastBestLocation(Context context)
	{
		return getLastBestLocation(context, null);
	}

	/**
	 * maxAge is in milliseconds; null disables the age check.
	 */
	public static Location getLastBestLocation(Context context, Long maxAge)
	{
		return getLastBestLocation((LocationManager) context.getSystemService(Context.LOCATION_SERVICE), maxAge);
	}

	public static Location getLastBestLocation(LocationManager locMan, Long maxAge)
	{
		// Returns null, without reading any fix, when neither provider is enabled.
		if (!isLocationServiceAvailable(locMan))
		{
			return null;
		}

		Location locGPS = locMan.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		Location locNet = locMan.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

		long GPSLocationTime = 0;
		long now = new Date().getTime();
		if (locGPS != null)
		{
			// A GPS fix older than maxAge is treated as time 0, so it loses: with maxAge 60000 and
			// a GPS fix 90 s old, the network fix is returned instead.
			long obsoleteTime = locGPS.getTime();
			if (maxAge != null)
				if (now - obsoleteTime > maxAge)
					obsoleteTime = 0;
			GPSLocationTime = obsoleteTime;

		}

		if (locNet != null)
		{

			long obsoleteTime = locNet.getTime();
			if (maxAge != null)
				if (now - obsoleteTime > maxAge)
					locNet = null;

		}

		// GPS wins whenever it has a usable fix, no matter which fix is newer; otherwise the
		// network fix, which may be null, is returned.
		if (0 < GPSLocationTime)
		{

			Log.d(Locatiety.class, "###### To retrieve your position, we use GPS sensor!");
			return locGPS;
		}
		else
		{

			Log.d(Locatiety.class, "###### To retrieve your position, we use your network connection");
			return locNet;
		}

	}

	/**
	 * timeOfLastLoc serves as the maximum age in ms of a cached fix; waitForLocation bounds, in
	 * ms, how long to wait for a new one.
	 */
	public static ListenableProgressFuture<Float, Location> getLocation(final Context context, final long timeOfLastLoc,
			final long waitForLocation)
	{
		return GCD.submit("getLocation", new ProgressCallable<Float, Location>()
		{
			@Override
			public Location call() throws Exception
			{
				LocationManager locMan = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

				// check if last location is available and recent
				Location location = getLastBestLocation(locMan, timeOfLastLoc);

				if (location != null)
				{
					// location from last search
					return location;
				}
				else
				{
					/**
					 * ----------lastKnownLocation is NULL or old this is the reason we search a new/actual location here!
					 * ---------
					 */

					/**
					 * ------------Implementation using a Future-Listener stuff------------------------
					 */
					final SettableFuture<Location> lock = SettableFuture.create();
					// LocationService publishes progress to this callable and stops waiting when
					// it is cancelled or interrupted.
					LocationService locationService = new LocationService();
					final boolean isAvailable = locationService.getLocation(context, new LocationService.LocationResult()
					{
						@Override
						public void gotLocation(Location location)
						{
							lock.set(location);
						}
					}, waitForLocation, this); // -- waitForLocation ms.

					// When a provider is enabled, lock.get blocks until a fix, or a null from the
					// timeout path, has been set; when none is enabled, null is returned without
					// waiting.
					if (isAvailable)
					{
						try
						{
							return lock.get();
						}
						catch (Exception e)
						{
							// Any failure of the wait is rethrown unchecked out of call.
							throw new RuntimeException(e);
						}
					}
					else
						return null;
				}
			}
		});
	}

	/**
	 * Are GPS or network location providers available on this device
	 * 
	 */
	public static final boolean isLocationServiceAvailable(Context context)
	{
		return isLocationServiceAvailable((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
	}

	private static final boolean isLocationServiceAvailable(LocationManager locMan)
	{

		// Each provider is checked separately, and a check that throws counts as disabled, so one
		// failing provider doesn't hide the other.
		boolean gps_enabled = false;
		boolean network_enabled = false;
		try
		{
			gps_enabled = locMan.isProviderEnabled(LocationManager.GPS_PROVIDER);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		try
		{
			network_enabled = locMan.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return (gps_enabled || network_enabled);
	}

	public static final void showDlgAskForLocationService(final Context context)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage("GPS network is not enabled");
		builder.setPositiveButton("Open location settings", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Opens the system location settings screen; the Cancel button only closes the
				// dialog.
				Intent myIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				context.startActivity(myIntent);
			}
		});

		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
			};
		});
		builder.show();
	}

	public static final void showLocation(final Context context)
	{

		LocationManager locMan = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		Location locationGPS = locMan.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		Location locationNet = locMan.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

		// The message stays empty when neither provider has a cached fix; coordinates are
		// formatted as degrees, minutes and seconds.
		String location = "";
		if (locationGPS != null)
		{
			location += "\n locationGPS - Latitude: " + Location.convert(locationGPS.getLatitude(), Location.FORMAT_SECONDS);
			location += "\n locationGPS - Longitude: " + Location.convert(locationGPS.getLongitude(), Location.FORMAT_SECONDS);
		}
		if (locationNet != null)
		{
			location += "\n\n locationNet - Latitude: " + Location.convert(locationNet.getLatitude(), Location.FORMAT_SECONDS);
			location += "\n locationNet - Longitude: " + Location.convert(locationNet.getLongitude(), Location.FORMAT_SECONDS);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(location);
		builder.setNegativeButton("Close", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
			};
		});
		builder.show();
	}

	/**
	 * A new instance is made per getLocation call. Its fields hold that request's state, shared
	 * between the polling worker thread and the listener callbacks on the main thread.
	 */
	private static class LocationService
	{
		private LocationManager mLm;
		private LocationResult mLocationResult;
		private boolean mEnabledGPS = false;
		private boolean mEnabledNetwork = false;
		/**
		 * Set by whichever listener gets a fix first; the polling loop watches it so it can return
		 * early.
		 */
		private boolean mDone = false;

		public static abstract class LocationResult
		{
			public abstract void gotLocation(Location location);
		}

		/**
		 * 
		 * @return true, if one of the systems (gps, net) is available, otherwise false
		 */
		public boolean getLocation(Context context, LocationResult result, long waitForLocationMS,
				ProgressCallable<Float, ?> callable)
		{
			// I use LocationResult callback class to pass location value
			// to user code.
			mLocationResult = result;
			if (mLm == null)
				mLm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

			// exceptions will be thrown if provider is not permitted.
			try
			{
				mEnabledGPS = mLm.isProviderEnabled(LocationManager.GPS_PROVIDER);
			}
			catch (Exception ex)
			{
			}
			try
			{
				mEnabledNetwork = mLm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			}
			catch (Exception ex)
			{
			}
			// Progress starts at 0 before the provider check, so callers see it even when nothing
			// is enabled.
			callable.publishProgress(0f);
			// don't start listeners if no provider is enabled
			if (!mEnabledGPS && !mEnabledNetwork)
				return false;

			// Registration is posted to the main looper because requestLocationUpdates delivers
			// callbacks on the calling thread's looper, and the worker thread may have none.
			final Handler loopHandler = new Handler(Looper.getMainLooper());

			loopHandler.post(new Runnable()
			{
				@Override
				public void run()
				{

					if (mEnabledGPS) // require GPS_PROVIDER
						mLm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListenerGps);
					if (mEnabledNetwork) // require NETWORK_PROVIDER
						mLm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListenerNetwork);
				}
			});

			// Polls every 200 ms: with waitForLocationMS 1000, progress goes 0.2, 0.4 … 1.0 and
			// the loop ends after the fifth sleep; with 0, the first step already reports 1.0 and
			// ends.
			final long step = 200;
			long cumstep = 0;
			while (!callable.isCancelled() && !callable.isInterrupted())
			{
				if (mDone)
				{
					// everythign is fine
					return true;
				}
				try
				{
					Thread.sleep(step);
					cumstep += step;
					callable.publishProgress(Math.min((float) cumstep / (float) waitForLocationMS, 1f));
					if (cumstep >= waitForLocationMS)
					{
						break;
					}
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
					break;
				}
			}
			// Reached on timeout, cancellation or interruption: removes the listeners and delivers
			// the best cached fix, and true is still returned.
			GetLastLocation();
			return true;
		}

		private LocationListener locationListenerGps = new LocationListener()
		{
			public void onLocationChanged(Location location)
			{
				// The first listener to fire delivers its fix and unregisters both listeners,
				// stopping further updates.
				mDone = true;
				mLocationResult.gotLocation(location);
				mLm.removeUpdates(this);
				mLm.removeUpdates(locationListenerNetwork);
			}

			public void onProviderDisabled(String provider)
			{
			}

			public void onProviderEnabled(String provider)
			{
			}

			public void onStatusChanged(String provider, int status, Bundle extras)
			{
			}
		};

		private LocationListener locationListenerNetwork = new LocationListener()
		{
			public void onLocationChanged(Location location)
			{
				mDone = true;
				mLocationResult.gotLocation(location);
				mLm.removeUpdates(this);
				mLm.removeUpdates(locationListenerGps);
			}

			public void onProviderDisabled(String provider)
			{
			}

			public void onProviderEnabled(String provider)
			{
			}

			public void onStatusChanged(String provider, int status, Bundle extras)
			{
			}
		};

		/**
		 * Picks the newer of the cached GPS and network fixes from the enabled providers, else
		 * whichever one exists, else delivers null, so the waiting future gets a value in every
		 * case.
		 */
		private void GetLastLocation()
		{
			// removing Listeners after using!
			mLm.removeUpdates(locationListenerGps);
			mLm.removeUpdates(locationListenerNetwork);

			Location net_loc = null, gps_loc = null;
			if (mEnabledGPS)
				gps_loc = mLm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (mEnabledNetwork)
				net_loc = mLm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

			// if there are both values use the latest one
			if (gps_loc != null && net_loc != null)
			{
				// Equal times go to the network fix.
				if (gps_loc.getTime() > net_loc.getTime())
					mLocationResult.gotLocation(gps_loc);
				else
					mLocationResult.gotLocation(net_loc);
				return;
			}

			if (gps_loc != null)
			{
				mLocationResult.gotLocation(gps_loc);
				return;
			}
			if (net_loc != null)
			{
				mLocationResult.gotLocation(net_loc);
				return;
			}
			mLocationResult.gotLocation(null);
		}
	}
}
