/*
 * Runs the app once inside Robolectric, with its weather coming from a local weather server
 * process, and prints what it shows. The server is reached through the weather.url property that
 * WeatherHttpClient reads. First it renders the launcher screen to target/launcher.png. It then
 * brings up the live wallpaper engine on a device with GL ES 2.0, a granted location permission
 * and a simulated network fix. It waits for the wallpaper's notification and draws one frame by
 * hand before printing the resolved weather and shutting everything down. All steps run on one
 * thread, and the main looper is idled by hand so that posted work gets to run.
 */
package com.altator.opengl2project;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;

/**
 * Starts the app in Robolectric, its host here: the launcher screen, and the live wallpaper as the
 * wallpaper picker shows it, with the stand-in weather service of stubs/weather. Run it with
 * mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
	@Test
	public void start() throws Exception
	{
		Process weatherService = new ProcessBuilder("java", "stubs/weather/WeatherServer.java", "0").start();
		// The server's first output line is read as weather.url= followed by an address. The
		// prefix is cut off and the rest becomes the property, so it must be set before the
		// wallpaper downloads any weather.
		String address = new BufferedReader(new InputStreamReader(weatherService.getInputStream())).readLine();
		System.setProperty("weather.url", address.substring("weather.url=".length()));
		Application app = RuntimeEnvironment.getApplication();

		OpenActivity launcher = Robolectric.setupActivity(OpenActivity.class);
		View screen = launcher.getWindow().getDecorView();
		// The bitmap takes the laid-out decor view's size, and the NATIVE graphics mode lets
		// Canvas drawing produce real pixels for the PNG.
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		try (FileOutputStream out = new FileOutputStream("target/launcher.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Launcher screen (target/launcher.png): " + launcher.setWallpaperButton.getText() + " | "
				+ launcher.settingsButton.getText() + " | " + launcher.closeButton.getText() + " | "
				+ ((Button) launcher.findViewById(R.id.button_help)).getText());

		// A device with GL ES 2.0 whose user granted the location, which the network knows.
		ConfigurationInfo es2 = new ConfigurationInfo();
		// reqGlEsVersion keeps the major version in the upper 16 bits and the minor version in the
		// lower ones, so 0x20000 is GL ES 2.0.
		es2.reqGlEsVersion = 0x20000;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(es2);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);

		WallpaperService.Engine engine = Robolectric.setupService(MyWallpaperService.class).onCreateEngine();
		engine.onCreate(engine.getSurfaceHolder());
		engine.onVisibilityChanged(true);
		// Runs what the engine posted to the main thread while starting, before the location fix
		// is delivered.
		shadowOf(Looper.getMainLooper()).idle();
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(48.86);
		location.setLongitude(2.34);
		shadowOf(locationManager).simulateLocation(location);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Polls at most 500 times with 10 ms sleeps, about five seconds, until the wallpaper posts
		// its first notification. If none arrives, getNotification(0) below has nothing to return.
		for (int i = 0; i < 500 && shadowOf(notifications).size() == 0; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}

		// One frame, as the GL thread draws it on the wallpaper's surface.
		Scene scene = ((OpenGLES2WallpaperService.OpenGLES2Engine) engine).scene;
		// The GL callbacks are called directly with null GL objects, in the order a GLSurfaceView
		// renderer thread calls them, on a 1080 by 1920 surface.
		scene.onSurfaceCreated(null, null);
		scene.onSurfaceChanged(null, 1080, 1920);
		scene.onDrawFrame(null);
		Notification notification = shadowOf(notifications).getNotification(0);
		System.out.println("Live wallpaper: " + Scene.currentWeather + " with " + Scene.spriteCount + " clouds; "
				+ "notification: " + notification.extras.getString(Notification.EXTRA_TITLE) + ", "
				+ notification.extras.getString(Notification.EXTRA_TEXT));
		// Stops the engine first, then destroys the server process so that it does not outlive the
		// run.
		engine.onVisibilityChanged(false);
		engine.onDestroy();
		weatherService.destroy();
	}
}
