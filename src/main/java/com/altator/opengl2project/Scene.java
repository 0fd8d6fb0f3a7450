/*
 * Draws an animated, layered weather scene with OpenGL ES 2.0 and plays matching looped sounds,
 * driven by a static forecast or a fixed weather name. Each frame, onDrawFrame resolves the
 * weather into currentWeather, which sets the sky, and weatherType, which sets precipitation and
 * sound. It then moves the sun or moon from sunrise and sunset times, reads device tilt, and draws
 * every layer back to front through shared matrices. Sprites and renderers are built in
 * onSurfaceCreated, so it must run before onSurfaceChanged and onDrawFrame. resume, pause and
 * release start, stop and free the sensors and sounds.
 */
package com.altator.opengl2project;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.Log;
import android.view.MotionEvent;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;
import java.util.Timer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import provider.CalibratedGyroscopeProvider;
import provider.OrientationProvider;
import provider.Quaternion;

import static com.altator.opengl2project.WeatherState.*;

public class Scene implements SensorEventListener, GLSurfaceView.Renderer
{
    /**
     * Used for resources, shared preferences, the sensor service, textures and sounds.
     */
    private final Context context;
    /**
     * Set once in the constructor. When false, applyWeather neither updates the sun nor starts any
     * sound, and the flag is passed to the lightning sprite's update.
     */
    private boolean soundEnabled;


    private PointSpriteRenderer pointSpriteRenderer;
    /**
     * Created in onSurfaceCreated with mode numbers 1 to 7: rain layers 1 to 3, snow layers 4 to 6
     * and falling stars 7.
     */
    private RainRenderer rainLayer1, rainLayer2, rainLayer3, fallingStarsRenderer, snowLayers[];
    private DropsRenderer dropsRenderer;
    /**
     * Column-major 4x4 matrices shared by every draw step. Each step rebuilds mvpMatrix from
     * projectionMatrix and viewMatrix and then multiplies in its own modelMatrix. A step that does
     * not reset the camera inherits whichever projection and view the previous step left, so
     * reordering steps changes what later layers see.
     */
    private final float[] mvpMatrix = new float[16];
    private final float[] projectionMatrix = new float[16];
    private final float[] viewMatrix = new float[16];




    private SensorManager sensorManager;
    private float aspectRatio;

    /**
     * Number of cloud sprites drawn, counted from index 4. setSpriteCount sets it to a value from
     * 0 to 8 on each weather change, and onDrawFrame splits it into a far half and a near half.
     */
    public static int spriteCount = 10;
    /**
     * Tilt value clamped to ±45 in onDrawFrame. It comes either from gyroscope Euler angles or
     * from updateSensorTilt, and each layer divides it by its own constant to shift by a different
     * amount.
     */
    private float tiltX;
    private float tiltY;

    /**
     * Shared forecast. While it is null, the weather and the sun position keep their previous
     * values.
     */
    public static WeatherForecast forecast;
    /**
     * Four sets of seven texture ids, built by initSprites and handed to every Sprite.
     */
    public int[][] textureSets;
    /**
     * Used only to pad each frame up to frameIntervalMs.
     */
    private long frameStartMs, frameEndMs, frameDurationMs;
    private float rotationAngle;
    private float[] rotationMatrix = new float [16];
    private float[] modelMatrix = new float [16];
    private float[] tempMatrix = new float[16];

    // Used for sensor tilt fallback (in case gyro is not present on the device).
    private float initialSensorX;
    private float initialSensorY;
    private float initialSensorZ;
    /**
     * Fraction of the gap to the new reading that each lowPassFilter step closes.
     */
    static float smoothingFactor = 0.2f;

    /**
     * Set in onSurfaceCreated when the device has no gyroscope. updateSensorTilt does nothing
     * unless it is set.
     */
    private boolean sensorFallbackEnabled;
    /**
     * Chooses which sensor axis feeds tiltX and which feeds tiltY in updateSensorTilt, together
     * with isLandscape.
     */
    private boolean reverseAxes;
    /**
     * +1 by day (dayProgress ≤ 1) and -1 at night. Multiplying the arc offsets by it mirrors the
     * night half of the cycle so the moon travels above the horizon like the sun.
     */
    private int horizontalSign;

    /**
     * Created and started in resume only when parallax is on and a gyroscope exists. It is polled
     * in onDrawFrame and stopped in pause.
     */
    private OrientationProvider orientationProvider = null;

    private Quaternion orientationQuaternion = new Quaternion();

    private boolean hasGyroscope;

    /**
     * Euler angles in radians filled by the orientation provider. Entries 1 and 2 become tiltY and
     * tiltX.
     */
    float[] gyroAngles = new float[4];

    /**
     * Read from preferences in resume. When true, no sensor is started and tilt stays at its last
     * value.
     */
    private boolean parallaxDisabled;

    // Background width is reduced by this amount in landscape.
    private float landscapeWidthOffset;



    /**
     * Fixed layout: 0 background, 1 and 19 sun or moon, 2 and 3 haze, 4 to 14 clouds, 15, 20 and
     * 21 landscape masks, 16 lightning bolt, 17 and 18 optical flares.
     */
    private Sprite[] sprites  = new Sprite[22];
    private Sprite[] spritePool  = new Sprite[10];


//-----------------------------------------------------------------------------------


    public static HashMap<String, WeatherState> weatherCodeMap = new HashMap<String,WeatherState>();
    /**
     * dayProgress used when useFixedWeather is set. 0.5 gives sunSine = sin(90°) = 1, which is
     * midday.
     */
    public static float fixedTimeOfDay = 0.5f;
    /**
     * When set, weatherName must be the exact name of a WeatherState constant. Enum valueOf throws
     * IllegalArgumentException for any other name and NullPointerException for null.
     */
    public static boolean useFixedWeather;
    /**
     * When set, updateSunPosition uses the preference-based sunriseTime and sunsetTime instead of
     * the forecast's times.
     */
    public static boolean useManualTime;
    public static int variant = 2;
    public static String weatherName;

    /**
     * Sky state returned by resolveWeatherState. For heavy rain it is the sky chosen from
     * cloudiness, not HEAVY_RAIN.
     */
    public static WeatherState currentWeather = WeatherState.CLEAR_SKY;
    /**
     * Raw state looked up from the weather code. It decides rain, drops and sounds, so with heavy
     * rain it can differ from currentWeather.
     */
    public static WeatherState weatherType = WeatherState.CLEAR_SKY;
    public static boolean enabled;
    /**
     * Set in onSurfaceChanged whenever width exceeds height.
     */
    public static boolean isLandscape;

    public static boolean overrideFlag;
    /**
     * 0 to 1 to 0 sine pulse advanced in drawSunAndMoon while the sun or moon is shown.
     */
    public static float swayValue;
    static boolean usePointSprites = true;
    /**
     * Replaced by forecast.wind on every frame with a forecast and passed to each sprite update.
     */
    private float windSpeed = 0.001f;
    /**
     * sin(dayProgress·180°). It is positive by day and negative at night; stars, flares and the
     * day or night sound all test its sign.
     */
    private float sunSine = 1.0f;



    /**
     * Epoch seconds for today's sunrise and sunset from preferences, set in resume and used only
     * in manual-time mode.
     */
    private long sunsetTime;
    private long sunriseTime;
    /**
     * False until the first accelerometer event stores a baseline. onSurfaceChanged clears it so
     * tilt is measured again after a rotation.
     */
    boolean sensorInitialized = false;
    /**
     * Horizontal camera shift set by setCameraOffset. setupCamera and updateViewMatrix move the
     * eye to its negative.
     */
    private float cameraOffset;





    private long nowSeconds;
    /**
     * Minimum frame time in milliseconds enforced by sleeping at the end of onDrawFrame.
     */
    public static int frameIntervalMs = 35;


    /**
     * Scales by densityDpi over 160. For example, 10 dp at 480 dpi gives 10 × 3 = 30 px.
     */
    public static float dpToPx(float value, Context context)
    {
        float density = context.getResources().getDisplayMetrics().densityDpi;
        return value * (density / 160.0f);
    }


    /**
     * Filtered accelerometer reading. It starts at zero, so the first filtered values rise
     * gradually toward the real reading.
     */
    float[] sensorOffset = new float[3];

