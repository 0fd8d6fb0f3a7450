/*
 * Runs the live wallpaper engine in Robolectric as the wallpaper picker would, then checks its
 * location handling, weather download, notification, sensors and sounds. Location reaches the
 * engine through the shadow LocationManager, which the location-services classes forward to, so
 * the tests enable the network provider and grant fine location. Each test has its own local
 * weather server answering with London weather, and setup resets the static Scene fields that
 * other tests change.
 */
package com.altator.opengl2project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ConfigurationInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/**
 * Jobs 3 and 6: the live wallpaper as its host runs it, and the weather it fetches by location.
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperServiceTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The preferences file that the engine and the screens share.
	 */
	private final SharedPreferences pref = app.getSharedPreferences("3DMagicWeather", Context.MODE_PRIVATE);
	private final ShadowLocationManager locations =
			shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
	private final ShadowSensorManager sensors =
			shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
	private TestSupport server;

	@Before
	public void setUp() throws Exception
	{
		server = new TestSupport();
		server.body = TestSupport.weatherJson(501, "moderate rain", 75, 12.4, "London", "GB");
		// Scene's fields are static and set by other tests, so they are reset here.
		Scene.frameIntervalMs = 0;
		Scene.useFixedWeather = false;
		// The location settings check reports RESOLUTION_REQUIRED for a disabled provider, so the
		// network provider is enabled.
		locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// Gives the engine an accelerometer to listen to.
		sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		ConfigurationInfo es2 = new ConfigurationInfo();
		// The major version sits in the upper 16 bits, so 0x20000 reports OpenGL ES 2.0.
		es2.reqGlEsVersion = 0x20000;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(es2);
	}

	@After
	public void tearDown()
	{
		server.close();
	}

	/** As the wallpaper picker starts it: the service, its engine, then the engine shown. */
	private WallpaperService.Engine showWallpaper()
	{
		WallpaperService.Engine engine = Robolectric.setupService(MyWallpaperService.class).onCreateEngine();
		// The host creates the engine, then hands it its surface and shows it, in that order.
		engine.onCreate(engine.getSurfaceHolder());
		engine.onVisibilityChanged(true);
		// Idling delivers the onConnected callback that the location client posts on connect.
		shadowOf(Looper.getMainLooper()).idle();
		return engine;
	}

	private static Location location(double lat, double lon)
	{
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		return location;
	}

	private Notification[] notifications()
	{
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications().toArray(new Notification[0]);
	}

	@Test
	public void visibleWallpaperFetchesWeatherForItsLocationAndHiddenStops() throws Exception
	{
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		WallpaperService.Engine engine = showWallpaper();
		// The scene is reached through the concrete engine class.
		Scene scene = ((OpenGLES2WallpaperService.OpenGLES2Engine) engine).scene;
		// Being shown registered the accelerometer listener.
		assertFalse(sensors.getListeners().isEmpty());

		locations.simulateLocation(location(51.5, -0.12));
		// The fix goes through the forwarder registered for the engine; the download runs in the
		// background, so the test waits for its notification.
		TestSupport.idleUntil(() -> notifications().length == 1);

		// A network fix is sent as coordinates.
		assertEquals("lat=51.5&lon=-0.12&appid=&units=metric", server.queries.get(0));
		assertEquals("London", pref.getString("location", null));
		assertEquals("501", pref.getString("weatherID", null));
		// The first run chose the unit from the device's country, the US here.
		assertEquals("54℉  moderate rain", notifications()[0].extras.getString(Notification.EXTRA_TITLE));
		assertEquals("London, GB", notifications()[0].extras.getString(Notification.EXTRA_TEXT));
		assertEquals("London", Scene.forecast.location);

		engine.onOffsetsChanged(0.5f, 0, 0.25f, 0, 540, 0);
		// For these offsets, with an x step of 0.25, the scene's camera offset ends at 0.25.
		assertEquals(0.25f, TestSupport.<Float>field(scene, "cameraOffset"), 1e-6f);

		engine.onVisibilityChanged(false);
		shadowOf(Looper.getMainLooper()).idle();
		// Hiding removes the location forwarder and the sensor listener.
		assertTrue(locations.getLocationUpdateListeners().isEmpty());
		assertTrue(sensors.getListeners().isEmpty());
		engine.onDestroy();
		// Destroy releases the scene's sound players.
		MediaPlayer[] sounds = TestSupport.field(scene, "sounds");
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(sounds[0]).getState());
		// The seventh player is released as well.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(sounds[6]).getState());
	}

	@Test
	public void withoutLocationPermissionTheMainScreenOpens()
	{
		// Without the location permission, showing the wallpaper opens the main screen, which
		// requests it, as ScreensTest checks.
		showWallpaper();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		// An activity started from a service needs FLAG_ACTIVITY_NEW_TASK.
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void fetchesAtMostEvery45MinutesByCityOrNotAtAllForFixedWeather() throws Exception
	{
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// Network location is off and a city is typed, so the fetch uses the city even though a
		// fix arrives.
		pref.edit().putBoolean("pref_use_network_location", false).putString("pref_edit_location", "Paris, FR").commit();
		GLWallpaperService.GLEngine engine = (GLWallpaperService.GLEngine) showWallpaper();

		// The engine is the location listener, so the fix is handed to it directly.
		engine.onLocationChanged(location(48.85, 2.35));
		TestSupport.idleUntil(() -> notifications().length == 1);
		assertEquals("q=Paris,+FR&appid=&units=metric", server.queries.get(0));

		// Within 45 minutes a new location is stored, but no download starts.
		long lastCall = pref.getLong("key_las_network_call", 0);
		engine.onLocationChanged(location(48.9, 2.4));
		assertEquals("48.9", pref.getString("lat", null));
		assertEquals(lastCall, pref.getLong("key_las_network_call", 0));

		// After 45 minutes the user's fixed weather still keeps it from downloading.
		lastCall -= 46 * 60 * 1000;
		pref.edit().putLong("key_las_network_call", lastCall).putBoolean("pref_user_weather", true).commit();
		// The engine is shown anew with these preferences in place.
		engine = (GLWallpaperService.GLEngine) showWallpaper();
		engine.onLocationChanged(location(48.95, 2.45));
		// The timestamp is unchanged, so no download started.
		assertEquals(lastCall, pref.getLong("key_las_network_call", 0));
	}
}
