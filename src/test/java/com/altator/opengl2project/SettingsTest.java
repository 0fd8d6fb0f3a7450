/*
 * Exercises the settings screen in Robolectric against a local weather server from TestSupport. It
 * reaches the preferences through findPreference and checks what lands in shared preferences, in
 * the static Scene fields and in the notification manager. Each test gets a fresh server and a
 * freshly built screen, and the server's status and body are set before the preference change that
 * triggers a download. Scene's fields are static and outlive a test, so setup resets
 * useFixedWeather and one test clears forecast.
 */
package com.altator.opengl2project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Job 8: the settings screen, tried behind its licence dialog as its users meet it.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Shadow of the notification service, read to see whether the weather notification was posted
	 * or taken down.
	 */
	private final ShadowNotificationManager notifications =
			shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	private TestSupport server;
	private Settings settings;

	@Before
	public void openSettings() throws Exception
	{
		server = new TestSupport();
		// Scene's fields are static, so fixed weather left on by an earlier test is turned off
		// first.
		Scene.useFixedWeather = false;
		settings = Robolectric.buildActivity(Settings.class).setup().get();
		// Idling lets the screen show its licence dialog, which licenceIsRefusedAndExitCloses then
		// reads.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@After
	public void stopServer()
	{
		server.close();
	}

	/**
	 * The server's reply is set before the city, because setting the text starts the download at
	 * once. The method returns only after the progress dialog is gone, which needs the background
	 * request and its result handling to finish.
	 */
	private void typeCity(String city, int status, String body) throws InterruptedException
	{
		server.status = status;
		server.body = body;
		((EditTextPreference) settings.findPreference("pref_edit_location")).setText(city);
		// The download shows its progress dialog until the result is handled.
		Dialog progress = ShadowDialog.getLatestDialog();
		TestSupport.idleUntil(() -> !progress.isShowing());
	}

	private String notificationTitle()
	{
		// Title of the notification posted with id 0, where the temperature and description
		// appear.
		return notifications.getNotification(0).extras.getString(Notification.EXTRA_TITLE);
	}

	@Test
	public void licenceIsRefusedAndExitCloses()
	{
		// The licence dialog is the support library's AlertDialog, so its title is read through
		// the appcompat alertTitle view.
		android.support.v7.app.AlertDialog licence = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(licence.isShowing());
		assertEquals("LICENSE CHECK FAILED",
				((TextView) licence.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
		licence.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(settings.isFinishing());
	}

	@Test
	public void typedCityShowsItsWeatherAndPostsTheNotification() throws Exception
	{
		typeCity("Paris, FR", 200, TestSupport.weatherJson(300, "light drizzle", 40, 12.4, "Paris", "FR"));

		// The typed city is sent URL-encoded, with the space as +, and with metric units.
		assertEquals("q=Paris,+FR&appid=&units=metric", server.queries.get(0));
		assertEquals("Paris, FR", settings.findPreference("pref_location").getTitle().toString());
		// 12.4 °C shows as 12 and the wind of 4.6 as 4; the cloud cover comes through as 40.
		assertEquals("12°C  light drizzle\nwind: 4m/s\ncloud cover: 40%",
				settings.findPreference("pref_location").getSummary().toString());
		// Typing a city turns network location off.
		assertFalse(((CheckBoxPreference) settings.findPreference("pref_use_network_location")).isChecked());
		assertEquals("12°C  light drizzle", notificationTitle());
	}

	@Test
	public void unknownCityShowsTheServicesMessage() throws Exception
	{
		typeCity("Atlantis", 404, "{\"cod\":\"404\",\"message\":\"city not found\"}");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// On a 404 the title is the screen's own, while the message is the service's message
		// field.
		assertEquals("City not found", shadowOf(dialog).getTitle().toString());
		assertEquals("city not found", shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void failedDownloadShowsConnectionError() throws Exception
	{
		typeCity("Paris", 500, "<html>Internal error</html>");
		// A 500 with a body that isn't JSON is reported as a connection error, not as a missing
		// city.
		assertEquals("Connection Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void networkLocationIsStoredAgainAfterTheScreenReturns()
	{
		ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		Location place = new Location(LocationManager.NETWORK_PROVIDER);
		locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, place);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// Pausing and resuming a second screen checks that location updates are registered again
		// on resume.
		Robolectric.buildActivity(Settings.class).setup().pause().resume();

		place.setLatitude(48.85);
		// simulateLocation reaches the listener registered on resume; idling runs the work it
		// posts.
		locations.simulateLocation(place);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("48.85", app.getSharedPreferences("3DMagicWeather", Context.MODE_PRIVATE).getString("lat", null));
	}

	@Test
	public void unitChangeBeforeAnyForecastOnlyStoresTheUnit()
	{
		// With no forecast yet, changing the unit has nothing to redisplay or notify.
		Scene.forecast = null;
		((ListPreference) settings.findPreference("list_preference")).setValue("F");
		assertFalse(app.getSharedPreferences("3DMagicWeather", Context.MODE_PRIVATE).getBoolean("temp_unit_celsius", true));
		assertTrue(notifications.getAllNotifications().isEmpty());
	}

	@Test
	public void preferencesSetWhatTheWallpaperAndSceneRead() throws Exception
	{
		typeCity("Paris", 200, TestSupport.weatherJson(300, "light drizzle", 40, 12.4, "Paris", "FR"));

		((ListPreference) settings.findPreference("list_preference")).setValue("F");
		assertFalse(app.getSharedPreferences("3DMagicWeather", Context.MODE_PRIVATE).getBoolean("temp_unit_celsius", true));
		// 12.4 °C is 12.4 × 1.8 + 32 = 54.32 ℉, shown as 54.
		assertEquals("54℉  light drizzle", notificationTitle());

		((CheckBoxPreference) settings.findPreference("pref_notifications")).setChecked(true);
		// Checking pref_notifications takes the notification down.
		assertTrue(notifications.getAllNotifications().isEmpty());
		// Fixed weather turned off does not post what the user hid.
		((CheckBoxPreference) settings.findPreference("pref_user_weather")).setChecked(true);
		((CheckBoxPreference) settings.findPreference("pref_user_weather")).setChecked(false);
		assertTrue(notifications.getAllNotifications().isEmpty());
		// Reposted from the stored weather, whose temperature was stored as a whole 12.
		((CheckBoxPreference) settings.findPreference("pref_notifications")).setChecked(false);
		// 12 × 1.8 + 32 = 53.6, shown as 53, one below the 54 that the downloaded 12.4 gave.
		assertEquals("53℉  light drizzle", notificationTitle());

		((CheckBoxPreference) settings.findPreference("pref_user_weather")).setChecked(true);
		assertTrue(Scene.useFixedWeather);
		// Turning fixed weather on also takes the notification down.
		assertTrue(notifications.getAllNotifications().isEmpty());
		((ListPreference) settings.findPreference("list_weather_states")).setValue("SNOW");
		// The chosen state is stored in Scene.weatherName as the enum constant's name.
		assertEquals(WeatherState.SNOW, WeatherState.valueOf(Scene.weatherName));
		((ListPreference) settings.findPreference("list_day_states")).setValue("1.5");
		assertEquals(1.5f, Scene.fixedTimeOfDay, 0);
		((CheckBoxPreference) settings.findPreference("pref_user_weather")).setChecked(false);
		assertFalse(Scene.useFixedWeather);
		// Turning fixed weather off reposts the stored weather.
		assertEquals("53℉  light drizzle", notificationTitle());

		((ListPreference) settings.findPreference("list_fps")).setValue("50");
		// The fps list's value reaches Scene.frameIntervalMs unchanged.
		assertEquals(50, Scene.frameIntervalMs);
	}
}
