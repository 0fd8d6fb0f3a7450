/*
 * Connects MainActivity to its layout. It looks up two MyCustomButton views, three
 * MyCustomTextView views and a FullPreviewSurfaceView by ID and stores them in the activity's
 * fields. It also routes the two buttons' clicks to the activity's handler methods, while unbind
 * reverses all of this and may run only once.
 */
package com.altator.opengl2project;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class MainActivity_ViewBinding<T extends MainActivity> implements Unbinder {
  protected T target;

  private View settingsButtonView;

  private View setWallpaperButtonView;

  public MainActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the ID is missing, and the description string names the field and
    // method in its message.
    view = Utils.findRequiredView(source, R.id.settigs_button, "field 'settingsButton' and method 'onSetingsButtonClicked'");
    target.settingsButton = Utils.castView(view, R.id.settigs_button, "field 'settingsButton'", MyCustomButton.class);
    // Kept so unbind can remove the click listener later.
    settingsButtonView = view;
    // The debouncing listener ignores further clicks until the current one has been handled, so
    // one tap calls the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onSetingsButtonClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.set_wallpaper_button, "field 'setWallpaperButton' and method 'onSetWallpaperButtonClicked'");
    target.setWallpaperButton = Utils.castView(view, R.id.set_wallpaper_button, "field 'setWallpaperButton'", MyCustomButton.class);
    setWallpaperButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onSetWallpaperButtonClicked();
      }
    });
    // These views get no listeners, so unbind only nulls their fields.
    target.weatherDescription = Utils.findRequiredViewAsType(source, R.id.weather_description, "field 'weatherDescription'", MyCustomTextView.class);
    target.weatherTemperature = Utils.findRequiredViewAsType(source, R.id.temperature_text, "field 'weatherTemperature'", MyCustomTextView.class);
    target.weatherLocation = Utils.findRequiredViewAsType(source, R.id.location_text, "field 'weatherLocation'", MyCustomTextView.class);
    target.surfaceView = Utils.findRequiredViewAsType(source, R.id.visualizer, "field 'surfaceView'", FullPreviewSurfaceView.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A second unbind throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.settingsButton = null;
    target.setWallpaperButton = null;
    target.weatherDescription = null;
    target.weatherTemperature = null;
    target.weatherLocation = null;
    target.surfaceView = null;

    settingsButtonView.setOnClickListener(null);
    settingsButtonView = null;
    setWallpaperButtonView.setOnClickListener(null);
    setWallpaperButtonView = null;

    this.target = null;
  }
}
