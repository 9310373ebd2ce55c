package android.support.v4.util;

import android.app.Activity;
import android.view.Window;

/**
 * Prepares the activity's window before any content is set: no title bar.
 */
public class initUI {
	public initUI(Activity activity) {
		// Window features must be requested before the activity sets its content view, so
		// construct this first.
		activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
	}
}
