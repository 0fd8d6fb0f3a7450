package com.altator.opengl2project;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Downloads the current weather JSON from the weather service. The system property
 * "weather.url" points it at another server, such as the stand-in in stubs/weather.
 */
public class WeatherHttpClient
{
	private static final String BASE_URL = "https://api.openweathermap.org/data/2.5/weather";

	/**
	 * Three params are lat, lon and the key; two are a city and the key. The body comes back for
	 * error statuses too. A failed connection gives an empty string, which parse rejects.
	 */
	public String downloadWeatherJson(String... params)
	{
		try {
			String query = params.length == 3
					? "lat=" + encode(params[0]) + "&lon=" + encode(params[1]) + "&appid=" + encode(params[2])
					: "q=" + encode(params[0]) + "&appid=" + encode(params[1]);
			URL url = new URL(System.getProperty("weather.url", BASE_URL) + "?" + query + "&units=metric");
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			try {
				InputStream in = connection.getResponseCode() < 400
						? connection.getInputStream() : connection.getErrorStream();
				if (in == null)
					return "";
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) != -1; )
					body.write(buffer, 0, n);
				in.close();
				return body.toString("UTF-8");
			}
			finally {
				connection.disconnect();
			}
		}
		catch (IOException e) {
			Log.w("WeatherHttpClient", "Weather download failed: " + e);
			return "";
		}
	}

	private static String encode(String value) throws IOException
	{
		return URLEncoder.encode(value, "UTF-8");
	}
}
