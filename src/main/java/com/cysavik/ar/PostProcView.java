/*
 * Implements libGDX Graphics with methods that do nothing. Sizes, timings, densities and insets
 * return zero, every boolean query returns false, and every object-returning method returns null.
 * It holds no state, so code that reads dimensions or frame time through it gets 0 and must cope
 * with null GL objects, formats and monitors.
 */
package com.cysavik.ar;

import com.badlogic.gdx.Graphics;

public final class PostProcView implements Graphics {

	@Override
	public final int getWidth() {
		// Width and height are 0, and integer division by either throws ArithmeticException, so
		// callers that scale by screen size must check for 0 first.
		return 0;
	}

	@Override
	public final int getHeight() {
		return 0;
	}

	@Override
	public final int getBackBufferWidth() {
		return 0;
	}

	@Override
	public final int getBackBufferHeight() {
		return 0;
	}

	@Override
	public final float getDeltaTime() {
		// With a delta of 0, any per-frame motion computed as speed times delta stays still.
		return 0;
	}

	@Override
	public final boolean isGL30Available() {
		// False steers callers to GL20 paths; getGL30 returns null as well.
		return false;
	}

	@Override
	public final boolean isContinuousRendering() {
		// Continuous rendering is reported off and requestRendering is empty, so nothing here
		// drives a redraw.
		return false;
	}

	@Override
	public final boolean supportsExtension(String str) {
		return false;
	}

	@Override
	public final void requestRendering() {
	}

	@Override
	public final BufferFormat getBufferFormat() {
		// Returns null rather than a BufferFormat, so callers must check for null before reading
		// its fields.
		return null;
	}

	// The rest of libGDX's Graphics, absent from the trimmed interface, does nothing like the members above.
	@Override public final com.badlogic.gdx.graphics.GL20 getGL20() { return null; }
	@Override public final com.badlogic.gdx.graphics.GL30 getGL30() { return null; }
	@Override public final void setGL20(com.badlogic.gdx.graphics.GL20 gl20) { }
	@Override public final void setGL30(com.badlogic.gdx.graphics.GL30 gl30) { }
	/**
	 * The frame id stays 0, so code that compares ids across frames never sees a frame advance.
	 */
	@Override public final long getFrameId() { return 0; }
	@Override public final float getRawDeltaTime() { return 0; }
	@Override public final int getFramesPerSecond() { return 0; }
	/**
	 * getType returns null, so a switch on the graphics type throws NullPointerException.
	 */
	@Override public final GraphicsType getType() { return null; }
	@Override public final com.badlogic.gdx.graphics.glutils.GLVersion getGLVersion() { return null; }
	@Override public final float getPpiX() { return 0; }
	@Override public final float getPpiY() { return 0; }
	@Override public final float getPpcX() { return 0; }
	@Override public final float getPpcY() { return 0; }
	@Override public final float getDensity() { return 0; }
	@Override public final boolean supportsDisplayModeChange() { return false; }
	@Override public final Monitor getPrimaryMonitor() { return null; }
	@Override public final Monitor getMonitor() { return null; }
	/**
	 * The monitor and display mode arrays are null, not empty, so iterating over them throws
	 * NullPointerException.
	 */
	@Override public final Monitor[] getMonitors() { return null; }
	@Override public final DisplayMode[] getDisplayModes() { return null; }
	@Override public final DisplayMode[] getDisplayModes(Monitor monitor) { return null; }
	@Override public final DisplayMode getDisplayMode() { return null; }
	@Override public final DisplayMode getDisplayMode(Monitor monitor) { return null; }
	/**
	 * Mode changes report failure with false and change nothing.
	 */
	@Override public final boolean setFullscreenMode(DisplayMode displayMode) { return false; }
	@Override public final boolean setWindowedMode(int width, int height) { return false; }
	@Override public final void setTitle(String title) { }
	@Override public final void setUndecorated(boolean undecorated) { }
	@Override public final void setResizable(boolean resizable) { }
	@Override public final void setVSync(boolean vsync) { }
	@Override public final void setContinuousRendering(boolean isContinuous) { }
	@Override public final boolean isFullscreen() { return false; }
	@Override public final com.badlogic.gdx.graphics.Cursor newCursor(com.badlogic.gdx.graphics.Pixmap pixmap, int xHotspot, int yHotspot) { return null; }
	@Override public final void setCursor(com.badlogic.gdx.graphics.Cursor cursor) { }
	@Override public final void setSystemCursor(com.badlogic.gdx.graphics.Cursor.SystemCursor systemCursor) { }
	@Override public final void setForegroundFPS(int fps) { }
	/**
	 * A back buffer scale of 0 turns any size multiplied by it into 0.
	 */
	@Override public final float getBackBufferScale() { return 0; }
	/**
	 * The insets are 0 on every side, so layouts that subtract them keep their full extent.
	 */
	@Override public final int getSafeInsetLeft() { return 0; }
	@Override public final int getSafeInsetTop() { return 0; }
	@Override public final int getSafeInsetBottom() { return 0; }
	@Override public final int getSafeInsetRight() { return 0; }
}
