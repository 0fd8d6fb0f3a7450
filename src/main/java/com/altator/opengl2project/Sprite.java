/*
 * Draws one textured quad of a weather scene with OpenGL ES 2.0 and animates it. The constructor
 * fills direct buffers for the quad, picks one of three fragment shaders by SpriteType, links the
 * program and loads the textures its kind needs; these GL calls need a current GL context. Once
 * per frame a caller runs update or updateWithSounds and then draw. The update step may start a
 * storm flash, advances any running flash into flashLevel, and moves clouds and haze. draw derives
 * a tint and opacity from the sun, the day phase and the weather, chooses a texture and blend
 * mode, and issues the draw; it reads the flashLevel and textureIndex that the update step wrote.
 */
package com.altator.opengl2project;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Random;

/**
 * Each instance compiles and links its own program and loads its own textures, so every sprite
 * constructed adds one program to the GL context.
 */
public class Sprite {
    // Define points for a square.

    static float vertexCoords[] = {
            // in counterclockwise order:
            -1.0f, 1.0f, // top left
            -1.0f, -1.0f, // bottom left
            1.0f, -1.0f, // bottom right
            1.0f, 1.0f // top right
    };
    /**
     * Two floats (x, y) per vertex, matching vertexStride below and the size passed to
     * glVertexAttribPointer.
     */
    private final int coordsPerVertex = 2;
    /**
     * Transforms positions by uMVPMatrix and passes the texture coordinate and the clip-space y on
     * to the fragment stage; of the fragment shaders, only the cloud one reads pos_y.
     */
    private final String vertexShader =
            "attribute vec2 a_TexCoordinate;" +
                    "varying vec2 v_TexCoordinate;" +
                    "uniform mat4 uMVPMatrix;" +
                    "attribute vec4 vPosition;" +
                    "varying float pos_y;" +
                    "void main() {" +

                    // the matrix must be included as a modifier of gl_Position
                    "  gl_Position = uMVPMatrix * vPosition;" +
                    "  pos_y = gl_Position.y;" +
                    "v_TexCoordinate = a_TexCoordinate;" +
                    "}";
    /**
     * Used for every type except BOLT and OPTICAL. Above u_flash 0.1 it undoes premultiplied
     * alpha, stretches contrast around 0.5 by 1 + 4*u_flash and premultiplies again: at u_flash
     * 0.5 a channel of 0.6 becomes (0.1*3)+0.5 = 0.8. The final mix goes from the texture at
     * u_opacity 0 to vColor scaled by texel alpha at u_opacity 1.
     */
    private final String defaultFragmentShader =
            "precision mediump float;" +
                    "uniform vec4 vColor;" +
                    "uniform vec4 color2;" +
                    "uniform float u_opacity;" +
                    "varying float pos_y;" +
                    "uniform sampler2D u_Texture;" +
                    "varying vec2 v_TexCoordinate;" +
                    "uniform float u_flash;" +
                    "void main() {" +
                    "  vec4 color;                                     \n" +
                    "color = texture2D(u_Texture, v_TexCoordinate);" +
                    "if(u_flash > 0.1) {" +
                    "color.rgb /= color.a; \n" +
                    "color.rgb = ((color.rgb - 0.5) * max((1.0 + 4.0*u_flash), 0.0)) + 0.5;" +
                    "color.rgb *= color.a;}" +
                    "gl_FragColor = mix(color, vColor*color.a, u_opacity);                      \n" +
                    "}";
    /**
     * BOLT shader. Above u_flash 0.05 alpha is replaced by u_flash, so the bolt's opacity follows
     * the flash curve, and each channel's distance from 1.0 is scaled by 1 + 5*u_flash: at u_flash
     * 0.5 a channel of 0.25 becomes 0.5, then (0.5-1)*3.5 = -1.75, then -0.875 after multiplying
     * by alpha, and output clamping takes it to 0.
     */
    private final String flashFragmentShader =
            "precision mediump float;" +
                    "uniform vec4 vColor;" +
                    "uniform vec4 color2;" +
                    "uniform float u_opacity;" +
                    "varying float pos_y;" +
                    "uniform sampler2D u_Texture;" +
                    "varying vec2 v_TexCoordinate;" +
                    "uniform float u_flash;" +
                    "void main() {" +
                    "  vec4 color;                                     \n" +
                    "color = texture2D(u_Texture, v_TexCoordinate);" +
                    "if(u_flash > 0.05) {" +
                    "color.a = u_flash;" +
                    "color.rgb /= color.a; \n" +
                    "color.rgb = ((color.rgb - 1.0) * max((1.0 + 5.0*u_flash), 0.0)) ;" +
                    "color.rgb *= color.a;}" +
                    "gl_FragColor = mix(color, vColor*color.a, u_opacity);                      \n" +
                    "}";
    /**
     * OPTICAL shader: colour is untouched and alpha becomes 3 * min(u_flash, 0.5) * texel alpha,
     * so the sprite is invisible at u_flash 0 and reaches 1.5 times texel alpha at 0.5 and above;
     * vColor and u_opacity have no effect on the output.
     */
    private final String opticalFragmentShader =
            "precision mediump float;" +
                    "uniform vec4 vColor;" +
                    "uniform vec4 color2;" +
                    "uniform float u_opacity;" +
                    "varying float tmp;" +
                    "uniform sampler2D u_Texture;" +
                    "varying vec2 v_TexCoordinate;" +
                    "uniform float u_flash;" +
                    "void main() {" +
                    "  vec4 color;                                     \n" +
                    "float tmp_alpha;" +
                    "color = texture2D(u_Texture, v_TexCoordinate);" +
                    "tmp_alpha = u_flash;" +
                    "if(tmp_alpha > 0.5) {" +
                    "\ttmp_alpha = 0.5;}" +
                    "color.a = 3.0 * tmp_alpha * color.a;" +
                    "gl_FragColor = color;                      \n" +

