/*
 * Supplies engines that render a Scene with OpenGL ES 2.0 when the device reports support for it.
 * OpenGLES2Engine creates the Scene after the base onCreate and passes the base engine's touch,
 * offset, visibility and destruction hooks on to it.
 */
package com.altator.opengl2project;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

/**
 * Implementation of a {@link GLWallpaperService} allowing to render
 * a wallpaper with OpenGL ES version 2.0.
 */
abstract public class OpenGLES2WallpaperService extends GLWallpaperService
{
	@Override
	public Engine onCreateEngine()
	{
		return new OpenGLES2Engine();
	}

	class OpenGLES2Engine extends GLEngine
	{
		/**
		 * Null until onCreate runs, which is why every hook checks it before use.
		 */
		Scene scene;

		@Override
		public void onEngineDestroyed()
		{
			super.onEngineDestroyed();
			if ( scene != null ) scene.release();
		}

		@Override
		public void onOffsetChanged(float offsetX, float offsetY,
				float offsetXStep, float offsetYStep,
				int pixelOffsetX, int pixelOffsetY)
		{
			super.onOffsetChanged(
					offsetX,
					offsetY,
					offsetXStep,
					offsetYStep,
					pixelOffsetX,
					pixelOffsetY);

			if ( scene != null ) {
				scene.setCameraOffset(
						offsetX, offsetY,
						offsetXStep, offsetYStep,
						pixelOffsetX, pixelOffsetY
				);
			}

		}

		@Override
		public void onTouch(MotionEvent motionEvent)
		{
			super.onTouch(motionEvent);
			if ( scene != null ) scene.onTouch(  motionEvent  );
		}

		@Override
		public void onVisible()
		{
			super.onVisible();
			if ( scene != null ) scene.resume();
		}

		@Override
		public void onHidden()
		{
			super.onHidden();
			if ( scene != null ) scene.pause();
		}

		@Override
		public void onCreate(SurfaceHolder surfaceHolder)
		{
			super.onCreate(surfaceHolder);
			final ActivityManager activityManager = (ActivityManager) getSystemService(
					Context.ACTIVITY_SERVICE);
			final ConfigurationInfo configurationInfo = activityManager
					.getDeviceConfigurationInfo();
			// reqGlEsVersion holds the major version in its upper 16 bits, so 0x20000 means
			// version 2.0.
			final boolean supportsEs2 = configurationInfo.reqGlEsVersion >= 0x20000;

			// The scene is created even without ES 2 support; in that case no renderer is set, and
			// the base engine ignores visibility changes.
			scene = new Scene(context, false);
			if (supportsEs2) {
				setGlVersion(2);
				// Asks GLSurfaceView to keep the EGL context when paused, so the scene's GL
				// resources can survive hiding if the device allows it.
				setPreserveContextOnPause(true);
				// Set last, because the version and pause options must be in place before the
				// renderer starts.
				setRenderer(scene);

			}
		}
	}
}
