package com.altator.opengl2project;

import android.content.Context;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

/**
 * One layer of falling particles: rain streaks on layers 1 to 3, snowflakes on 4 to 6 and
 * falling stars on 7. Within each kind a higher layer lies further back, so its particles fall
 * slower and look smaller and fainter. How many particles fall, and how, follows the weather
 * state each frame is drawn with.
 */
public class RainRenderer
{
	/**
	 * Flat-coloured points and lines, shared by the particle renderers.
	 */
	static final String VERTEX_SHADER =
			"uniform mat4 uMVPMatrix;" +
					"uniform float u_PointSize;" +
					"attribute vec4 vPosition;" +
					"void main() {" +
					"  gl_Position = uMVPMatrix * vPosition;" +
					"  gl_PointSize = u_PointSize;" +
					"}";
	static final String FRAGMENT_SHADER =
			"precision mediump float;" +
					"uniform vec4 u_Color;" +
					"void main() {" +
					"  gl_FragColor = u_Color;" +
					"}";

	static final int MAX_PARTICLES = 300;

	private final Random random;
	private final int program;
	// 1 for the nearest layer of a kind, 2 and 3 further back.
	private final float depth;
	private final float[] color;
	final float[] x = new float[MAX_PARTICLES];
	final float[] y = new float[MAX_PARTICLES];
	private final float[] speed = new float[MAX_PARTICLES];
	private final FloatBuffer vertices = ByteBuffer.allocateDirect(MAX_PARTICLES * 4 * 4)
			.order(ByteOrder.nativeOrder()).asFloatBuffer();
	private float pixelScale = 1.0f;
	// Particles moved and drawn in the last frame.
	int count;

	public RainRenderer(Context context, long seed, int layer)
	{
		random = new Random(seed);
		depth = (layer - 1) % 3 + 1;
		if (layer >= 7)
			color = new float[] {1.0f, 1.0f, 0.9f, 1.0f};
		else if (layer >= 4)
			color = new float[] {1.0f, 1.0f, 1.0f, 0.8f / depth};
		else
			color = new float[] {0.7f, 0.75f, 0.85f, 0.4f / depth};
		for (int i = 0; i < MAX_PARTICLES; i++) {
			respawn(i, false);
			// The first frame starts with the particles spread over the whole screen.
			y[i] = random.nextFloat() * 2.4f - 1.2f;
		}
		program = ESShader.loadProgram(VERTEX_SHADER, FRAGMENT_SHADER);
	}

	/**
	 * Puts a particle back above the top edge. Falling stars wait long above it, so that only
	 * now and then one crosses the sky.
	 */
	private void respawn(int i, boolean star)
	{
		x[i] = random.nextFloat() * 2.4f - 1.2f;
		y[i] = 1.2f + random.nextFloat() * (star ? 6.0f : 0.4f);
		speed[i] = 0.8f + random.nextFloat() * 0.4f;
	}

	/**
	 * Advances the particles one frame in the given state and draws them. States without
	 * precipitation draw nothing.
	 */
	public void draw(float[] mvpMatrix, WeatherState state)
	{
		float fall;
		switch (state) {
			case LIGHT_RAIN:
				count = 80;
				fall = 0.03f;
				break;
			case MEDIUM_RAIN:
				count = 160;
				fall = 0.04f;
				break;
			case HEAVY_RAIN:
				count = MAX_PARTICLES;
				fall = 0.05f;
				break;
			case SNOW:
				count = 150;
				fall = 0.004f;
				break;
			case FALLING_STARS:
				count = 2;
				fall = 0.03f;
				break;
			default:
				count = 0;
				return;
		}
		boolean snow = state == WeatherState.SNOW;
		boolean star = state == WeatherState.FALLING_STARS;
		fall /= depth;

		vertices.clear();
		for (int i = 0; i < count; i++) {
			float dy = fall * speed[i];
			y[i] -= dy;
			// Snow sways from side to side, stars fly on a slant, rain is bent a little by wind.
			x[i] += snow ? (float) Math.sin(y[i] * 8.0f + i) * 0.002f : star ? -dy : -dy * 0.1f;
			if (y[i] < -1.2f || x[i] < -1.2f || x[i] > 1.2f)
				respawn(i, star);
			vertices.put(x[i]).put(y[i]);
			// Rain and stars are streaks from the particle back along their path.
			if (!snow)
				vertices.put(x[i] + (star ? 3.0f : 0.3f) * dy).put(y[i] + 3.0f * dy);
		}
		vertices.position(0);
		drawParticles(program, mvpMatrix, vertices, snow ? GLES20.GL_POINTS : GLES20.GL_LINES,
				snow ? count : count * 2, color, 6.0f * pixelScale / depth);
	}

	/**
	 * Point sizes are in pixels, so they follow the surface's height.
	 */
	public void onSurfaceChanged(GL10 glUnused, int width, int height)
	{
		pixelScale = Math.min(width, height) / 720.0f;
	}

	static void drawParticles(int program, float[] mvpMatrix, FloatBuffer vertices, int mode,
			int vertexCount, float[] color, float pointSize)
	{
		GLES20.glUseProgram(program);
		int position = GLES20.glGetAttribLocation(program, "vPosition");
		GLES20.glEnableVertexAttribArray(position);
		GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, vertices);
		GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uMVPMatrix"), 1, false, mvpMatrix, 0);
		GLES20.glUniform4fv(GLES20.glGetUniformLocation(program, "u_Color"), 1, color, 0);
		GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "u_PointSize"), pointSize);
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		GLES20.glDrawArrays(mode, 0, vertexCount);
		GLES20.glDisable(GLES20.GL_BLEND);
		GLES20.glDisableVertexAttribArray(position);
	}
}
