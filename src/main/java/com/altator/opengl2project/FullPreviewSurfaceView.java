package com.altator.opengl2project;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

/**
 * A preview of the wallpaper in a screen: it draws a Scene with GL ES 2.0 as the wallpaper's
 * engine does, resumes and pauses the scene with the view, and releases it when the view leaves
 * its window.
 */
public class FullPreviewSurfaceView extends GLSurfaceView
{
	final Scene scene;

	public FullPreviewSurfaceView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		scene = new Scene(context, false);
		setEGLContextClientVersion(2);
		setPreserveEGLContextOnPause(true);
		setRenderer(scene);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		scene.resume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		scene.pause();
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		scene.release();
	}
}
