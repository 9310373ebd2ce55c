/*
 * Declares the JNI entry points through which Java code reports to the native engine: key states,
 * social and custom events, shutdown, score and achievement acknowledgements, authentication,
 * purchase results and pak file reads. None of the methods has a Java body, so the native library
 * must be loaded before any call.
 */
package com.allatia;

public class NativeFunctions
{
    public static native void send_social_event(Object data);
    
    public static native void send_custom_event(Object data);
    
    public static native void signal_shutdown();

    public static native void update_keystate_f(int keycode, float state);
    public static native void update_keystate_i(int keycode, int state);
    
    public static native void iap_setinitialized();

    public static native void iap_usercancel(String tag);

    /**
     * GoogleIAPManagerV3 passes the display price as ISO-8859-15 bytes, or an empty array if
     * encoding fails.
     */
    public static native void iap_updateitemstatus(String tag, boolean owned, byte[] price);

	public static native void gc_ack_score(boolean recordonly, String score, long lscore);
	public static native void gc_ack_achievement(boolean recordonly, String score);
	public static native void gc_authenticate(boolean result, String debugtext, String error_message);

	public static native void iap_purchaseitem(String item, boolean result);
	
	public static native byte[] read_file_in_pak(String filename);
}
