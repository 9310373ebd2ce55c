/*
 * Declares key, touch and generic-motion callbacks that return whether the event was consumed,
 * together with a set of controller input codes and a per-player key translation.
 */
package com.allatia;

import android.view.KeyEvent;
import android.view.MotionEvent;

public interface InputHandler {
	/**
	 * The button, trigger, stick and d-pad codes declared here all lie between 0 and 29, below
	 * KEYS_PER_PLAYER.
	 */
	static final int KEY_BUTTON_A = 26;
	static final int KEY_BUTTON_B = 27;
	static final int KEY_BUTTON_X = 28;
	static final int KEY_BUTTON_Y = 29;
	static final int KEY_BASE = 800;
	static final int KEY_CONNECTED = 0;
	static final int KEYS_PER_PLAYER = 64;
	static final int CODE_3 = 3;
	static final int KEY_LEFT_TRIGGER = 1;
	static final int KEY_RIGHT_TRIGGER = 2;
	static final int KEY_LEFT_STICK_X = 4;
	static final int KEY_LEFT_STICK_Y = 5;
	static final int KEY_RIGHT_STICK_X = 6;
	static final int KEY_RIGHT_STICK_Y = 7;
	static final int KEY_DPAD_UP = 10;
	static final int KEY_DPAD_DOWN = 11;
	static final int KEY_DPAD_LEFT = 12;
	static final int KEY_DPAD_RIGHT = 13;

	static final int KEY_BUTTON_START = 20;
	static final int CODE_21 = 21;
	static final int KEY_BUTTON_THUMBL = 22;
	static final int KEY_BUTTON_THUMBR = 23;

	static final int KEY_BUTTON_L1 = 24;
	static final int KEY_BUTTON_R1 = 25;
	/**
	 * ComponentManager stops dispatch at the first handler that returns true, so returning true
	 * hides the event from later handlers.
	 */
	boolean onKeyUp(int i, KeyEvent ev);
	boolean onKeyDown(int i, KeyEvent ev);
	boolean onTouch(MotionEvent ev);
	boolean onGenericMotion(MotionEvent event);
	/**
	 * Maps a key code to the unique key of the given player.
	 */
	int translateKey(int playerId, int keyCode);

}
