package com.allatia;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.allatia.input.InputManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Merges key and motion input from game controllers and translates between JNexus's concept of
 * keyboard codes and unique keys per player. Each physical device is assigned a player ID; when a
 * device is removed and comes back with the same descriptor, it gets its previous player ID again.
 * Whenever we refer to keycodes we are referring to JNexus's keycode map. Whenever
 * we refer to keys, we are referring to unique keys per player.
 */
public class DefaultController implements InputManager.InputEventListener, LifecycleListener, InputHandler {
	private Map<Integer, Player> players;

	private Map<String, Integer> playerIdsByDescriptor;

	InputManager inputManager;

	HashMap<Integer, Integer> keyCodeMap;

	private void log(String message) {
		JNexusInterface.logDebug("DefaultController: " + message);
	}

	int gamepadCount = 0;

	/**
	 * Returns the lowest ID from 0 to 3 not held by any current player. When all four are taken it
	 * returns 3, so a fifth device shares player 3's keys.
	 */
	private int nextFreePlayerId(){
		int playerId = 0;
		int fallbackPlayerId = 0;

		for ( playerId = 0; playerId < 4; playerId++){
			boolean match = true;
			for (Map.Entry<Integer, Player> entry : players.entrySet()) {
				Player player = entry.getValue();

				if ( player.getPlayerId() == playerId ){
					match = false;
				}
			}
			if ( match ) {
				log( "Found new player ID: " + playerId);
				int c = 0;
				for (Map.Entry<Integer, Player> entry : players.entrySet()) {
					log("  player " + c++ + ": " + entry.getValue().getPlayerId());
				}
				return playerId;
			}
			// Falls back to the last ID checked when all IDs are taken.
			fallbackPlayerId = playerId;
		}

		return fallbackPlayerId;
	}



	@Override
	public void onCreate(final JNexusInterface activity) {
		this.players = new HashMap<Integer, Player>();
		this.playerIdsByDescriptor = new HashMap<String, Integer>();

		inputManager = InputManager.InputManagerFactory.getInputManager(activity);
		inputManager.registerInputDeviceListener(this, null);

		keyCodeMap = new HashMap<Integer, Integer>();

		//KEYCODES
		keyCodeMap.put(KeyEvent.KEYCODE_BUTTON_A, KEY_BUTTON_A);
		keyCodeMap.put(KeyEvent.KEYCODE_BUTTON_B, KEY_BUTTON_B);
		keyCodeMap.put(KeyEvent.KEYCODE_BUTTON_X, KEY_BUTTON_X);
		keyCodeMap.put(KeyEvent.KEYCODE_BUTTON_Y, KEY_BUTTON_Y);

		keyCodeMap.put(KeyEvent.KEYCODE_DPAD_LEFT, KEY_DPAD_LEFT);
		keyCodeMap.put(KeyEvent.KEYCODE_DPAD_RIGHT, KEY_DPAD_RIGHT);
		keyCodeMap.put(KeyEvent.KEYCODE_DPAD_DOWN, KEY_DPAD_DOWN);
		keyCodeMap.put(KeyEvent.KEYCODE_DPAD_UP, KEY_DPAD_UP);

		keyCodeMap.put(KeyEvent.KEYCODE_BUTTON_START, KEY_BUTTON_START);


		keyCodeMap.put(KeyEvent.KEYCODE_BUTTON_L1, KEY_BUTTON_L1);
        keyCodeMap.put(KeyEvent.KEYCODE_BUTTON_R1, KEY_BUTTON_R1);
        keyCodeMap.put(KeyEvent.KEYCODE_BUTTON_THUMBL, KEY_BUTTON_THUMBL);
        keyCodeMap.put(KeyEvent.KEYCODE_BUTTON_THUMBR, KEY_BUTTON_THUMBR);

        axisValues = new float[axisCount];
	}

    @Override public void onStart(JNexusInterface activity) { }
	@Override
	public void onResume(JNexusInterface activity) {
        inputManager.onResume();
	}