                    "}";
    /**
     * Brightens by 0.8 + pos_y/1.9, capped at 1.1, so fragments higher in clip space get lighter:
     * pos_y -1 gives about 0.27 and pos_y 0.5 about 1.06. Alpha is then held to the texel's own
     * alpha.
     */
    private final String cloudFragmentShader =
            "precision mediump float;" +
                    "uniform vec4 vColor;" +
                    "uniform vec4 color2;" +
                    "uniform float u_opacity;" +
                    "varying float pos_y;" +
                    "uniform sampler2D u_Texture;" +
                    "varying vec2 v_TexCoordinate;" +
                    "void main() {" +
                    "  vec4 color;                                     \n" +
                    "float init_alpha;" +
                    "float tmp_alpha;" +
                    "color = texture2D(u_Texture, v_TexCoordinate);" +
                    "init_alpha = color.a;                    \n" +
                    "tmp_alpha =  0.8 + pos_y/1.9; if (tmp_alpha > 1.1) tmp_alpha = 1.1 ;                    \n" +
                    "color *= tmp_alpha;                    \n" +
                    "if (color.a > init_alpha) color.a = init_alpha ;                    \n" +
                    "gl_FragColor = mix(color, vColor * color.a, u_opacity);                      \n" +
                    "}";
    /**
     * Tint bases for daytime, the dawn phase window and overcast weather; draw multiplies their
     * RGB by intensity and writes alpha 1 instead of their fourth entry.
     */
    float dayColor[] = {0.09f, 0.09f, 0.99f, 0.5f};
    float dawnColor[] = {0.99f, 0.2f, 0.29f, 0.5f};
    float stormColor[] = {0.2f, 0.35f, 0.55f, 0.5f};
    /**
     * Tint sent to vColor each draw. Untinted sprites of kinds 0, 1, 15 and 19 never write it, so
     * they send whatever it last held, zeros at first.
     */
    float currentColor[] = new float[4];
    Random random = new Random();
    /**
     * flashPhase counts degrees from 0 while flashing is true; flashLevel is its sine.
     */
    boolean flashing;
    int flashPhase;
    /**
     * cycleLength is the degree count near which a flash ends; phaseStep is the degrees added per
     * update and is only assigned during THUNDERSTORM.
     */
    private int cycleLength;
    private int phaseStep;
    private SpriteType spriteType;
    private final int program;
    private final FloatBuffer vertexBuffer;
    private final FloatBuffer texCoordBuffer;
    private final ShortBuffer indexBuffer;
    /**
     * Two triangles, (0,1,2) and (0,2,3), share the top-left to bottom-right diagonal and together
     * cover the quad.
     */
    private short drawOrder[] = {0, 1, 2, 0, 2, 3}; // order to draw vertices
    /**
     * coordsPerVertex floats times 4 bytes.
     */
    private final int vertexStride = coordsPerVertex * 4; //8 bytes per vertex
    public float offsetX;
    public boolean visible = true;
    public float offsetY;
    private float baseOffsetY;
    public float width;
    public float height;
    public float scale = 1.0f;
    private int kind;
    private int alternateTextureA;
    private int alternateTextureB;
    private int baseTexture;
    private int nnTexture;
    private int sky2Texture;
    private int sky5Texture;
    private int clearSkyTexture;
    private int defaultSkyTexture;
    private int sky4Texture;
    private int sky6Texture;
    private int sky3Texture;
    private int moonTexture;
    /**
     * draw picks the row by weather: row 1 for thunderstorm and heavy rain, row 2 for overcast,
     * light rain, medium rain and broken clouds, row 3 for snow and fog, row 0 otherwise.
     * textureIndex selects the column and must stay within every row used.
     */
    private int[][] textureSets;
    private int textureIndex = 0;
    /**
     * Recomputed on each draw from sunSine; it scales the tint colour and, as 1 - intensity, sets
     * how much of the tint replaces the texture.
     */
    private float intensity;
    float flashLevel;
    private boolean tinted = false;
    /**
     * Attribute and uniform locations are looked up once after linking so draw does not query them
     * every frame.
     */
    private int vPositionAttribute;
    private int vColorUniform;
    private int u_opacity;
    private int u_flash;
    private int u_Texture;
    private int a_texCoord;
    private int vPMatrixUniform;
    /**
     * speed is reset from type and kind on each update; wrapLimit is both the x at which a cloud
     * leaves and the distance left of 0 at which it respawns.
     */
    private float speed;
    private float wrapLimit;
    private int animationSpeed = 1;
    private boolean overcast;
    private final Context context;
    private long tickMillis = 30;
    /**
     * Milliseconds, 0 to 24999, that must pass after lastFlashTime before the next flash can
     * start.
     */
    private int randomDelay;
    private long lastFlashTime;

