package tw.com.weltavo.kokome.android.tools;

import android.media.AudioManager;
import android.os.Build;

public class Compatibility {

	/**
	 * The audio stream a call plays on.
	 */
	public static int getInCallStream() {
		return AudioManager.STREAM_VOICE_CALL;
	}

	public static int getApiLevel() {
		return Build.VERSION.SDK_INT;
	}
}
