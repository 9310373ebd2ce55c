/*
 * Loads optional components by class name through reflection and passes activity lifecycle, input
 * and extension calls on to them. The constructor tries each name in a fixed list; classes that
 * are absent or cannot be instantiated are logged and skipped, so the set of active components
 * depends on which classes the build contains. Loaded components are kept in list order, and those
 * that also implement InputHandler are kept again in a second list used for input dispatch. The
 * constructor does not call onCreate, so dispatchCreate must run before other calls reach
 * components that set up state in onCreate.
 */
package com.allatia;

import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.LinkedList;
import java.util.List;

public class ComponentManager {
	List<String> componentNames;
	/**
	 * Every successfully created component, in the order of componentNames; all lifecycle and
	 * extension loops walk this order.
	 */
	List<LifecycleListener> components;
	/**
	 * The components that implement InputHandler, in the same order as in components.
	 */
	List<InputHandler> handlers;
	/**
	 * Passed to every lifecycle callback.
	 */
	JNexusInterface activity;
	
	private void log(String msg){
		JNexusInterface.logDebug("ComponentManager: " + msg);
	}

	
	public ComponentManager(JNexusInterface jNexusInterface) {
		activity = jNexusInterface;
		componentNames = new LinkedList();
		components = new LinkedList();
		handlers = new LinkedList();
		
		// Names are fully qualified so that Class.forName can resolve them; the order here decides
		// dispatch order.
		componentNames.add("com.allatia.TestflightManager");
		componentNames.add("com.allatia.IMediaAdManager");
		componentNames.add("com.allatia.MobclixManager");
		componentNames.add("com.allatia.GoogleIAPManager");
		componentNames.add("com.allatia.GoogleIAPManagerV3");
		componentNames.add("com.allatia.FlurryManager");
		componentNames.add("com.allatia.AdEngine");
		componentNames.add("com.allatia.GooglePlusButton");
		componentNames.add("com.allatia.GoogleGameCenter");
		componentNames.add("com.allatia.AmazonGameCircle");
		componentNames.add("com.allatia.MogaController");
		componentNames.add("com.allatia.OuyaGamePad");
		componentNames.add("com.allatia.OuyaIAPManager");
		componentNames.add("com.allatia.FacebookManager4");
		componentNames.add("com.allatia.NotificationManager");
		componentNames.add("com.allatia.GenericController");
		
		componentNames.add("com.allatia.DefaultController");
		componentNames.add("com.allatia.ApsalarManager");
		componentNames.add("com.allatia.AmazonIapManager");
		componentNames.add("com.allatia.AmazonIapManager_2");
		componentNames.add("com.allatia.UmengManager");
		componentNames.add("com.allatia.ChinaMobileManager");
		componentNames.add("com.allatia.ChinaMobileManagerNew");
		componentNames.add("com.allatia.ChinaTelecomManager");
		componentNames.add("com.allatia.ChinaTelecomManagerNew");
		componentNames.add("com.allatia.ChinaTelecomManagerNewer");
		componentNames.add("com.allatia.ChinaUnicomManager");
		componentNames.add("com.allatia.ChinaUnicomManagerNew");
		componentNames.add("com.allatia.ChinaMobileGPlusManager");
		componentNames.add("com.allatia.ChinaMobileGPlusManagerNew");

		for (String componentName : componentNames) {
			registerComponent(componentName);
		}
	}

	/**
	 * Calls onCreate on each component; the constructor leaves this step to the caller.
	 */
	protected void dispatchCreate() {
		for (LifecycleListener component : components) {
			component.onCreate(activity);
		}
	}

	private void registerComponent(String componentName) {
		LifecycleListener component = (LifecycleListener) createInstance(componentName);
		if (component != null) {
		    log("loading " + componentName );
			components.add(component);
			if (component instanceof InputHandler) {
				handlers.add((InputHandler) component);
			}
			
		}
		else {
		    log(componentName + " not loaded" );
		}
	}

	/**
	 * Returns null when the class is missing or newInstance fails, for example when the class has
	 * no public no-argument constructor.
	 */
	public <T> T  createInstance (String name) {
		T result;
		result = null;
		try {
			Class c = Class.forName(name);
			result = (T) c.newInstance();
		} catch (ClassNotFoundException e) {
		} catch (Exception e) {
		}
		return result;
	}

	public boolean dispatchTouch(MotionEvent ev) {
		boolean result;
		result = false;
		for (InputHandler handler : handlers) {
			// Once a handler returns true, || short-circuits and later handlers are not called.
			// With handlers A returning false, B returning true and C after them, only A and B see
			// the event.
			result = result || handler.onTouch(ev);
		}
		return result;
	}

	public boolean dispatchGenericMotion(MotionEvent event) {
		boolean result;
		result = false;
		for (InputHandler handler : handlers) {
			result = result || handler.onGenericMotion(event);
		}
		return result;
	}


	public boolean dispatchKeyDown (int i, KeyEvent ev) {
		boolean result;
		result = false;
		for (InputHandler handler : handlers) {

			// Stops at the first handler that returns true; the result is that handler's answer,
			// or false if no handler took the event.
			result = handler.onKeyDown(i, ev);
			if (result)
				break;
		}
		return result;
	}

	public boolean dispatchKeyUp (int i, KeyEvent ev) {
		boolean result;
		result = false;
		for (InputHandler handler : handlers) {

			result = handler.onKeyUp(i, ev);
			if (result)
				break;
		}
		return result;
	}

	public boolean dispatchTrackball(MotionEvent ev) {
		boolean result;
		result = false;
		for (InputHandler handler : handlers) {

			// Trackball events go to each handler's onTouch, stopping at the first handler that
			// returns true.
			result = handler.onTouch(ev);
			if (result)
				break;
		}
		return result;
	}

	protected void dispatchPause() {
		for (LifecycleListener component : components) {
			component.onPause(activity);
		}
	}

	protected void dispatchResume() {
		for (LifecycleListener component : components) {
			component.onResume(activity);
		}
	}

	public void dispatchStart() {
		for (LifecycleListener component : components) {
			component.onStart(activity);
		}
	}

	public void dispatchStop() {
		for (LifecycleListener component : components) {
			component.onStop(activity);
		}
	}

	protected void dispatchDestroy() {
		for (LifecycleListener component : components) {
			component.onDestroy(activity);
		}
	}

	/**
	 * Passes the call to each component in turn until one of them handles it.
	 */
	public String CallExtension(Object sender, String name, String body) {
		String result;

		for (LifecycleListener listener : components) {
			// A null result counts as handled and is returned as "0". For example, if A returns
			// "NOTPROCESSED" and B returns null, component C is never called and "0" is returned.
			result = listener.CallExtension(sender, name,body);

			if (result != null && "NOTPROCESSED".compareTo(result)== 0) //$NON-NLS-1$
				continue;
			else {
				if (result == null) result = "0"; //$NON-NLS-1$
				return result;
			}
		}
		// Reached only when every component declined, or when no component was loaded.
		return "NOTPROCESSED"; //$NON-NLS-1$
	}
}
