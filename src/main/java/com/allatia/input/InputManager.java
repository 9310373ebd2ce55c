/*
 * Wraps the platform input manager and forwards its device added, changed and removed callbacks to
 * one InputEventListener. Registration stores the listener and the handler, so onResume can
 * register again after onPause has unregistered; callbacks arrive through that handler.
 */
package com.allatia.input;

import android.content.Context;
import android.os.Handler;

/**
 * Reports input devices being added, changed and removed, over Android's input manager.
 */
public class InputManager implements android.hardware.input.InputManager.InputDeviceListener {

	public interface InputEventListener {
		void onInputDeviceAdded(int deviceId);
		void onInputDeviceChanged(int deviceId);
		void onInputDeviceRemoved(int deviceId);
	}

	public static class InputManagerFactory {
		public static InputManager getInputManager(Context context) {
			return new InputManager(context);
		}
	}

	private final android.hardware.input.InputManager system;
	private InputEventListener listener;
	private Handler handler;

	/**
	 * Package-private, so InputManagerFactory is the way to create one from other packages.
	 */
	InputManager(Context context) {
		system = (android.hardware.input.InputManager) context.getSystemService(Context.INPUT_SERVICE);
	}

	public void registerInputDeviceListener(InputEventListener listener, Handler handler) {
		this.listener = listener;
		this.handler = handler;
		system.registerInputDeviceListener(this, handler);
	}

	/**
	 * Listens again after onPause.
	 */
	public void onResume() {
		// Before registerInputDeviceListener has stored a listener there is nothing to register
		// again.
		if (listener != null) system.registerInputDeviceListener(this, handler);
	}

	/**
	 * Stops listening while the activity is paused.
	 */
	public void onPause() {
		system.unregisterInputDeviceListener(this);
	}

	@Override
	public void onInputDeviceAdded(int deviceId) {
		listener.onInputDeviceAdded(deviceId);
	}

	@Override
	public void onInputDeviceChanged(int deviceId) {
		listener.onInputDeviceChanged(deviceId);
	}

	@Override
	public void onInputDeviceRemoved(int deviceId) {
		listener.onInputDeviceRemoved(deviceId);
	}
}
