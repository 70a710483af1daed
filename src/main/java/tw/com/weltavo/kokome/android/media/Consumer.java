/*
 * Receives encoded and decoded audio frames from producers and shares the running flag and call
 * state.
 */
package tw.com.weltavo.kokome.android.media;

import tw.com.weltavo.kokome.android.data.helper.UserState;

public interface Consumer {
	void putEncodedData(long ts, byte[] buf, int size);
	void putDecodedData(byte[] buf, int size);
	boolean isRunning();
	void setRunning(boolean running);
	UserState getUserstate();
}
