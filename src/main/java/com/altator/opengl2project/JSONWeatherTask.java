package com.altator.opengl2project;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import org.json.JSONException;

/**
 * Downloads and parses weather off the main thread, then reports to the listener on the main
 * thread.
 */
public class JSONWeatherTask extends AsyncTask
{

	// The listener which the JSONWeatherTask reports back to
	// when the WeatherForecast is loaded.
	private AsyncTaskCompleteListener<WeatherForecast> listener;

	// Progress dialog used to report progress to the user during the request.
	// Can be null.
	private ProgressDialog progressDialog;

	public JSONWeatherTask(AsyncTaskCompleteListener<WeatherForecast> listener)
	{
		// Create a no progress dialog version.
		this.listener = listener;
	}

	public JSONWeatherTask(AsyncTaskCompleteListener<WeatherForecast> listener, Settings settings)
	{
		// Create a progress dialog version which reports the
		// progress to the passed Activity.
		this.listener = listener;
		// The dialog is tied to the passed Settings activity.
		this.progressDialog = new ProgressDialog(settings);
		this.progressDialog.setTitle("Requesting weather data");
		this.progressDialog.setMessage("Please wait...");
		this.progressDialog.setCancelable(true);
	}

	/**
	 * Parse errors are logged and an empty WeatherForecast is returned instead of null.
	 */
	protected WeatherForecast fetchWeather(String ... params)
	{
		WeatherForecast weather = new WeatherForecast();
		String data = new WeatherHttpClient().downloadWeatherJson(params);
		try {
			weather = WeatherForecast.parse(data);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		return weather;
	}

	protected void deliverResult(WeatherForecast weather)
	{
		super.onPostExecute(weather);
		// The listener runs before the dialog is dismissed.
		this.listener.onForecastLoaded(weather);
		if (progressDialog != null)
			progressDialog.dismiss();
	}

	@Override
	protected Object doInBackground(Object[] params)
	{
		return fetchWeather((String[]) params);
	}

	@Override
	protected void onPostExecute(Object weather)
	{
		deliverResult((WeatherForecast) weather);
	}

	@Override
	protected void onPreExecute()
	{
		if (progressDialog != null)
			progressDialog.show();
	}
}
