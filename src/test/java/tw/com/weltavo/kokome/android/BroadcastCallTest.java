/*
 * Drives a call through broadcasts. The app's receiver turns each broadcast into a service
 * command, which goes to one KokomeService kept across broadcasts, and the status broadcasts the
 * service sends are collected in order. The test places a call to BOB, sends a DTMF digit,
 * switches the speaker on and off, and hangs up, checking the server's events and the reported
 * statuses.
 */
package tw.com.weltavo.kokome.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import tw.com.weltavo.kokome.android.activity.KokomeService;
import tw.com.weltavo.kokome.android.activity.R;

/** Broadcasts to KokomeReceiver drive a call through KokomeService, which reports its state. */
public class BroadcastCallTest extends KokomeTestCase {
	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<KokomeService> service;

	@Override
	protected int webPort() {
		// The call URI names localhost without a port, so the web server has to be on port 80
		// here.
		return 80;
	}

	/** Sends a broadcast and runs the command the receiver hands to the service. */
	private void broadcast(String action, String extra) {
		app.sendBroadcast(new Intent(action).putExtra("action", extra));
		// Idling the main looper lets the receiver run and start the service.
		shadowOf(Looper.getMainLooper()).idle();
		Intent command = shadowOf(app).getNextStartedService();
		// The first broadcast creates the service and later ones reuse it with the new intent, so
		// the call's state lasts between commands.
		service = service == null ? Robolectric.buildService(KokomeService.class, command).create()
				: service.withIntent(command);
		service.startCommand(0, 1);
	}

	private List<String> statuses() {
		List<String> statuses = new ArrayList<String>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (intent.getAction().equals("tw.com.weltavo.kokome.status")) {
				statuses.add(intent.getStringExtra("status"));
			}
		}
		return statuses;
	}

	@Test
	public void broadcastsPlaceACallSendDtmfSetTheModeAndHangUp() throws Exception {
		broadcast(KokomeService.MSG_call, "kokome://localhost/?useruuid=" + BOB);
		waitFor(() -> statuses().contains(app.getString(R.string.speaking)));
		// Connecting and dialing are reported first, in that order, before speaking.
		assertEquals(app.getString(R.string.connecting), statuses().get(0));
		assertEquals(app.getString(R.string.dialing), statuses().get(1));

		broadcast(KokomeService.MSG_dtmf, "7");
		waitFor(() -> server.events.contains("dtmf 7"));
		AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		broadcast(KokomeService.MSG_mode, "speaker");
		assertTrue(audioManager.isSpeakerphoneOn());
		broadcast(KokomeService.MSG_mode, "normal");
		assertTrue(!audioManager.isSpeakerphoneOn());

		broadcast(KokomeService.MSG_hangup, null);
		waitFor(() -> server.events.contains("closed " + BOB));
		assertTrue(statuses().contains(app.getString(R.string.hangup)));
	}
}
