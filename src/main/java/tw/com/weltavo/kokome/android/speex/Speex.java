package tw.com.weltavo.kokome.android.speex;

/**
 * Narrowband (8 kHz, mono) Speex encoding through JSpeex.
 */
public class Speex {
	private static final int NARROWBAND = 0;
	private static final int QUALITY = 8;

	private org.xiph.speex.SpeexEncoder encoder = new org.xiph.speex.SpeexEncoder();

	public void init() {
		encoder.init(NARROWBAND, QUALITY, 8000, 1);
	}

	public int getFrameSize() {
		return encoder.getFrameSize();
	}

	/**
	 * Encodes size samples of data from offset into encoded, and returns the number of bytes
	 * written there.
	 */
	public int encode(short[] data, int offset, byte[] encoded, int size) {
		encoder.processData(data, offset, size);
		return encoder.getProcessedData(encoded, 0);
	}
}
