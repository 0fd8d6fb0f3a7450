package com.altator.opengl2project;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import butterknife.ButterKnife;

/**
 * Shows the stored weather and a live preview of the scene. The wallpaper opens it when no
 * location permission is granted, so it asks for one.
 */
public class MainActivity extends Activity
{
	MyCustomButton settingsButton;
	MyCustomButton setWallpaperButton;
	MyCustomTextView weatherDescription;
	MyCustomTextView weatherTemperature;
	MyCustomTextView weatherLocation;
	FullPreviewSurfaceView surfaceView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		ButterKnife.bind(this);
		if (ActivityCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& ActivityCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this,
					new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 1);
		}
	}

	/**
	 * The stored weather is read again each time, so it is current after a visit to the settings.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		SharedPreferences pref = getSharedPreferences("3DMagicWeather", MODE_PRIVATE);
		float temperature = pref.getFloat("temperature", 0);
		// Converted as the wallpaper converts it for its notification.
		if (pref.getBoolean("temp_unit_celsius", true))
			weatherTemperature.setText((int) temperature + "°C");
		else
			weatherTemperature.setText((int) (temperature * 1.8f) + 32 + "℉");
		weatherDescription.setText(pref.getString("weatherDescription", ""));
		weatherLocation.setText(pref.getString("location", "") + ", " + pref.getString("country", ""));
		surfaceView.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		surfaceView.onPause();
	}

	public void onSetingsButtonClicked()
	{
		startActivity(new Intent(this, Settings.class));
	}

	public void onSetWallpaperButtonClicked()
	{
		startActivity(OpenActivity.wallpaperChooserIntent(this));
	}
}
