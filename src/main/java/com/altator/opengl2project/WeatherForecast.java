package com.altator.opengl2project;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The current weather at one place, as the weather service's current-weather JSON gives it in
 * metric units. A new instance is the empty forecast: cod 0 and no description.
 */
public class WeatherForecast
{
	public int cod;
	public String weatherId;
	public String weatherDescription;
	public float cloudiness;
	public float temperature;
	public float temperatureMin;
	public float temperatureMax;
	public float wind;
	public String location;
	public String country;
	// Epoch seconds.
	public long sunrise;
	public long sunset;

	/**
	 * A city the service does not know answers cod 404, whose message becomes the description.
	 * Any other answer without the weather fields throws.
	 */
	public static WeatherForecast parse(String data) throws JSONException
	{
		JSONObject json = new JSONObject(data);
		WeatherForecast forecast = new WeatherForecast();
		forecast.cod = json.getInt("cod");
		if (forecast.cod == 404) {
			forecast.weatherDescription = json.optString("message", null);
			return forecast;
		}
		JSONObject weather = json.getJSONArray("weather").getJSONObject(0);
		forecast.weatherId = String.valueOf(weather.getInt("id"));
		forecast.weatherDescription = weather.getString("description");
		JSONObject main = json.getJSONObject("main");
		forecast.temperature = (float) main.getDouble("temp");
		forecast.temperatureMin = (float) main.getDouble("temp_min");
		forecast.temperatureMax = (float) main.getDouble("temp_max");
		forecast.wind = (float) json.getJSONObject("wind").getDouble("speed");
		forecast.cloudiness = (float) json.getJSONObject("clouds").getDouble("all");
		forecast.location = json.getString("name");
		JSONObject sys = json.getJSONObject("sys");
		forecast.country = sys.getString("country");
		forecast.sunrise = sys.getLong("sunrise");
		forecast.sunset = sys.getLong("sunset");
		return forecast;
	}
}
