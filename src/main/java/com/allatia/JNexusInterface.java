/*
 * Hosts a native game engine inside an Android activity. It loads the native library, builds a
 * fullscreen layout around a GLSurfaceView whose renderer is the activity itself, and forwards
 * lifecycle, touch and key events both to native methods and to a ComponentManager of extensions.
 * On the GL thread, onDrawFrame initialises the native side on its first drawn frame using the
 * stored surface size, and calls the native loop on later frames; it skips frames while the
 * display orientation disagrees with the orientation declared for this activity. Key presses are
 * queued on the UI thread and drained on the GL thread, under one lock. CallExtension is a
 * string-command channel: extensions answer first, and commands they report as unprocessed fall
 * back to built-in handlers.
 */
package com.allatia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v4.util.initUI;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import com.example.utils.UnzipAssets;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class JNexusInterface extends Activity implements GLSurfaceView.Renderer {
	static final int REQUEST_CODE_NONE = 0;
	static final int REQUEST_CODE_LICENSE = 777;
	static final int REQUEST_CODE_PURCHASE = 101010;
	public static final String charsetName="ISO-8859-15";
	/**
	 * Marker returned by the extension manager when no extension handled a command; CallExtension
	 * compares against it to decide whether to run its own fallback.
	 */
	public static final String notProcessedResult = "NOTPROCESSED";
	/**
	 * Incremented once per frame after native initialisation; on reaching Long.MAX_VALUE it is set
	 * to Long.MIN_VALUE, so it keeps counting instead of overflowing.
	 */
	public static long frameCount = 0L;
	/**
	 * Whole seconds of SystemClock.elapsedRealtime at the start of the last frame that passed the
	 * orientation check; for example, 125430 ms gives 125.
	 */
	public static long currentTime = 0L;
	/**
	 * Values passed to androidsetscreentype. The extra-large case uses the instance constant
	 * SCREEN_SIZE_XLARGE, which is 4.
	 */
	static final int SCREEN_SIZE_SMALL_FLAG = 0x00000001;
	static final int SCREEN_SIZE_NORMAL_FLAG = 0x00000002;
	static final int SCREEN_SIZE_LARGE_FLAG = 0x00000003;
	
	static final int REQUEST_CODE_14=14;
	static final int REQUEST_CODE_15=15;
	static final int REQUEST_CODE_16=16;
	static final int REQUEST_CODE_9000=9000;
	static final int REQUEST_CODE_1234=1234;
	
	public static boolean paused=false;
	/**
	 * Set in onCreate, so it points at the most recently created instance of this activity.
	 */
	public static JNexusInterface instance=null;
	/**
	 * Set on the GL thread right after androidinit. Until then, touches and key presses are not
	 * passed to native code, and onDrawFrame takes its initialisation path.
	 */
	public static boolean nativeInitialized=false;
	private static boolean popupShowing=false;
	/**
	 * Decided once in onCreate from the optional build configuration extension. It gates logging,
	 * popups, save export and the keep-screen-on default, and it suppresses vibration.
	 */
	public static boolean debugMode=false;
	
	/**
	 * Every result is forwarded to extensions, even when data is null; only the log line needs
	 * data. The argument string joins both codes with a comma, so a result of 0 for request 101010
	 * arrives as "101010,0".
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { // handling of all incoming IABActivity and Share activity results.
		super.onActivityResult(requestCode, resultCode, data);
		if (data!=null) logDebug("onActivityResult("+requestCode+","+resultCode+","+data.toString());
		
		// handle unhandled incoming activity results with CallExtension
		CallExtension(data, "onActivityResult",requestCode+","+resultCode);
	}  
	
	static {System.loadLibrary("native-activity");}
	
	ComponentManager extensionManager;
	/**
	 * Prints nothing unless debugMode is set, and ignores null. Each line is prefixed with the
	 * calling thread's name, which tells UI-thread and GL-thread messages apart.
	 */
	public static void logDebug(String s) {
		if (debugMode) {
			if (s!=null) System.out.println(Thread.currentThread().getName()+":"+s);
		}
	}
	/**
	 * After any configuration change, the orientation declared for this activity in the package
	 * info is requested again. When that lookup fails, landscape is requested instead.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		logDebug("JNexus.onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
        logDebug(" new Configuration is "+newConfig.toString());
        logDebug(" new orientation is "+newConfig.orientation);
        
        //Handle new orientation via ActivityInfo.
        setRequestedOrientation(getDefinedOrientation());
    }
	@Override
	public void onBackPressed() {
		 // Back is reported to native code as a press (action 1), the same action value onKeyDown
		 // uses. Because super is not called, the default handling, which would finish the
		 // activity, never runs.
		 androidkeyinput(KeyEvent.KEYCODE_BACK,1);
	}
	AppConfig configStore;	
	/**
	 * Debug mode, the configuration store, the native file path and the key queue are all set up
	 * before super.onCreate and before extensions receive dispatchCreate. The screen size class is
	 * reported to native code last.
	 */
	public void onCreate(Bundle icicle) {
		new initUI(this);
		UnzipAssets.releaseData(this, "icon.png");
		savedState=icicle;
		frameCount=0L;
		instance=this;
        extensionManager = new ComponentManager(this);
        
        
        {// Setting in debug mode if there is an extension
	        // The build configuration extension is optional. If createInstance gives null,
	        // debugMode stays false and the surface view logging flags keep their values.
	        // Otherwise its "DebugMode" answer turns debug mode on only when it equals "True",
	        // ignoring case.
	        LifecycleListener configExtension=(LifecycleListener)extensionManager.createInstance("com.allatia.BuildConfiguration");
	        
	        if (configExtension!=null) {
	        	if (configExtension.CallExtension(null, "DebugMode", "").compareToIgnoreCase("True")==0) debugMode=true;
	        	JNexusSurfaceView.logAttachDetach=debugMode;
	        	JNexusSurfaceView.logThreads=debugMode;
	        	JNexusSurfaceView.logPauseResume=debugMode;
	        	JNexusSurfaceView.logSurface=debugMode;
	        	JNexusSurfaceView.logRenderer=debugMode;
	        	// Per-frame render logging stays off even in debug mode.
	        	JNexusSurfaceView.logRendererDrawFrame=false;
	        	JNexusSurfaceView.logEgl=debugMode;
	        }
        }
        configStore = new AppConfig(this);
        
        {// Checking if licensed with license client (optional)
        	// The licensing extension is optional. When present, it is initialised with this
        	// activity and released immediately.
        	Initializable initExten = (Initializable) extensionManager.createInstance("com.allatia.Licensing");
        	if (initExten != null) {
        		initExten.initialize(this);
        		initExten.release();
        	}
        }
        JNexusInterface.logDebug("JNexus.onCreate()");
       		
		String path = getFilesDir().getAbsolutePath();
		logDebug("Absolute Path is " + path);
		// Native code receives the internal files directory here, well before androidinit runs on
		// the GL thread.
		androidsetpath(path);
		// Both the UI thread (onKeyDown) and the GL thread (onDrawFrame) lock on this list, so it
		// must exist before either can run.
		pendingKeyEvents=new ArrayList<KeyEvent>();
		keyEventPending=false;
		
		super.onCreate(icicle);


		extensionManager.dispatchCreate();
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		
		 rootLayout = new RelativeLayout(this);
		
		// Keeps only the size bits of screenLayout. Any value other than the four matched below
		// leaves the flag at SCREEN_SIZE_UNDEFINED, which is 0. For example, a device reporting
		// SCREENLAYOUT_SIZE_XLARGE sends 4.
		int s = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

		// Set screen size
		int screen_size_flag = SCREEN_SIZE_UNDEFINED;

		// screenLayout: this integer contains bit fields for the screen size
		if (s == Configuration.SCREENLAYOUT_SIZE_SMALL) {
			screen_size_flag = SCREEN_SIZE_SMALL_FLAG;
		}
		if (s == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
			screen_size_flag = SCREEN_SIZE_NORMAL_FLAG;
		}
		if (s == Configuration.SCREENLAYOUT_SIZE_LARGE) {
			screen_size_flag = SCREEN_SIZE_LARGE_FLAG;
		}
		if (s == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			screen_size_flag = SCREEN_SIZE_XLARGE;
		}
		logDebug("Screen Size is " + screen_size_flag);
		// Should be 1-small 2-normal 3-large 4-xlarge.
		androidsetscreentype(screen_size_flag);			
	}

    /**
     * Compares orientation families only: portrait, reverse portrait and sensor portrait count as
     * one family, and likewise for landscape. getCurrentOrientation only yields the four fixed
     * portrait and landscape values, so the result depends on the declared orientation. A declared
     * value outside both families, such as unspecified, always gives false, and onDrawFrame then
     * skips every frame.
     */
    private boolean isOrientationMatching() {
        boolean match = false;
        int current_orientation = getCurrentOrientation();
        int defined_orientation = getDefinedOrientation();

        if (current_orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                || current_orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                        || current_orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
            if (defined_orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    || defined_orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                        || defined_orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
                match = true;
            }
        } else if (current_orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                || current_orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                    || current_orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
            if (defined_orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    || defined_orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                        || defined_orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
                match = true;
            }
        } else {
            logDebug("current_orientation: " + current_orientation);
            logDebug("defined_orientation: " + defined_orientation);
        }

        return match;
    }

    /**
     * Reads screenOrientation from the manifest entry whose class name equals this object's
     * runtime class name; if several entries match, the last one wins. Landscape is returned when
     * no entry matches or the package lookup fails.
     */
    private int getDefinedOrientation() {
        int defined_orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(),PackageManager.GET_ACTIVITIES);
            ActivityInfo[] activities = packageInfo.activities;
            for (int i = 0; i < activities.length; i++) {
                if (activities[i].name.compareTo(getClass().getName()) == 0) {
                    defined_orientation = activities[i].screenOrientation;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return defined_orientation;
    }

    /**
     * Works out the device's natural orientation from rotation and aspect ratio. Rotation 0 or 180
     * with a tall screen, or 90 or 270 with a wide screen, means a naturally portrait device. For
     * example, 1080x1920 at ROTATION_0 gives PORTRAIT. A square screen falls into the second
     * branch.
     */
    private int getCurrentOrientation() {
        int current_orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        int current_rotation = getWindowManager().getDefaultDisplay()
                .getRotation();

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        int width = dm.widthPixels;
        int height = dm.heightPixels;
        if (((current_rotation == Surface.ROTATION_0 || current_rotation == Surface.ROTATION_180)
                && height > width)
                    || ((current_rotation == Surface.ROTATION_90 || current_rotation == Surface.ROTATION_270)
                            && width > height)) {
            switch (current_rotation) {
                case Surface.ROTATION_0:
                    current_orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_90:
                    current_orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_180:
                    current_orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case Surface.ROTATION_270:
                    current_orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                default:
                    logDebug("Unknown screen orientation. Defaulting to "
                            + "landscape.");
                    current_orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
            }
        } else {
            switch (current_rotation) {
                case Surface.ROTATION_0:
                    current_orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_90:
                    current_orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_180:
                    current_orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                case Surface.ROTATION_270:
                    current_orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                default:
                    logDebug("Unknown screen orientation. Defaulting to "
                            + "landscape.");
                    current_orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
            }
        }

        return current_orientation;
    }

    private Bundle savedState;
    public Bundle getSavedState() {
    	return savedState;
    }
    /**
     * Consumed only when an extension handles it through dispatchTouch; the event never reaches
     * native code.
     */
    public boolean onGenericMotionEvent(MotionEvent event) {
        if (extensionManager.dispatchTouch(event)) return true;
        return false;
    }
	
	/**
	 * Gives the framework the first chance at the event, then extensions, then native code. Native
	 * code receives action 0 for down, 1 for up and 2 for move, along with the pointer id.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		JNexusInterface.logDebug("JNexus.onTouchEvent() begins");
		boolean superResult=super.onTouchEvent(event);
		if (superResult) {
			JNexusInterface.logDebug("  JNexus.onTouchEvent() ends");
			return true; // do not process it twice!
		}
		if (!superResult) {
			// Extensions see the event, but whatever they return does not stop it from also
			// reaching native code.
			extensionManager.dispatchGenericMotion(event);
		}
		long t=SystemClock.elapsedRealtime();
		// Before native initialisation, touches stop here, after extensions have already seen
		// them.
		if (!nativeInitialized) {
			JNexusInterface.logDebug("  JNexus.onTouchEvent() ends");
			 return false; 
		}
		int mouseInputID=-1;
		float x=0;
		float y=0;
		
		
		int ac = event.getAction();
		// Actions outside the cases below, such as ACTION_CANCEL, are passed with their raw value,
		// coordinates 0,0 and pointer id -1.
		int av = ac; //action value, unhandled actions are passed on as they are
		String ad = ""; // action identified as  string
		switch (ac & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				x=event.getX(0);
				y=event.getY(0);
				ad="Action_DOWN";
				av=0;
				mouseInputID=event.getPointerId(0);
				break;
			// First pressed gesture has started
			case MotionEvent.ACTION_POINTER_DOWN:
				ad="Action_Pointer_DOWN";
				// Extracts the pointer index from the high byte of the action. For example, 0x0105
				// is a pointer-down for index 1, because (0x0105 & 0xff00) >> 8 = 1.
				int index = (ac & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
				mouseInputID=event.getPointerId(index);
				x=event.getX(index);
				y=event.getY(index);
				av=0;
				break;
			case MotionEvent.ACTION_UP:
				x=event.getX(0);
				y=event.getY(0);
				ad="Action_UP";
				av=1;
				mouseInputID=event.getPointerId(0);
				break;
			case MotionEvent.ACTION_POINTER_UP:
				index = (ac & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
				mouseInputID=event.getPointerId(index);
				// The id belongs to the lifted pointer, but the coordinates come from another
				// pointer: index 1 when index 0 was lifted, and index 0 otherwise.
				int secondPointerIndex = index==0?1:0;
				x=event.getX(secondPointerIndex);
				y=event.getY(secondPointerIndex);
				av=1;
				ad="Action_Pointer_UP";
				break;
			case MotionEvent.ACTION_MOVE:
				// Every active pointer gets its own move call with action 2. The method returns
				// here, so the single-call path below is never reached for moves.
				for (int i=0;i<event.getPointerCount();i++)
				{
					float xm=event.getX(i);
					float ym=event.getY(i);
					int mid=event.getPointerId(i);
					logDebug("androidmouseinput("+xm+", "+ym+", Action_MOVE, -1)");
					androidmouseinput(xm,ym,2,mid);
				}

				t=SystemClock.elapsedRealtime()-t;
				if (t>50) logDebug("WARNING, HIGH DELAY at androidmouseinput. Delay is "+t);
				return true;
		}
		logDebug("androidmouseinput("+x+", "+y+", "+ad+", "+mouseInputID+")");
		androidmouseinput(x,y,av,mouseInputID);
		t=SystemClock.elapsedRealtime()-t;
		if (t>50) logDebug("WARNING, HIGH DELAY at androidmouseinput. Delay is "+t);
		logDebug("  JNexus.onTouchEvent() ends");
		return true;
	}
	/**
	 * The result of super is ignored. The return value is true only when native code answers the
	 * press with 1. Key presses are dropped entirely until native initialisation.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		super.onKeyDown(keyCode, event);
		if (nativeInitialized) {
			extensionManager.dispatchKeyDown(keyCode, event);

			// The queue and its flag are shared with the GL thread, so both change under the
			// queue's lock.
			synchronized (pendingKeyEvents) {
				// Raising the flag makes the next frame leave the queue alone and only clear the
				// flag. The action 2 call and the character input for this key therefore reach
				// native code at least one frame after the press, and each new press postpones the
				// whole queue again.
				keyEventPending=true;
				boolean result=androidkeyinput(keyCode,1)==1;
				pendingKeyEvents.add(event);
				return result;
			}
		}
		return false;
	}
	/**
	 * Extensions see key releases but native code does not, since native code receives releases
	 * from the queued presses instead. The method always returns false.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		super.onKeyUp(keyCode, event);
		if (nativeInitialized) {
	        extensionManager.dispatchKeyUp(keyCode, event);
	    }
		return false;
	}
	public boolean dispatchGenericMotionEvent(MotionEvent event) {
	    boolean superResult = super.dispatchGenericMotionEvent(event);
	    if (superResult) return true;
	    return false;
	}
	
	
	
	
	@Override
	protected void onPause() {
		JNexusInterface.logDebug("JNexus.onPause() begins");
		// Native code is told about the pause before super.onPause, and extensions after it. The
		// GL view itself is paused only in onStop.
		paused=true;
		setpaused(true);
		super.onPause();
		extensionManager.dispatchPause();
		JNexusInterface.logDebug("JNexus.onPause() end");
	}

	/**
	 * The GL view resumes here, paired with glView.onPause in onStop, so rendering continues while
	 * the activity is paused but not stopped. glView already exists because onRestart only follows
	 * a stop, and every stop follows onStart.
	 */
	@Override
	protected void onRestart() {
		JNexusInterface.logDebug("JNexus.onRestart() end");
		setpaused(false);
		setstopped(false);
		super.onRestart();
		glView.onResume();
		JNexusInterface.logDebug("JNexus.onRestart() end");
	}

	@Override
	protected void onResume() {
		JNexusInterface.logDebug("JNexus.onResume() begins");
		rootLayout.forceLayout();
		paused=false;
		setpaused(false);
		setstopped(false);
		super.onResume();

		extensionManager.dispatchResume();
		JNexusInterface.logDebug("JNexus.onResume() ends");
	}

	@Override
	public void onStart() {
		JNexusInterface.logDebug("JNexus.onStart() begins");
		setstopped(false);
		super.onStart();
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		extensionManager.dispatchStart();

		// The GL view and the content layout are created only on the first start of this instance;
		// later starts reuse them.
		if (glView==null) {
			glView = new GLSurfaceView(this);
					glView.setRenderer(this);
					if (android.os.Build.VERSION.SDK_INT>=11) {
						// Keeping the EGL context across pauses requires API 11 or later; older
						// versions recreate it.
						glView.setPreserveEGLContextOnPause(true);
					}
					glView.requestFocus();
					glView.setWillNotDraw(false);
					glView.setVisibility(View.VISIBLE);
					glView.setKeepScreenOn(debugMode);
					
					rootLayout.addView(glView);
					setContentView(rootLayout);
		}
		// Sent on every start; the answer is not used.
		CallExtension(null, "GAME_CENTER", "GOOGLE_GAME_CENTER_VIEW_FOR_POPUPS");
		
		// The asset manager is handed to native code again on every start.
		assetManager = getAssets();
		  setassetmanager(assetManager);
		  
		JNexusInterface.logDebug("JNexus.onStart() ends");
	}

	@Override
	public void onStop() {
		JNexusInterface.logDebug("JNexus.onStop() begins");
		// The GL thread is paused and native code is told it is stopped before super.onStop.
		// Extensions are told last.
		glView.setKeepScreenOn(false);
		glView.onPause();
		setstopped(true);
		super.onStop();
		extensionManager.dispatchStop();
		JNexusInterface.logDebug("JNexus.onStop() ends");
		
	}
	/**
	 * Extensions are torn down first, then native code, then the framework.
	 */
	protected void onDestroy() {
		logDebug("JNexus.onDestroy()");
	    extensionManager.dispatchDestroy();
        ondestroy();
		super.onDestroy();
	}
	/**
	 * Gives the window the first chance at the key. Otherwise KeyEvent.dispatch calls this
	 * activity's onKeyDown or onKeyUp, tracked by the decor view's dispatcher state when there is
	 * one.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {

        onUserInteraction();

        Window win = getWindow();

        if (win.superDispatchKeyEvent(event)) {
            return true;
        } else {

            View decor = win.getDecorView();
            return event.dispatch(this, decor != null ? decor.getKeyDispatcherState() : null, this);
        }


    }
	AssetManager assetManager;

	 public int getSurfaceWidth() {return surfaceWidth;}
	 public int getSurfaceHeight() {return surfaceHeight;}
	 /**
	  * Has no body; GLSurfaceView presents each frame after onDrawFrame returns.
	  */
	 public void SwapBuffers() {
	 }
	 /**
	  * Cleared once the native loop reports that it is finished; every later onDrawFrame call
	  * returns at once.
	  */
	 private boolean renderActive=true;
	 /**
	  * The last lock state reported to native code, so userpresent is called only when the state
	  * changes.
	  */
	 private boolean deviceLocked=false;
	 /**
	  * Set by onSurfaceChanged when the surface shape disagrees with the declared orientation.
	  * While it is set, frames are cleared to black instead of running the native loop.
	  */
	 private boolean orienting=false;
	 private boolean keepScreenOn=false;
	 /**
	  * Called on the UI thread from the ANDROID_POPUP command. Outside debug mode it does nothing,
	  * and any exception from building or showing the dialog is only logged.
	  */
	 public void showPopup(String title,String message) {
	 	try {
	 		// A popup is shown only in debug mode, and only when no other popup is showing. The
	 		// flag is cleared when the popup closes, by OK, back or a touch outside.
	 		if (debugMode && !popupShowing) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);

				builder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						popupShowing=false;
					}
				});
				builder.setTitle(title);
				builder .setMessage(message);
				AlertDialog dialog = builder.create();
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dismissed) {
						popupShowing=false;
					}
				});
				popupShowing=true;
				dialog.show();
			}
		} catch (Exception ex) {
			logDebug("ShowPopup: "+ex.getMessage());
			
		}
	 }
	 /**
	  * When no network is active, getActiveNetworkInfo returns null and the resulting exception is
	  * caught, so the answer is false.
	  */
	 public boolean isNetworkAvailable() {
			boolean result=false;
			try {
				ConnectivityManager connectivityManager 
				      = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
				result=activeNetworkInfo.isConnectedOrConnecting();
			} catch (Exception ex) {
				
			}
			return result;
		}
	 /**
	  * Holds the last state requested through setKeyboardVisible, not what the input method
	  * reports.
	  */
	 private boolean softKeyboardVisible=false;
	 /**
	  * Showing uses toggleSoftInput, and only when the keyboard is believed hidden. Hiding uses
	  * the GL view's window token. The requested state is recorded even when no input manager was
	  * found or the call threw.
	  */
	 private void setKeyboardVisible(boolean keyboardState) {
	  	try {
	  		InputMethodManager inputMethodManager = null;
			if (getSystemService(INPUT_METHOD_SERVICE)!=null) inputMethodManager=(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			if (inputMethodManager!=null) {
				try {
					if (keyboardState && !softKeyboardVisible) {
						inputMethodManager.toggleSoftInput(0, 0);
					} else if (!keyboardState && softKeyboardVisible) {
						inputMethodManager.hideSoftInputFromWindow(glView.getWindowToken(),0);
					}
				} catch (Exception ex) {
					logDebug("JAVA COMMENT! Exception "+ex);
				}
			}
			softKeyboardVisible=keyboardState;
		} catch (Exception ex) {
			logDebug("SetKeyboardVisibilityInput: "+ex.getMessage());
		}
	  	
	  }

	  /**
	   * Defaults used until onSurfaceChanged reports a size that matches the declared orientation;
	   * androidinit receives whatever is stored at that moment.
	   */
	  private int surfaceWidth=800;
      private int surfaceHeight=480;
	/**
	 * Callable from any thread; UI work is posted with runOnUiThread. Any extension result other
	 * than NOTPROCESSED is returned unchanged, and a null result becomes "0". For unprocessed
	 * commands, the branches below that return explicitly give "OK"; every other path, including
	 * unknown commands, yields "0".
	 */
	public  String CallExtension(Object v,String command,String s) {
		
		String result = extensionManager.CallExtension(v, command, s);
		if (result!=null && notProcessedResult.compareTo(result)==0) { // no extension handled the call
			// Idle timer commands set keepScreenOn, and the GL view keeps the screen on when
			// either this or debugMode is set. The view change runs on the UI thread.
			if (command.compareTo("IPHONE_DisableIdleTimer")==0) {
				keepScreenOn=true;
				runOnUiThread(new Runnable() 
				{public void run() {
					glView.setKeepScreenOn(debugMode || keepScreenOn);
				}
				});
				return "OK";
			} else if (command.compareTo("IPHONE_EnableIdleTimer")==0) {
				keepScreenOn=false;
				runOnUiThread(new Runnable() 
				{public void run() {
					glView.setKeepScreenOn(debugMode || keepScreenOn);
				}
				});		
				return "OK";

			} else if (command.compareTo("START_ACTIVITY_PACKAGE")==0) {
				try {
					// s is a package name. If it has no launch intent, the exception is logged.
					Intent intent = getPackageManager().getLaunchIntentForPackage(s);
					intent.setAction(Intent.ACTION_VIEW);
					startActivity(intent);
				} catch (Exception ex) {
					logDebug("Error: " + ex.getMessage());
				}
				result= "OK";
			} else if (command.compareTo("ANDROID_POPUP")==0) {
				try {
					// s is split on ';' and the second field is the message, so "x;Low memory"
					// shows "Low memory". With fewer than two fields, the indexing exception is
					// logged and nothing is shown.
					String[] values = s.split(";");
					final String message=values[1];
					runOnUiThread(new Runnable() 
					{public void run() {
						showPopup("Nexus warning",message);
					}
					});
					logDebug("Popup: "+message);
				} catch (Exception ex) {
					logDebug("ANDROID_POP: "+ex.getMessage());
				}
			} else if (command.compareTo("BeginKeyboardInput")==0) {
				setKeyboardVisible(true);
				return "OK";
			} else if (command.compareTo("EndKeyboardInput")==0) {
				setKeyboardVisible(false);
				return "OK";
			} else if (command.compareTo("RateApp")==0) {
				RatingPrompt.rateApp();
			} else if (command.compareTo("IPHONE_Vibration")==0) {
				// Vibrates for 400 ms, but never in debug mode.
				if (!debugMode)
				try {
					Vibrator vibrator=(Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
					if (vibrator!=null){
						vibrator.vibrate(400);
					}
				} catch (Exception ex) {
				}
			} else if (command.compareTo("LogImportantEvent")==0) {
				// Re-enters CallExtension as "LogEvent" with the same argument; that call's result
				// is discarded.
				CallExtension(v, "LogEvent", s);
				return "OK";
			} else if (command.compareTo("ExportSaves")==0) {
				if (!debugMode) return "OK"; // only available in debug mode
				Runnable runnable = new Runnable()  {@Override public void run() {
			    	 String path =getFilesDir().getAbsolutePath();
			    	 
			    
			    	 // Lists every file and directory under the internal files directory as full
			    	 // paths, each directory before its contents. The copy goes to
			    	 // ExportedFiles/<package name> on external storage.
			    	 List<String> list=listFilesRecursive(new File(path),path);
			    	 for (String item : list) {
			    		 logDebug ("   "+item);
			    	 }
			    	 
			    	copyFiles(list, path, 
			    			 Environment.getExternalStorageDirectory().getAbsolutePath() +"/ExportedFiles/"+getPackageName()
			    			);
			    	logDebug("Export done!");
			    	
			     
			    }
			};

			// run on a separate thread
			Thread mythread = new Thread(runnable);
			// The copy runs on its own thread, so the caller (possibly the GL thread) returns "OK"
			// without waiting for it.
			mythread.start();
			
			return "OK";
			} else if (command.compareTo("Share")==0) {
				try {
					String[] parameters = s.split (";");
					Intent shareIntent = new Intent (Intent.ACTION_SEND);
					shareIntent.setType ("text/plain");
					shareIntent.putExtra (Intent.EXTRA_SUBJECT,parameters[1]);
					shareIntent.putExtra (Intent.EXTRA_TEXT,parameters[2]);
					startActivity (Intent.createChooser (shareIntent, parameters[0]));
				} catch (Exception ex) {
					logDebug (ex.getMessage ());
				}
				
			} else if (command.compareTo("OpenURL")==0) {
				
				try {
					// Returns "OK" only when startActivity succeeds. A failure, for example when
					// no app handles the URI, is logged together with the value.
					Uri uri=Uri.parse (s);
					Intent intent=new Intent (Intent.ACTION_VIEW,uri);						
					startActivity (intent);
					return "OK";
				} catch (Exception ex) {
					logDebug("Error:"+ ex.getMessage()+" value: "+s);
				} 
			} else if (command.compareTo("ComposeMail")==0) {
				// The expected format is mailto:to?subject=...&body=.... The recipient lies
				// between the first ':' and the first '?' (or the end), and the subject runs up to
				// the next '&' (or the end). A missing subject or body stays empty. A body
				// containing "<html>" is sent as HTML.
				String[] parms = s.split(":");
				// A string without ':' returns "0" before any intent is built.
				if (parms.length<2)
					return "0";
				String to = "";
				String subject = "";
				String body = "";
				// Example: "mailto:someone?subject=Hi&body=Yo" gives to "someone", subject "Hi"
				// and body "Yo". When the first field is not "mailto", the recipient stays empty.
				if (parms[0].toLowerCase().compareTo("mailto")==0) {
					int start = s.indexOf(':');
					int end = s.indexOf('?');
					to = s.substring(start+1, end < 0 ? s.length() : end);
				}
				int subjectStart = s.indexOf("subject=");
				// When "subject=" is absent, subjectStart is -1 and this search starts from the
				// beginning, but its value is then never used.
				int subjectEnd = s.indexOf('&', subjectStart);
				if (subjectStart >= 0) subject = s.substring(subjectStart+"subject=".length(), subjectEnd < 0 ? s.length() : subjectEnd);
				int bodyStart = s.indexOf("body=");
				if (bodyStart >= 0) body = s.substring(bodyStart+"body=".length());
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
				emailIntent.setType("text/html");
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL  , new String[] { to });
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
				if(body.contains("<html>")) {
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(body));
				
				}
				else {
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
				}
				Intent chooser = Intent.createChooser(emailIntent, "Choose your email program");

				if (chooser != null) {
				    startActivity(chooser);
				}
			} else if (command.compareTo("NEXUS_END")==0) {
				// Ends the process immediately, with no further lifecycle callbacks.
				android.os.Process.killProcess(android.os.Process.myPid());
			}
			result= "0";
		} else if (result==null) result= "0";
		
		return result;
	}
	/**
	 * Recurses depth-first. The path argument is only the prefix for reported names, while
	 * directory supplies the listing, so each entry appears before its children.
	 */
	private List<String> listFilesRecursive (File directory, String path) {
		
		ArrayList<String> result = new ArrayList<String>();
		
		String[] names = directory.list();
		for (String name : names) {
			
			result.add(path+"/"+name);
			File file=new File(directory.getPath()+"/"+name);
			
			if (file!=null) if (file.isDirectory()) result.addAll(listFilesRecursive(file, path+"/"+name));
		}
		return result;
	}
	/**
	 * Each target path is the source path with sourcePath replaced by destinationPath. For
	 * example, sourcePath plus "/saves/a.dat" becomes destinationPath plus "/saves/a.dat". Because
	 * the list puts each directory before its contents, directories are created before their files
	 * are copied.
	 */
	private void copyFiles(List<String> list,String sourcePath,String destinationPath) {
		JNexusInterface.logDebug("Processing "+list.size()+" files");
		JNexusInterface.logDebug("rootDir "+sourcePath);
		JNexusInterface.logDebug("targetDir "+destinationPath);
		new File (destinationPath).mkdirs ();
		
		
		for (String path : list) {
			JNexusInterface.logDebug (path);
			File srcFile = new File (path);
			String tgtName = path.replace (sourcePath, destinationPath);
			
			
			JNexusInterface.logDebug("  target: "+tgtName);
			File tgtFile = new File (tgtName);
			JNexusInterface.logDebug("  size: "+srcFile.length ());
			
			if (srcFile.isDirectory ()) {
	            tgtFile.mkdirs ();
			}
			
			// For a directory entry, opening it as a stream throws; the exception is logged and
			// the loop moves on to the next entry.
			try (FileOutputStream out = new FileOutputStream (tgtFile);
				FileInputStream in = new FileInputStream (srcFile)) {

				byte [] buffer = new byte[1024];
    
				int len;
				while ((len = in.read (buffer)) > 0) {
					out.write (buffer, 0, len);
					}
					} catch (Exception ex) {
						JNexusInterface.logDebug (ex.getMessage ());
			}
	} 
	}
	public String readConfigString(String key) {
		
		return configStore.readConfig(key);
	}
	public long readConfigLong(String key) {
		return configStore.readConfigLong(key);
	}
	public String readConfigValue(String key) {
		return configStore.readMetaData(key);		
	}
	
    
	/**
	 * A private preferences flag ensures the device info event is sent only once per install. If
	 * the installer lookup returns null, the text "null" appears in the event string. commit
	 * writes synchronously before the method returns.
	 */
	private void logDeviceInfoOnce(int implicitStartupWidth,int implicitStartupHeight) {
    	SharedPreferences sp = getSharedPreferences("tentonslogging",MODE_PRIVATE);
    	if (!sp.getBoolean("logsystempropertiesonce", false)) {
		String installer = "";
		try {
		installer = getPackageManager().getInstallerPackageName(getPackageName());
      } catch (Exception exception) {
      }
		// Sent as comma-separated key/value pairs, for example
		// "DEVICE_INFO_ONCE,Resolution,480x800,Model,...".
		CallExtension(this,"LogEvent","DEVICE_INFO_ONCE,Resolution,"+implicitStartupWidth+"x"+implicitStartupHeight+
			",Model,"+Build.MODEL+",API_LEVEL,"+android.os.Build.VERSION.SDK_INT+",INSTALLER,"+installer);
		
		SharedPreferences.Editor edit = sp.edit();
		edit.putBoolean("logsystempropertiesonce", true);
		edit.commit();
		} 
    }

	/**
	 * Returns 0 when the key is missing or the value is not a decimal integer.
	 */
	private int readConfigInt(String key) {
		int intvalue=0;
		try {
			intvalue=Integer.parseInt(readConfigString(key));
		} catch (Exception exception) {
			logDebug("ReadConfig('"+key+"') = ''");
		}
		return intvalue;
	}

	/**
	 * Boolean.parseBoolean returns true only for "true" in any case; null and any other text give
	 * false.
	 */
	private boolean readConfigBoolean(String key) {
		boolean boolvalue=false;
		try {
			boolvalue=Boolean.parseBoolean(readConfigString(key));
		} catch (Exception exception) {
			logDebug("ReadConfig('"+key+"') = ''");
		}
		return boolvalue;
	}
	
	
	/**
	 * Native entry points implemented in the native-activity library loaded by the static block.
	 * All are static, and the activity is passed in where native code needs it.
	 */
	private native static void androidinit(JNexusInterface nexusInterface, int w, int h);
	private native static void androidsurfacechanged(int w, int h);
	private native static boolean androidnativeloop(JNexusInterface nexusInterface);
	private native static void setassetmanager(AssetManager assetManager);
	private native static int androidmouseinput(float x, float y,int action,int pointerid);
	private native static int androidkeyinput(int keynr,int action);
	private native static int androidcharinput(int unikode,int keynr);
	private native static void androidsetscreentype(int stype);
	private native static void androidsetpath(String path);
	private native static void setobbpath(boolean main,String obbpat);
	private native static void setpaused(boolean fPaused);
	private native static void setstopped(boolean stopped);
	private native static void userpresent(boolean present);
	private native static void ondestroy();
	final int SCREEN_SIZE_UNDEFINED = 0x00000000;
    final int SCREEN_SIZE_SMALL = 0x00000001;
    final int SCREEN_SIZE_NORMAL = 0x00000002;
    final int SCREEN_SIZE_LARGE = 0x00000003;
    final int SCREEN_SIZE_XLARGE = 0x00000004;
	/**
	 * Key presses waiting to be sent to native code. This list is also the lock that guards
	 * keyEventPending.
	 */
	private List<KeyEvent> pendingKeyEvents;
	private boolean keyEventPending;
	/**
	 * Frames counted since fpsWindowStart; the count restarts once at least 1000 ms have passed.
	 */
	private long fpsFrameCount;
	private long fpsWindowStart;
	private long frameTime;
	@Override
	public void onDrawFrame(GL10 gl) {
		// After the native loop has finished, nothing more runs, including the process-kill
		// request.
		if (!renderActive) return;
		// Frames are skipped entirely, including native initialisation, while the display
		// orientation family differs from the declared one.
		if (!isOrientationMatching()) return;
		frameTime=SystemClock.elapsedRealtime();
		currentTime=frameTime/1000;
		// For example, windows starting at 5000 ms roll over at the first frame at or after 6000
		// ms.
		if (frameTime-fpsWindowStart>=1000) {
			fpsFrameCount=0;
			fpsWindowStart=frameTime;
		}
		
		// The device counts as locked when keyguard restricts input or, on API 22 and later, when
		// the device itself is locked.
		boolean locked=((KeyguardManager)getSystemService(KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode();
		
		if (android.os.Build.VERSION.SDK_INT >= 22) { 
			locked=locked || ((KeyguardManager)getSystemService(KEYGUARD_SERVICE)).isDeviceLocked();
		}
		
		// lock/unlock catching
		if (deviceLocked!=locked){
			deviceLocked=locked;
			userpresent(!locked);
			
		}
	
		if (nativeInitialized) {
			// Extensions get an update call on every frame after initialisation, before the native
			// loop runs.
			CallExtension(this, "OnUpdate", "");
			boolean quit=false;
			if (orienting) {
				try
				{
					JNexusInterface.logDebug("onDrawFrame: isScreenOrienting");
					if (gl!=null)
					{
						gl.glColorMask(true, true, true, true);
					
						gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
						gl.glClearDepthf(1.0f);
						gl.glClear(GL10.GL_COLOR_BUFFER_BIT|GL10.GL_DEPTH_BUFFER_BIT);
					}
				}
					catch (Exception e)
				{
					JNexusInterface.logDebug("onDrawFrame: Error - "+e.getMessage());
				}
			} else  quit=!androidnativeloop(this); // the native loop returns false when the application ends
			
			
			// renderActive is cleared first so later frames return at once; the process is then
			// killed from the UI thread.
			if (quit) {
				renderActive=false;
				 JNexusInterface.this.runOnUiThread(new Runnable() {public void run() {
					JNexusInterface.logDebug("Detaching GLThread from Window at onDrawFrame");
					android.os.Process.killProcess(android.os.Process.myPid());
					
					
				} });
			}
			
			
			frameCount++;
			if (frameCount==Long.MAX_VALUE) frameCount=Long.MIN_VALUE;
			// Delivers queued presses oldest first, each as action 2 followed by its character,
			// unless a press arrived since the last frame.
			synchronized (pendingKeyEvents) {
				while (pendingKeyEvents.size()>0 && !keyEventPending) {
					KeyEvent key = pendingKeyEvents.get(0);
					androidkeyinput(key.getKeyCode(),2);
					androidcharinput(key.getUnicodeChar(),key.getKeyCode());
					pendingKeyEvents.remove(0);
				}
				keyEventPending=false;
			}
		} else {
			// First-frame initialisation. The native loop does not run on this frame; it starts on
			// the next one.
			logDebug("onDrawFrame():androidinit("+getSurfaceWidth()+","+getSurfaceHeight()+")");
			final SharedPreferences prefs = getSharedPreferences("shared_settings",Activity.MODE_PRIVATE);
			if(prefs != null){
			    String obbmainpath=prefs.getString("obb_path_main","");
			    String obbpatchpath=prefs.getString("obb_path_patch","");
			    // Empty or missing expansion file paths are not passed to native code; the stored
			    // paths are handed over before androidinit.
			    if (obbmainpath!=null && !obbmainpath.isEmpty())
			    	setobbpath(true,obbmainpath);
			    if (obbpatchpath!=null && !obbpatchpath.isEmpty())
			    	setobbpath(false,obbpatchpath);
			    logDebug("Obb main path is "+obbmainpath);
			    logDebug("Obb patch path is "+obbpatchpath);
			}
			// Rating prompt thresholds come from configuration. Any failure here is only logged,
			// and native initialisation still proceeds.
			try {
				logDebug("Starting AppRater");
				RatingPrompt.init(this);
			    if (readConfigBoolean("apprater.enabled")) {
			    	logDebug("AppRater is enabled");
			    	RatingPrompt.setPromptThresholds(readConfigInt("apprater.daysuntilprompt"),readConfigInt("apprater.launchesuntilprompt"));
			    }
			} catch (Exception ex) {
				logDebug("AppRater error: "+ex.getMessage());
			}
			// Uses the stored size, which is still 800x480 if no matching surface size has arrived
			// yet.
			androidinit(JNexusInterface.this,getSurfaceWidth(),getSurfaceHeight());
			nativeInitialized=true;
		}
		// Counts every frame that gets past the orientation check, whether or not native code was
		// initialised.
		fpsFrameCount++;
	}

	
	/**
	 * A size is accepted only when the surface shape matches the declared orientation, with a
	 * square counting as portrait. For example, with portrait declared, 1080x1920 is stored and
	 * orienting clears, whereas 1920x1080 sets orienting and the stored size stays as it was.
	 * Native code hears about a change only after initialisation; before that, the stored size
	 * feeds androidinit.
	 */
	@Override
	public void onSurfaceChanged(GL10 unused, int width, int height) {
		
		JNexusInterface.logDebug("JNexus.onSurfaceChanged() "+width+"x"+height);
		int definedOrientation=this.getDefinedOrientation();
		boolean sizeChanged=(surfaceHeight!=height || surfaceWidth!=width);

		int oldW=surfaceWidth;
		int oldH=surfaceHeight;
		boolean portrait=width<=height;
		boolean portraitDefined=definedOrientation==ActivityInfo.SCREEN_ORIENTATION_PORTRAIT || definedOrientation==ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT || definedOrientation==ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
		if ((portrait==portraitDefined)) 
			{
				orienting=false;
			} else {
				orienting=true;
			}
		if (sizeChanged) {
			JNexusInterface.logDebug("JNexus.onSurfaceChanged(), defined orientation is "+definedOrientation);
			// Only the resize for the defined orientation counts as startup window dimensions
			if ((portrait==portraitDefined))	
			{
				// Log device info once, smaller dimension first
				if (width<height) logDeviceInfoOnce(width,height); 		else logDeviceInfoOnce(height,width);
				// broadcasting surface size changes
				surfaceWidth=width;
				surfaceHeight=height;
				if (nativeInitialized) androidsurfacechanged(width,height);
				JNexusInterface.logDebug("JNexus.onSurfaceChanged(), size changed from "+oldW+"x"+oldH+" to "+width+"x"+height);
			} else {
				JNexusInterface.logDebug("JNexus.onSurfaceChanged(), current orientation does not equal to defined_orientation.");
			}
		}
	}
	/**
	 * Clears the new surface to opaque black with full depth. Any exception from the GL calls is
	 * only logged.
	 */
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		logDebug("JNexus.onSurfaceCreated()");
	    if (gl != null)
	    	try
	    {
	        gl.glColorMask(true, true, true, true);
	        gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
	        gl.glClearDepthf(1.0f);
	        gl.glClear(GL10.GL_COLOR_BUFFER_BIT|GL10.GL_DEPTH_BUFFER_BIT);
	    }
	    catch (Exception e)
	    {
	    	JNexusInterface.logDebug("onSurfaceCreated: Error - "+e.getMessage());
	    }

	}
	 GLSurfaceView glView;
	 public ViewGroup rootLayout;
	 /**
	  * Set while a content swap is posted to the UI thread and not yet run.
	  */
	 public boolean contentChanging = false;
	 public View contentView;
	/**
	 * May be called from any thread. Calls made while a swap is pending are dropped, not queued.
	 * After the swap, contentView holds the android.R.id.content frame rather than the inflated
	 * layout itself.
	 */
	public void setContentViewById(final int id) {
		if (contentChanging) return;
        logDebug("SetContent("+id+")");
        contentChanging = true;
        final JNexusInterface p = this;
        runOnUiThread(new Runnable() {
            public void run() {
                p.setContentView(id);
                p.contentView = p.findViewById(android.R.id.content);
                contentChanging = false;
            }
        });
    }
	/**
	 * Compares the stored content view with the view currently found under the given id.
	 */
	public boolean isContentViewId(int contentViewId) {
	return contentView == findViewById(contentViewId);
	}
	public boolean isContentGroup(ViewGroup group) {
		return contentView == group;
	}
	/**
	 * Same dropping rule as setContentViewById, but here contentView is the group itself.
	 */
	public void setContentViewGroup(final ViewGroup group) {
		if (contentChanging) return;
        logDebug("SetContent("+group.toString()+")");
        contentChanging = true;
        final JNexusInterface p = this;
        runOnUiThread(new Runnable() {
            public void run() {
                p.setContentView(group);
                p.contentView = group;
                contentChanging = false;
            }
        });
    }
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Extensions receive the outgoing bundle after the framework has filled it in.
		CallExtension(outState, "onSaveInstanceState", "");
		
	}
}
