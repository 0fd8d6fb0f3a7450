/*
 * Connects OpenActivity to its layout. It finds four buttons by ID, stores three of them in
 * AppCompatButton fields, and routes all four clicks to handler methods that receive the clicked
 * view. unbind clears the fields and listeners and can run only once.
 */
package com.altator.opengl2project;

import android.support.v7.widget.AppCompatButton;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class OpenActivity_ViewBinding<T extends OpenActivity> implements Unbinder {
  protected T target;

  private View setWallpaperButtonView;

  private View settingsButtonView;

  private View closeButtonView;

  private View helpButtonView;

  public OpenActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the ID is absent, naming the field and method from this
    // description.
    view = Utils.findRequiredView(source, R.id.button1, "field 'setWallpaperButton' and method 'setSetWallpaperButtonClciked'");
    target.setWallpaperButton = Utils.castView(view, R.id.button1, "field 'setWallpaperButton'", AppCompatButton.class);
    setWallpaperButtonView = view;
    // Debouncing ignores repeat clicks until the current one has been handled.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.setSetWallpaperButtonClciked(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.button3, "field 'settingsButton' and method 'settingsButtonClciked'");
    target.settingsButton = Utils.castView(view, R.id.button3, "field 'settingsButton'", AppCompatButton.class);
    settingsButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.settingsButtonClciked(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.button4, "field 'closeButton' and method 'closeButtonClciked'");
    target.closeButton = Utils.castView(view, R.id.button4, "field 'closeButton'", AppCompatButton.class);
    closeButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.closeButtonClciked(clickedView);
      }
    });
    // The help button has no field on the activity, only a click handler, so unbind just removes
    // its listener.
    view = Utils.findRequiredView(source, R.id.button_help, "method 'helpButtonClciked'");
    helpButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.helpButtonClciked(clickedView);
      }
    });
  }

  @Override
  public void unbind() {
    T target = this.target;
    // Calling unbind a second time throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.setWallpaperButton = null;
    target.settingsButton = null;
    target.closeButton = null;

    setWallpaperButtonView.setOnClickListener(null);
    setWallpaperButtonView = null;
    settingsButtonView.setOnClickListener(null);
    settingsButtonView = null;
    closeButtonView.setOnClickListener(null);
    closeButtonView = null;
    helpButtonView.setOnClickListener(null);
    helpButtonView = null;

    this.target = null;
  }
}
