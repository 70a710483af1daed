/*
 * Starts a second server with RTMP on port 1935 and types a port that is not a number. Checks that
 * the call still reaches that server and is answered, and that hanging up closes it.
 */
package tw.com.weltavo.kokome.android;

import android.widget.EditText;

import kokomeserver.KokomeServer;

import org.junit.Test;
import org.robolectric.Robolectric;

import tw.com.weltavo.kokome.android.activity.R;
import tw.com.weltavo.kokome.android.activity.TestActivity;

/** The test call screen. */
public class TestCallScreenTest extends KokomeTestCase {

	@Test
	public void callReachesTheServerOnPort1935WhenThePortIsBadAndHangupEndsIt() throws Exception {
		KokomeServer defaultPort = new KokomeServer(0, 1935, DATA_FILE);
		try {
			TestActivity screen = Robolectric.buildActivity(TestActivity.class).setup().get();
			((EditText) screen.findViewById(R.id.rtmpport_def)).setText("not a port");
			((EditText) screen.findViewById(R.id.uuid_def)).setText(ALICE);
			screen.findViewById(R.id.callButton).performClick();
			// The server answers half a second after ringing, so this polls through waitFor.
			waitFor(() -> defaultPort.events.contains("answered " + ALICE));
			screen.findViewById(R.id.hangupButton).performClick();
			waitFor(() -> defaultPort.events.contains("closed " + ALICE));
		} finally {
			defaultPort.stop();
		}
	}
}
