package com.altator.opengl2project;

/**
 * Receives the result of a JSONWeatherTask on the main thread.
 */
public interface AsyncTaskCompleteListener<T>
{
	void onForecastLoaded(T result);
}
