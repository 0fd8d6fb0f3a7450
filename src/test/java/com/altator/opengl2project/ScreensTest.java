/*
 * Drives the launcher screen and the main screen in Robolectric by clicking their buttons, then
 * checks what each click started or showed. Every click is followed by idling the main looper, so
 * that posted work runs before the started-activity queue or the latest dialog is read. The
 * main-screen test writes the shared preferences before the activity is built, because the screen
 * reads them during setup.
 */
package com.altator.opengl2project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Jobs 1 and 2: the launcher screen and the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest
{
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Clicks the view, runs the main looper's queued work, then takes the next started activity
	 * off the application's queue, or null if the click started nothing.
	 */
	private Intent clickAndGetStarted(android.view.View button)
	{
		button.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void launcherButtonsOpenChooserSettingsHelpAndClose()
	{
		OpenActivity activity = Robolectric.setupActivity(OpenActivity.class);

		Intent chooser = clickAndGetStarted(activity.setWallpaperButton);
		// The set-wallpaper button opens the system's live wallpaper chooser, preselected on this
		// app's own service.
		assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, chooser.getAction());
		assertEquals(new ComponentName(activity, MyWallpaperService.class),
				chooser.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
		assertEquals(Settings.class.getName(), clickAndGetStarted(activity.settingsButton).getComponent().getClassName());

		activity.findViewById(R.id.button_help).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Help opens a dialog rather than an activity, so the latest shown dialog is checked
		// instead of the started queue.
		assertTrue(((AlertDialog) ShadowDialog.getLatestDialog()).isShowing());

		activity.closeButton.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// isFinishing turns true once finish has been called.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void mainScreenShowsStoredWeatherInChosenUnitAndAsksForLocation() throws Exception
	{
		// The temperature is stored in Celsius with Fahrenheit chosen as the unit, so the screen
		// must convert it.
		app.getSharedPreferences("3DMagicWeather", Context.MODE_PRIVATE).edit()
				.putFloat("temperature", 21.0f)
				.putBoolean("temp_unit_celsius", false)
				.putString("weatherDescription", "light rain")
				.putString("location", "Paris")
				.putString("country", "FR")
				.commit();

		// Lets the shadow media player prepare any source with empty media info, so the scene can
		// create its sound players.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();

		assertEquals("light rain", activity.weatherDescription.getText().toString());
		// 21 °C is 21 × 1.8 + 32 = 69.8 ℉, which is shown as the whole 69.
		assertEquals("69℉", activity.weatherTemperature.getText().toString());
		assertEquals("Paris, FR", activity.weatherLocation.getText().toString());
		// Building the screen requests fine location at once.
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
				shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		// Drops activities started during setup, so each click below reads only its own start.
		shadowOf(app).clearNextStartedActivities();

		assertEquals(Settings.class.getName(), clickAndGetStarted(activity.settingsButton).getComponent().getClassName());
		assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, clickAndGetStarted(activity.setWallpaperButton).getAction());
		controller.pause().stop().destroy();
		// The preview's scene is released with the screen.
		MediaPlayer[] sounds = TestSupport.field(activity.surfaceView.scene, "sounds");
		// END is the shadow player's state after release.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(sounds[0]).getState());
	}
}
