/*
 * Checks the splash screen's first start against a server bound to the web port named in the app's
 * default server host. After setup, the database copy exists, the default server row holds
 * localhost and this server's RTMP port, and three contacts are stored. The main looper is then
 * advanced in virtual time to show that the address book opens, and the splash finishes, between
 * 1.9 and 2.1 seconds.
 */
package tw.com.weltavo.kokome.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import tw.com.weltavo.kokome.android.activity.MainActivity;
import tw.com.weltavo.kokome.android.activity.R;
import tw.com.weltavo.kokome.android.activity.SplashActivity;
import tw.com.weltavo.kokome.android.data.orm.Servervo;

/** The launch. */
public class LaunchTest extends KokomeTestCase {

	/**
	 * Takes everything after the first colon of that resource as the port, so a host such as
	 * host:8080 gives 8080. With no colon, indexOf gives -1 and the whole string is parsed.
	 */
	@Override
	protected int webPort() {
		// the port of the default server, string defaultServerhost
		String host = RuntimeEnvironment.getApplication().getString(R.string.defaultServerhost);
		return Integer.parseInt(host.substring(host.indexOf(':') + 1));
	}

	@Test
	public void splashCopiesTheDatabaseStoresTheDefaultServerAndOpensTheAddressBookAfterTwoSeconds() throws Exception {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertTrue(splash.getDatabasePath("kokome.sqlite").exists());
		Servervo servervo = business().getServervoByServername(splash.getString(R.string.defaultServername));
		assertEquals("localhost", servervo.getHost());
		assertEquals(server.rtmpPort(), (int) servervo.getRtmpport1());
		// The count of three comes from the server's data file, so it follows that file's
		// contents.
		assertEquals(3, business().getAllKokomeData().getSipuservos().size());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
		assertTrue(shadowOf(splash).getNextStartedActivity() == null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}
}
