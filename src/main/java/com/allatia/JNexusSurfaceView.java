package com.allatia;

/**
 * Log switches of the GL surface, set by JNexusInterface.onCreate from the debug flag.
 */
public class JNexusSurfaceView {
	/**
	 * Static fields start false, so nothing is logged before onCreate sets them.
	 */
	public static boolean logAttachDetach;
	public static boolean logThreads;
	public static boolean logPauseResume;
	public static boolean logSurface;
	public static boolean logRenderer;
	public static boolean logRendererDrawFrame;
	public static boolean logEgl;
}