    /**
     * Accelerometer low-pass filter for far background sprite.
     */
    protected float[] lowPassFilter(float[] input, float[] output)
    {
        // With no output array, the input array itself is returned and no smoothing happens.
        if (output == null)
            return input;

        for (int i=0; i < input.length; i++)
        {
            if (i < input.length && i < output.length)
            {
                // Exponential smoothing: with a factor of 0.2, a previous value of 0 and a steady
                // input of 10, successive outputs are 2, 3.6 and 4.88, approaching 10. Elements
                // past the shorter array's length are left untouched.
                output[i] = output[i] + smoothingFactor * (input[i] - output[i]);
            }
        }

        return output;
    }


    /**
     * Initialise the renderer
     */
    public Scene(Context context, boolean sfxEnabled)
    {
        // Instance field initializers such as the sounds array and timer run before this body, so
        // loadSounds can fill sounds even though it is declared further down.
        this.context = context;
        this.soundEnabled = sfxEnabled;

        // Fills gravityVector with zeros and identityMatrix3 with a row-major 3x3 identity (ones
        // at 0, 4 and 8).
        gravityVector[0] = 0.0f;
        gravityVector[1] = 0.0f;
        gravityVector[2] = 0.0f;

        // set identity
        identityMatrix3[0] = 1.0f;
        identityMatrix3[1] = 0.0f;
        identityMatrix3[2] = 0.0f;
        identityMatrix3[3] = 0.0f;
        identityMatrix3[4] = 1.0f;
        identityMatrix3[5] = 0.0f;
        identityMatrix3[6] = 0.0f;
        identityMatrix3[7] = 0.0f;
        identityMatrix3[8] = 1.0f;
         // This generator chooses the random cloud sway step in onDrawFrame.
         random = new Random();

        // The code map is static, so this runs again for every Scene. Each call puts the same keys
        // with the same values, so the map contents stay the same.
        initWeatherCodes();

        // Starting from UNKNOWN makes the first frame with a known weather run the sprite setup in
        // onDrawFrame.
        previousWeather = UNKNOWN;
        loadSounds();
    }


    /**
     * Uniform value from min inclusive to max exclusive, because nextFloat returns a value in [0,
     * 1). For example, min -2, max 2 and a draw of 0.75 give 1.0.
     */
    public static float randomInRange(float min, float max)
    {
        Random r = new Random();
        return min + r.nextFloat() * (max - min);
    }


    /**
     * Utility method, obtains Y position for every pregenerated sprite.
     * @return float depending on current weather state.
     */
    public static float cloudPositionFor(int spriteIndex)
    {
        // Reads the static currentWeather, so the result depends on the weather in effect when it
        // is called. initSprites calls it once, and onDrawFrame calls it again for sprites 4 to 14
        // on each weather change.
        if (currentWeather == OVERCAST_CLOUDS)
            return randomInRange(0.3f, 1.5f);
        else if (currentWeather == BROKEN_CLOUDS)
            return randomInRange(-1.5f, -0.1f);
        else if (currentWeather == SCATTERED_CLOUDS || currentWeather == FEW_CLOUDS)
        {
            // With scattered or few clouds, cloud indices 4 to 6 sit in a narrow band between 0.1
            // and 0.15, and the rest spread between -1.5 and 1.5.
            if (spriteIndex < 7)
                return randomInRange(0.1f, 0.15f);
            else
                return randomInRange(-1.5f, 1.5f);
        }
        else if (currentWeather == THUNDERSTORM)
        {
            return randomInRange(-1.0f, 1.5f);
        }
        else if (currentWeather == FOG)
        {
            return randomInRange(-0.99f, 0.5f);
        }
        else
        {
            return randomInRange(-1.0f, 1.5f);
        }
    }

    private void drawRainLayer(RainRenderer renderer, float[] mvpMatrix) {
        WeatherState state;
        // Selects the precipitation from weatherType, not currentWeather. A thunderstorm is drawn
        // as heavy rain, and any non-precipitating state draws nothing. The snow layers also go
        // through here, so they draw only while weatherType is SNOW.
        switch (weatherType) {
            case THUNDERSTORM:
            case HEAVY_RAIN:
                state = HEAVY_RAIN;
                break;
            case MEDIUM_RAIN:
                state = MEDIUM_RAIN;
                break;
            case LIGHT_RAIN:
                state = LIGHT_RAIN;
                break;
            case SNOW:
                state = SNOW;
                break;
            default:
                return;
        }
        renderer.draw(mvpMatrix, state);
    }

    private void setSpriteCount(WeatherState state)
    {
        // Cloud sprites drawn per weather. onDrawFrame draws indices 4 to spriteCount/2+3 as far
        // clouds and the rest up to spriteCount+3 as near clouds. With 8 that is 4 to 7 and 8 to
        // 11; with the default 3 it is 4 and then 5 to 6; with 0, neither loop runs.
        switch (state)
        {
            case CLEAR_SKY:
                spriteCount = 0;
                break;
            case FEW_CLOUDS:
                spriteCount = 4;
                break;
            case SNOW:
            case BROKEN_CLOUDS:
                spriteCount = 6;
                break;
            case SCATTERED_CLOUDS:
            case OVERCAST_CLOUDS:
            case FOG:
                spriteCount = 8;
                break;
            case LIGHT_RAIN:
            case MEDIUM_RAIN:
            case HEAVY_RAIN:
            case THUNDERSTORM:
                spriteCount = 8;
                break;
            default:
                spriteCount = 3;
                break;
        }
    }

