/*
 * Runs a live wallpaper whose engine hosts a GLSurfaceView that draws onto the wallpaper surface,
 * and keeps a weather forecast current from the device location. GLEngine.onCreate creates the
 * surface view, which sets the shared context field. It then loads preferences from the
 * "3DMagicWeather" store into static Scene fields and connects the Google API client. onConnected
 * checks the location settings, and on success requestLocationUpdates registers the engine as
 * location listener; each onLocationChanged may start a JSONWeatherTask whose onForecastLoaded
 * publishes the forecast to Scene, saves it and posts a notification. Visibility changes resume or
 * pause rendering and location updates, and subclasses react through the protected onVisible,
 * onHidden, onTouch, onOffsetChanged and onEngineDestroyed hooks.
 */
package com.altator.opengl2project;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.service.wallpaper.WallpaperService;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.places.Places;

/**
 * Abstract wallpaper service that provides a base to build a user-configured
 * wallpaper service. Supports touch inputs, OpenGL, offset changes and weather
 * location updates.
 */
public abstract class GLWallpaperService extends WallpaperService
{

	/**
	 * Acts as its own listener for API client connection, the settings-check result, location
	 * updates and forecast completion, so all of those callbacks arrive on this one object.
	 */
	public class GLEngine extends Engine implements
			GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, ResultCallback,
			LocationListener, AsyncTaskCompleteListener<WeatherForecast>
	{

		/**
		 * Built once by connectApiClient and reused for every reconnect; onDestroy and
		 * onVisibilityChanged use it without a null check, relying on onCreate having run.
		 */
		private GoogleApiClient		apiClient;
		protected LocationSettingsRequest locationSettingsRequest;
		/**
		 * Set by setRenderer; until then onVisibilityChanged ignores visibility, because the
		 * GLSurfaceView has no render thread to pause or resume.
		 */
		private boolean				rendererSet;
		private WallpaperGLSurfaceView		surfaceView;
		/**
		 * Assigned by WallpaperGLSurfaceView's constructor to the service, so it is null until
		 * onCreate has built the surface view.
		 */
		public Context						context;
		/**
		 * Never changes, so each new forecast notification replaces the previous one instead of
		 * stacking.
		 */
		private int					notificationId				= 0;
		private boolean				useNetworkLocation;
		private ScreenReceiver		screenReceiver;

		// LocationRequests.
		private final LocationRequest	balancedPowerRequest			= LocationRequest
																			.create()
																			.setPriority(
																					LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
																			.setFastestInterval(
																					45 * 60 * 1000)
																			.setInterval(
																					45 * 60 * 1000);
		/**
		 * Same 2,700,000 ms interval (45 × 60 × 1000) as balancedPowerRequest, but with
		 * high-accuracy priority and no fastest interval.
		 */
		private final LocationRequest	highAccuracyRequest			= LocationRequest
																			.create()
																			.setPriority(
																					LocationRequest.PRIORITY_HIGH_ACCURACY)
																			.setInterval(
																					45 * 60 * 1000);


		/**
		 * Takes a Celsius value and returns it in the saved unit, truncated toward zero: 20.6
		 * gives 20 in Celsius, and in Fahrenheit (int)(20.6 × 1.8) + 32 = 37 + 32 = 69. Celsius is
		 * used when no unit is saved.
		 */
		private int convertTemperature(float t)
		{
			SharedPreferences pref = GLWallpaperService.this.getSharedPreferences(
					"3DMagicWeather",
					Context.MODE_PRIVATE);
			if (pref.getBoolean("temp_unit_celsius", true))
				return (int) t;
			else
				return (int) (t * 1.8f) + 32;
		}

		/**
		 * Only SUCCESS requests location updates, and only while the client is still connected.
		 * The other codes are just logged, though onVisibilityChanged can still request updates
		 * later without repeating the check.
		 */
		public void handleLocationSettingsResult(LocationSettingsResult locationSettingsResult)
		{
			final Status status = locationSettingsResult.getStatus();
			switch (status.getStatusCode()) {
				case LocationSettingsStatusCodes.SUCCESS:
					Log.i("GLEngine", "All location settings are satisfied.");
					if (  apiClient.isConnected()  ) {
						requestLocationUpdates();
					}
					break;
				case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
					Log.i("GLEngine", "Location settings are not satisfied. " +
							"Show the user a dialog to" +
							"upgrade location settings ");
					break;
				case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
					Log.i("GLEngine", "Location settings are inadequate, and cannot be " +
							"fixed here. Dialog not created.");
					break;
			}
		}

		private void saveForecast(WeatherForecast forecast)
		{
			// Saves the current weather forecast.
			SharedPreferences pref = GLWallpaperService.this.getSharedPreferences(
					"3DMagicWeather",
					Context.MODE_PRIVATE);
			// Temperatures and wind are cast to int before putFloat, so 21.7 is stored as 21.0.
			// commit writes synchronously before the notification is built.
			pref.edit()
					.putInt("cloudiness", (int) forecast.cloudiness)
					.putString("weatherID", forecast.weatherId)
					.putString("location", forecast.location)
					.putString("country", forecast.country)
					.putFloat("temperature", (int) forecast.temperature)
					.putFloat("temperature_min", (int) forecast.temperatureMin)
					.putFloat("temperature_max", (int) forecast.temperatureMax)
					.putFloat("wind", (int) forecast.wind)
					.putString("weatherDescription", forecast.weatherDescription)
					.commit();
			// The notification is posted only when "pref_notifications" is false or missing; it is
			// ongoing and opens Settings when tapped.
			if (!pref.getBoolean("pref_notifications", false)) {
				NotificationManager notifyManager = (NotificationManager) getSystemService(
						Context.NOTIFICATION_SERVICE);
				Intent i = new Intent(context, Settings.class);
				PendingIntent intent = PendingIntent.getActivity(
						context,
						0,
						i,
						0);
				NotificationCompat.Builder builder = new NotificationCompat.Builder(
						context);
				// The second argument is the drawable level from getWeatherIconIndex, which picks
				// the variant of notification_icon for the weather state.
				builder.setSmallIcon(R.drawable.notification_icon, getWeatherIconIndex(forecast));
				builder.setLargeIcon(getWeatherIcon(forecast));
				builder.setContentTitle("" + convertTemperature(
						forecast.temperature) + getTemperatureUnit() +
						"  " + forecast.weatherDescription);
				// Only when Scene.variant is 2 does the notification also show the min/max range,
				// e.g. "12°C/19°C"; otherwise it shows just the location and country.
				if (  Scene.variant == 2  ) {
					builder.setContentText(forecast.location + ", " + forecast.country);
					builder.setContentInfo("" + convertTemperature(
							forecast.temperatureMin) + getTemperatureUnit() + "/" + convertTemperature(
							forecast.temperatureMax) + getTemperatureUnit());
				}
				else {
					builder.setContentText(forecast.location + ", " + forecast.country);
				}
				builder.setWhen(System.currentTimeMillis());
				builder.setOngoing(true);
				builder.setContentIntent(intent);
				notifyManager.notify(notificationId, builder.build());
			}
		}

		/**
		 * Maps the state from Scene.lookupWeatherState to a drawable level, with several states
		 * sharing one: all three rain intensities give 2. Any state without its own case, UNKNOWN
		 * included, falls to the default and gives 4, like CLEAR_SKY.
		 */
		private int getWeatherIconIndex(WeatherForecast currentForecast)
		{
			WeatherState state = Scene.lookupWeatherState(currentForecast);
			switch (state) {
				default:
				case CLEAR_SKY:
					return 4;
				case FEW_CLOUDS:
					return 0;
				case MEDIUM_RAIN:
				case LIGHT_RAIN:
				case HEAVY_RAIN:
					return 2;
				case OVERCAST_CLOUDS:
					return 1;
				case SCATTERED_CLOUDS:
					return 0;
				case BROKEN_CLOUDS:
					return 1;
				case THUNDERSTORM:
					return 5;
				case FOG:
					return 6;
				case SNOW:
					return 3;
			}
		}

		/**
		 * Builds the client on first use with the location and places APIs; later calls only
		 * reconnect. The outcome arrives asynchronously in onConnected or onConnectionFailed.
		 */
		private void connectApiClient()
		{
			/*
			 * Create a new location client, using the enclosing class to handle
			 * callbacks.
			 */
			if (apiClient == null)
				apiClient = new GoogleApiClient.Builder(
						context).addConnectionCallbacks(
						this).addOnConnectionFailedListener(this)
						.addApi(LocationServices.API)
						.addApi(  Places.GEO_DATA_API  )
						.build();
			apiClient.connect();
		}

		/**
		 * Decodes a new bitmap on every call. Unlike getWeatherIconIndex, UNKNOWN has its own
		 * case, using the same image as FEW_CLOUDS and SCATTERED_CLOUDS.
		 */
		Bitmap getWeatherIcon(WeatherForecast forecast)
		{
			// Returns a bitmap reflecting the passed weatherForecast.
			WeatherState state = Scene.lookupWeatherState(forecast);
			switch (state) {
				default:
				case CLEAR_SKY:
					return BitmapFactory.decodeResource(
							context.getResources(),
							R.drawable.w_icon_sunny);
				case FEW_CLOUDS:
					return BitmapFactory.decodeResource(
							context.getResources(),
							R.drawable.w_icon_1);
				case MEDIUM_RAIN:
				case LIGHT_RAIN:
				case HEAVY_RAIN:
					return BitmapFactory.decodeResource(
							context.getResources(),
							R.drawable.w_icon_drizzle);
				case OVERCAST_CLOUDS:
					return BitmapFactory.decodeResource(
							context.getResources(),
							R.drawable.w_icon_cloudy);
				case SCATTERED_CLOUDS:
					return BitmapFactory.decodeResource(
							context.getResources(),
							R.drawable.w_icon_1);
				case BROKEN_CLOUDS:
					return BitmapFactory.decodeResource(
							context.getResources(),
							R.drawable.w_icon_cloudy);

				case THUNDERSTORM:
					return BitmapFactory.decodeResource(
							context.getResources(),
							R.drawable.w_icon_thunderstorm);
				case FOG:
					return BitmapFactory.decodeResource(
							context.getResources(),
							R.drawable.w_icon_fog);
				case SNOW:
					return BitmapFactory.decodeResource(
							context.getResources(),
							R.drawable.w_icon_snow);
				case UNKNOWN:
					return BitmapFactory.decodeResource(
							context.getResources(),
							R.drawable.w_icon_1);
			}

		}

		/**
		 * Reads the same preference as convertTemperature, so the number and the unit shown always
		 * agree.
		 */
		private String getTemperatureUnit()
		{
			SharedPreferences pref = GLWallpaperService.this.getSharedPreferences(
					"3DMagicWeather",
					Context.MODE_PRIVATE);
			if (pref.getBoolean("temp_unit_celsius", true))
				return "°C";
			else
				return "℉";
		}

		protected void onEngineDestroyed()
		{
			// Subclasses may override this method to release
			// engine-created resources.
		}

		protected void onOffsetChanged(float offsetX, float offsetY, float offsetXStep,
				float offsetYStep, int pixelOffsetX, int pixelOffsetY)
		{
			// Override to handle screen swiping.
		}



		protected void onVisible()
		{
			// Subclasses may override this method to perform actions when the
			// wallpaper becomes visible on-screen.
		}

		protected void onHidden()
		{
			// Subclasses may override this method to perform actions when the
			// wallpaper becomes invisible to the user.
		}

		/**
		 * Needs a connected apiClient, and its callers check isConnected first. If neither fine
		 * nor coarse location permission is granted, nothing is requested and MainActivity is
		 * started instead.
		 */
		public void requestLocationUpdates()
		{


			if (ActivityCompat.checkSelfPermission(
					context,
					Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
					|| ActivityCompat.checkSelfPermission(
					context,
					Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

				// Balanced power priority, with at most one update per 45 minutes.
				LocationServices.FusedLocationApi.requestLocationUpdates(
						apiClient,
						balancedPowerRequest,
						this);
			}

			else {
				Intent intent = new Intent(context, MainActivity.class);
				// The context is a service, so the activity needs its own task.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
		}

		/**
		 * GLSurfaceView accepts the client version only before setRenderer, so subclasses must
		 * call this first, as OpenGLES2Engine does.
		 */
		protected void setGlVersion(int version)
		{
			surfaceView.setEGLContextClientVersion(version);
		}

		protected void setPreserveContextOnPause(boolean preserve)
		{
			surfaceView.setPreserveEGLContextOnPause(preserve);
		}

		/**
		 * Starts the GLSurfaceView render thread, which can happen only once per surface view;
		 * after this, visibility changes drive onResume and onPause.
		 */
		protected void setRenderer(GLSurfaceView.Renderer renderer)
		{
			surfaceView.setRenderer(renderer);
			rendererSet = true;
		}

		/**
		 * Stop receiving location updates. Called if the wallpaper become
		 * hidden.
		 */
		protected void stopLocationUpdates()
		{
			// Needs a connected client; onVisibilityChanged checks isConnected before calling
			// this.
			LocationServices.FusedLocationApi.removeLocationUpdates(
					apiClient,
					this).setResultCallback(
					new ResultCallback()
					{
						@Override
						public void onResult(Result result)
						{
							// The result is ignored.
						}
					});
		}

		/**
		 * The settings check covers only balancedPowerRequest.
		 */
		protected void buildLocationSettingsRequest()
		{
			LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
			builder.addLocationRequest(balancedPowerRequest);
			locationSettingsRequest = builder.build();
		}

		/**
		 * Depends on buildLocationSettingsRequest having run and the client being connected, which
		 * onConnected ensures by calling both in order. The result comes back through onResult.
		 */
		public void checkLocationSettings()
		{
			PendingResult<LocationSettingsResult> result =
					LocationServices.SettingsApi.checkLocationSettings(
							apiClient,
							locationSettingsRequest);
			result.setResultCallback(this);
		}

		protected void onTouch(MotionEvent motionEvent)
		{
			// Override for touch handing.
		}

		/**
		 * Runs on every successful connect, including reconnects started by onVisibilityChanged,
		 * so the settings request is rebuilt and checked again each time.
		 */
		@Override
		public void onConnected(Bundle connectionHint)
		{
			buildLocationSettingsRequest();
			checkLocationSettings();

		}

		// Callback method to receive the weather forecast once the
		// JSONWeatherTask has been completed.
		public void onForecastLoaded(WeatherForecast forecast)
		{
			// A forecast with a null or empty description is dropped, so Scene.forecast and the
			// saved values keep the previous forecast.
			if (forecast.weatherDescription != null && !forecast.weatherDescription.isEmpty()) {
				Scene.forecast = forecast;
				saveForecast(forecast);
			}
		}

		@Override
		public void onConnectionFailed(ConnectionResult result)
		{
			Log.d("XXX", "Connection Failel");

		}

		@Override
		public void onConnectionSuspended(int cause)
		{
			Log.d("XXX", "Connection suspended");

		}

		@Override
		public void onCreate(SurfaceHolder surfaceHolder)
		{
			super.onCreate(surfaceHolder);
			// Must come first: the surface view's constructor assigns context, which the unit
			// detection, the API client builder and the notification code all use.
			surfaceView = new WallpaperGLSurfaceView(GLWallpaperService.this);
			SharedPreferences pref = GLWallpaperService.this.getSharedPreferences(
					"3DMagicWeather",
					Context.MODE_PRIVATE);
			// Runs only when no unit has been saved. A device locale country of "US", in any case,
			// selects Fahrenheit; every other country selects Celsius.
			if (!pref.contains("temp_unit_celsius") && context != null) {
				String countryCode;
				if (Build.VERSION.SDK_INT >= 24) {
					countryCode = context.getResources().getConfiguration().getLocales().get(
							0).getCountry();
				}
				else {
					countryCode = context.getResources().getConfiguration().locale.getCountry();
				}
				boolean usesImperialSystem = countryCode.equalsIgnoreCase("us");
				if (  usesImperialSystem  ) {
					pref.edit()
							.putBoolean(
									"temp_unit_celsius",
									false)
							.apply();
				}
				else {
					pref.edit()
							.putBoolean(
									"temp_unit_celsius",
									true)
							.apply();
				}
			}

			// Update scene preferences.
			Scene.frameIntervalMs = Integer.parseInt(pref.getString(
					"list_fps",
					"25"));
			// These values go into static Scene fields shared by every Scene. The string
			// preferences parsed above and below throw NumberFormatException if they hold
			// non-numeric text.
			Scene.useFixedWeather = pref.getBoolean(
					"pref_user_weather",
					false);

			Scene.useManualTime = pref.getBoolean(
					"pref_override_sunrise",
					false);
			Scene.weatherName = pref.getString(
					"list_weather_states",
					"CLEAR_SKY");
			Scene.fixedTimeOfDay = Float.parseFloat(pref.getString(
					"list_day_states",
					"0.5"));
			// Register a receiver for screen and unlock events.
			IntentFilter intentFilter = new IntentFilter(
					"com.teslacoilsw.widgetlocker.intent.UNLOCKED");
			intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
			intentFilter.addAction(Intent.ACTION_SCREEN_ON);
			intentFilter.addAction(Intent.ACTION_USER_PRESENT);
			// The receiver is registered on the service, so onDestroy must unregister it or it
			// outlives the engine.
			screenReceiver = new ScreenReceiver(this);
			registerReceiver(
					screenReceiver,
					intentFilter);
			// The connection completes asynchronously; location updates start from onConnected,
			// not here.
			connectApiClient();

		}

		@Override
		public void onDestroy()
		{
			super.onDestroy();
			if (screenReceiver != null)
				unregisterReceiver(screenReceiver);
			apiClient.disconnect();
			// Calls GLSurfaceView's onDetachedFromWindow to stop its render thread before
			// subclasses release their resources in onEngineDestroyed.
			surfaceView.detachFromWindow();
			onEngineDestroyed();
		}

		@Override
		public void onLocationChanged(Location location)
		{
			// Coordinates are kept as strings, both in preferences and as arguments to the weather
			// task.
			String lat = String.valueOf(location.getLatitude());
			String lon = String.valueOf(location.getLongitude());
			SharedPreferences pref = GLWallpaperService.this.getSharedPreferences(
					"3DMagicWeather",
					Context.MODE_PRIVATE);
			String customLocation = pref.getString(
					"pref_edit_location",
					"London, UK");
			pref.edit()
					.putString("lat", lat)
					.putString("lon", lon)
					.apply();
			// A missing timestamp defaults to 0, so the first fix always triggers a fetch.
			long lastCall = pref.getLong(
					"key_las_network_call",
					0);

			// Fetches at most once per 2,700,000 ms: a fix 30 minutes after the last call is
			// skipped, while one 46 minutes after starts a task. Nothing is fetched while
			// Scene.useFixedWeather is set.
			if (  !Scene.useFixedWeather  &&  System.currentTimeMillis() - lastCall > 45 * 60 * 1000) {
				useNetworkLocation = pref.getBoolean(
						"pref_use_network_location",
						true);
				JSONWeatherTask task = new JSONWeatherTask(
						GLEngine.this);
				String apiKey = pref.getString("URL_ID", "");
				// The task gets three arguments (lat, lon, key) for device location, or two (place
				// name, key) for the typed location, which defaults to "London, UK".
				if (useNetworkLocation)
					task.execute(new String[] {
							lat,
							lon, apiKey});
				else
					task.execute(new String[] {
							customLocation, apiKey});
				// The timestamp is written when the task starts, not when it finishes, so a failed
				// fetch still waits out the full interval.
				pref.edit()
						.putLong(
								"key_las_network_call",
								System.currentTimeMillis())
						.apply();
			}

		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset,
				float xOffsetStep, float yOffsetStep,
				int xPixelOffset, int yPixelOffset)
		{
			// Forwards to the singular-named onOffsetChanged hook for subclasses.
			super.onOffsetsChanged(
					xOffset,
					yOffset,
					xOffsetStep,
					yOffsetStep,
					xPixelOffset,
					yPixelOffset);
			onOffsetChanged(
					xOffset,
					yOffset,
					xOffsetStep,
					yOffsetStep,
					xPixelOffset,
					yPixelOffset);
		}

		/*
		 * Handles the result of the location settings check.
		 */
		@Override
		public void onResult(Result result)
		{
			// The cast holds because this engine is passed as the callback only in
			// checkLocationSettings; stopLocationUpdates uses its own anonymous callback.
			handleLocationSettingsResult(  (LocationSettingsResult)  result  );
		}

		@Override
		public void onTouchEvent(MotionEvent motionEvent)
		{
			super.onTouchEvent(motionEvent);
			// The surface view gets the event before the onTouch hook does.
			surfaceView.onTouchEvent(motionEvent);
			onTouch(motionEvent);
		}

		@Override
		public void onVisibilityChanged(boolean visible)
		{
			super.onVisibilityChanged(visible);
			// Before setRenderer there is no render thread, so visibility changes are ignored
			// entirely, location updates included.
			if (rendererSet) {
				if (visible) {
					surfaceView.onResume();
					onVisible();
					// If the client is disconnected, connecting leads through onConnected and the
					// settings check to requestLocationUpdates.
					if (apiClient.isConnected())
						requestLocationUpdates();
					else
						connectApiClient();
				}
				else {
					// Stopping updates while hidden means no location fixes, and so no forecast
					// fetches, arrive in the background.
					if ( apiClient.isConnected() ) stopLocationUpdates();
					surfaceView.onPause();
					onHidden();
				}

			}
		}

		/**
		 * Draws into the wallpaper's surface rather than a window of its own, because getHolder
		 * returns the engine's SurfaceHolder.
		 */
		class WallpaperGLSurfaceView extends GLSurfaceView
		{

			WallpaperGLSurfaceView(Context context)
			{
				super(context);
				GLEngine.this.context = context;
			}

			/**
			 * Exposes the protected onDetachedFromWindow so onDestroy can stop the render thread,
			 * since this view is never attached to a window.
			 */
			public void detachFromWindow()
			{
				super.onDetachedFromWindow();
			}

			@Override
			public SurfaceHolder getHolder()
			{

				return GLEngine.this.getSurfaceHolder();
			}

		}

	}

	/**
	 * Registered by GLEngine.onCreate for the screen-off, screen-on, user-present and lock-screen
	 * unlock actions, and holds the engine that registered it.
	 */
	public class ScreenReceiver extends BroadcastReceiver
	{
		GLEngine	engine;

		public ScreenReceiver(GLEngine engine)
		{
			this.engine = engine;
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The received events currently trigger no action.
			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
			}
			else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
			}
			else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
			}
			else if (intent.getAction().equals("com.teslacoilsw.widgetlocker.intent.UNLOCKED")) {
			}
		}

	}
}
