/*
 * Calls JSONWeatherTask directly against the local server and checks the query it sends and the
 * forecast its parser builds, including the empty forecast it gives on failure. JUnit makes a new
 * test instance, and so a new server, for every test.
 */
package com.altator.opengl2project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Job 7: the weather download through JSONWeatherTask, and the rules of the client and the parser.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherDownloadTest
{
	/**
	 * Created with the instance; because TestSupport's constructor throws IOException, the
	 * constructor below must declare it.
	 */
	private final TestSupport server = new TestSupport();

	public WeatherDownloadTest() throws Exception
	{
	}

	@After
	public void stopServer()
	{
		server.close();
	}

	private WeatherForecast download(String... params) throws InterruptedException
	{
		AtomicReference<WeatherForecast> result = new AtomicReference<>();
		// The cast passes the strings as the argument array itself; the callback fills result, and
		// the loop below waits for it.
		new JSONWeatherTask(result::set).execute((Object[]) params);
		TestSupport.idleUntil(() -> result.get() != null);
		return result.get();
	}

	@Test
	public void downloadsByCityAndByCoordinates() throws Exception
	{
		server.body = TestSupport.weatherJson(501, "moderate rain", 75, 12.4, "London", "GB");
		// Two parameters mean a city and a key; three mean latitude, longitude and key.
		WeatherForecast forecast = download("London, UK", "");
		assertEquals("q=London,+UK&appid=&units=metric", server.queries.get(0));
		assertEquals(200, forecast.cod);
		assertEquals("501", forecast.weatherId);
		assertEquals("moderate rain", forecast.weatherDescription);
		assertEquals(75, forecast.cloudiness, 0);
		assertEquals(12.4, forecast.temperature, 1e-4);
		// The JSON sets temp_min to 12.4 − 2 and temp_max to 12.4 + 3.
		assertEquals(10.4, forecast.temperatureMin, 1e-4);
		assertEquals(15.4, forecast.temperatureMax, 1e-4);
		assertEquals(4.6, forecast.wind, 1e-4);
		assertEquals("London", forecast.location);
		assertEquals("GB", forecast.country);
		assertEquals(1700000000L, forecast.sunrise);
		assertEquals(1700040000L, forecast.sunset);

		download("51.5", "-0.12", "key");
		assertEquals("lat=51.5&lon=-0.12&appid=key&units=metric", server.queries.get(1));
	}

	@Test
	public void otherFailuresGiveTheEmptyForecast() throws Exception
	{
		server.status = 401;
		server.body = "{\"cod\":401,\"message\":\"Invalid API key\"}";
		WeatherForecast rejected = download("London", "bad");
		// An error status gives a forecast with cod 0 and nothing filled in.
		assertEquals(0, rejected.cod);
		assertNull(rejected.weatherDescription);

		server.close();
		// With the server stopped the connection fails, giving the same empty result.
		WeatherForecast unreachable = download("London", "");
		assertEquals(0, unreachable.cod);
		assertNull(unreachable.weatherDescription);
	}
}