    /**
     * Builds an orthographic projection over -1 to 1. When applyCameraOffset is set, the eye and
     * the target both move by -(cameraOffset × multiplier), which pans the scene sideways without
     * turning it. For example, an offset of -0.6 with multiplier 3 puts both at x = 1.8. The
     * result is left in mvpMatrix as projection × view.
     */
    private void setupCamera(boolean applyCameraOffset, float cameraOffsetMultiplier) {
        // Set up a projection matrix that gives us an orthographic view.
        float left = -1.0f, right = 1.0f, bottom = -1.0f, top = 1.0f, near = 0.01f, far = 10000f;
        Matrix.orthoM(projectionMatrix, 0, left, right, bottom, top, near, far);

        if (applyCameraOffset) {
            Matrix.setLookAtM(
                    viewMatrix, 0,
                    -(cameraOffset * cameraOffsetMultiplier), 0.0f, -3.0f,
                    -(cameraOffset * cameraOffsetMultiplier), 0.0f, 0.0f,
                    0.0f, 1.0f, 0.0f
            );
        } else {
            Matrix.setLookAtM(
                    viewMatrix, 0,
                    0.0f, 0.0f, -3.0f,
                    0.0f, 0.0f, 0.0f,
                    0.0f, 1.0f, 0.0f
            );
        }

        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, viewMatrix, 0);
    }

    /**
     * Besides returning the sky state, it stores the looked-up state in the static weatherType. An
     * unknown code returns UNKNOWN and leaves weatherType as it was.
     */
    public static WeatherState resolveWeatherState(WeatherForecast wForecast)
    {
        if (wForecast != null)
        {
            if (weatherCodeMap.containsKey(wForecast.weatherId))
                weatherType = weatherCodeMap.get(wForecast.weatherId);
            else
                return UNKNOWN;

            if (weatherType.equals(THUNDERSTORM) || weatherType.equals(FOG) || weatherType.equals(SNOW))
                return weatherType;
            else if (weatherType.equals(HEAVY_RAIN))
            {
                // Heavy rain: the sky is chosen from the cloudiness percentage.
                if ((wForecast.cloudiness >= 0) && (wForecast.cloudiness < 5))
                    return CLEAR_SKY;
                // For example, heavy rain with cloudiness 35 returns SCATTERED_CLOUDS while
                // weatherType stays HEAVY_RAIN, so rain and the rain sound still run under a
                // partly cloudy sky. Cloudiness below 0 or above 100 falls through to CLEAR_SKY.
                if ((wForecast.cloudiness >= 5) && (wForecast.cloudiness < 30))
                    return FEW_CLOUDS;
                else if ((wForecast.cloudiness >= 30) && (wForecast.cloudiness < 40))
                    return SCATTERED_CLOUDS;
                else if ((wForecast.cloudiness >= 40) && (wForecast.cloudiness < 70))
                    return BROKEN_CLOUDS;
                else if ((wForecast.cloudiness >= 70) && (wForecast.cloudiness <= 100))
                    return OVERCAST_CLOUDS;
                else
                    return CLEAR_SKY;
            }
            else
                return weatherType;
        }
        else
        {
            Log.w("WTHR", "getWeatherState : wForecast is NULL: ");
            return UNKNOWN;
        }
    }

    /**
     * Same lookup as resolveWeatherState, but it leaves weatherType untouched and applies no
     * cloudiness rule.
     */
    public static WeatherState lookupWeatherState(WeatherForecast wForecast)
    {
        if (wForecast != null)
        {
            if (weatherCodeMap.containsKey(wForecast.weatherId))
                return weatherCodeMap.get(wForecast.weatherId);
            else
                return UNKNOWN;
        }
        else
        {
            Log.w("WTHR", "getWeatherState : wForecast is NULL: ");
            return UNKNOWN;
        }
    }





    /**
     * Maps numeric weather condition codes, held as decimal strings, to states. Loop bounds are
     * exclusive, so 200–231 are thunderstorm, 300–320 light rain, 502–530 heavy rain, 600–621 snow
     * and 701–780 fog.
     */
    public static void initWeatherCodes()
    {
        for (int i=200; i < 232; i++)
        {
            weatherCodeMap.put("" + i, WeatherState.THUNDERSTORM);
        }

        for (int i=300; i < 321; i++)
        {
            weatherCodeMap.put("" + i, WeatherState.LIGHT_RAIN);
        }

        weatherCodeMap.put("500", WeatherState.LIGHT_RAIN);
        weatherCodeMap.put("501", WeatherState.MEDIUM_RAIN);

        for (int i=502; i < 531; i++)
        {
            weatherCodeMap.put("" + i, WeatherState.HEAVY_RAIN);
        }

        for (int i=600; i < 622; i++)
        {
            weatherCodeMap.put("" + i, WeatherState.SNOW);
        }

        for (int i=701; i < 781; i++)
        {
            weatherCodeMap.put("" + i, WeatherState.FOG);
        }

        weatherCodeMap.put("800", WeatherState.CLEAR_SKY);
        weatherCodeMap.put("801", WeatherState.FEW_CLOUDS);
        weatherCodeMap.put("802", WeatherState.SCATTERED_CLOUDS);
        weatherCodeMap.put("803", WeatherState.BROKEN_CLOUDS);
        weatherCodeMap.put("804", WeatherState.OVERCAST_CLOUDS);
    }


    /**
     * Forecast cloudiness copied in onDrawFrame and passed to every sprite draw. It stays -1 until
     * a forecast is seen or while fixed weather is used.
     */
    private int cloudiness = -1;
    public static float randomSwing()
    {
        // Random horizontal cloud start from -2 to 2.
        return randomInRange(-2.0f, 2.0f);
    }






    /**
     * Cancelled in release.
     */
    private Timer timer = new Timer();


    /**
     * Sine of cloudAngle, recomputed each frame in onDrawFrame.
     */
    private float cloudSwayValue;



    // 0..1 is day, 1..2 is night.
    private float dayProgress = 0.5f;
    /**
     * Last weather for which sprites were configured. onDrawFrame compares against it so the setup
     * runs once per change.
     */
    private WeatherState previousWeather = WeatherState.UNKNOWN;
    private int cloudAngle;
    /**
     * Degrees cloudAngle advances per frame. A new random step from 5 to 9 is drawn each time
     * cloudAngle wraps.
     */
    private int cloudAngleStep = 5;
    private Random random;






    /**
     * When set, onDrawFrame advances dayProgress on its own instead of deriving it from the clock.
     */
    private boolean autoAnimate = false;

    private void loadSounds()
    {
        // Slots: 0 rain, 1 thunderstorm, 2 and 3 one-shot thunder at low volume, 4 sunny, 5 windy,
        // 6 night. If any step throws, the remaining slots stay null.
        try
        {
            sounds[0] = MediaPlayer.create(context, R.raw.rainy);
            sounds[0].setLooping(true);

            sounds[1] = MediaPlayer.create(context, R.raw.thunderstorm);
            sounds[1].setLooping(true);

            sounds[2] = MediaPlayer.create(context, R.raw.thunder);
            sounds[2].setLooping(false);
            sounds[2].setVolume(0.15f, 0.15f);

            sounds[3] = MediaPlayer.create(context, R.raw.thunder2);
            sounds[3].setLooping(false);
            sounds[3].setVolume(0.15f, 0.15f);

            sounds[4] = MediaPlayer.create(context, R.raw.sunny);
            sounds[4].setLooping(true);

            sounds[5] = MediaPlayer.create(context, R.raw.windy);
            sounds[5].setLooping(true);

            sounds[6] = MediaPlayer.create(context, R.raw.night);
            sounds[6].setLooping(true);
        }
        catch (Exception e) {
            Log.d("XXXX", "Exception when loading sfx: " + e);
        }
    }


    /**
     * Stops and releases every loaded player. The array keeps the released players, so calling
     * start on them afterwards throws IllegalStateException.
     */
    private void stopSounds()
    {
        for (int i=0; i < sounds.length; i++)
        {
            if (sounds[i] != null)
            {
                sounds[i].stop();
                sounds[i].release();
            }
        }
    }

    /**
     * Pauses only the players that are playing, so a later start resumes from the same position.
     */
    private void pauseSounds()
    {
        for (int i=0; i < sounds.length; i++)
        {
            if (sounds[i] != null)
            {
                if (sounds[i].isPlaying())
                {
                    sounds[i].pause();
                }
            }
        }
    }

    private void initSprites()
    {
        // Sets share texture ids instead of loading duplicates. For example, set 1 entries 0, 2
        // and 6 are the same texture, and set 3 reuses the haze texture from set 0 entry 6.
        textureSets = new int[4][7];

        textureSets[0][0] = Sprite.loadTexture(context, R.drawable.cn1x);
        textureSets[0][1] = Sprite.loadTexture(context, R.drawable.c2);
        textureSets[0][2] = Sprite.loadTexture(context, R.drawable.cn2x);
        textureSets[0][3] = Sprite.loadTexture(context, R.drawable.cn4x);
        textureSets[0][4] = Sprite.loadTexture(context, R.drawable.c3);
        textureSets[0][5] = Sprite.loadTexture(context, R.drawable.cn3x);
        textureSets[0][6] = Sprite.loadTexture(context, R.drawable.haze);

        textureSets[1][0] = Sprite.loadTexture(context, R.drawable.t4);
        textureSets[1][1] = Sprite.loadTexture(context, R.drawable.t5);
        textureSets[1][2] = textureSets[1][0];
        textureSets[1][3] = Sprite.loadTexture(context, R.drawable.t8);
        textureSets[1][4] = Sprite.loadTexture(context, R.drawable.t7);
        textureSets[1][5] = textureSets[1][4];
        textureSets[1][6] = textureSets[1][0];

        textureSets[2][0] = textureSets[1][1];
        textureSets[2][1] = textureSets[0][0];
        textureSets[2][2] = textureSets[1][1];
        textureSets[2][3] = Sprite.loadTexture(context, R.drawable.t6);
        textureSets[2][4] = textureSets[1][1];
        textureSets[2][5] = textureSets[2][3];
        textureSets[2][6] = textureSets[0][6];

        textureSets[3][0] = Sprite.loadTexture(context, R.drawable.fog1);
        textureSets[3][1] = textureSets[0][6];
        textureSets[3][2] = textureSets[0][6];
        textureSets[3][3] = textureSets[3][0];
        textureSets[3][4] = textureSets[0][6];
        textureSets[3][5] = textureSets[3][0];
        textureSets[3][6] = textureSets[0][6];

        // Position and size carry over to the next sprite unless set again.
        float x = 0.0f, y = 0.0f, width = 1.0f, height = 1.0f;

        // Builds all 22 sprites in the layout described at the sprites field. Sprites that do not
        // set a value inherit it from the previous index. For example, sprite 1 keeps sprite 0's
        // 1.65 by 1.3 size, and sprite 15 keeps sprite 14's random position.
        for (int i = 0; i < 22; i++)
        {
            SpriteType type = SpriteType.UNKNOWN;
            boolean tinted = false;


            if (i == 0)
            {
                type = SpriteType.BACKGROUND;
                x = 0.0f;
                y = 0.0f;
                width = 1.65f;
                height = 1.3f;
                tinted = true;
            }

            if (i == 1)
            {
                x = 0.70f;
                type = SpriteType.SUN;
                y = 1.0f;
            }

            if (i == 2)
            {
                type = SpriteType.HAZE;
                height = 1.0f;
                width = 1.0f;
                x = 0.0f;
                y = 0.0f;
                tinted = true;
            }


            if (i == 3)
            {
                x = -2.0f;
                type = SpriteType.HAZE;
                y = 0.0f;
                height = 1.0f;
                width = 1.0f;
                tinted = true;
            }


            if (i > 3 && i < 15)
            {
                x = randomSwing();
                // Uses the currentWeather in effect now. onDrawFrame rolls these heights again on
                // the first weather change.
                y = cloudPositionFor(i);
                width = 1.4f;
                height = 1.3f;
                type = SpriteType.CLOUD;
                tinted = true;
            }

            if (i == 15)
            {
                type = SpriteType.LANDSCAPE_MASK;
                width = 1.5f;
                height = 0.65f;
                tinted = true;
            }


            if (i == 16)
            {
                type = SpriteType.BOLT;
                width = 1.0f;
                height = 1.0f;
                tinted = true;
                x = 0.0f;
                y = 0.0f;
            }

            if (i == 17) {
                type = SpriteType.OPTICAL;
                width = 0.3f;
                height = 0.3f;
                tinted = true;
            }

            if (i == 18)
            {
                width = 0.9f;
                type = SpriteType.OPTICAL;
                height = 1.0f;
                tinted = true;
            }


            if (i == 19){
                type = SpriteType.SUN;
                width = 1.5f;
                height = 1.5f;
            }


            if (i == 20)
            {
                type = SpriteType.LANDSCAPE_MASK;
                width = 1.0f;
                height = 1.0f;
                tinted = true;
            }

            if (i == 21)
            {
                type = SpriteType.LANDSCAPE_MASK;
                tinted = true;
                width = 0.25f;
                height = 0.15f;
            }

            sprites[i] = new Sprite(context, type, i, x, y, width, height, textureSets, tinted);
        }
    }


    /**
     * Only left and isLandscape affect the result. In portrait, left -1.2 gives an offset of -0.6,
     * which setupCamera turns into an eye at x = 0.6. In landscape the camera is centred.
     */
    public void setCameraOffset(float left, float right, float bottom, float top, int width, int height)
    {
        if (!isLandscape)
            cameraOffset = left / 2.0f;
        else
            cameraOffset = 0.0f;
    }




    private void updateSunPosition()
    {
        // Needs a forecast whose sunrise and sunset differ, even in manual-time mode. Otherwise
        // dayProgress and sunSine keep their previous values.
        if (forecast != null)
        {
            if ((forecast.sunset - forecast.sunrise) == 0)
            {
                return;
            }
        }
        else
        {
            return;
        }

        nowSeconds = (Calendar.getInstance().getTimeInMillis()) / 1000;

        if (useManualTime)
        {
            if (nowSeconds <= sunriseTime) // at night (before sunrise)
            {
                // dayProgress runs from 0 at sunrise to 1 at sunset, and the night maps into 1 to
                // 2. With sunrise at 7:00 and sunset at 19:00, a 43200 s day, 13:00 gives 0.5 and
                // sunSine 1. 4:00 gives 2 − 10800/43200 = 1.75 and sunSine sin(315°) ≈ -0.71.
                dayProgress = 2.0f - ((float) (sunriseTime - nowSeconds) / (sunsetTime - sunriseTime));
            }
            else
            {
                dayProgress = (float) (nowSeconds - sunriseTime) / (sunsetTime - sunriseTime);
            }
        }
        else
        {
            if (nowSeconds <= forecast.sunrise) // at night (before sunrise)
            {
                dayProgress = 2.0f - ((float) (forecast.sunrise - nowSeconds) / (forecast.sunset - forecast.sunrise));
            }
            else
            {
                // After sunset the same formula keeps growing. At 21:00 it gives 50400/43200 ≈
                // 1.17, and sunSine is sin(210°) = -0.5.
                dayProgress = (float) (nowSeconds - forecast.sunrise) / (forecast.sunset - forecast.sunrise);
            }
        }

        // Caps the after-sunrise branch when the time is more than two day lengths past sunrise,
        // for example the next morning against yesterday's times.
        if (dayProgress > 2.0f)
            dayProgress = 2.0f;

        sunSine = (float) Math.sin(Math.toRadians(dayProgress * 180.0f));


    }

    private void drawSunAndMoon()
    {
        // Hidden under overcast sky or any precipitation. Only the sky check uses currentWeather;
        // the others use weatherType, so heavy rain under a chosen clear sky also hides it.
        if ((currentWeather == OVERCAST_CLOUDS ||
             weatherType == HEAVY_RAIN ||
             weatherType == MEDIUM_RAIN ||
             weatherType == THUNDERSTORM ||
             weatherType == SNOW || weatherType == LIGHT_RAIN))
        {
            sprites[1].visible = false;
        }
        else
        {
            sprites[1].visible = true;
            sprites[1].update(windSpeed, previousWeather);
            sprites[19].update(windSpeed, previousWeather);

            // swayCounter runs 0..180 in steps of 2, so swayValue rises from 0 to 1 and back to 0,
            // then restarts.
            if (swayCounter <= 178)
                swayCounter += 2;
            else
                swayCounter = 0;

            swayValue = (float) Math.sin(Math.toRadians(swayCounter));
        }


        if (sprites[1].visible)
        {
            // Switches to the perspective camera and resets modelMatrix before building sprite 1's
            // transform.
            updateViewMatrix();

            if (isLandscape)
            {
                // At dayProgress 0 the X offset is 2.5, at 0.5 it is 0, and at 1 it is -2.5.
                sprites[1].offsetX =  (float) Math.cos(Math.toRadians(dayProgress * 180.0f)) * 2.5f;
                sprites[1].offsetY = ((float) Math.sin(Math.toRadians(dayProgress * 180.0f)) * 1.5f);
            }
            else
            {
                sprites[1].offsetX =  (float) Math.cos(Math.toRadians(dayProgress * 180.0f)) * 0.8f;
                sprites[1].offsetY = ((float) Math.sin(Math.toRadians(dayProgress * 180.0f)) * 1.4f);
            }


            // Example for landscape: dayProgress 0.25 puts the sun at x = cos 45° × 2.5 ≈ 1.77 and
            // y ≈ 1.06. At 1.25 the raw values are -1.77 and -1.06, and the -1 sign turns them
            // into the same upper arc for the moon.
            if (dayProgress > 1.0f)
            {
                horizontalSign = -1;
            }
            else
            {
                horizontalSign = 1;
            }

            // The z value places the sun between the frustum's near and far planes. Tilt shifts it
            // a little, at 1/100 of tiltX and 1/90 of tiltY.
            Matrix.translateM(modelMatrix, 0, (horizontalSign * sprites[1].offsetX) + tiltX / 100.0f, (horizontalSign * sprites[1].offsetY) - tiltY / 90.0f - 0.4f, 0.9645454f);

            if (dayProgress <= 1.0f)
            {
                // Only by day: the angle grows 0.1° per frame and wraps at 360. Sprite 1 turns one
                // way here, and sprite 19 below turns the other way.
                rotationAngle += 0.1f;

                if (rotationAngle > 360)
                    rotationAngle = 0;
                Matrix.setRotateM(rotationMatrix, 0, -rotationAngle, 0.0f, 0.0f, -1.0f);
                // Multiply the model matrix by the rotation matrix.
                tempMatrix = modelMatrix.clone();
                Matrix.multiplyMM(modelMatrix, 0, tempMatrix, 0, rotationMatrix, 0);
            }

            // A z scale of 0 flattens the quad onto its plane.
            Matrix.scaleM(modelMatrix, 0, sprites[1].width, sprites[1].height, 0.0f);
            tempMatrix = mvpMatrix.clone();
            Matrix.multiplyMM(mvpMatrix, 0, tempMatrix, 0, modelMatrix, 0);

            sprites[1].draw(mvpMatrix, sunSine, dayProgress, currentWeather, true, cloudiness);

            // The second sun sprite is drawn only by day, with the opposite rotation over the same
            // position.
            if (horizontalSign > 0)
            {
                updateViewMatrix();

                Matrix.translateM(modelMatrix, 0, (horizontalSign * sprites[1].offsetX) + tiltX / 100.0f, (horizontalSign * sprites[1].offsetY) - tiltY / 90.0f - 0.4f, 0.9645454f);

                if (dayProgress <= 1.0f)
                {
                    Matrix.setRotateM(rotationMatrix, 0, rotationAngle, 0.0f, 0.0f, -1.0f);
                    tempMatrix = modelMatrix.clone();
                    Matrix.multiplyMM(modelMatrix, 0, tempMatrix, 0, rotationMatrix, 0);
                }

                Matrix.scaleM(modelMatrix, 0, sprites[1].width, sprites[1].height, 0.0f);
                tempMatrix = mvpMatrix.clone();
                Matrix.multiplyMM(mvpMatrix, 0, tempMatrix, 0, modelMatrix, 0);

                sprites[19].draw(mvpMatrix, sunSine, dayProgress, currentWeather, true, cloudiness);
            }
        }
    }




    /**
     * Sets a perspective projection whose width follows the aspect ratio, with near 2 and far 7.
     * Only the eye gets the tilt shift, so tilt slightly turns the view toward the fixed target.
     * modelMatrix is reset for the caller's translate and scale.
     */
    private void updateViewMatrix()
    {
        Matrix.frustumM(projectionMatrix, 0, -aspectRatio, aspectRatio, -1.0f, 1.0f, 2.0f, 7f);

        Matrix.setLookAtM(viewMatrix, 0, (-cameraOffset) + tiltX / 100.0f,0.0f, -3.0f, -(cameraOffset), 0.0f, 0.0f, 0.0f, 1.0f, 0.0f);
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, viewMatrix, 0);

        // Reset once per update.
        Matrix.setIdentityM(modelMatrix, 0);
    }

    /**
     * Reuses whatever projection and view the previous step left. In onDrawFrame that is the
     * background's orthographic camera. The stars shift with tilt at 1/100 horizontally and 1/200
     * vertically.
     */
    private void drawPointSprites()
    {
        // Multiply the view and projection matrices together.
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, viewMatrix, 0);
        Matrix.setIdentityM(modelMatrix, 0);

        Matrix.translateM(modelMatrix, 0, tiltX / 100.0f, -tiltY / 200.0f, 0.0f);

        tempMatrix = mvpMatrix.clone();
        Matrix.multiplyMM(mvpMatrix, 0, tempMatrix, 0, modelMatrix, 0);
        pointSpriteRenderer.draw(mvpMatrix, sunSine);
    }

    private void drawFallingStars() {
        // Resets to the orthographic camera without the offset, so the falling stars do not pan
        // with cameraOffset.
        setupCamera(false, 1.0f);

        Matrix.setIdentityM(modelMatrix, 0);
        Matrix.translateM(modelMatrix, 0, tiltX / 100.0f, -tiltY / 200.0f, 0.0f);

        tempMatrix = mvpMatrix.clone();
        Matrix.multiplyMM(mvpMatrix, 0, tempMatrix, 0, modelMatrix, 0);

        fallingStarsRenderer.draw(mvpMatrix, WeatherState.FALLING_STARS);
    }

    private void drawRainLayers() {
        if (hasRain()) {
            setupCamera(false, 1.0f);

            Matrix.setIdentityM(modelMatrix, 0);
            // The nearer rain layer shifts with tilt at 1/100 and 1/200, and layer 3 below at only
            // 1/300 and 1/400. The difference in movement makes the layers appear at different
            // depths.
            Matrix.translateM(modelMatrix, 0, tiltX / 100.0f, -tiltY / 200.0f, 0.0f);
            tempMatrix = mvpMatrix.clone();
            Matrix.multiplyMM(mvpMatrix, 0, tempMatrix, 0, modelMatrix, 0);
            drawRainLayer(rainLayer1, mvpMatrix);

            // (Re)use existing camera matrix; then draw other rainy layers.
            Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, viewMatrix, 0);

            Matrix.setIdentityM(modelMatrix, 0);
            Matrix.translateM(modelMatrix, 0, tiltX / 300.0f, -tiltY / 400.0f, 0.0f);
            tempMatrix = mvpMatrix.clone();
            Matrix.multiplyMM(mvpMatrix, 0, tempMatrix, 0, modelMatrix, 0);
            drawRainLayer(rainLayer3, mvpMatrix);
        }
    }

    private boolean isNightSky() {
        // Sky states in which stars may show. Fog counts only after dark, and the caller in
        // onDrawFrame also requires sunSine < 0.
        return currentWeather.equals(CLEAR_SKY) ||
                currentWeather.equals(FEW_CLOUDS) ||
                currentWeather.equals(SCATTERED_CLOUDS) ||
                currentWeather.equals(BROKEN_CLOUDS) ||
                (currentWeather.equals(FOG) && (sunSine < 0));
    }

    private boolean hasRain() {
        // Uses weatherType, so rain is drawn even when heavy rain has been given a clear or cloudy
        // sky state.
        return weatherType.equals(THUNDERSTORM) ||
                weatherType.equals(HEAVY_RAIN) ||
                weatherType.equals(LIGHT_RAIN) ||
                weatherType.equals(MEDIUM_RAIN);
    }

    private boolean hasSnow() {
        return currentWeather.equals(SNOW);
    }


    /**
     * Resolves the weather and chooses the background sounds. The sun position is refreshed only
     * when sound is enabled, because the day or night sound depends on the sign of sunSine.
     */
    void applyWeather()
    {
        if (!useFixedWeather)
        {
            if (forecast != null)
                currentWeather = resolveWeatherState(forecast);
        }
        else
        {
            currentWeather = WeatherState.valueOf(weatherName);
            weatherType = WeatherState.valueOf(weatherName);
        }

        if (soundEnabled)
        {


            if (!useFixedWeather)
                updateSunPosition();
            else
            {
                dayProgress = fixedTimeOfDay;
                sunSine = (float) Math.sin(Math.toRadians(dayProgress * 180.0f));
            }


            // Pausing everything first leaves only the sounds chosen below playing after a weather
            // change.
            pauseSounds();


            // Rain volume follows intensity: 0.95 for heavy rain and thunderstorms, 0.75 for
            // medium, 0.25 for light. A thunderstorm also adds the thunderstorm loop at 0.8.
            if (weatherType == WeatherState.HEAVY_RAIN)
            {
                sounds[0].setVolume(0.95f, 0.95f);
                sounds[0].start();
            }

            if (weatherType == MEDIUM_RAIN)
            {
                sounds[0].setVolume(0.75f, 0.75f);
                sounds[0].start();
            }


            if (weatherType == WeatherState.LIGHT_RAIN)
            {
                sounds[0].setVolume(0.25f, 0.25f);
                sounds[0].start();
            }


            if (weatherType == THUNDERSTORM)
            {
                sounds[0].setVolume(0.95f, 0.95f);
                sounds[0].start();
                sounds[1].setVolume(0.8f, 0.8f);
                sounds[1].start();
            }


            // For clear and cloudy weather, the night loop plays when sunSine is negative and the
            // sunny loop plays otherwise.
            if (weatherType == CLEAR_SKY || weatherType == FEW_CLOUDS || weatherType == WeatherState.BROKEN_CLOUDS ||  weatherType == WeatherState.SCATTERED_CLOUDS)
            {
                if (sunSine < 0)
                {
                    sounds[6].setVolume(0.7f, 0.7f);
                    sounds[6].start();
                }
                else
                {
                    sounds[4].setVolume(0.2f, 0.2f);
                    sounds[4].start();
                }
            }


            if (weatherType == WeatherState.OVERCAST_CLOUDS || weatherType == WeatherState.FOG || weatherType == WeatherState.SNOW)
            {
                sounds[5].setVolume(0.2f, 0.2f);
                sounds[5].start();
            }
        }
    }


    /**
     * Eight slots, of which loadSounds fills 0 to 6.
     */
    private MediaPlayer[] sounds = new MediaPlayer[8];



    /**
     * Handle touch events for the GL viewport
     *
     * @param event The touch event
     */
    public void onTouch(MotionEvent event)
    {
    }

    public void updateSensorTilt(SensorEvent event)
    {
        // Runs only on devices without a gyroscope. The first event after a start or a surface
        // change becomes the zero point, and later tilt is the difference from it.
        if (sensorFallbackEnabled)
        {
            if (!sensorInitialized)
            {
                this.initialSensorX = event.values[0];
                this.initialSensorY = event.values[1];
                this.initialSensorZ = event.values[2];

                sensorInitialized = true;
            }

            sensorOffset = lowPassFilter(event.values, sensorOffset);

        	// The axis pairing depends on reverseAxes and orientation. With both false, sensor x
        	// feeds tiltX and sensor y feeds tiltY. The landscape branch swaps them.
        	if (reverseAxes)
        	{
                if (isLandscape)
                {
                    tiltX = initialSensorX - sensorOffset[0];
                    tiltY = -initialSensorY + sensorOffset[1];
                }
                else
                {
                    tiltY = initialSensorX - sensorOffset[0];
                    tiltX = initialSensorY - sensorOffset[1];
                }
        	}
        	else
        	{
                if (!isLandscape)
                {
                    tiltX = initialSensorX - sensorOffset[0];
                    tiltY = initialSensorY - sensorOffset[1];
                }
                else
                {
                    tiltY = initialSensorX - sensorOffset[0];
                    tiltX = initialSensorY - sensorOffset[1];
                }
        	}

            // Multiplies the sensor units by 7 so they fall into the same range that onDrawFrame
            // later clamps to ±45.
            tiltX *= 7.0f;
            tiltY *= 7.0f;
        }
    }


    /**
     * 180/π, converting the gyroscope's radians to degrees.
     */
    final float degreesPerRadian = 57.29578f;


    boolean started = true;

    private int swayCounter;


    private float[] scratchVector1 = new float[3];
    private float[] scratchVector2 = new float[3];
    private float[] scratchMatrix3 = new float[9];
    private float[] scratchVector3 = new float[3];

    private long counter = 1;
    private float[] identityMatrix3 = new float[9];
    private float[] gravityVector = new float[3];
    private float[] scratchVector4 = new float[3];
    private float[] scratchVector5 = new float[3];



    /**
     * Row-major 3x3 that keeps x and swaps y and z, with the sign flipped on the new z row.
     */
    float[] axisRemapMatrix = new float[]{1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, -1.0f, 0.0f};


    /**
     * Reads the preferences, starts the tilt sensors and applies the current weather.
     */
    public void resume()
    {
        // The stored parallax flag is read here, so a change takes effect on the next resume.
        started = true;

        SharedPreferences preferences = context.getSharedPreferences("3DMagicWeather", Context.MODE_PRIVATE);
        parallaxDisabled = preferences.getBoolean("pref_parallax_effect", false);

        // Builds today's date with the saved hour and minute, keeping the current seconds. The
        // defaults are 7:00 for sunrise and 19:30 for sunset. The results are converted to epoch
        // seconds for the manual-time mode.
        Date sunrise = Calendar.getInstance().getTime();
        sunrise.setHours(preferences.getInt("sunriseHour", 7));
        sunrise.setMinutes(preferences.getInt("sunriseMinute", 0));

        Date sunset = Calendar.getInstance().getTime();
        sunset.setHours(preferences.getInt("sunsetHour", 19));
        sunset.setMinutes(preferences.getInt("sunsetMinute", 30));

        sunriseTime = sunrise.getTime() / 1000;
        sunsetTime = sunset.getTime() / 1000;

        if (!parallaxDisabled)
        {
            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            // Checked again here because resume may run many times. With a gyroscope, tilt is
            // polled from the provider each frame; otherwise accelerometer events arrive through
            // onSensorChanged.
            hasGyroscope = (sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null);

            if (hasGyroscope)
            {
                orientationProvider = new CalibratedGyroscopeProvider(sensorManager);
                orientationProvider.start();
            }
            else if (sensorManager != null)
            {
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_FASTEST);
            }
        }

        // Restarts the sounds that pause stopped, for the current weather.
        applyWeather();
    }

    /**
     * Stops the tilt sensors and pauses all sounds.
     */
    public void pause()
    {
        // Stops the same sensor source that resume started, picked by the same hasGyroscope test.
        if (!parallaxDisabled)
        {
            if (hasGyroscope)
            {
                if (orientationProvider != null)
                    orientationProvider.stop();
            }
            else if (sensorManager != null)
            {
                sensorManager.unregisterListener(this);
            }
        }

        pauseSounds();
    }

    public void release()
    {
        stopSounds();
        timer.cancel();
    }


    @Override
    public void onSensorChanged(SensorEvent event)
    {
        // Only accelerometer events are used; events from any other sensor type are ignored.
        if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER)
            return;

        updateSensorTilt(event);
    }

    /**
     * Called when the size of the surface changed.
     */
    @Override
    public void onSurfaceChanged(GL10 glUnused, int width, int height)
    {
        // The aspect ratio widens the perspective frustum in updateViewMatrix. For example, 1920
        // by 1080 gives about 1.78 and sets landscape.
        GLES20.glViewport(0, 0, width, height);
        aspectRatio = (float) width / (float) height;

        if (width > height)
        {
            isLandscape = true;
        }
        else
        {
            isLandscape = false;
        }

        sensorInitialized = false;


        // Every renderer was created in onSurfaceCreated, which must have run before this method.
        pointSpriteRenderer.onSurfaceChanged(glUnused, width, height);
        rainLayer1.onSurfaceChanged(glUnused, width, height);
        rainLayer2.onSurfaceChanged(glUnused, width, height);
        rainLayer3.onSurfaceChanged(glUnused, width, height);
        fallingStarsRenderer.onSurfaceChanged(glUnused, width, height);
        dropsRenderer.onSurfaceChanged(glUnused, width, height);

        if (snowLayers != null) {
            snowLayers[0].onSurfaceChanged(glUnused, width, height);
            snowLayers[1].onSurfaceChanged(glUnused, width, height);
            snowLayers[2].onSurfaceChanged(glUnused, width, height);
        }
    }


    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {
    }

    @Override
    public void onDrawFrame(GL10 glUnused)
    {
        frameStartMs = System.currentTimeMillis();

        // Steps the cycle by 0.0015 per frame, wrapping from 2 back to 0. At the 35 ms minimum
        // frame time, a full day and night takes about 1333 frames, roughly 47 s.
        if (autoAnimate)
        {
            dayProgress += 0.0015f;
            if (dayProgress > 2.0f)
                dayProgress = 0.0f;
        }

        if (isLandscape)
            landscapeWidthOffset = 0.4f;
        else
            landscapeWidthOffset = 0.0f;

        if (!parallaxDisabled && hasGyroscope && orientationProvider != null)
        {
            orientationProvider.getQuaternion(orientationQuaternion);
            orientationProvider.getEulerAngles(gyroAngles);
            // Converts radians to degrees and damps them. For example, 0.3 rad gives 17.2° / 1.5 ≈
            // 11.5 for tiltY.
            tiltY = gyroAngles[1] * degreesPerRadian / 1.5f;
            tiltX = gyroAngles[2] * degreesPerRadian / 1.7f;
        }

        // Limit the tilt range.
        if (tiltY < -45.0f)
            tiltY = -45.0f;
        if (tiltY > 45.0f)
            tiltY = 45.0f;
        if (tiltX < -45.0f)
            tiltX = -45.0f;
        if (tiltX > 45.0f)
            tiltX = 45.0f;

        // Advances the sway angle by the current step. Once it would pass 360, it restarts at 0
        // with a new step from 5 to 9.
        if (cloudAngle < 360 - cloudAngleStep)
        {
            cloudAngle += cloudAngleStep;
        }
        else
        {
            cloudAngle = 0;
            cloudAngleStep = random.nextInt(5) + 5;
        }
        cloudSwayValue = (float) Math.sin(Math.toRadians(cloudAngle));

        // The weather is resolved again every frame, so a new forecast takes effect without
        // calling applyWeather. Sounds, however, change only in applyWeather.
        if (!useFixedWeather)
        {
            if (forecast != null)
            {
                currentWeather = resolveWeatherState(forecast);
                cloudiness = (int) forecast.cloudiness;
            }
        }
        else
        {
            currentWeather = WeatherState.valueOf(weatherName);
            weatherType = WeatherState.valueOf(weatherName);
        }

        // Runs once per change. An UNKNOWN weather still sets the default sprite count of 3, but
        // leaves the haze and cloud sprites as they were.
        if (currentWeather != null && currentWeather != previousWeather)
        {
            setSpriteCount(currentWeather);

            if (currentWeather != UNKNOWN)
            {
                for (int i = 2; i < 4; i++)
                {
                    sprites[i].configureForWeather(currentWeather);
                }

                for (int i = 4; i < 15; i++)
                {
                    sprites[i].offsetY = cloudPositionFor(i);
                }
            }

            previousWeather = currentWeather;
        }

        // Unless auto-animating, the sun position follows the clock or fixedTimeOfDay. When
        // auto-animating, only sunSine is derived from the advancing dayProgress.
        if (!autoAnimate)
        {
            if (!useFixedWeather)
                updateSunPosition();
            else
            {
                dayProgress = fixedTimeOfDay;
                sunSine = (float) Math.sin(Math.toRadians(dayProgress * 180.0f));
            }
        }
        else
        {
            sunSine = (float) Math.sin(Math.toRadians(dayProgress * 180.0f));
        }

        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        // Background
        setupCamera(true, 1.0f);
        // The product is already in mvpMatrix from setupCamera, so this recomputes the same value.
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, viewMatrix, 0);
        Matrix.setIdentityM(modelMatrix, 0);
        // The background moves with tilt at 1/100 horizontally and 1/130 vertically, from a base
        // shift of -0.3. In landscape it is 0.4 narrower.
        Matrix.translateM(modelMatrix, 0, sprites[0].offsetX + tiltX / 100.0f - 0.3f, sprites[0].offsetY - tiltY / 130.0f, 0.0f);
        Matrix.scaleM(modelMatrix, 0, sprites[0].width - landscapeWidthOffset, sprites[0].height, 0.0f);
        tempMatrix = mvpMatrix.clone();
        Matrix.multiplyMM(mvpMatrix, 0, tempMatrix, 0, modelMatrix, 0);
        sprites[0].draw(mvpMatrix, sunSine, dayProgress, currentWeather, false, cloudiness);

        if (isNightSky() && sunSine < 0)
        {
            drawPointSprites();

            if (!hasRain())
                drawFallingStars();
        }

        drawSunAndMoon();

        // Haze
        setupCamera(true, 1.0f);
        // Fog skips the two haze sprites.
        if (currentWeather != FOG)
        {
            for (int i = 2; i <= 3; i++)
            {
                sprites[i].update(windSpeed, currentWeather);
                Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, viewMatrix, 0);
                Matrix.setIdentityM(modelMatrix, 0);
                // The scale is applied before the translate, so the haze offset is scaled too. In
                // landscape, width 1.0 − 0.4 = 0.6 turns sprite 3's x offset of -2 into -1.2.
                Matrix.scaleM(modelMatrix, 0, sprites[i].width - landscapeWidthOffset, sprites[i].height, 0.0f);
                Matrix.translateM(modelMatrix, 0, sprites[i].offsetX + tiltX / 180.0f, sprites[i].offsetY - tiltY / 180.0f, 0.0f);
                tempMatrix = mvpMatrix.clone();
                Matrix.multiplyMM(mvpMatrix, 0, tempMatrix, 0, modelMatrix, 0);
                sprites[i].draw(mvpMatrix, sunSine, dayProgress, currentWeather, true, cloudiness);
            }
        }

        // Two snow layers are drawn here behind the clouds. The third, snowLayers[2], is drawn
        // after the clouds as a foreground layer.
        if (hasSnow())
        {
            // The snow layers reuse the background's orthographic camera. Layer 0 shifts at 1/100
            // and 1/200 of tilt, layer 1 at 1/150 and 1/250.
            Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, viewMatrix, 0);
            Matrix.setIdentityM(modelMatrix, 0);
            Matrix.translateM(modelMatrix, 0, tiltX / 100.0f, -tiltY / 200.0f, 0.0f);
            tempMatrix = mvpMatrix.clone();
            Matrix.multiplyMM(mvpMatrix, 0, tempMatrix, 0, modelMatrix, 0);
            drawRainLayer(snowLayers[0], mvpMatrix);

            Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, viewMatrix, 0);
            Matrix.setIdentityM(modelMatrix, 0);
            Matrix.translateM(modelMatrix, 0, tiltX / 150.0f, -tiltY / 250.0f, 0.0f);
            tempMatrix = mvpMatrix.clone();
            Matrix.multiplyMM(mvpMatrix, 0, tempMatrix, 0, modelMatrix, 0);
            drawRainLayer(snowLayers[1], mvpMatrix);
        }

        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glDepthFunc(GLES20.GL_LEQUAL);
        GLES20.glDepthMask(true);
        GLES20.glClearDepthf(1.0f);

        // The forecast wind speed is passed to every sprite update.
        if (forecast != null)
            windSpeed = forecast.wind;

        GLES20.glDisable(GLES20.GL_DEPTH_TEST);

        // Far clouds
        Matrix.frustumM(projectionMatrix, 0, -aspectRatio, aspectRatio, -1.0f, 1.0f, 2.0f, 7.0f);
        // The far clouds use a perspective camera panned by 0.8 of the offset, so they move less
        // than the background.
        Matrix.setLookAtM(viewMatrix, 0, cameraOffset * -0.8f + tiltX / 100.0f, 0.0f, -3.0f, cameraOffset * -0.8f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f);

        if (currentWeather != SNOW)
        {
            for (int i = 4; i <= spriteCount / 2 + 3; i++)
            {
                Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, viewMatrix, 0);
                Matrix.setIdentityM(modelMatrix, 0);
                sprites[i].update(windSpeed, currentWeather);
                // Smaller indices shift more with tilt and sit deeper. For example, index 4 moves
                // by tiltX/160 at z ≈ 0.82, while index 11 moves by tiltX/440 at z = 0.5.
                Matrix.translateM(modelMatrix, 0, sprites[i].offsetX + tiltX / (i * 40), sprites[i].offsetY - tiltY / (i * 30), 1.0f - i / 22.0f);
                Matrix.scaleM(modelMatrix, 0, sprites[i].width, sprites[i].height, 0.0f);
                tempMatrix = mvpMatrix.clone();
                Matrix.multiplyMM(mvpMatrix, 0, tempMatrix, 0, modelMatrix, 0);

                if (sprites[i].visible)
                    sprites[i].draw(mvpMatrix, sunSine, dayProgress, currentWeather, true, cloudiness);
            }
        }

        // Lightning
        if (currentWeather == THUNDERSTORM)
        {
            // The bolt sprite is given the sound players and the sound flag. Sprite 20, the
            // storm's landscape flash layer, updates alongside it.
            sprites[16].updateWithSounds(windSpeed, previousWeather, sounds, soundEnabled);
            sprites[20].update(windSpeed, previousWeather);

            // While a bolt is flashing at a level below 0.2, the far clouds 4 to 7 and sprite 20
            // restart their own flash from phase 0.
            if (sprites[16].flashing && sprites[16].flashLevel < 0.2)
            {
                for (int i = 4; i <= 7; i++)
                {
                    sprites[i].flashing = true;
                    sprites[i].flashPhase = 0;
                }

                sprites[20].flashing = true;
                sprites[20].flashPhase = 0;
            }

            if (sprites[16].flashLevel > 0.0)
            {
                setupCamera(true, 1.0f);
                Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, viewMatrix, 0);
                Matrix.setIdentityM(modelMatrix, 0);
                Matrix.scaleM(modelMatrix, 0, sprites[16].width, sprites[16].height, 0.0f);
                tempMatrix = mvpMatrix.clone();
                Matrix.multiplyMM(mvpMatrix, 0, tempMatrix, 0, modelMatrix, 0);
                sprites[16].draw(mvpMatrix, sunSine, dayProgress, currentWeather, true, cloudiness);
            }
        }

        // Near clouds
        updateViewMatrix();
        if (currentWeather != SNOW)
        {
            // These indices continue from where the far loop stopped, up to spriteCount + 3.
            for (int i = spriteCount / 2 + 4; i <= spriteCount + 3; i++)
            {
                Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, viewMatrix, 0);
                Matrix.setIdentityM(modelMatrix, 0);
                sprites[i].update(windSpeed, currentWeather);
                Matrix.translateM(modelMatrix, 0, sprites[i].offsetX + tiltX / (i * 40), sprites[i].offsetY - tiltY / (i * 30), 1.0f - i / 22.0f);
                Matrix.scaleM(modelMatrix, 0, sprites[i].width, sprites[i].height, 0.0f);
                tempMatrix = mvpMatrix.clone();
                Matrix.multiplyMM(mvpMatrix, 0, tempMatrix, 0, modelMatrix, 0);

                if (sprites[i].visible)
                    sprites[i].draw(mvpMatrix, sunSine, dayProgress, currentWeather, true, cloudiness);
            }
        }

        // Optical flares
        if (weatherType == CLEAR_SKY || weatherType == BROKEN_CLOUDS || weatherType == FEW_CLOUDS || weatherType == SCATTERED_CLOUDS)
        {
            // The small flare, sprite 17, is drawn only while the sun is up. Its brightness
            // follows tilt, reaching 45/400 + 45/400 = 0.225 at full tilt.
            if (sunSine > 0)
            {
                updateViewMatrix();

                if (isLandscape)
                {
                    sprites[17].offsetX = (float) Math.cos(Math.toRadians(dayProgress * 180.0f)) * 3.0f;
                    sprites[17].offsetY = (float) Math.sin(Math.toRadians(dayProgress * 180.0f)) * 1.0f;
                }
                else
                {
                    sprites[17].offsetX = (float) Math.cos(Math.toRadians(dayProgress * 180.0f)) * 0.8f;
                    sprites[17].offsetY = (float) Math.sin(Math.toRadians(dayProgress * 180.0f)) * 0.8f;
                }

                if (dayProgress > 1.0f)
                    horizontalSign = -1;
                else
                    horizontalSign = 1;

                sprites[17].flashLevel = Math.abs(tiltX / 400.0f) + Math.abs(tiltY / 400.0f);
                Matrix.translateM(modelMatrix, 0, horizontalSign * sprites[17].offsetX - tiltX / 200.0f, horizontalSign * sprites[17].offsetY + tiltY / 180.0f, 0.9645454f);
                Matrix.scaleM(modelMatrix, 0, sprites[17].width, sprites[17].height, 0.0f);
                tempMatrix = mvpMatrix.clone();
                Matrix.multiplyMM(mvpMatrix, 0, tempMatrix, 0, modelMatrix, 0);
                sprites[17].draw(mvpMatrix, sunSine, dayProgress, currentWeather, true, cloudiness);
            }

            // The large flare, sprite 18, is drawn for these sky types regardless of sunSine. Full
            // tilt gives a flash level of 0.9, which widens it by 0.45.
            updateViewMatrix();

            if (isLandscape)
            {
                sprites[18].offsetX = (float) Math.cos(Math.toRadians(dayProgress * 180.0f)) * 3.0f;
                sprites[18].offsetY = (float) Math.sin(Math.toRadians(dayProgress * 180.0f)) * 1.0f;
            }
            else
            {
                sprites[18].offsetX = (float) Math.cos(Math.toRadians(dayProgress * 180.0f)) * 0.8f;
                sprites[18].offsetY = (float) Math.sin(Math.toRadians(dayProgress * 180.0f)) * 0.8f;
            }

            horizontalSign = dayProgress > 1.0f ? -1 : 1;

            sprites[18].flashLevel = Math.abs(tiltX / 100.0f) + Math.abs(tiltY / 100.0f);
            Matrix.translateM(modelMatrix, 0, horizontalSign * sprites[18].offsetX - tiltX / 80.0f, horizontalSign * sprites[18].offsetY + tiltY / 60.0f, 0.9645454f);
            Matrix.scaleM(modelMatrix, 0, sprites[18].width + sprites[18].flashLevel / 2.0f, sprites[18].height, 0.0f);
            tempMatrix = mvpMatrix.clone();
            Matrix.multiplyMM(mvpMatrix, 0, tempMatrix, 0, modelMatrix, 0);
            sprites[18].draw(mvpMatrix, sunSine, dayProgress, currentWeather, true, cloudiness);
        }

        // Rain is drawn in front of the clouds and flares.
        drawRainLayers();

        if (hasSnow())
        {
            // The front snow layer is drawn over the clouds and moves least with tilt, at 1/200
            // and 1/300.
            setupCamera(false, 1.0f);
            Matrix.setIdentityM(modelMatrix, 0);
            Matrix.translateM(modelMatrix, 0, tiltX / 200.0f, -tiltY / 300.0f, 0.0f);
            tempMatrix = mvpMatrix.clone();
            Matrix.multiplyMM(mvpMatrix, 0, tempMatrix, 0, modelMatrix, 0);
            drawRainLayer(snowLayers[2], mvpMatrix);
        }

        if (hasRain())
        {
            // The drops use the orthographic camera with triple the camera offset.
            setupCamera(true, 3.0f);
            Matrix.setIdentityM(modelMatrix, 0);
            tempMatrix = mvpMatrix.clone();
            Matrix.multiplyMM(mvpMatrix, 0, tempMatrix, 0, modelMatrix, 0);
            dropsRenderer.draw(mvpMatrix, weatherType);
        }

        // The storm flash layer is drawn last, over everything else.
        if (currentWeather == THUNDERSTORM && sprites[20].flashLevel > 0.0)
        {
            setupCamera(false, 1.0f);
            Matrix.setIdentityM(modelMatrix, 0);
            Matrix.scaleM(modelMatrix, 0, sprites[20].width, sprites[20].height, 0.0f);
            tempMatrix = mvpMatrix.clone();
            Matrix.multiplyMM(mvpMatrix, 0, tempMatrix, 0, modelMatrix, 0);
            sprites[20].draw(mvpMatrix, sunSine, dayProgress, currentWeather, true, cloudiness);
        }

        // Keep a minimum frame time.
        frameEndMs = System.currentTimeMillis();
        frameDurationMs = frameEndMs - frameStartMs;

        try
        {
            // Pads each frame to the minimum frame time. With frameIntervalMs 35, a frame that
            // took 10 ms sleeps 25 ms, so the frame rate stays at or below about 28.6 per second.
            if (frameDurationMs < frameIntervalMs)
            {
                Thread.sleep(frameIntervalMs - frameDurationMs);
            }
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Sets up sprites, renderers and the sensor fallback.
     */
    @Override
    public void onSurfaceCreated(GL10 glUnused, EGLConfig config)
    {
        // Clear to the clear color
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);

        // Setup the sprites
        initSprites();

        // Each renderer gets its own nanoTime seed and mode number, so layers built a moment apart
        // start with different patterns.
        rainLayer1 = new RainRenderer(context, System.nanoTime(), 1);
        rainLayer2 = new RainRenderer(context, System.nanoTime(), 2);
        rainLayer3 = new RainRenderer(context, System.nanoTime(), 3);

        dropsRenderer = new DropsRenderer(context, System.nanoTime(), 1);

        snowLayers = new RainRenderer[3];
        snowLayers[0] = new RainRenderer(context, System.nanoTime(), 4);
        snowLayers[1] = new RainRenderer(context, System.nanoTime(), 5);
        snowLayers[2] = new RainRenderer(context, System.nanoTime(), 6);

        fallingStarsRenderer = new RainRenderer(context, System.nanoTime(), 7);

        pointSpriteRenderer = new PointSpriteRenderer(context, usePointSprites);




        // Chooses the accelerometer fallback once per surface creation. resume decides separately
        // which sensor to start.
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        hasGyroscope = (sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null);

        if (!hasGyroscope) {
            sensorFallbackEnabled = true;
        }
    }

}