	@Override
	public void onPause(JNexusInterface activity) {
        inputManager.onPause();
	}
    @Override public void onStop(JNexusInterface activity) { }
    @Override public void onDestroy(JNexusInterface activity) { }

    /**
     * Handles extension calls. On "OnUpdate" the connected joysticks are polled and
     * registered as players.
     * @param sender An optional parameter (unused)
     * @param method The method name
     * @param body The method's arguments (unused)
     * @return Always "NOTPROCESSED".
     */
    @Override
	public String CallExtension(Object sender, String method, String body) {
        if (method.compareTo("OnUpdate") == 0) {
            int newGamepadCount = 0;
            int[] ids = InputDevice.getDeviceIds();

            // Calling getPlayer here also registers joysticks whose added event was never
            // delivered.
            for (int i = 0; i < ids.length; i++) {
                InputDevice dev = InputDevice.getDevice(ids[i]);
                if (dev != null && (dev.getSources() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK) {
                    // Every poll writes state 1 to key 0 of each connected joystick's player, so
                    // the native side can see which players are connected.
                    NativeFunctions.update_keystate_i(translateKey(getPlayer(dev.getId()).getPlayerId(), KEY_CONNECTED), 1);

                    newGamepadCount ++;
                }

                if (firstUpdate){
                    if (dev != null) log("device " + ids[i] + " is " + dev.toString());
                    else log("device " + ids[i] + " is null");
                }
            }

            // Logs only when the gamepad count changes, to avoid logging on every frame.
            if (gamepadCount != newGamepadCount) log(ids.length + " devices found ( " + newGamepadCount + " gamepads)");

            gamepadCount = newGamepadCount;

            firstUpdate = false;
        }

		return "NOTPROCESSED";
	}

    final int axisCount = 48;
    float[] axisValues;
    boolean firstUpdate = true;

    @Override
    public boolean onTouch(MotionEvent event) {
        if (((event.getSource() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK)) {
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                Player player = getPlayer(event.getDeviceId());

                log("onGenericMotionEvent ACTION_MOVE " + event + " player ID is " + player.getPlayerId());

                // Stick axes
                float[] left = new float[2];
                float[] right = new float[2];
                left[0] = event.getAxisValue(MotionEvent.AXIS_X);
                left[1] = event.getAxisValue(MotionEvent.AXIS_Y);
                right[0] = event.getAxisValue(MotionEvent.AXIS_Z);
                right[1] = event.getAxisValue(MotionEvent.AXIS_RZ);

                // The stick is handled as a 2D vector, so the deadzone is circular rather than
                // square and a diagonal push is not clipped.
                applyRadialDeadzone(left, 0.2f);
                applyRadialDeadzone(right, 0.2f);

                NativeFunctions.update_keystate_f(translateKey(player.getPlayerId(), KEY_LEFT_STICK_X), left[0]);
                NativeFunctions.update_keystate_f(translateKey(player.getPlayerId(), KEY_LEFT_STICK_Y), left[1]);
                NativeFunctions.update_keystate_f(translateKey(player.getPlayerId(), KEY_RIGHT_STICK_X), right[0]);
                NativeFunctions.update_keystate_f(translateKey(player.getPlayerId(), KEY_RIGHT_STICK_Y), right[1]);

                float brake = applyDeadzone(event.getAxisValue(MotionEvent.AXIS_LTRIGGER), 0.1f);
                float altbrake = applyDeadzone(event.getAxisValue(MotionEvent.AXIS_BRAKE), 0.1f);
                float forward = applyDeadzone(event.getAxisValue(MotionEvent.AXIS_RTRIGGER), 0.1f);
                float altforward = applyDeadzone(event.getAxisValue(MotionEvent.AXIS_GAS), 0.1f);

                // Some controllers report triggers on LTRIGGER/RTRIGGER and others on BRAKE/GAS,
                // so both are read and merged.
                brake = mergeAxes(brake, altbrake);
                forward = mergeAxes(forward, altforward);

                NativeFunctions.update_keystate_f(translateKey(player.getPlayerId(), KEY_LEFT_TRIGGER),brake);
                NativeFunctions.update_keystate_f(translateKey(player.getPlayerId(), KEY_RIGHT_TRIGGER),forward);

                // Records the first 48 raw axes only to log changes; the stored values are not
                // used otherwise.
                for (int i = 0 ; i < axisCount ; i++){
                    float axisValue = event.getAxisValue(i);

                    float lastValue = axisValues[i];
                    axisValues[i] = axisValue;

                    if (lastValue != axisValue){
                        log("Axis " + i + " changed from " + lastValue + " to " + axisValue);
                    }
                }

                return true;
            }
        }

		return false;
	}

    /**
     * Merges two axes that report the same control. If they point in opposite directions
     * the result is 0, otherwise the larger magnitude wins.
     */
    public float mergeAxes(float primary, float secondary){
        // Opposite signs give 0. A zero input takes the other input's sign. For example, (0.5,
        // -0.8) gives 0 and (0, -0.8) gives -0.8.
        float retval = 0f;
        float primarysign = Math.signum(primary);
        primarysign = primarysign == 0f?Math.signum(secondary):primarysign;

        float secondarysign = Math.signum(secondary);
        secondarysign = secondarysign == 0f?primarysign:secondarysign;

        if (primarysign == secondarysign){
            retval = Math.max(Math.abs(primary), Math.abs(secondary)) * primarysign;
        }

        return retval;
    }

    /**
     * Works on the array in place. Magnitudes below the deadzone become 0; the rest are moved back
     * toward zero and rescaled. For example, (1, 0) with a 0.2 deadzone gives (0.8, 0) × 1.0 =
     * (0.8, 0).
     */
    public void applyRadialDeadzone(float[] stickValues, float deadzoneSize){
        float x = stickValues[0];
        float y = stickValues[1];

        // Magnitude is at least deadzoneSize in the else branch, so the division by magnitude
        // never divides by zero when deadzoneSize is above 0.
        float magnitude = (float)Math.sqrt(x*x + y*y);

        if (magnitude < deadzoneSize){
            stickValues[0] = stickValues[1] = 0f;
        } else {
            //First we want to calculate the vector.
            float vX = (1.0f/magnitude)*x;
            float vY = (1.0f/magnitude)*y;

            //Now we adjust the vector based on the size of the deadzone.
            vX *= deadzoneSize;
            vY *= deadzoneSize;

            //Next modify the input value.
            x = stickValues[0] - vX;
            y = stickValues[1] - vY;

            //Finally we readjust for a smooth transition.
            x *= (magnitude - deadzoneSize) / (1-deadzoneSize);
            y *= (magnitude - deadzoneSize) / (1-deadzoneSize);


            stickValues[0] = x;
            stickValues[1] = y;
        }
    }

    /**
     * Values with absolute size below deadzoneSize become 0. Otherwise raw is scaled by (1 -
     * deadzoneSize) and then by (|raw| - deadzoneSize) / (1 - deadzoneSize), keeping its sign. For
     * example, raw 1.0 with a 0.1 deadzone gives 0.9 × (0.9 / 0.9) = 0.9.
     */
    public float applyDeadzone(float raw, float deadzoneSize){
        float deadzoneEnd = 1.0f;

        float actualValue = 0f;
        float magnitude = Math.abs(raw);
        if (magnitude < deadzoneSize){
            actualValue = 0f;
        } else {
            //Next modify the input value.
            actualValue = raw - (deadzoneSize) * raw;
            actualValue *= (magnitude - deadzoneSize) / (deadzoneEnd-deadzoneSize);
        }

        return actualValue;
    }


    @Override
    public boolean onGenericMotion(MotionEvent event) {
		return false;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		log("onKeyUp(" + keyCode + ", " + event + ")");

		int deviceId = event.getDeviceId();

		// Device ID -1 means the event came from no physical device, so it is not assigned to a
		// player.
		if (keyCodeMap.containsKey(keyCode) && (deviceId != -1)) {
			int playerId = getPlayer(deviceId).getPlayerId();

			int key = keyCodeMap.get(keyCode);
			int newKey = translateKey(playerId, key);

			log("Keycode " + key + " is " + newKey);
			// State 3 marks a press and state 0 a release, each sent to the player-specific key.
			NativeFunctions.update_keystate_i(newKey, 0);
			return true;
		}

		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		log("onKeyDown(" + keyCode + ", " + event + ")");

		boolean retval = false;

		int deviceId = event.getDeviceId();

		if (keyCodeMap.containsKey(keyCode) && (deviceId != -1)) {
			int playerId = getPlayer(deviceId).getPlayerId();

			int key = keyCodeMap.get(keyCode);
			int newKey = translateKey(playerId, key);

			log("Keycode " + key + " is " + newKey);

			NativeFunctions.update_keystate_i(newKey, 3);

			retval = true;
		}

		return retval;
	}

	/**
	 * Translates a key code to a unique key for the given player.
	 * Keys start at a base value of 800 and increment by 64 for each player.
	 * @param playerId Id of the player.
	 * @param keyCode Id of the key to translate.
	 * @return The translated key code.
	 */
	@Override
	public int translateKey(int playerId, int keyCode) {
		// Player 0 keys start at 800, player 1 at 864, and so on. Keycode 26 (button A) for player
		// 2 becomes 800 + 128 + 26 = 954. Keycodes must stay below 64 or they spill into the next
		// player's range.
		return KEY_BASE + (KEYS_PER_PLAYER * playerId) + keyCode;
	}

	@Override
	public void onInputDeviceAdded(int deviceId) {
		getPlayer(deviceId); // This is all we need to do to register a new player when the device is added.
	}

	@Override
	public void onInputDeviceChanged(int deviceId) {
		Player player = getPlayer(deviceId);
		player.setDevice(InputDevice.getDevice(deviceId));
	}

	@Override
	public void onInputDeviceRemoved(int deviceId) {
		removeDevice(deviceId);
	}

	/**
	 * Removes a player from the manager.
	 * @param deviceId Id of the player to remove.
	 */
	private void removeDevice(int deviceId){
		// Remove the player from our list of players.
		players.remove(deviceId);
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private Player getPlayer(int deviceId) {
		Player player = players.get(deviceId);

		if (player == null) {
			InputDevice device = InputDevice.getDevice(deviceId);
			String descriptor = null;
			Integer playerId = null;

			if (device != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    log("Version >= Jelly Bean");
                    descriptor = device.getDescriptor();
                } else {
                    log("Version < Jelly Bean");
					descriptor = device.getName();
                }

				// A device that comes back with a known descriptor gets its old player ID back, so
				// reconnecting a controller keeps the same player slot.
				playerId = playerIdsByDescriptor.get(descriptor);
			}

			if (playerId != null) {
				int pid = playerId;

				// The remembered ID is dropped if a connected player already holds it. Two devices
				// with the same descriptor, such as identical models matched by name, then do not
				// share keys.
				for (Map.Entry<Integer, Player> entry : players.entrySet()) {
					Player candidate = entry.getValue();

					if ((candidate != null) && (candidate.getPlayerId() == pid)) {
						playerId = null;
						descriptor = null;
					}
				}
			}

			if (playerId != null) {
				// Reuse a player ID for when a single physical device is put back
				player = new Player(playerId);
				// The mapping is removed here and stored again below with the same ID.
				if (descriptor != null)
					playerIdsByDescriptor.remove(descriptor);
			} else {
				playerId = nextFreePlayerId();
				player = new Player(playerId);
			}

			log( "New Player ( dev_id :" + deviceId + ") = " + player.getPlayerId() );

			players.put(deviceId, player);

			player.setDevice(device);
			// When the device is null there is no descriptor, so this player gets an ID but cannot
			// be matched when it reconnects.
			if (descriptor != null) {
				playerIdsByDescriptor.put(descriptor, player.getPlayerId());
			}
		}

		return player;
	}

	class Player {
		int playerId;
		int slot;
		InputDevice device;

		public Player(int playerId) {
			this.playerId = playerId;
		}

		public void setDevice(InputDevice device) {
			this.device = device;
		}

		public int getPlayerId() {
			return this.playerId;
		}
	}
}
