/*
 * Contract for a decoder that is fed timestamped byte chunks and reports its run and idle state.
 */
package tw.com.weltavo.kokome.android.speex;

public interface DecoderI {


	void putData(long timeStamp, byte[] data, int size);
	void setRunning(boolean b);
	boolean isRunning();
	boolean isIdle();
	void clearDecoderMap();
	


}
