/*
 * Drives Scene and its particle renderers under Robolectric as the GL thread would: surface
 * created, surface changed, resumed, then onDrawFrame. The tests read private fields through
 * TestSupport.field to check the resolved weather, day progress, sun height, tilt and the particle
 * count of each layer. Scene keeps its settings in static fields, so every test starts from a
 * reset of them. Forecasts are built with sunrise and sunset relative to the current clock. The
 * sensor tests feed accelerometer or gyroscope events through the shadow sensor manager and check
 * that pausing removes every listener.
 */
package com.altator.opengl2project;

import static com.altator.opengl2project.TestSupport.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/**
 * Jobs 4 and 5: the scene driven as the GL thread drives a renderer, its tilt parallax, and the
 * rules and particle layers it rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class SceneTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowSensorManager sensors =
			shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));

	/**
	 * Scene's settings are static and outlive each Scene instance. Without this reset, one test's
	 * forecast or fixed weather would leak into the next.
	 */
	@Before
	public void resetSceneSettings()
	{
		Scene.forecast = null;
		Scene.useFixedWeather = false;
		Scene.useManualTime = false;
		Scene.frameIntervalMs = 0;
	}

	/**
	 * Calls follow the renderer lifecycle order, with resume last. The sensor tests send events
	 * right after this, and they expect pause to remove the listeners again.
	 */
	private Scene startScene()
	{
		Scene scene = new Scene(app, false);
		scene.onSurfaceCreated(null, null);
		scene.onSurfaceChanged(null, 1080, 1920);
		scene.resume();
		return scene;
	}

	/**
	 * Sunrise and sunset are given in seconds from now. For example, -3*3600 and 9*3600 put the
	 * clock three hours into a twelve-hour day.
	 */
	private static WeatherForecast forecast(String id, int clouds, long sunriseFromNow, long sunsetFromNow)
	{
		WeatherForecast forecast = new WeatherForecast();
		long now = System.currentTimeMillis() / 1000;
		forecast.weatherId = id;
		forecast.cloudiness = clouds;
		forecast.sunrise = now + sunriseFromNow;
		forecast.sunset = now + sunsetFromNow;
		return forecast;
	}

	private static float floatField(Object target, String name) throws ReflectiveOperationException
	{
		return TestSupport.<Float>field(target, name);
	}

	private static int count(Object renderer) throws ReflectiveOperationException
	{
		return TestSupport.<Integer>field(renderer, "count");
	}

	@Test
	public void drawsTheForecastsWeatherByDayAndItsStarsByNight() throws Exception
	{
		// Weather id 501 with 80% clouds, sunrise three hours ago and sunset nine hours ahead.
		// Being 3 of 12 daylight hours in gives dayProgress 0.25 and a sun above the horizon.
		Scene.forecast = forecast("501", 80, -3 * 3600, 9 * 3600);
		Scene scene = startScene();
		scene.onDrawFrame(null);

		assertEquals(WeatherState.MEDIUM_RAIN, Scene.currentWeather);
		assertEquals(8, Scene.spriteCount);
		assertEquals(0.25f, floatField(scene, "dayProgress"), 0.01f);
		assertTrue(floatField(scene, "sunSine") > 0);
		// 160 rain particles and 20 glass drops are RainRenderer's and DropsRenderer's counts for
		// MEDIUM_RAIN.
		assertEquals(160, count(field(scene, "rainLayer1")));
		assertEquals(20, count(field(scene, "dropsRenderer")));

		// Two hours before sunrise on a clear night: stars and falling stars.
		Scene.forecast = forecast("800", 0, 2 * 3600, 14 * 3600);
		// The same Scene is reused with a new static forecast, so the next frame resolves the
		// weather again without a restart.
		scene.onDrawFrame(null);
		assertEquals(WeatherState.CLEAR_SKY, Scene.currentWeather);
		assertEquals(0, Scene.spriteCount);
		assertTrue(floatField(scene, "sunSine") < 0);
		// PointSpriteRenderer's brightness is -sunSine clamped to 0 to 1, so any negative sunSine
		// gives a positive value. 2 is RainRenderer's count for FALLING_STARS.
		assertTrue(TestSupport.<Float>field(field(scene, "pointSpriteRenderer"), "brightness") > 0);
		assertEquals(2, count(field(scene, "fallingStarsRenderer")));
	}

	@Test
	public void drawsTheUsersFixedWeatherAndTimeOfDay() throws Exception
	{
		Scene.forecast = forecast("800", 0, -3 * 3600, 9 * 3600);
		// Fixed weather overrides the forecast's clear sky by name. The fixed time of day 1.5 is
		// expected to put the sun at its lowest, sunSine -1.
		Scene.useFixedWeather = true;
		Scene.weatherName = "SNOW";
		Scene.fixedTimeOfDay = 1.5f;
		Scene scene = startScene();
		scene.onDrawFrame(null);

		assertEquals(WeatherState.SNOW, Scene.currentWeather);
		assertEquals(6, Scene.spriteCount);
		assertEquals(-1.0f, floatField(scene, "sunSine"), 1e-4f);
		RainRenderer[] snowLayers = field(scene, "snowLayers");
		// 150 is RainRenderer's count for SNOW.
		assertEquals(150, count(snowLayers[0]));
	}

	@Test
	public void accelerometerTiltsTheSceneWithoutGyroscopeWithinItsLimit() throws Exception
	{
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		sensors.addSensor(accelerometer);
		Scene scene = startScene();

		// The first reading is the untilted pose; the next ones pass a low-pass filter.
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 0, 9.8f}).build());
		// With the first reading as reference, an x reading of 2 is expected to give tiltX -2.8
		// after filtering.
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {2, 0, 9.8f}).build());
		assertEquals(-2.8f, floatField(scene, "tiltX"), 1e-4f);

		// -60 is far past any real tilt, so after a frame tiltX stops at its 45 degree limit.
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {-60, 0, 9.8f}).build());
		scene.onDrawFrame(null);
		assertEquals(45.0f, floatField(scene, "tiltX"), 1e-4f);

		scene.pause();
		assertTrue(sensors.getListeners().isEmpty());
	}

	@Test
	public void gyroscopeProviderTiltsTheScene() throws Exception
	{
		Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
		sensors.addSensor(gyroscope);
		Scene scene = startScene();

		// Half a radian per second about the device's x axis, for one second.
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(gyroscope).setValues(new float[] {0.5f, 0, 0}).setTimestamp(1_000_000_000L).build());
		// Timestamps are in nanoseconds, so these two events are one second apart, and 0.5 rad/s
		// over that second integrates to 0.5 rad.
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(gyroscope).setValues(new float[] {0.5f, 0, 0}).setTimestamp(2_000_000_000L).build());
		scene.onDrawFrame(null);

		// 0.5 rad is 0.5 × 57.29578, about 28.65 degrees, and the scene is expected to apply 28.65
		// / 1.5, about 19.1. Only the size is checked, and rotation about the device's x axis
		// lands in tiltY while tiltX stays 0.
		assertEquals(0.5f * 57.29578f / 1.5f, Math.abs(floatField(scene, "tiltY")), 0.01f);
		assertEquals(0.0f, floatField(scene, "tiltX"), 0.01f);

		scene.pause();
		assertTrue(sensors.getListeners().isEmpty());
	}

	@Test
	public void heavyRainTakesItsSkyFromCloudinessAndStormsRainHeavily() throws Exception
	{
		// Heavy rain, id 502, takes its sky from cloudiness alone: 3% is clear, 50% broken and 90%
		// overcast. Meanwhile weatherType keeps the precipitation as HEAVY_RAIN.
		assertEquals(WeatherState.CLEAR_SKY, Scene.resolveWeatherState(forecast("502", 3, 0, 1)));
		assertEquals(WeatherState.BROKEN_CLOUDS, Scene.resolveWeatherState(forecast("502", 50, 0, 1)));
		assertEquals(WeatherState.OVERCAST_CLOUDS, Scene.resolveWeatherState(forecast("502", 90, 0, 1)));
		assertEquals(WeatherState.HEAVY_RAIN, Scene.weatherType);
		// An unknown code leaves the precipitation as it was.
		assertEquals(WeatherState.UNKNOWN, Scene.resolveWeatherState(forecast("999", 0, 0, 1)));
		assertEquals(WeatherState.HEAVY_RAIN, Scene.weatherType);

		Scene.forecast = forecast("211", 90, -3 * 3600, 9 * 3600);
		Scene scene = startScene();
		scene.onDrawFrame(null);
		// RainRenderer has no THUNDERSTORM case and draws 300 particles only for HEAVY_RAIN, so a
		// full rain layer shows that the storm is rained as heavy rain. DropsRenderer gives 40
		// drops for either state.
		assertEquals(WeatherState.THUNDERSTORM, Scene.currentWeather);
		assertEquals(RainRenderer.MAX_PARTICLES, count(field(scene, "rainLayer1")));
		assertEquals(DropsRenderer.MAX_DROPS, count(field(scene, "dropsRenderer")));

		// A bolt whose flash is due starts it without sounds to play.
		Sprite bolt = new Sprite(app, SpriteType.BOLT, 16, 0, 0, 1, 1, new int[4][7], false);
		Field randomDelay = Sprite.class.getDeclaredField("randomDelay");
		randomDelay.setAccessible(true);
		// A randomDelay of -1 counts as already elapsed, so the next update is expected to start
		// the flash.
		randomDelay.setInt(bolt, -1);
		bolt.update(1, WeatherState.THUNDERSTORM);
		assertTrue(TestSupport.<Boolean>field(bolt, "flashing"));
	}

	@Test
	public void framesArePaddedToTheFrameInterval()
	{
		Scene scene = startScene();
		// Set after startScene so that only this frame is padded. A frame that draws in well under
		// 80 ms must still take at least 80.
		Scene.frameIntervalMs = 80;
		long start = System.currentTimeMillis();
		scene.onDrawFrame(null);
		assertTrue(System.currentTimeMillis() - start >= 80);
	}

	@Test
	public void particlesFallByKindAndDepthAndStayInTheSky()
	{
		float[] mvp = new float[16];
		// The same seed 1 gives every renderer the same random draws. Particle 0 therefore gets
		// the same speed in each, and only depth and kind change how far it falls.
		RainRenderer nearRain = new RainRenderer(app, 1, 1);
		RainRenderer farRain = new RainRenderer(app, 1, 3);
		RainRenderer snow = new RainRenderer(app, 1, 4);
		float[] before = {nearRain.y[0], farRain.y[0], snow.y[0]};
		nearRain.draw(mvp, WeatherState.HEAVY_RAIN);
		farRain.draw(mvp, WeatherState.HEAVY_RAIN);
		snow.draw(mvp, WeatherState.SNOW);
		float nearFall = before[0] - nearRain.y[0], farFall = before[1] - farRain.y[0], snowFall = before[2] - snow.y[0];
		// Layer 3 has depth 3, so far rain falls 0.05/3 × speed against near rain's 0.05 × speed.
		// Snow on layer 4 has depth 1 and falls 0.004 × speed, below far rain's 0.0167 × speed.
		assertEquals(nearFall / 3, farFall, 1e-5f);
		assertTrue(snowFall > 0 && snowFall < farFall);

		for (int frame = 0; frame < 200; frame++)
			nearRain.draw(mvp, WeatherState.HEAVY_RAIN);
		// A particle that drops below -1.2 or leaves the sides respawns between 1.2 and 1.6, and
		// the start spreads them over -1.2 to 1.2. So after any number of frames every y stays
		// within -1.2 to 1.6.
		for (int i = 0; i < RainRenderer.MAX_PARTICLES; i++)
			assertTrue(nearRain.y[i] >= -1.2f && nearRain.y[i] <= 1.6f);

		PointSpriteRenderer stars = new PointSpriteRenderer(app, true);
		// sunSine 0.5 is daytime and clamps to brightness 0, while -1 gives full brightness 1.
		stars.draw(mvp, 0.5f);
		assertEquals(0, stars.brightness, 0);
		stars.draw(mvp, -1.0f);
		assertEquals(1, stars.brightness, 0);
	}
}
