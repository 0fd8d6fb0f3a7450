package com.altator.opengl2project;

/**
 * The weather states that the scene draws. FALLING_STARS is used only by the falling-stars layer.
 */
public enum WeatherState {
	CLEAR_SKY, FEW_CLOUDS, SCATTERED_CLOUDS, BROKEN_CLOUDS, OVERCAST_CLOUDS, LIGHT_RAIN, MEDIUM_RAIN,
	HEAVY_RAIN, THUNDERSTORM, SNOW, FOG, UNKNOWN, FALLING_STARS
}
