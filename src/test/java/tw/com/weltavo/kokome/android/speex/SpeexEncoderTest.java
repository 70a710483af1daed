/*
 * Runs SpeexEncoder on its own thread and feeds it one fifth of a second of a 250 Hz tone, at 8000
 * samples per second, in two uneven chunks. The frames it hands to the consumer are collected,
 * then decoded with the JSpeex decoder to check that the tone comes back near its amplitude of
 * 8000.
 */
package tw.com.weltavo.kokome.android.speex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xiph.speex.SpeexDecoder;

import tw.com.weltavo.kokome.android.data.helper.UserState;
import tw.com.weltavo.kokome.android.media.Consumer;

/** Speex encoding. */
@RunWith(RobolectricTestRunner.class)
public class SpeexEncoderTest {

	@Test
	public void queuedPcmIsCutIntoFramesThatDecodeBackToTheTone() throws Exception {
		final List<byte[]> frames = Collections.synchronizedList(new ArrayList<byte[]>());
		Consumer consumer = new Consumer() {
			public void putEncodedData(long ts, byte[] buf, int size) {
				frames.add(java.util.Arrays.copyOf(buf, size));
			}

			public void putDecodedData(byte[] buf, int size) {
			}

			public boolean isRunning() {
				return true;
			}

			public void setRunning(boolean running) {
			}

			public UserState getUserstate() {
				return null;
			}
		};
		SpeexEncoder encoder = new SpeexEncoder(consumer);
		encoder.setRunning(true);
		new Thread(encoder).start();
		short[] tone = new short[1600];
		for (int i = 0; i < tone.length; i++) {
			tone[i] = (short) (8000 * Math.sin(2 * Math.PI * 250 * i / 8000));
		}
		// 400 samples make two 160-sample frames and leave 80 for the next chunk
		encoder.addRawDataList(tone, 400);
		encoder.notifyEncoder();
		waitForFrames(frames, 2);
		short[] rest = new short[1200];
		System.arraycopy(tone, 400, rest, 0, 1200);
		// The 80 samples left over plus these 1200 make 1280: eight more frames, ten in all, with
		// none left over.
		encoder.addRawDataList(rest, 1200);
		encoder.notifyEncoder();
		waitForFrames(frames, 10);
		// The short pause lets any extra frame arrive before the exact count is checked.
		Thread.sleep(100);
		assertEquals(10, frames.size());

		SpeexDecoder decoder = new SpeexDecoder();
		decoder.init(0, 8000, 1, false);
		for (byte[] frame : frames) {
			decoder.processData(frame, 0, frame.length);
		}
		byte[] pcm = new byte[decoder.getProcessedDataByteSize()];
		decoder.getProcessedData(pcm, 0);
		int peak = 0;
		// Only the second half of the decoded PCM is scanned, read as little-endian 16-bit
		// samples, leaving out the first frames.
		for (int i = pcm.length / 2; i + 1 < pcm.length; i += 2) {
			peak = Math.max(peak, Math.abs((short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8))));
		}
		assertTrue("peak " + peak, peak > 4000 && peak < 12000);
	}

	/**
	 * Waits up to 5 s (250 × 20 ms).
	 */
	private static void waitForFrames(List<byte[]> frames, int count) throws InterruptedException {
		for (int i = 0; i < 250 && frames.size() < count; i++) {
			Thread.sleep(20);
		}
		assertEquals(count, frames.size());
	}
}
