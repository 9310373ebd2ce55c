package engine;

import android.app.Activity;
import android.content.res.AssetManager;

import com.allatia.JNexusInterface;

import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * The engine stand-in, part one: the native methods of JNexusInterface. Each call is kept in
 * calls (and printed as "engine: NAME(ARGS)" when print is on); androidnativeloop returns true and
 * is only counted; androidkeyinput and androidmouseinput return 1.
 */
@Implements(JNexusInterface.class)
public class ShadowJNexusInterface extends ShadowActivity {
	public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
	public static volatile boolean print;
	public static volatile int loops;
	static volatile AssetManager assets;

	public static void reset() {
		calls.clear();
		loops = 0;
		assets = null;
	}

	static String format(Object value) {
		if (value == null) return "null";
		if (value instanceof byte[]) return new String((byte[]) value, Charset.forName(JNexusInterface.charsetName));
		if (value instanceof String || value instanceof Number || value instanceof Boolean) return value.toString();
		if (value instanceof Activity || value instanceof AssetManager) return value.getClass().getSimpleName();
		StringBuilder fields = new StringBuilder("{");
		for (Field field : value.getClass().getFields()) {
			if (field.getName().startsWith("__")) continue;
			try {
				if (fields.length() > 1) fields.append(", ");
				fields.append(field.getName()).append('=').append(format(field.get(value)));
			} catch (IllegalAccessException e) {
				fields.append(field.getName()).append("=?");
			}
		}
		return fields.append('}').toString();
	}

	static void record(String name, Object... args) {
		StringBuilder call = new StringBuilder(name).append('(');
		for (int i = 0; i < args.length; i++) {
			if (i > 0) call.append(", ");
			call.append(format(args[i]));
		}
		String entry = call.append(')').toString();
		calls.add(entry);
		if (print) System.out.println("engine: " + entry);
	}

	@Implementation
	protected static void androidinit(JNexusInterface nexusInterface, int w, int h) { record("androidinit", nexusInterface, w, h); }

	@Implementation
	protected static void androidsurfacechanged(int w, int h) { record("androidsurfacechanged", w, h); }

	@Implementation
	protected static boolean androidnativeloop(JNexusInterface nexusInterface) {
		loops++;
		return true;
	}

	@Implementation
	protected static void setassetmanager(AssetManager assetManager) {
		assets = assetManager;
		record("setassetmanager", assetManager);
	}

	@Implementation
	protected static int androidmouseinput(float x, float y, int action, int pointerid) {
		record("androidmouseinput", x, y, action, pointerid);
		return 1;
	}

	@Implementation
	protected static int androidkeyinput(int keynr, int action) {
		record("androidkeyinput", keynr, action);
		return 1;
	}

	@Implementation
	protected static int androidcharinput(int unikode, int keynr) {
		record("androidcharinput", unikode, keynr);
		return 0;
	}

	@Implementation
	protected static void androidsetscreentype(int stype) { record("androidsetscreentype", stype); }

	@Implementation
	protected static void androidsetpath(String path) { record("androidsetpath", path); }

	@Implementation
	protected static void setobbpath(boolean main, String obbpath) { record("setobbpath", main, obbpath); }

	@Implementation
	protected static void setpaused(boolean paused) { record("setpaused", paused); }

	@Implementation
	protected static void setstopped(boolean stopped) { record("setstopped", stopped); }

	@Implementation
	protected static void userpresent(boolean present) { record("userpresent", present); }

	@Implementation
	protected static void ondestroy() { record("ondestroy"); }
}
