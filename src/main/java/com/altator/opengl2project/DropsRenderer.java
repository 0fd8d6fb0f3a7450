package com.altator.opengl2project;

import android.content.Context;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

/**
 * Rain drops on the glass in front of the scene. Drops land at random places, rest there, and
 * now and then one slides down and off the glass, when a new drop lands elsewhere. Heavier rain
 * keeps more drops on the glass.
 */
public class DropsRenderer
{
	static final int MAX_DROPS = 40;

	private final Random random;
	private final int program;
	// Drops of higher layers are smaller.
	private final int layer;
	private final float[] color = {0.8f, 0.85f, 0.95f, 0.5f};
	final float[] x = new float[MAX_DROPS];
	final float[] y = new float[MAX_DROPS];
	private final float[] size = new float[MAX_DROPS];
	final boolean[] sliding = new boolean[MAX_DROPS];
	private final FloatBuffer vertices = ByteBuffer.allocateDirect(MAX_DROPS * 2 * 4)
			.order(ByteOrder.nativeOrder()).asFloatBuffer();
	private float pixelScale = 1.0f;
	// Drops on the glass in the last frame.
	int count;

	public DropsRenderer(Context context, long seed, int layer)
	{
		random = new Random(seed);
		this.layer = layer;
		for (int i = 0; i < MAX_DROPS; i++)
			land(i);
		program = ESShader.loadProgram(RainRenderer.VERTEX_SHADER, RainRenderer.FRAGMENT_SHADER);
	}

	private void land(int i)
	{
		x[i] = random.nextFloat() * 2.0f - 1.0f;
		y[i] = random.nextFloat() * 2.0f - 1.0f;
		size[i] = (0.5f + random.nextFloat()) / layer;
		sliding[i] = false;
	}

	/**
	 * Advances the drops one frame in the given rain state and draws them. States without rain
	 * leave the glass dry.
	 */
	public void draw(float[] mvpMatrix, WeatherState state)
	{
		switch (state) {
			case LIGHT_RAIN:
				count = 10;
				break;
			case MEDIUM_RAIN:
				count = 20;
				break;
			case HEAVY_RAIN:
			case THUNDERSTORM:
				count = MAX_DROPS;
				break;
			default:
				count = 0;
				return;
		}
		vertices.clear();
		for (int i = 0; i < count; i++) {
			if (!sliding[i] && random.nextFloat() < 0.005f)
				sliding[i] = true;
			// Bigger drops slide faster.
			if (sliding[i])
				y[i] -= 0.01f * size[i];
			if (y[i] < -1.1f)
				land(i);
			vertices.put(x[i]).put(y[i]);
		}
		vertices.position(0);
		// One size for every drop of the layer keeps this a single draw call.
		RainRenderer.drawParticles(program, mvpMatrix, vertices, GLES20.GL_POINTS, count, color,
				24.0f * pixelScale / layer);
	}

	public void onSurfaceChanged(GL10 glUnused, int width, int height)
	{
		pixelScale = Math.min(width, height) / 720.0f;
	}
}
