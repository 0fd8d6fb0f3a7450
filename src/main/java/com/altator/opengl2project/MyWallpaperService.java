/*
 * Concrete wallpaper service that inherits its entire engine from OpenGLES2WallpaperService.
 */
package com.altator.opengl2project;

public class MyWallpaperService extends OpenGLES2WallpaperService {
}
