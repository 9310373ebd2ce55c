package com.allatia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.input.InputManager;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ControllerTest extends AppTestBase {
	private InputManager inputManager() {
		return (InputManager) activity.getSystemService(Context.INPUT_SERVICE);
	}

	/**
	 * The descriptor is what identifies a device across reconnects: device 4 with descriptor "c"
	 * gets back the player that device 3, also "c", had. The generation of 1 matches the pairs
	 * passed to devicesChanged.
	 */
	private static InputDevice pad(int id, String descriptor) {
		return new InputDevice.Builder().setId(id).setName("pad " + id).setDescriptor(descriptor)
				.setSources(InputDevice.SOURCE_JOYSTICK | InputDevice.SOURCE_GAMEPAD).setGeneration(1).build();
	}

	/** Android's input manager learns the connected devices (id, generation pairs) and tells its listeners. */
	private void devicesChanged(InputDevice added, int... idAndGeneration) throws Exception {
		// Each call lists every connected device as id and generation pairs, so a device left out
		// of the list counts as removed.
		Class<?> global = Class.forName("android.hardware.input.InputManagerGlobal");
		Method changed = global.getDeclaredMethod("onInputDevicesChanged", int[].class);
		changed.setAccessible(true);
		// The cast to Object passes the int array as the method's one parameter.
		changed.invoke(global.getMethod("getInstance").invoke(null), (Object) idAndGeneration);
		// The device is registered after the change notice; null is passed when devices are only
		// removed.
		if (added != null) shadowOf(inputManager()).addInputDevice(added);
		idle();
	}

	private void key(int action, int code, int deviceId) {
		long now = SystemClock.uptimeMillis();
		// A gamepad-source key event from the given device id; the repeat count, meta state, scan
		// code and flags are all 0.
		activity.dispatchKeyEvent(new KeyEvent(now, now, action, code, 0, 0, deviceId, 0, 0, InputDevice.SOURCE_GAMEPAD));
	}

	/** The engine key that a press of button A from the device reaches. */
	private int keyOfButtonA(int deviceId) {
		// Clears the calls so only this press's calls are searched.
		engine.ShadowJNexusInterface.calls.clear();
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, deviceId);
		for (String c : calls()) {
			// Offset 18 is the length of "update_keystate_i(", so the number is parsed from there
			// up to the first comma.
			if (c.startsWith("update_keystate_i(")) return Integer.parseInt(c.substring(18, c.indexOf(',')));
		}
		// -1 when the press produced no update_keystate_i call.
		return -1;
	}

	@Test
	public void controllerKeysReachPlayerKeys() {
		launch();
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 5);
		key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A, 5);
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT, 5);
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_THUMBR, 6);
		// A press and its release reach the same key with the values 3 and 0.
		assertTrue(called("update_keystate_i(826, 3)"));
		assertTrue(called("update_keystate_i(826, 0)"));
		assertTrue(called("update_keystate_i(812, 3)"));
		assertTrue(called("update_keystate_i(887, 3)"));

		engine.ShadowJNexusInterface.calls.clear();
		// Device id -1 and the volume key make no player key call; the button press from device -1
		// goes to the engine as the plain Android key code 96, KEYCODE_BUTTON_A.
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, -1);
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP, 5);
		for (String c : calls()) assertFalse(c, c.startsWith("update_keystate"));
		assertTrue(called("androidkeyinput(96, 1)"));
	}

	@Test
	public void playersFromDeviceEvents() throws Exception {
		launch();
		// Three pads connected one after the other each reach a different key for button A.
		devicesChanged(pad(1, "a"), 1, 1);
		devicesChanged(pad(2, "b"), 1, 1, 2, 1);
		devicesChanged(pad(3, "c"), 1, 1, 2, 1, 3, 1);
		assertEquals(826, keyOfButtonA(1));
		assertEquals(890, keyOfButtonA(2));
		assertEquals(954, keyOfButtonA(3));

		// "b" and "c" removed: players 1 and 2 are free; "c" comes back as device 4 with its old player 2
		devicesChanged(null, 1, 1);
		devicesChanged(pad(4, "c"), 1, 1, 4, 1);
		assertEquals(954, keyOfButtonA(4));
		devicesChanged(pad(5, "d"), 1, 1, 4, 1, 5, 1);
		assertEquals(890, keyOfButtonA(5)); // a new device: the lowest free id

		// "d" removed, "b" comes back as device 6 and takes player 1 again
		devicesChanged(null, 1, 1, 4, 1);
		devicesChanged(pad(6, "b"), 1, 1, 4, 1, 6, 1);
		assertEquals(890, keyOfButtonA(6));
		// "d" comes back as device 7: its player 1 is held by "b", so it gets the lowest free id
		devicesChanged(pad(7, "d"), 1, 1, 4, 1, 6, 1, 7, 1);
		assertEquals(1018, keyOfButtonA(7));
		// Device 8 was never announced through devicesChanged.
		assertEquals(1018, keyOfButtonA(8)); // all four taken: shares player 3

		engine.ShadowJNexusInterface.calls.clear();
		frame(); // OnUpdate: each connected joystick's player
		for (int key : new int[] { 800, 864, 928, 992 }) assertTrue(called("update_keystate_i(" + key + ", 1)"));
	}

	@Test
	public void pauseAndResumeReachTheInputManager() throws Exception {
		launch();
		// Paused before any device event, so the first device is added while no one is listening.
		controller.pause();
		devicesChanged(pad(1, "a"), 1, 1);
		controller.resume();
		devicesChanged(pad(2, "b"), 1, 1, 2, 1);
		// device 1 was added while paused, so device 2 was the first player the controller heard of
		assertEquals(826, keyOfButtonA(2));
	}

	@Test
	public void stickAndTriggerMotion() {
		launch();
		// One joystick pointer from device 5: stick X is 1 and Y is 0.1, Z is 0.1, the left
		// trigger is 1, the brake is 0.5 and the gas is 0.05.
		MotionEvent.PointerProperties[] properties = { new MotionEvent.PointerProperties() };
		MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
		coords.setAxisValue(MotionEvent.AXIS_X, 1f);
		coords.setAxisValue(MotionEvent.AXIS_Y, 0.1f);
		coords.setAxisValue(MotionEvent.AXIS_Z, 0.1f);
		coords.setAxisValue(MotionEvent.AXIS_LTRIGGER, 1f);
		coords.setAxisValue(MotionEvent.AXIS_BRAKE, 0.5f);
		coords.setAxisValue(MotionEvent.AXIS_GAS, 0.05f);
		long now = SystemClock.uptimeMillis();
		MotionEvent move = MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1, properties,
				new MotionEvent.PointerCoords[] { coords }, 0, 0, 1, 1, 5, 0, InputDevice.SOURCE_JOYSTICK, 0);
		activity.dispatchGenericMotionEvent(move);
		float[] left = { 1f, 0.1f };
		// The expected left-stick values are computed with the same 0.2 radial deadzone, so the
		// check follows applyRadialDeadzone instead of fixed numbers.
		component(DefaultController.class).applyRadialDeadzone(left, 0.2f);
		List<String> expected = Arrays.asList("update_keystate_f(804, " + left[0] + ")",
				"update_keystate_f(805, " + left[1] + ")", "update_keystate_f(806, 0.0)", "update_keystate_f(807, 0.0)",
				"update_keystate_f(801, 0.9)", "update_keystate_f(802, 0.0)");
		// containsAll ignores order and any other calls made in between.
		assertTrue(calls().toString(), calls().containsAll(expected));
	}

	@Test
	public void axisRules() {
		DefaultController c = new DefaultController();
		// Opposite signs give 0, a zero axis gives the other value, and the same sign gives the
		// larger magnitude: 0.3 and 0.9 give 0.9.
		assertEquals(0f, c.mergeAxes(0.5f, -0.8f), 0f);
		assertEquals(-0.8f, c.mergeAxes(0f, -0.8f), 1e-6f);
		assertEquals(0.7f, c.mergeAxes(0.7f, 0f), 1e-6f);
		assertEquals(0.9f, c.mergeAxes(0.3f, 0.9f), 1e-6f);
		assertEquals(0f, c.mergeAxes(0f, 0f), 0f);

		// A stick inside the 0.2 radius is zeroed. Outside it, the length shrinks by 0.2 and the
		// direction is kept: (1, 0) becomes (0.8, 0), and (-0.6, 0.8), of length 1, becomes
		// (-0.48, 0.64).
		float[] inside = { 0.1f, 0.1f };
		c.applyRadialDeadzone(inside, 0.2f);
		assertArrayEquals(new float[] { 0f, 0f }, inside, 0f);
		float[] edge = { 1f, 0f };
		c.applyRadialDeadzone(edge, 0.2f);
		assertArrayEquals(new float[] { 0.8f, 0f }, edge, 1e-6f);
		float[] diagonal = { -0.6f, 0.8f };
		c.applyRadialDeadzone(diagonal, 0.2f);
		assertArrayEquals(new float[] { -0.48f, 0.64f }, diagonal, 1e-6f);

		// Values with magnitude under 0.1 become 0; larger ones move 0.1 toward zero, so 1 gives
		// 0.9 and -1 gives -0.9.
		assertEquals(0f, c.applyDeadzone(0.09f, 0.1f), 0f);
		assertEquals(0f, c.applyDeadzone(-0.05f, 0.1f), 0f);
		assertEquals(0.9f, c.applyDeadzone(1f, 0.1f), 1e-6f);
		assertEquals(-0.9f, c.applyDeadzone(-1f, 0.1f), 1e-6f);
	}
}
