/*
 * Runs the app's settings screen. It applies each preference change to the shared Scene fields,
 * loads weather through JSONWeatherTask and posts an ongoing weather notification. Preference
 * edits arrive through a SharedPreferences listener that is registered in onResume and removed in
 * onPause, and handlePreferenceChange routes them by key. Forecast results come back in
 * onForecastLoaded, which stores them in the "3DMagicWeather" preferences, sets Scene.forecast and
 * rebuilds both the notification and the location entry. Network fixes are saved as "lat" and
 * "lon" strings and read back when automatic location is switched on.
 */
package com.altator.opengl2project;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateUtils;
import android.util.Log;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;

public class Settings extends PreferenceActivity implements
        LocationListener,
        Preference.OnPreferenceClickListener, AsyncTaskCompleteListener<WeatherForecast> {
    /**
     * The literal is a String object, so the String.equals call in onPreferenceClick matches it
     * against the clicked key.
     */
    private static final CharSequence privacyPolicyKey = "key_pref_privacy_policy";
    /**
     * Reset to false whenever the edit-location entry is clicked.
     */
    public static boolean editingLocation = false;
    /**
     * Raised when the weather provider list changes; this class never lowers it again.
     */
    static boolean providersChanged = false;
    // Permissions requested at start
    private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION};
    /**
     * Stored under "locationZMW" after every forecast that comes back with code 200.
     */
    public static String publicLocationQuery;
    /**
     * Builder for the location-services prompt, used once in onCreate to create the dialog below.
     */
    private AlertDialog.Builder dialogBuilder;
    /**
     * Created once in onCreate and reused; handlePreferenceChange shows it when the network
     * provider has no fix yet.
     */
    private android.app.AlertDialog dialog;
    private LocationManager locationManager;
    /**
     * True after the latest load ended with a code other than 200 or 404, and false after a code
     * 200.
     */
    private boolean weatherLoadFailed;
    /**
     * LICENSE CHECK ****/
    private MyLicenseCheckerCallback mLicenseCheckerCallback;
    /**
     * Created in checkLicense only while the purchase flag is unset, so it can stay null.
     */
    private LicenseChecker mChecker;
    /**
     * Opened in onCreate on the same "3DMagicWeather" name the PreferenceManager is given, so both
     * handles reach one file.
     */
    private SharedPreferences prefs;
    /**
     * One builder shared by both notification methods. Each call overwrites its fields and posts
     * it under id 0, which replaces the previous notification.
     */
    private NotificationCompat.Builder mBuilder;
    private NotificationManager mNotificationManager;
    /**
     * Forwards every change to handlePreferenceChange; it is registered only between onResume and
     * onPause.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener;

    /**
     * Converts a Celsius value for display using the unit list's current value, and drops the
     * fraction. For example, 21.7 shows as 21 in Celsius. In Fahrenheit, 21.7 × 1.8 = 39.06 is cut
     * to 39 before 32 is added, which gives 71.
     */
    private int toDisplayTemperature(float temperature) {
        int temp;
        if (((ListPreference) (getPreferenceManager().findPreference("list_preference"))).getValue().equalsIgnoreCase("C")) {
            temp = (int) temperature;
        } else {
            temp = (int) (temperature * 1.8f) + 32;
        }
        return temp;
    }

    /**
     * Shows the reply's own message for a 404, or a format hint when that message is null. The OK
     * button only closes the dialog.
     */
    private void showCityNotFoundDialog(String errorMessage) {
        String message;
        if (errorMessage == null) {
            message = "Try with the following format:\n City name, country code eg.\n London, UK";
        } else {
            message = errorMessage;
        }
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("City not found")
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_info)
                .show();
    }

    /**
     * Rebuilds the notification from stored values rather than from a forecast object, so it also
     * works when nothing is loaded in memory. With useFixedWeather set, fixed text replaces the
     * live values, but the icons still follow the stored weather id.
     */
    private void updateWeatherNotification(boolean useFixedWeather) {
        // As in saveWeatherAndNotify, nothing is posted while notifications are hidden.
        if (prefs.getBoolean("pref_notifications", false))
            return;
        // Only weatherId is filled in, because this object is used only for the two icon lookups
        // below.
        WeatherForecast forecast = new WeatherForecast();
        try {
            // getString throws ClassCastException when the key was stored as an int. The fallback
            // then reads the int and converts it, so 800 becomes "800".
            forecast.weatherId = prefs.getString("weatherID", "0");
        } catch (Exception e) {
            forecast.weatherId = String.valueOf(prefs.getInt("weatherID", 0));
        }
        // Tapping the notification opens this settings screen again.
        Intent homeIntent = new Intent(getBaseContext(), Settings.class);
        PendingIntent pHomeIntent = PendingIntent.getActivity(getBaseContext(),
                0, homeIntent, 0);
        if (!useFixedWeather) {
            mBuilder.setSmallIcon(R.drawable.notification_icon,
                    getNotificationIcon(forecast));
            mBuilder.setLargeIcon(getWeatherBitmap(forecast));
            // The stored temperatures are already whole numbers, so the title reads, for example,
            // "21°C" followed by two spaces and the stored description.
            mBuilder.setContentTitle(toDisplayTemperature(prefs.getFloat("temperature", 0)) + getTemperatureUnit() + "  " + prefs.getString("weatherDescription",
                    ""));
            mBuilder.setContentText(prefs.getString("location", "") + ", " + prefs.getString("country", ""));
            mBuilder.setContentInfo(toDisplayTemperature(prefs.getFloat("temperature_min", 0)) + getTemperatureUnit() + "/"
                    + toDisplayTemperature(prefs.getFloat("temperature_max", 0)) + getTemperatureUnit());
        } else {
            mBuilder.setSmallIcon(R.drawable.notification_icon,
                    getNotificationIcon(forecast));
            mBuilder.setContentTitle("User selected weather");
            mBuilder.setLargeIcon(getWeatherBitmap(forecast));
            mBuilder.setContentText("disable to see live weather details");
        }
        mBuilder.setWhen(System.currentTimeMillis());
        // An ongoing notification stays in the shade and cannot be swiped away; hiding it goes
        // through the cancel calls in handlePreferenceChange.
        mBuilder.setOngoing(true);
        mBuilder.setContentIntent(pHomeIntent);
        // saveWeatherAndNotify and cancel(0) use the same id 0, so this post replaces any earlier
        // weather notification.
        mNotificationManager.notify(0, mBuilder.build());
    }

    /**
     * The manager is kept in the field even when no update is requested, and that non-null field
     * makes onResume call this again. Updates are requested with zero minimum time and distance,
     * and only when the network provider already has a last known position.
     */
    private void requestNetworkLocation() {
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) != null) {
            locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER, 0L, 0f, this);
        }
    }

    /**
     * Returns the "°C" pair for the C choice and the single ℉ character otherwise, the same test
     * toDisplayTemperature uses.
     */
    private String getTemperatureUnit() {
        if (((ListPreference) (getPreferenceManager().findPreference("list_preference"))).getValue().equalsIgnoreCase("C")) {
            return "\u00B0C";
        } else {
            return "\u2109";
        }
    }

    /**
     * Writes the forecast to the preferences and then, unless the notification preference is set,
     * posts the notification from the forecast itself. Temperature, min, max and wind are cast to
     * int before putFloat, so 21.7 is stored as 21.0.
     */
    private void saveWeatherAndNotify(WeatherForecast forecast) {
        // Save weather data
        prefs.edit().putInt("cloudiness", (int) forecast.cloudiness)
                .putString("weatherID", forecast.weatherId)
                .putString("location", forecast.location)
                .putString("country", forecast.country)
                .putFloat("temperature", (int) forecast.temperature)
                .putFloat("temperature_min", (int) forecast.temperatureMin)
                .putFloat("temperature_max", (int) forecast.temperatureMax)
                .putFloat("wind", (int) forecast.wind)
                .putString("weatherDescription", forecast.weatherDescription)
                .commit();

        // A true "pref_notifications" means the notification is hidden; handlePreferenceChange
        // cancels it when that box is ticked.
        if (!prefs.getBoolean("pref_notifications", false)) {
            Intent homeIntent = new Intent(getBaseContext(), Settings.class);
            PendingIntent pHomeIntent = PendingIntent.getActivity(getBaseContext(),
                    0, homeIntent, 0);

            mBuilder.setSmallIcon(R.drawable.notification_icon,
                    getNotificationIcon(forecast));
            mBuilder.setLargeIcon(getWeatherBitmap(forecast));
            mBuilder.setContentTitle(toDisplayTemperature(forecast.temperature) + getTemperatureUnit() + "  " + forecast.weatherDescription);

            // Scene.variant is parsed from "list_providers". Variant 2 adds the country and the
            // min/max range, and any other variant shows only the place name.
            if (Scene.variant == 2) {
                mBuilder.setContentText(forecast.location + ", " + forecast.country);
                mBuilder.setContentInfo(toDisplayTemperature(forecast.temperatureMin) + getTemperatureUnit() + "/"
                        + toDisplayTemperature(forecast.temperatureMax) + getTemperatureUnit());
            } else {
                mBuilder.setContentText(forecast.location);
            }
            mBuilder.setWhen(System.currentTimeMillis());
            mBuilder.setOngoing(true);
            mBuilder.setContentIntent(pHomeIntent);
            mNotificationManager.notify(0, mBuilder.build());
        }
    }

    // Level of the notification's small icon for the given weather
    private int getNotificationIcon(WeatherForecast forecast) {
        // The returned number is the level passed with the small icon, which picks one image
        // inside notification_icon. Few and scattered clouds give 0, broken and overcast give 1,
        // all rain gives 2, snow 3, clear and unknown 4, thunderstorm 5 and fog 6.
        switch (Scene.lookupWeatherState(forecast)) {

            case UNKNOWN:

                return 4;

            case CLEAR_SKY:
                return 4;

            case FEW_CLOUDS:
                return 0;

            case SCATTERED_CLOUDS:
                return 0;

            case BROKEN_CLOUDS:
                return 1;

            case OVERCAST_CLOUDS:
                return 1;

            case LIGHT_RAIN:
                return 2;

            case MEDIUM_RAIN:
                return 2;

            case HEAVY_RAIN:
                return 2;

            case SNOW:
                return 3;


            case THUNDERSTORM:

                return 5;

            case FOG:
                return 6;

            default:
                return 4;
        }
    }

    /**
     * Shown for any forecast code other than 200 and 404; OK only closes it.
     */
    private void showConnectionError() {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Connection Error")
                .setMessage(
                        "Could not connect to weather data server. Please try again later.")
                .setCancelable(true)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).setIcon(android.R.drawable.ic_dialog_info).show();
    }

    /**
     * Starts the library license check only while "fbConversionPurchase" is false. An allowed
     * check sets that flag through scheduleFbConversionAlarm, so later launches skip the check.
     */
    private void checkLicense() {
        // IF PURCHASE IS NOT ACTIVATED
        if (!isFbConversionPurchased()) {

            mLicenseCheckerCallback = new MyLicenseCheckerCallback();
            mChecker = new LicenseChecker(this,
                    new ServerManagedPolicy(this, new AESObfuscator(
                            OpenActivity.SALT, getPackageName(),
                            "android_id")),
                    OpenActivity
                            .toPublicKey("miibiJanbGKQHKIg9W0baqefaaocaq8amiibcGkcaqeaOqxCgJLmHGvWbeY574S4qBa5wrdMDpHvVhgQ5Tt7GTLf2lKO5zKvJ2Pcv2EvSgFfxAy2mF7iEE4DH1RFJH6I3SUA130bJlBnuTw1M/5SgVewm+c7zWoZ5tRH6BgFgz1rp1C+PBbn5IFCEjVxnEoY4skg9RYGmyhOgF0036huWaqQ/SkGi4GRgetUFbNjCHS8zPkjXbXzaeRcxVqPcaxmTgQjYAmTZAAJtBdD8XlTXAOiLy/xQA67AqgtJUsI+4LHEtYo2KsEOaZx1WGmHBQxvUhkk1XV/xofCa5S1LyX5T+M+SY+fXSpMzEGdr2WRCHIIPrawhr3rqn3t4fVG6gFZqidaqab"));

            // The check runs asynchronously, and its outcome arrives in one of
            // MyLicenseCheckerCallback's three methods.
            mChecker.checkAccess(mLicenseCheckerCallback);

        }
    }

    /**
     * Read by checkLicense; scheduleFbConversionAlarm sets the same key.
     */
    private boolean isFbConversionPurchased() {
        return prefs.getBoolean("fbConversionPurchase", false);
    }

    /**
     * Request code 9 and flags 0 identify this broadcast to FbConversionBroadcastReceiver, so
     * building it again yields a matching PendingIntent.
     */
    private PendingIntent createFbConversionIntent() {
        Intent intent = new Intent(this, FbConversionBroadcastReceiver.class);
        return PendingIntent.getBroadcast(this, 9, intent, 0);
    }

    /**
     * Schedules a single broadcast two hours of elapsed time ahead, waking the device, and then
     * sets the flag so the alarm is scheduled only once. ELAPSED_REALTIME counts time since boot
     * including sleep, so changes to the wall clock do not move it.
     */
    private void scheduleFbConversionAlarm() {
        try {
            if (!prefs.getBoolean("fbConversionPurchase", false)) {
                AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        SystemClock.elapsedRealtime() + DateUtils.HOUR_IN_MILLIS * 2,
                        createFbConversionIntent());
                prefs.edit().putBoolean("fbConversionPurchase", true).apply();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Applies one changed preference and ignores a null key. Each call first re-reads
     * "list_providers" into Scene.variant; if the text is not a number it logs and keeps the old
     * value. The branch for the key then updates Scene fields, starts weather loads or rebuilds
     * the notification.
     */
    @SuppressWarnings("deprecation")
    public void handlePreferenceChange(SharedPreferences sp, String key) {
        if (key != null) {
            String provider = sp.getString("list_providers", "1");
            try {
                Scene.variant = Integer.parseInt(provider);
            } catch (Exception e) {
                Log.e("WEATHER: ", "error parsing: " + provider);
            }

            // Both ticking and unticking automatic location lead here. Without a location
            // permission nothing happens.
            if (key.equals("pref_use_network_location")) {
                LocationManager locationService = (LocationManager) this
                        .getSystemService(Context.LOCATION_SERVICE);
                if (ActivityCompat
                        .checkSelfPermission(this,
                                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        && ActivityCompat
                        .checkSelfPermission(this,
                                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                // With no network fix yet, the location-services prompt opens unless it is already
                // showing, and the box is unticked. Unticking stores a new value, which can call
                // this method again for the same key. The isShowing check keeps a second dialog
                // from opening.
                if (locationService
                        .getLastKnownLocation(LocationManager.NETWORK_PROVIDER) == null) {
                    Log.w("WEATHER: ", "NETWORK_PROVIDER LOCATION NOT FOUND?");
                    if (!dialog.isShowing())
                        dialog.show();
                    ((CheckBoxPreference) getPreferenceManager().findPreference("pref_use_network_location")).setChecked(false);
                    return;
                }

                SharedPreferences prefs = getPreferenceManager()
                        .getSharedPreferences();

                // These coordinates are written by onLocationChanged; each is "0" until a fix has
                // been stored.
                String lastlat = prefs.getString("lat", "0");
                String lastlon = prefs.getString("lon", "0");
                String pref_edit_location = prefs.getString(
                        "pref_edit_location", "");

                Preference pref_use_network_location = getPreferenceManager().findPreference("pref_use_network_location");

                String apiKey = this.prefs.getString("URL_ID", "");

                if (pref_use_network_location instanceof CheckBoxPreference) {
                    CheckBoxPreference checkBoxPref = (CheckBoxPreference) pref_use_network_location;

                    // When ticked, weather is loaded for the stored coordinates, passing latitude,
                    // longitude and key. When unticked, it falls back to a typed place name, if
                    // there is one, passing the text and key. Each task is given the activity,
                    // which implements AsyncTaskCompleteListener through onForecastLoaded.
                    if (checkBoxPref.isChecked()) {
                        JSONWeatherTask task = new JSONWeatherTask(this, this);
                        task.execute(new String[]{lastlat, lastlon, apiKey});

                    } else if (!pref_edit_location.isEmpty()) {
                        JSONWeatherTask task = new JSONWeatherTask(this, this);
                        task.execute(new String[]{pref_edit_location, apiKey});
                    }
                }

                // Choosing live location clears the fixed-weather box, so the two settings never
                // stay on together.
                CheckBoxPreference pref = (CheckBoxPreference) getPreferenceManager().findPreference("pref_user_weather");
                if (pref.isChecked()) {
                    pref.setChecked(false);
                }
            } else if (key.equals("pref_edit_location")) {
                JSONWeatherTask task = new JSONWeatherTask(this, this);

                SharedPreferences prefs = getPreferenceManager()
                        .getSharedPreferences();

                String pref_edit_location = prefs.getString(
                        "pref_edit_location", "");

                if (pref_edit_location.isEmpty()) {

                } else {
                    String apiKey = this.prefs.getString("URL_ID", "");
                    task.execute(new String[]{pref_edit_location,
                            apiKey});

                    Preference pref_use_network_location = getPreferenceManager().findPreference("pref_use_network_location");

                    if (pref_use_network_location instanceof CheckBoxPreference) {
                        CheckBoxPreference checkBoxPref = (CheckBoxPreference) pref_use_network_location;

                        if (checkBoxPref.isChecked()) {
                            checkBoxPref.setChecked(false);
                        }
                    }

                    // The false value is also committed directly, so the stored value ends up
                    // false even when the box was already unticked.
                    prefs.edit().putBoolean("pref_use_network_location", false)
                            .commit();

                    CheckBoxPreference pref = (CheckBoxPreference) getPreferenceManager().findPreference("pref_user_weather");
                    if (pref.isChecked()) {
                        pref.setChecked(false);
                    }
                }

            } else if (key.equals("pref_background")) {

                // The value is read from the stored preferences rather than from the preference
                // object, and Scene.enabled is set to true along with it.
                Scene.usePointSprites = getPreferenceManager().getSharedPreferences()
                        .getBoolean("pref_background", false);
                Scene.enabled = true;


            } else if (key.equals("pref_notifications")) {
                Preference pref_notifications = getPreferenceManager().findPreference("pref_notifications");

                if (pref_notifications instanceof CheckBoxPreference) {
                    CheckBoxPreference checkBoxPref = (CheckBoxPreference) pref_notifications;

                    // A ticked box hides the weather notification. Unticking reposts it from
                    // stored values, in fixed-weather form when Scene.useFixedWeather is set.
                    if (checkBoxPref.isChecked()) {

                        mNotificationManager.cancelAll();
                    } else {

                        updateWeatherNotification(Scene.useFixedWeather);
                    }
                }

            } else if (key.equals("list_preference")) {
                ListPreference list = (ListPreference) getPreferenceManager()
                        .findPreference("list_preference");
                // "temp_unit_celsius" mirrors the list so onCreate can restore it. The
                // notification is then rebuilt from Scene.forecast in the new unit, once a forecast
                // has been loaded.
                if (list.getValue().equalsIgnoreCase("C")) {
                    prefs.edit().putBoolean("temp_unit_celsius", true)
                            .apply();
                } else {
                    prefs.edit().putBoolean("temp_unit_celsius", false)
                            .apply();
                }
                if (Scene.forecast != null)
                    saveWeatherAndNotify(Scene.forecast);

            } else if (key.equals("list_fps")) {
                ListPreference list = (ListPreference) getPreferenceManager()
                        .findPreference("list_fps");
                try {
                    // A stored value of "33" gives 33; any text that is not a number falls back to
                    // 20.
                    Scene.frameIntervalMs = Integer.parseInt(list.getValue());
                } catch (Exception e) {
                    Scene.frameIntervalMs = 20;
                }
            } else if (key.equals("list_providers")) {
                // A provider change sets Scene.variant to 2 after the generic parse above, and
                // raises providersChanged.
                Scene.variant = 2;
                providersChanged = true;

            } else if (key.equals("pref_user_weather")) {
                CheckBoxPreference checkBoxPref = (CheckBoxPreference) getPreferenceManager().findPreference("pref_user_weather");

                if (checkBoxPref.isChecked()) {
                    // Fixed weather removes the live notification. Turning it off reposts it from
                    // the stored data, unless notifications are hidden.
                    Scene.useFixedWeather = true;
                    mNotificationManager.cancelAll();
                    mNotificationManager.cancel(0);

                } else {
                    Scene.useFixedWeather = false;
                    updateWeatherNotification(false);
                }

            } else if (key.equals("list_weather_states")) {
                ListPreference list = (ListPreference) getPreferenceManager()
                        .findPreference("list_weather_states");

                // The chosen entry's value text is stored as it is.
                Scene.weatherName = list.getValue();

            } else if (key.equals("list_day_states")) {
                ListPreference list = (ListPreference) getPreferenceManager()
                        .findPreference("list_day_states");

                // The list value is parsed as a float, so "0.5" gives 0.5f.
                Scene.fixedTimeOfDay = Float.parseFloat(list.getValue());

            } else if (key.equals("pref_override_sunrise")) {
                // Read from the listener's SharedPreferences argument.
                Scene.useManualTime = sp.getBoolean("pref_override_sunrise",
                        false);

            }
        }
    }

    /**
     * Handles a finished weather load by its code. Code 200 stores and shows the forecast. Code
     * 404 shows the city dialog with the reply's description. Any other code marks the load as
     * failed and shows the connection error.
     */
    @Override
    public void onForecastLoaded(WeatherForecast forecast) {
        if (forecast.cod == 200) {
            // Unlike saveWeatherAndNotify, this write also keeps sunrise and sunset.
            // saveWeatherAndNotify then writes the shared fields again, this time with commit.
            prefs.edit()
                    .putInt("cloudiness", (int) forecast.cloudiness)
                    .putString("weatherID",
                            forecast.weatherId)
                    .putString("location",
                            forecast.location)
                    .putString("country", forecast.country)
                    .putFloat("temperature", (int) forecast.temperature)
                    .putFloat("temperature_min", (int) forecast.temperatureMin)
                    .putFloat("temperature_max", (int) forecast.temperatureMax)
                    .putFloat("wind", (int) forecast.wind)
                    .putString("weatherDescription", forecast.weatherDescription)
                    .putLong("sunrise", forecast.sunrise)
                    .putLong("sunset", forecast.sunset)
                    .apply();

            // Set before saveWeatherAndNotify, so a later unit change can redraw the notification
            // from it.
            Scene.forecast = forecast;
            saveWeatherAndNotify(forecast);

            weatherLoadFailed = false;
            //Save location query string
            prefs.edit().putString("locationZMW", publicLocationQuery).commit();
            // The location entry gets the weather icon, "place, country" as its title, and a
            // summary such as "21°C", the description, "wind: 3m/s" and "cloud cover: 40%". Wind
            // and cloudiness are cut to whole numbers here.
            Preference pref_location = getPreferenceManager().findPreference(
                    "pref_location");
            pref_location.setIcon(new BitmapDrawable(getResources(),
                    getWeatherBitmap(forecast)));
            pref_location.setTitle(forecast.location + ", "
                    + forecast.country);
            pref_location.setSummary(toDisplayTemperature(forecast.temperature) + getTemperatureUnit() + "  "
                    + forecast.weatherDescription + "\nwind: "
                    + (int) forecast.wind + "m/s\ncloud cover: "
                    + (int) forecast.cloudiness + "%");
        } else if (forecast.cod == 404) {
            showCityNotFoundDialog(forecast.weatherDescription);
        } else {
            weatherLoadFailed = true;
            showConnectionError();
        }
    }

    /**
     * Decodes a new bitmap from resources on every call. Clear sky and any state without its own
     * case use the sunny icon. Few clouds, scattered clouds and unknown share w_icon_1, and all
     * three rain levels share the drizzle icon.
     */
    Bitmap getWeatherBitmap(WeatherForecast forecast) {
        Bitmap bitmap = null;

        Context context = getBaseContext();

        switch (Scene.lookupWeatherState(forecast)) {

            case CLEAR_SKY:

                bitmap = BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.w_icon_sunny);
                break;

            case FEW_CLOUDS:

                bitmap = BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.w_icon_1);
                break;

            case SCATTERED_CLOUDS:

                bitmap = BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.w_icon_1);
                break;

            case BROKEN_CLOUDS:

                bitmap = BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.w_icon_cloudy);
                break;

            case OVERCAST_CLOUDS:

                bitmap = BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.w_icon_cloudy);
                break;

            case LIGHT_RAIN:

                bitmap = BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.w_icon_drizzle);
                break;

            case MEDIUM_RAIN:

                bitmap = BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.w_icon_drizzle);
                break;

            case HEAVY_RAIN:

                bitmap = BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.w_icon_drizzle);
                break;

            case SNOW:

                bitmap = BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.w_icon_snow);
                break;

            case UNKNOWN:

                bitmap = BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.w_icon_1);
                break;

            case THUNDERSTORM:

                bitmap = BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.w_icon_thunderstorm);
                break;

            case FOG:

                bitmap = BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.w_icon_fog);
                break;

            default:

                bitmap = BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.w_icon_sunny);
                break;
        }

        return bitmap;
    }

    @Override
    public void finish() {
        super.finish();
        // Called right after super.finish, so this transition replaces the default closing
        // animation.
        overridePendingTransition(R.anim.anim_enter, R.anim.anim_leave);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before addPreferencesFromResource so the screen's entries read and write the
        // "3DMagicWeather" file; prefs below opens the same file by name.
        getPreferenceManager().setSharedPreferencesName("3DMagicWeather");

        addPreferencesFromResource(R.xml.settings);

        // Clicks on these entries are handled in onPreferenceClick.
        findPreference("pref_facebook").setOnPreferenceClickListener(this);
        findPreference("pref_edit_location").setOnPreferenceClickListener(this);

        findPreference("pref_edit_location").setOnPreferenceClickListener(this);
        findPreference("pref_more_apps").setOnPreferenceClickListener(this);
        findPreference("pref_sunrise").setOnPreferenceClickListener(this);
        findPreference("pref_sunset").setOnPreferenceClickListener(this);
        findPreference(privacyPolicyKey).setOnPreferenceClickListener(this);

        prefs = getSharedPreferences("3DMagicWeather", MODE_PRIVATE);

        // Notification manager
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            // On Android 8.0 and later a notification needs a channel. The channel id created here
            // is the same one the builder below is given.
            CharSequence name = getString(R.string.channel_name);
            int importance = NotificationManager.IMPORTANCE_LOW;
            String CHANNEL_ID = "holo_weather_download_channel";
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            mNotificationManager = getSystemService(NotificationManager.class);
            mNotificationManager.createNotificationChannel(mChannel);
        } else
            mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
            mBuilder = new NotificationCompat.Builder(this, "holo_weather_download_channel");
        else
            mBuilder = new NotificationCompat.Builder(this);

        // Created here but registered only in onResume, so changes made during onCreate are not
        // routed.
        preferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sp,
                                                  String key) {
                handlePreferenceChange(sp, key);
            }

        };

        // Yes opens the system location settings; No only closes the dialog.
        dialogBuilder = new AlertDialog.Builder(this)
                .setTitle("Location services disabled")
                .setMessage(
                        "You need to enable location services to use automatic location feature. "
                                + "Allow some time after enabling. " + "Do you want to open location settings?")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        Intent myIntent = new Intent(
                                android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        Settings.this.startActivity(myIntent);

                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).setIcon(android.R.drawable.ic_dialog_alert);

        dialog = dialogBuilder.create();

        // Restores the unit from the mirrored flag, with Celsius as the default. The listener is
        // not registered yet, so setting the value here does not reach handlePreferenceChange.
        boolean temp_unit_celsius = prefs.getBoolean("temp_unit_celsius", true);

        ListPreference list = (ListPreference) getPreferenceManager()
                .findPreference("list_preference");
        if (temp_unit_celsius) {
            list.setValue("C");
        } else {
            list.setValue("F");
        }

        /**
         * Android Dangerous Permission Requests Required
         **/
        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat
                .checkSelfPermission(this,
                        Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Asked only when neither fine nor coarse location is granted. Request code 1 is the
            // only code onRequestPermissionsResult accepts.
            ActivityCompat
                    .requestPermissions(
                            this,
                            locationPermissions, 1);
        } else {
            // With a permission already held, location updates start at once.
            requestNetworkLocation();
        }

        // Runs last, after the screen, notifications and location are set up.
        checkLicense();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes both the location listener and the preference listener, so neither calls back
        // into a destroyed activity.
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
        SharedPreferences prefs = getPreferenceManager()
                .getSharedPreferences();
        prefs.unregisterOnSharedPreferenceChangeListener(preferenceChangeListener);
    }

    @Override
    public void onLocationChanged(Location location) {

        // Only stores the fix. Weather is fetched from these values when automatic location is
        // next switched on.
        String longitude = String.valueOf(location.getLongitude());
        String latitude = String.valueOf(location.getLatitude());

        prefs.edit()
                .putString("lat", latitude).putString("lon", longitude)
                .commit();

    }

    @Override
    public void onPause() {
        super.onPause();
        // Location updates and the preference listener stop while the screen is hidden, and
        // onResume starts both again.
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
        getPreferenceManager().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(
                        preferenceChangeListener);
    }

    @Override
    public boolean onPreferenceClick(Preference pref) {
        // Each key is tested separately. False is returned for every click, so the preference's
        // own click handling still runs.
        if (pref.getKey().equals("pref_facebook")) {
            Intent chrome = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://www.facebook.com/n/?SampleStudio"));
            startActivity(chrome);
        }

        if (pref.getKey().equals(privacyPolicyKey)) {
            Intent chrome = new Intent(Intent.ACTION_VIEW, Uri.parse("http://developer.example/3dholoweather/privacy_policy.html"));
            startActivity(chrome);
        }

        if (pref.getKey().equals("pref_more_apps")) {
            try {
                // Tries the store app first. When no activity handles the market scheme, the same
                // page opens as a web link.
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + "com.example.parallaxwallpaper")));
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id="
                                + "com.example.parallaxwallpaper")));
            }

        }

        if (pref.getKey().equals("pref_edit_location")) {
            editingLocation = false;
        }
        if (pref.getKey().equals("pref_sunrise")) {
            SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
            // The picker starts at the stored sunrise time, 7:00 if none is stored, and uses
            // 24-hour mode. The hour and minute the user picks are committed to the preferences.
            int hour = prefs.getInt("sunriseHour", 7);
            int minute = prefs.getInt("sunriseMinute", 0);

            TimePickerDialog mTimePicker = new TimePickerDialog(Settings.this, new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker timePicker, int hours, int minutes) {
                    getPreferenceManager().getSharedPreferences().edit()
                            .putInt("sunriseHour", hours).putInt("sunriseMinute", minutes)
                            .commit();
                }
            }, hour, minute, true);
            mTimePicker.setTitle("Select sunrise time");
            mTimePicker.show();
        }

        if (pref.getKey().equals("pref_sunset")) {
            SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
            // Same as sunrise, with 19:30 as the default sunset time.
            int hour = prefs.getInt("sunsetHour", 19);
            int minute = prefs.getInt("sunsetMinute", 30);

            TimePickerDialog mTimePicker = new TimePickerDialog(Settings.this, new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker timePicker, int hours, int minutes) {
                    getPreferenceManager().getSharedPreferences().edit()
                            .putInt("sunsetHour", hours).putInt("sunsetMinute", minutes)
                            .commit();
                }
            }, hour, minute, true);
            mTimePicker.setTitle("Select sunset time");
            mTimePicker.show();
        }

        return false;
    }

    /**
     * Only logs.
     */
    public void onProviderDisabled(String provider) {
        Log.d("Latitude", "disable");
    }

    public void onProviderEnabled(String provider) {
        Log.d("Latitude", "enable");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Only code 1, which both request sites use, is handled. Only the first result is checked,
        // since one permission is requested.
        if (requestCode != 1) {
            return;
        }
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            requestNetworkLocation();

        } else {
            // On denial, OK asks again with the same code and Exit closes the screen.
            new AlertDialog.Builder(this)
                    .setTitle("Permission required")
                    .setMessage(
                            "You need to grant LOCATION permission to access your local weather data. ")
                    .setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    // requestPermission
                                    ActivityCompat
                                            .requestPermissions(
                                                    Settings.this,
                                                    locationPermissions, 1);
                                }
                            }).setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            finish();
                        }
                    }).create().show();
        }

    }

    @Override
    public void onResume() {
        // Register a listener whenever a key changes
        super.onResume();

        getPreferenceManager().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(
                        preferenceChangeListener);

        // Location updates removed in onPause start again once the screen is back.
        if (locationManager != null) {
            requestNetworkLocation();
        }

        SharedPreferences prefs = getPreferenceManager()
                .getSharedPreferences();
        // Rebuilds the location entry from stored values once a forecast has been saved. Unlike
        // onForecastLoaded, wind is shown as the stored float, for example "3.0m/s".
        if (prefs.contains("location")) {
            Preference pref_location = getPreferenceManager().findPreference(
                    "pref_location");


            // Only weatherId is needed here, for the icon.
            WeatherForecast forecast = new WeatherForecast();
            try {
                forecast.weatherId = prefs.getString("weatherID", "0");
            } catch (Exception e) {
                forecast.weatherId = String.valueOf(prefs.getInt("weatherID", 0));
            }
            pref_location.setIcon(new BitmapDrawable(getResources(),
                    getWeatherBitmap(forecast)));
            pref_location.setTitle(prefs.getString("location", "") + ", "
                    + prefs.getString("country", ""));
            pref_location.setSummary(toDisplayTemperature(prefs.getFloat("temperature", 0))
                    + getTemperatureUnit() + "  "
                    + prefs
                    .getString("weatherDescription", "")
                    + "\nwind: "
                    + (prefs.getFloat("wind", 0))
                    + "m/s\ncloud cover: "
                    + prefs.getInt("cloudiness", 0) + "%");

        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // OVERRIDES THE NORMAL ANIMATION OF MOVING AWAY, IN THIS CASE
        // SLIDE_OUT TO
        // THE RIGHT
        overridePendingTransition(R.anim.anim_slide_out_right, R.anim.anim_slide_out_left);

    }

    /**
     * Empty.
     */
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    // LICENSE CHECK
    private class MyLicenseCheckerCallback implements LicenseCheckerCallback {

        /**
         * Called when a check passes. It schedules the alarm and sets the purchase flag, so
         * checkLicense skips later launches.
         */
        @Override
        public void allow(int reason) {
            if (isFinishing()) {
                // Don't update UI if Activity is finishing.
                return;
            }
            scheduleFbConversionAlarm();

        }

        @Override
        public void dontAllow(int reason) {
            if (isFinishing()) {
                // Don't update UI if Activity is finishing.
                return;
            }

            // Reason 291 returns without showing any dialog.
            if (reason == 291) {
                return;

            }

            // The dialog cannot be cancelled, so the user must choose. Buy opens the app's store
            // page and closes the screen, and Exit only closes it.
            android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(Settings.this)
                    .setTitle("LICENSE CHECK FAILED")
                    .setMessage(
                            "Please make sure you have active INTERNET connection when starting the app " +
                                    "for the first time."
                    ).setPositiveButton("Buy", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://market.android.com/details?id=" + getPackageName()));
                            startActivity(goToMarket);
                            finish();
                        }
                    }).setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                        }
                    })
                    .setCancelable(false).create();
            dialog.show();
        }

        @Override
        public void applicationError(int errorCode) {
            // Shows the library's error code in a toast and does nothing else.
            Toast.makeText(getApplicationContext(), "License error: " + errorCode, Toast.LENGTH_LONG).show();
        }
    }

}
