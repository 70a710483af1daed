/*
 * Checks the call audio code. Utility.byte2float must read 16-bit samples in either byte order
 * without sign-extending the low byte. The asao decoder, asao encoder and Speex encoder workers
 * must leave their loops once running is cleared. ClientManager's play and write threads must
 * start with a speaking call, report Hangup when the call stops and end on exit.
 */
package tw.com.weltavo.kokome.android.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.renraren.codecs.asao.Utility;
import org.robolectric.RobolectricTestRunner;

import tw.com.weltavo.kokome.android.activity.KokomeUIInterface;
import tw.com.weltavo.kokome.android.asao.AsaoDecoder;
import tw.com.weltavo.kokome.android.asao.AsaoEncoder;
import tw.com.weltavo.kokome.android.data.helper.UserState;
import tw.com.weltavo.kokome.android.speex.SpeexEncoder;

/** The call's audio workers start and stop with the call, and samples keep their value. */
@RunWith(RobolectricTestRunner.class)
public class AudioWorkersTest {

	@Test
	public void samplesWhoseLowByteHasItsTopBitSetKeepTheirValue() {
		float[] samples = new float[1];
		// 0x80 as a signed byte is -128; unmasked, OR-ing it with 0x0100 would give -128 instead
		// of 0x0180, which is 384.
		Utility.byte2float(new byte[] { (byte) 0x80, 0x01 }, 0, 2, samples, 0, false);
		assertEquals(0x0180, samples[0], 0);
		Utility.byte2float(new byte[] { 0x01, (byte) 0x80 }, 0, 2, samples, 0, true);
		assertEquals(0x0180, samples[0], 0);
	}

	@Test
	public void idleCodecWorkersEndWhenStopped() throws Exception {
		// A ClientManager with no UI serves only as the consumer the three workers are bound to.
		Consumer consumer = new ClientManager(null);
		AsaoDecoder decoder = new AsaoDecoder(consumer);
		AsaoEncoder encoder = new AsaoEncoder(consumer);
		SpeexEncoder speex = new SpeexEncoder(consumer);
		decoder.setRunning(true);
		encoder.setRunning(true);
		speex.setRunning(true);
		Thread[] threads = { new Thread(decoder), new Thread(encoder), new Thread(speex) };
		for (Thread thread : threads) {
			thread.start();
		}
		Thread.sleep(200);
		decoder.setRunning(false);
		encoder.setRunning(false);
		speex.setRunning(false);
		for (Thread thread : threads) {
			// Each thread gets two seconds to end; one still alive is stuck in its loop.
			thread.join(2000);
			assertFalse(thread.isAlive());
		}
	}

	@Test
	public void bothCallThreadsFollowRunningAndEndOnExit() throws Exception {
		final List<UserState> states = Collections.synchronizedList(new ArrayList<UserState>());
		KokomeUIInterface ui = new KokomeUIInterface() {
			public void showAlert(String title, String msg) {
			}

			public void changeUserstate(UserState us) {
				states.add(us);
			}

			public UserState getUserstate() {
				return null;
			}
		};
		// Threads of these classes left by other tests are counted first, so the checks are
		// relative.
		int before = callThreads();
		ClientManager manager = new ClientManager(ui);
		manager.changeUserstate(UserState.Speaking);
		Thread.sleep(200);
		assertEquals(before + 2, callThreads());
		// both threads are parked until the call runs, and both stop, each reporting Hangup
		manager.setRunning(true);
		Thread.sleep(200);
		manager.setRunning(false);
		// Polls for up to 2 s (100 × 20 ms) until three user states have been reported.
		for (int i = 0; i < 100 && states.size() < 3; i++) {
			Thread.sleep(20);
		}
		assertEquals(2, Collections.frequency(states, UserState.Hangup));
		manager.setNeedExit(true);
		for (int i = 0; i < 100 && callThreads() > before; i++) {
			Thread.sleep(20);
		}
		// At most the earlier count, since leftover threads from before may end too.
		assertTrue(callThreads() <= before);
	}

	private static int callThreads() {
		int count = 0;
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.isAlive() && (thread instanceof ClientManager.PlayThread || thread instanceof ClientManager.WriteThread)) {
				count++;
			}
		}
		return count;
	}
}