    /**
     * Creates one GL texture from a drawable and returns its name. inScaled false keeps the bitmap
     * at its pixel size instead of a density-scaled size, and nearest filtering keeps texels
     * unsmoothed. The bitmap is recycled after upload because glTexImage copies the pixels into
     * GL. A zero texture name throws. Must run on the thread that owns the current GL context.
     */
    public static int loadTexture(Context context, int textureResId) {
        int[] texture = new int[1];

        GLES20.glGenTextures(1, texture, 0);
        if (texture[0] != 0) {
            BitmapFactory.Options option = new BitmapFactory.Options();
            option.inScaled = false;
            Bitmap bitmap = BitmapFactory.decodeResource(
                    context.getResources(), textureResId, option);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture[0]);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,
                    GLES20.GL_NEAREST);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,
                    GLES20.GL_NEAREST);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
            bitmap.recycle();
        }
        if (texture[0] == 0) {
            throw new RuntimeException("Error loading texture.");
        }
        return texture[0];
    }

    /**
     * Must run on the GL thread, since it links a program and uploads textures. When kind is not
     * 0, 1, 16, 17, 18, 19 or 20, textureSets[0] must be non-empty because a random column is
     * taken from it.
     */
    public Sprite(Context context,
                  SpriteType type, int kind, float offsetX, float offsetY, float width, float height, int[][] textureSets, boolean tinted) {
        String fragmentShader;

        this.context = context;
        this.textureSets = textureSets;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        baseOffsetY = offsetY;
        this.width = width;
        this.height = height;
        this.kind = kind;
        this.tinted = tinted;
        this.spriteType = type;

        // initialize vertex byte buffer for shape coordinates
        ByteBuffer bb = ByteBuffer.allocateDirect(
                vertexCoords.length * 4);
        // use the device hardware's native byte order
        bb.order(ByteOrder.nativeOrder());
        // create a floating point buffer from the ByteBuffer
        vertexBuffer = bb.asFloatBuffer();
        // add the coordinates to the FloatBuffer
        vertexBuffer.put(vertexCoords);
        // set the buffer to read the first coordinate
        vertexBuffer.position(0);

        // Texture coordinates follow the vertex order, with top-left at (0,0) and bottom-right at
        // (1,1), so the first bitmap row uploaded by GLUtils lands on the quad's top edge.
        float texCoord[] = new float[]
                {
                        0, 0,
                        0, 1,
                        1, 1,
                        1, 0

                };

        // Like vertexBuffer, this is a direct native-order buffer, as the GLES20 calls that take a
        // Buffer require.
        texCoordBuffer = ByteBuffer.allocateDirect(texCoord.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        texCoordBuffer.put(texCoord).position(0);

        // initialize byte buffer for the draw list
        ByteBuffer dlb = ByteBuffer.allocateDirect(
                vertexCoords.length * 2);
        dlb.order(ByteOrder.nativeOrder());
        indexBuffer = dlb.asShortBuffer();
        // Rewound so glDrawElements reads the indices from the start.
        indexBuffer.put(drawOrder);
        indexBuffer.position(0);

        // BOLT and OPTICAL get their own fragment shaders; every other type, CLOUD included, uses
        // the default one.
        if (type == SpriteType.BOLT) {
            fragmentShader = flashFragmentShader;
        } else if (type == SpriteType.OPTICAL) {
            fragmentShader = opticalFragmentShader;
        } else {
            fragmentShader = defaultFragmentShader;
        }

        program = ESShader.loadProgram(vertexShader, fragmentShader);
        // glBindAttribLocation only takes effect at link time, so the program is linked again to
        // pin a_TexCoordinate to attribute 0.
        GLES20.glBindAttribLocation(program, 0, "a_TexCoordinate");
        GLES20.glLinkProgram(program);

        //Load textures
        if (kind == 0) {
            // Kind 0 loads the whole set of background textures that draw chooses from by weather
            // and phase; defaultSkyTexture is the same texture name as sky3Texture, not a second
            // upload.
            baseTexture = loadTexture(this.context, R.drawable.phh);
            sky2Texture = loadTexture(this.context, R.drawable.sky2x);
            sky3Texture = loadTexture(this.context, R.drawable.sky3);
            defaultSkyTexture = sky3Texture;
            sky4Texture = loadTexture(this.context, R.drawable.sky4);
            sky6Texture = loadTexture(this.context, R.drawable.sky6);
            nnTexture = loadTexture(this.context, R.drawable.nn2);
            clearSkyTexture = loadTexture(this.context, R.drawable.clearsky);
            sky5Texture = loadTexture(this.context, R.drawable.sky5);
        } else if (kind == 1 || kind == 19) {
            // Kinds 1 and 19 load both sun and moon so draw can switch between them on the sign of
            // sunSine.
            baseTexture = loadTexture(this.context, R.drawable.sun);
            moonTexture = loadTexture(this.context, R.drawable.moon3);
        } else if (kind == 16) {
            baseTexture = loadTexture(this.context, R.drawable.bolt);
        } else if (kind == 17) {
            baseTexture = loadTexture(this.context, R.drawable.bokeh);
        } else if (kind == 18) {
            baseTexture = loadTexture(this.context, R.drawable.optical1);
        } else if (kind == 20) {
            baseTexture = loadTexture(this.context, R.drawable.lightning_mask);
        } else {
            // Other kinds take their textures from textureSets, starting at a random column of row
            // 0.
            this.textureIndex = random.nextInt(textureSets[0].length);
        }

        // Looked up after the relink above, so the locations belong to the final program.
        vPositionAttribute = GLES20.glGetAttribLocation(program, "vPosition");
        vColorUniform = GLES20.glGetUniformLocation(program, "vColor");
        u_opacity = GLES20.glGetUniformLocation(program, "u_opacity");
        u_flash = GLES20.glGetUniformLocation(program, "u_flash");
        u_Texture = GLES20.glGetUniformLocation(program, "u_Texture");
        a_texCoord = GLES20.glGetAttribLocation(program, "a_TexCoordinate");

        vPMatrixUniform = GLES20.glGetUniformLocation(program, "uMVPMatrix");

        // Unit 0 is made active once here; draw sets u_Texture to 0 to match it.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);

        // The first flash can start 0 to 25 seconds after construction.
        randomDelay = random.nextInt(25000);
        lastFlashTime = System.currentTimeMillis();
    }

    /**
     * Same as updateWithSounds with sound off; because soundOn is false the check stops before the
     * null array is indexed.
     */
    public void update(float windSpeed, WeatherState weatherState) {
        updateWithSounds(windSpeed, weatherState, null, false);
    }

    /**
     * Runs once per frame before draw. In THUNDERSTORM it may start a flash; it then advances any
     * running flash into flashLevel, and for CLOUD and HAZE moves offsetX right and wraps it. With
     * soundOn true and kind 16, sounds needs at least four entries.
     */
    public void updateWithSounds(float windSpeed, WeatherState weatherState, MediaPlayer[] sounds, boolean soundOn) {

        if (weatherState == WeatherState.THUNDERSTORM) {
            // Kinds 11 and above, except 16 and 20, never start a flash, and a flash already
            // running is not restarted.
            if ((kind >= 11 && kind != 16 && kind != 20 && kind != 0) || flashing) {

            } else {
                // Example: with randomDelay 12000, a flash starts on the first update at least 12
                // seconds after the previous flash began, because lastFlashTime is set at each
                // start.
                if ((System.currentTimeMillis() - lastFlashTime) > randomDelay) {
                    flashing = true;
                    lastFlashTime = System.currentTimeMillis();
                    if (kind == 16 && soundOn && sounds[2] != null && sounds[3] != null) {
                        // The thunder clip is posted to the main thread with a random lag of 0 to
                        // 1999 ms and picks sounds[2] or sounds[3] at even odds.
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (random.nextBoolean()) {
                                    sounds[2].start();
                                } else {
                                    sounds[3].start();
                                }
                            }
                        }, random.nextInt(2000));
                    }
                }
            }
            // BOLT advances 4 degrees per update and other types 6, so a bolt needs more updates
            // to cover the same cycle length.
            phaseStep = spriteType == SpriteType.BOLT ? 4 : 6;
        }

        if (flashing) {
            // CLOUD flashes run 180 degrees, a full half sine wave; other types draw a new limit
            // of 90 to 179 on every update, so they end somewhere at or after the peak at 90
            // degrees.
            cycleLength = spriteType == SpriteType.CLOUD ? 180 : random.nextInt(90) + 90;
            // Trace for a CLOUD with step 6: flashPhase climbs 6, 12, … 174, 180; on the next
            // update 180 > 174, so it resets to 0, flashing stops and a new delay is drawn.
            // flashLevel runs sin 6°, …, sin 180° = 0, then sin 0° = 0.
            if (flashPhase <= cycleLength - phaseStep) {
                flashPhase += phaseStep;
            } else {
                flashPhase = 0;
                flashing = false;
                randomDelay = random.nextInt(25000);
            }
            flashLevel = (float) Math.sin(Math.toRadians(flashPhase));
        }

        // Only CLOUD and HAZE move; other types stop here once the flash has been stepped.
        if (spriteType != SpriteType.CLOUD && spriteType != SpriteType.HAZE) {
            return;
        }

        if (spriteType == SpriteType.HAZE) {
            speed = 1f;
        }

        if (spriteType == SpriteType.CLOUD) {
            // Cloud speed grows with the square of kind: kind 6 gives 36/6 = 6, a step of 0.003
            // per update at the slower rate.
            speed = kind * kind / 6f;

        }

        // Example: width 1.5 gives a limit of 2.5 in portrait and 1.5*2+2 = 5 in landscape.
        wrapLimit = Scene.isLandscape ? width * 2f + 2f : width + 1;
        if ((spriteType == SpriteType.CLOUD && offsetX < wrapLimit) ||
                (spriteType == SpriteType.HAZE && offsetX < 2f)) {
            // The step per update is halved when Scene.frameIntervalMs is below 30.
            if (Scene.frameIntervalMs >= 30) {
                offsetX += speed / 2000f;
            } else {
                offsetX += speed / 4000f;
            }

        } else {
            if (spriteType == SpriteType.CLOUD) {
                // The cloud respawns left of -wrapLimit with up to 1 unit of random extra gap. It
                // gets a new vertical offset and a new texture index for the next pass.
                offsetX = -(wrapLimit + Scene.randomInRange(0f, 1f));
                this.offsetY = Scene.cloudPositionFor(kind);
                if (weatherState == WeatherState.THUNDERSTORM) {
                    // In a storm the column is drawn from row 1's length; otherwise from row 0's
                    // length minus one, so row 0's last column is never picked on respawn.
                    textureIndex = random.nextInt(textureSets[1].length);
                } else {
                    textureIndex = random.nextInt(textureSets[0].length - 1);
                }
            } else {
                // Haze crosses from -2 to 2 and jumps straight back to -2, with no random gap and
                // no new texture.
                offsetX = -2;
            }
        }
    }

    /**
     * Sets the texture index, size, vertical offset and tinting for a weather state. Clear, fog and
     * few/scattered clouds are left untinted. Every other state, broken clouds included, is
     * tinted.
     */
    public void configureForWeather(WeatherState weatherState) {
        // The first two branches set identical values and return, so only broken clouds and the
        // remaining states reach the tinted assignment at the end.
        if (weatherState == WeatherState.CLEAR_SKY || weatherState == WeatherState.FOG) {
            textureIndex = 6;
            width = 1.5f;
            height = 0.5f;
            offsetY = 1f;
            tinted = false;
            return;
        } else if (weatherState == WeatherState.FEW_CLOUDS ||
                weatherState == WeatherState.SCATTERED_CLOUDS) {
            textureIndex = 6;
            width = 1.5f;
            height = 0.5f;
            offsetY = 1f;
            tinted = false;
            return;
        } else if (weatherState == WeatherState.BROKEN_CLOUDS) {
            textureIndex = 4;
            width = 1.5f;
            height = 0.8f;
            offsetY = 0.5f;
        } else {
            // Any other state gets column 2 or 3 at random.
            textureIndex = random.nextInt(2) + 2;
            width = 1.5f;
            height = 0.7f;
            offsetY = 0.99f;
        }
        tinted = true;
    }

    /**
     * Sets uniforms, texture and blending for this frame, then draws the quad. blend switches
     * blending on for this draw and off again afterwards.
     */
    public void draw(float[] vPMatrix, float sunSine, float phase, WeatherState weatherState, boolean blend, int clouds) {

        GLES20.glUseProgram(program);

        // Weather other than clear sky and few, scattered or broken clouds counts as overcast,
        // which selects the storm tint and the weather-based background textures.
        if (weatherState.equals(WeatherState.CLEAR_SKY) ||
                weatherState.equals(WeatherState.FEW_CLOUDS) ||
                weatherState.equals(WeatherState.SCATTERED_CLOUDS) ||
                weatherState.equals(WeatherState.BROKEN_CLOUDS)) {
            overcast = false;
        } else {
            overcast = true;
        }

        GLES20.glEnableVertexAttribArray(vPositionAttribute);

        GLES20.glVertexAttribPointer(
                vPositionAttribute, coordsPerVertex,
                GLES20.GL_FLOAT, false,
                vertexStride, vertexBuffer);

        // Trace for a tinted cloud in OVERCAST_CLOUDS at sunSine 0.8 with phase outside 0.1 to
        // 0.9: intensity clamps to 0.5, the tint is stormColor times 0.5 = (0.1, 0.175, 0.275),
        // and u_opacity is 0.5.
        intensity = sunSine;
        if (tinted) {
            if ((kind == 0) && (weatherState == WeatherState.CLEAR_SKY ||
                    weatherState == WeatherState.FEW_CLOUDS ||
                    weatherState == WeatherState.SCATTERED_CLOUDS ||
                    weatherState == WeatherState.BROKEN_CLOUDS)) {
                intensity = 0.99f;
            }
            // Within phase 0.1 to 0.9, clouds and haze get intensity 1, which makes u_opacity 0
            // and shows the texture untinted, unless the overcast clamp below lowers it.
            if ((spriteType == SpriteType.HAZE || spriteType == SpriteType.CLOUD) && (phase >= 0.1 && phase <= 0.9)) {
                intensity = 1f;
            }
            // Overcast intensity is held between 0.2 and 0.5, so for a CLOUD the tint weight 1 -
            // intensity lies between 0.5 and 0.8.
            if (overcast) {
                if (intensity > 0.5f) {
                    intensity = 0.5f;
                }
                if (intensity < 0.2f) {
                    intensity = 0.2f;
                }
                if (spriteType == SpriteType.BOLT || spriteType == SpriteType.LANDSCAPE_MASK) {
                    intensity = 1f;
                }

                // Taken together, these conditions pass only for LANDSCAPE_MASK in THUNDERSTORM or
                // HEAVY_RAIN, whose intensity of 1 set above then drops to 0.7.
                if (spriteType != SpriteType.BACKGROUND && spriteType != SpriteType.SUN &&
                        spriteType != SpriteType.BIRD && (weatherState == WeatherState.THUNDERSTORM || weatherState == WeatherState.HEAVY_RAIN) &&
                        spriteType == SpriteType.LANDSCAPE_MASK) {
                    intensity -= 0.3f;
                    if (intensity < 0.1) {
                        intensity = 0.1f;
                    }

                }
                currentColor[0] = stormColor[0] * intensity;
                currentColor[1] = stormColor[1] * intensity;
                currentColor[2] = stormColor[2] * intensity;
            } else {
                // Outside overcast, intensity has a floor of 0.15, so the tint never reaches
                // black: sunSine -0.5 gives dayColor times 0.15.
                if (intensity < 0.15f) {
                    intensity = 0.15f;
                }
                if (spriteType == SpriteType.BOLT) {
                    intensity = 1f;
                }
                // Phase strictly between 0.9 and 1 uses the dawn tint; the same window selects
                // nnTexture for the background.
                if (phase > 0.9 && phase < 1) {
                    currentColor[0] = dawnColor[0] * intensity;
                    currentColor[1] = dawnColor[1] * intensity;
                    currentColor[2] = dawnColor[2] * intensity;
                } else {
                    currentColor[0] = dayColor[0] * intensity;
                    currentColor[1] = dayColor[1] * intensity;
                    currentColor[2] = dayColor[2] * intensity;
                }
            }

            currentColor[3] = 1f;
        } else {
            // Untinted sprites of these kinds leave currentColor as it was; other untinted kinds
            // get a fixed red tint while sunSine is positive and grey otherwise.
            if (kind == 0 || kind == 15 || kind == 1 || kind == 19) {

            } else {
                if (sunSine > 0) {
                    currentColor[0] = 0.8f;
                    currentColor[1] = 0.2f;
                    currentColor[2] = 0.2f;
                } else {
                    currentColor[0] = 0.8f;
                    currentColor[1] = 0.8f;
                    currentColor[2] = 0.8f;

                }
                currentColor[3] = 1f;
            }
        }

        GLES20.glUniform4fv(vColorUniform, 1, currentColor, 0);

        if (spriteType == SpriteType.SUN) {
            // A kind 1 sun at negative sunSine gets u_opacity 0, which shows its texture with no
            // tint; SUN kinds other than 1 and 19 use 1 - intensity.
            if (kind == 1 && sunSine < 0) {
                GLES20.glUniform1f(u_opacity, 0f);
            } else {
                // Kinds 1 and 19 take complementary weights from Scene.swayValue.
                GLES20.glUniform1f(u_opacity, kind == 1 ? 1f - Scene.swayValue : kind == 19 ? Scene.swayValue : 1f - intensity);
            }
        } else {
            // Example: intensity 0.15 at night gives u_opacity 0.85, so 85% of the output is the
            // tint scaled by texel alpha.
            GLES20.glUniform1f(u_opacity, 1f - intensity);
        }

        // flashLevel from the update step reaches the shaders here; at 0 the default and flash
        // shaders leave the texel unchanged and OPTICAL becomes fully transparent.
        GLES20.glUniform1f(u_flash, flashLevel);

        int textureToUse;
        // The sun texture is used while sunSine is above 0 and the moon otherwise, both at size 1.5.
        if (spriteType == SpriteType.SUN) {
            if (sunSine > 0) {
                textureToUse = baseTexture;
                width = 1.5f;
                height = 1.5f;
            } else {
                textureToUse = moonTexture;
                width = 1.5f;
                height = 1.5f;
            }
        } else if (spriteType == SpriteType.BACKGROUND) {
            // Light rain with clouds from 1 to 74 takes the phase-based textures below even though
            // it counts as overcast.
            if (overcast && !(weatherState.equals(WeatherState.LIGHT_RAIN) &&
                    (clouds > 0 && clouds < 75))) {
                if (weatherState == WeatherState.LIGHT_RAIN || weatherState == WeatherState.MEDIUM_RAIN) {
                    textureToUse = defaultSkyTexture;
                } else if (weatherState == WeatherState.SNOW) {
                    textureToUse = clearSkyTexture;
                } else if (weatherState == WeatherState.BROKEN_CLOUDS) {
                    textureToUse = sky5Texture;
                } else if (weatherState == WeatherState.THUNDERSTORM || weatherState == WeatherState.HEAVY_RAIN) {
                    textureToUse = sky4Texture;
                } else if (weatherState == WeatherState.FOG) {
                    // Fog shows baseTexture only when weather is not fixed and clouds is 0 to 29;
                    // otherwise it shows the default sky.
                    if (Scene.useFixedWeather || clouds < 0 || clouds >= 30) {
                        textureToUse = defaultSkyTexture;
                    } else {
                        textureToUse = baseTexture;
                    }
                } else {
                    textureToUse = sky3Texture;
                }
            } else {
                // The phase windows are open intervals, so exactly 0, 0.1, 0.9 or 1 falls through
                // to the sunSine test.
                if (phase > 0 && phase < 0.1) {
                    textureToUse = sky6Texture;
                } else if (phase > 0.9 && phase < 1) {
                    textureToUse = nnTexture;
                } else {
                    if (!(sunSine > 0)) {
                        textureToUse = sky2Texture;
                    } else {
                        if (!weatherState.equals(WeatherState.BROKEN_CLOUDS)) {
                            textureToUse = baseTexture;
                        } else {
                            textureToUse = sky5Texture;
                        }
                    }
                }
            }
        } else {
            if (kind == 21) {
                textureToUse = Scene.overrideFlag ? alternateTextureA : alternateTextureB;
            } else {
                textureToUse = baseTexture;
            }
        }

        // u_Texture is 0 because unit 0 was made active in the constructor.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureToUse);
        GLES20.glUniform1i(u_Texture, 0);

        // Clouds and haze bind again over the texture chosen above, using
        // textureSets[row][textureIndex]; the row follows the weather, and CLOUD size is reset for
        // each weather group.
        if (spriteType == SpriteType.CLOUD || spriteType == SpriteType.HAZE) {
            int cloudTextureToUse;
            if (weatherState == WeatherState.THUNDERSTORM || weatherState == WeatherState.HEAVY_RAIN) {
                if (spriteType == SpriteType.CLOUD) {
                    width = 1.2f;
                    height = 1.1f;
                }
                cloudTextureToUse =
                        textureSets[1][textureIndex];
            } else if (weatherState == WeatherState.OVERCAST_CLOUDS || weatherState == WeatherState.LIGHT_RAIN
                    || weatherState == WeatherState.BROKEN_CLOUDS || weatherState == WeatherState.MEDIUM_RAIN) {
                if (spriteType == SpriteType.CLOUD) {
                    width = 1.4f;
                    height = 1.3f;
                }

                cloudTextureToUse =
                        textureSets[2][textureIndex];
            } else if (weatherState == WeatherState.SNOW || weatherState == WeatherState.FOG) {
                cloudTextureToUse =
                        textureSets[3][textureIndex];
            } else {
                // In the lighter states cloud size scales with kind: kind 4 gives 0.5 by 0.5.
                if (spriteType == SpriteType.CLOUD) {
                    width = kind / 8f;
                    height = kind / 8f;
                }
                cloudTextureToUse =
                        textureSets[0][textureIndex];
            }
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, cloudTextureToUse);
            GLES20.glUniform1i(u_Texture, 0);
        }

        // Rewound on every draw so GL reads the coordinates from the first pair.
        texCoordBuffer.position(0);
        GLES20.glVertexAttribPointer(a_texCoord, 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer);
        GLES20.glEnableVertexAttribArray(a_texCoord);

        if (blend) {
            GLES20.glEnable(GLES20.GL_BLEND);
            // A strong storm flash and the sun add their light. OPTICAL adds alpha-weighted light.
            // Everything else uses premultiplied-alpha "over".
            if (weatherState == WeatherState.THUNDERSTORM && flashLevel > 0.1) {
                GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
            } else if (spriteType == SpriteType.OPTICAL) {
                GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE);
            } else if (spriteType != SpriteType.SUN) {
                GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            } else {
                GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
            }
        } else {
            GLES20.glDisable(GLES20.GL_BLEND);
        }

        GLES20.glUniformMatrix4fv(vPMatrixUniform, 1, false, vPMatrix, 0);
        // The six indices in indexBuffer draw the two triangles of drawOrder.
        GLES20.glDrawElements(
                GLES20.GL_TRIANGLES, drawOrder.length,
                GLES20.GL_UNSIGNED_SHORT, indexBuffer);

        GLES20.glDisableVertexAttribArray(vPositionAttribute);

        if (blend) {
            GLES20.glDisable(GLES20.GL_BLEND);
        }

    }

}
