package com.altator.opengl2project;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.view.View;

import butterknife.ButterKnife;

/**
 * The launcher screen: set the wallpaper, open the settings, close, or read the help. It also
 * holds what the licence check in Settings reads.
 */
public class OpenActivity extends Activity
{
	// Salt of the licence policy's obfuscator.
	public static final byte[] SALT = new byte[] {
			-46, 65, 30, -128, -103, -57, 74, -64, 51, 88, -95, -45, 77, -117, -36, -113, -11, 32, -64, 89
	};

	AppCompatButton setWallpaperButton;
	AppCompatButton settingsButton;
	AppCompatButton closeButton;

	/**
	 * The key is handed on as it is stored.
	 */
	public static String toPublicKey(String key)
	{
		return key;
	}

	/**
	 * The system's live-wallpaper chooser, opened on this app's wallpaper.
	 */
	static Intent wallpaperChooserIntent(Context context)
	{
		return new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER).putExtra(
				WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
				new ComponentName(context, MyWallpaperService.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_open);
		ButterKnife.bind(this);
	}

	public void setSetWallpaperButtonClciked(View view)
	{
		startActivity(wallpaperChooserIntent(this));
	}

	public void settingsButtonClciked(View view)
	{
		startActivity(new Intent(this, Settings.class));
	}

	public void closeButtonClciked(View view)
	{
		finish();
	}

	public void helpButtonClciked(View view)
	{
		new AlertDialog.Builder(this)
				.setTitle(R.string.help_title)
				.setMessage(R.string.help_text)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}
}
