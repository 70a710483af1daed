package tw.com.weltavo.kokome.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;

import kokomeserver.KokomeServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;

import tw.com.weltavo.kokome.android.business.BusinessGetter;
import tw.com.weltavo.kokome.android.business.KokomeBusiness;
import tw.com.weltavo.kokome.android.tools.ConnectionFactory;
import tw.com.weltavo.kokome.android.tools.DBHelper;

/**
 * Runs each test against its own stand-in Kokome server, with a fresh database, a microphone that hears a steady tone in real time, and sounds that play for half a second.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class KokomeTestCase {
	public static final String ALICE = "a1f0c7e2-0001-4000-8000-000000000001";
	public static final String BOB = "a1f0c7e2-0002-4000-8000-000000000002";
	public static final String DATA_FILE = "stubs/server/kokome-data.tsv";

	protected KokomeServer server;

	/** The web port the server is started on; 0 for a free one. */
	protected int webPort() {
		return 0;
	}

	@Before
	public void startServer() throws Exception {
		Field source = ConnectionFactory.class.getDeclaredField("connectionSource");
		source.setAccessible(true);
		source.set(null, null);
		server = new KokomeServer(webPort(), 0, DATA_FILE);
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(500, 0));
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			private long sample;

			@Override
			public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
				for (int i = 0; i + 1 < sizeInBytes; i += 2, sample++) {
					short value = (short) (8000 * Math.sin(2 * Math.PI * 250 * sample / 8000));
					audioData[offsetInBytes + i] = (byte) value;
					audioData[offsetInBytes + i + 1] = (byte) (value >> 8);
				}
				try {
					Thread.sleep(sizeInBytes / 16);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				return sizeInBytes;
			}
		});
	}

	@After
	public void stopServer() throws Exception {
		server.stop();
	}

	protected String serverHost() {
		return "localhost:" + server.webPort();
	}

	/** The business layer, on the database copied from the asset. */
	protected KokomeBusiness business() throws Exception {
		new DBHelper(RuntimeEnvironment.getApplication()).createDatabase();
		return BusinessGetter.getKokomeBusiness(new ConnectionFactory(RuntimeEnvironment.getApplication()));
	}

	/** A web server on a free port that gives this body to every request; stop it when done. */
	protected static HttpServer answering(String body) throws Exception {
		final byte[] bytes = body.getBytes("UTF-8");
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		http.start();
		return http;
	}

	/** Runs the main looper until the condition holds, for ten seconds at most. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
		}
		fail("timed out");
	}
}
