package com.altator.opengl2project;

import android.content.Context;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

/**
 * The star field of a clear night. It is drawn only while the sun is below the horizon, and
 * grows brighter as the sun sinks: full brightness when sunSine reaches -1.
 */
public class PointSpriteRenderer
{
	static final int STAR_COUNT = 150;

	private final int program;
	// Point sprites draw each star as a round spot some pixels wide, otherwise as one pixel.
	private final boolean usePointSprites;
	private final FloatBuffer vertices = ByteBuffer.allocateDirect(STAR_COUNT * 2 * 4)
			.order(ByteOrder.nativeOrder()).asFloatBuffer();
	private final float[] color = {1.0f, 1.0f, 0.95f, 0.0f};
	private float pixelScale = 1.0f;
	// The stars' alpha in the last frame.
	float brightness;

	public PointSpriteRenderer(Context context, boolean usePointSprites)
	{
		this.usePointSprites = usePointSprites;
		// A fixed seed keeps the same sky every night.
		Random random = new Random(42);
		for (int i = 0; i < STAR_COUNT; i++)
			vertices.put(random.nextFloat() * 3.0f - 1.5f).put(random.nextFloat() * 1.3f - 0.2f);
		vertices.position(0);
		program = ESShader.loadProgram(RainRenderer.VERTEX_SHADER, RainRenderer.FRAGMENT_SHADER);
	}

	public void draw(float[] mvpMatrix, float sunSine)
	{
		brightness = Math.min(Math.max(-sunSine, 0.0f), 1.0f);
		if (brightness == 0.0f)
			return;
		color[3] = brightness;
		RainRenderer.drawParticles(program, mvpMatrix, vertices, GLES20.GL_POINTS, STAR_COUNT, color,
				usePointSprites ? 3.0f * pixelScale : 1.0f);
	}

	public void onSurfaceChanged(GL10 glUnused, int width, int height)
	{
		pixelScale = Math.min(width, height) / 720.0f;
	}
}
