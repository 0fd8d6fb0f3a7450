/*
 * Roles a Sprite can take; they select its shader, tint, movement and blending.
 */
package com.altator.opengl2project;

public enum SpriteType {
	WEATHER, HAZE, CLOUD, SUN, BACKGROUND, LANDSCAPE_MASK, UNKNOWN, BOLT, OPTICAL, BIRD
}
