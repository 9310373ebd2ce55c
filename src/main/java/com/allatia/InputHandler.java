package com.allatia;

import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * Components that consume input; a true return from a handler stops dispatch to later handlers.
 */
public interface InputHandler {
	static final int CODE_26 = 26;
	static final int CODE_27 = 27;
	static final int CODE_28 = 28;
	static final int CODE_29 = 29;
	static final int CODE_800 = 800;
	static final int CODE_0 = 0;
	static final int CODE_64 = 64;
	static final int CODE_3 = 3;
	static final int CODE_1 = 1;
	static final int CODE_2 = 2;
	static final int CODE_4 = 4;
	static final int CODE_5 = 5;
	static final int CODE_6 = 6;
	static final int CODE_7 = 7;
	static final int CODE_10 = 10;
	static final int CODE_11 = 11;
	static final int CODE_12 = 12;
	static final int CODE_13 = 13;

	static final int CODE_20 = 20;
	static final int CODE_21 = 21;
	static final int CODE_22 = 22;
	static final int CODE_23 = 23;

	static final int CODE_24 = 24;
	static final int CODE_25 = 25;
	boolean onKeyDown2(int i, KeyEvent ev);
	boolean onKeyUp2(int i, KeyEvent ev);
	boolean onTouch(MotionEvent ev);
	boolean onGenericMotion(MotionEvent event);
	/**
	 * Maps a raw code to one of the CODE_ values, with min as the lower bound.
	 */
	int translateKey(int code, int min);

}
