package engine;

import com.allatia.NativeFunctions;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The engine stand-in, part two: NativeFunctions. Each call is kept and printed as
 * ShadowJNexusInterface does; read_file_in_pak(NAME) returns the bytes of asset NAME through the
 * AssetManager that setassetmanager handed over, or null when there is none.
 */
@Implements(NativeFunctions.class)
public class ShadowNativeFunctions {
	private static void record(String name, Object... args) {
		ShadowJNexusInterface.record(name, args);
	}

	@Implementation
	protected static void send_social_event(Object data) { record("send_social_event", data); }

	@Implementation
	protected static void send_custom_event(Object data) { record("send_custom_event", data); }

	@Implementation
	protected static void signal_shutdown() { record("signal_shutdown"); }

	@Implementation
	protected static void update_keystate_f(int keycode, float state) { record("update_keystate_f", keycode, state); }

	@Implementation
	protected static void update_keystate_i(int keycode, int state) { record("update_keystate_i", keycode, state); }

	@Implementation
	protected static void iap_setinitialized() { record("iap_setinitialized"); }

	@Implementation
	protected static void iap_usercancel(String tag) { record("iap_usercancel", tag); }

	@Implementation
	protected static void iap_updateitemstatus(String tag, boolean owned, byte[] price) { record("iap_updateitemstatus", tag, owned, price); }

	@Implementation
	protected static void gc_ack_score(boolean recordonly, String score, long lscore) { record("gc_ack_score", recordonly, score, lscore); }

	@Implementation
	protected static void gc_ack_achievement(boolean recordonly, String score) { record("gc_ack_achievement", recordonly, score); }

	@Implementation
	protected static void gc_authenticate(boolean result, String debugtext, String errorMessage) { record("gc_authenticate", result, debugtext, errorMessage); }

	@Implementation
	protected static void iap_purchaseitem(String item, boolean result) { record("iap_purchaseitem", item, result); }

	@Implementation
	protected static byte[] read_file_in_pak(String filename) {
		record("read_file_in_pak", filename);
		if (ShadowJNexusInterface.assets == null) return null;
		try (InputStream in = ShadowJNexusInterface.assets.open(filename)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
			return out.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}
}
