/*
 * Robolectric tests of the call screen against the test server. Each test stores the office
 * server, starts KokomeActivity with a contact's uuid, and waits on the screen's status text and
 * on the events the server records. A listener on Robolectric's audio track shadow turns every
 * written buffer into 16-bit samples, so the tests can check that the microphone's tone returns
 * and falls silent when muted. The tests also cover DTMF from the keypad, leaving the screen,
 * hang-up while ringing, and the alerts for an unknown contact, a refused connection and a stopped
 * server.
 */
package tw.com.weltavo.kokome.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;

import tw.com.weltavo.kokome.android.activity.KokomeActivity;
import tw.com.weltavo.kokome.android.activity.MainActivity;
import tw.com.weltavo.kokome.android.activity.R;
import tw.com.weltavo.kokome.android.dao.ServervoDao;
import tw.com.weltavo.kokome.android.data.orm.Servervo;
import tw.com.weltavo.kokome.android.tools.ConnectionFactory;

/** A call from the address book. */
public class CallTest extends KokomeTestCase {
	/**
	 * Synchronized because the audio thread adds frames while the test thread reads the newest
	 * one.
	 */
	private final List<short[]> played = Collections.synchronizedList(new ArrayList<short[]>());
	private final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
		short[] samples = new short[data.length / 2];
		for (int i = 0; i < samples.length; i++) {
			// Little-endian: the low byte is masked and the high byte keeps its sign, so bytes
			// 0x18 and 0xfc give -1024 | 24 = -1000.
			samples[i] = (short) ((data[2 * i] & 0xff) | (data[2 * i + 1] << 8));
		}
		played.add(samples);
	};

	@Before
	public void storeServer() throws Exception {
		business().saveOrUpdateKokomeServerData("office", serverHost());
		ShadowAudioTrack.addAudioDataListener(listener);
	}

	@After
	public void removeListener() {
		// The listener is registered on static shadow state, so it is removed after each test.
		ShadowAudioTrack.removeAudioDataListener(listener);
	}

	private KokomeActivity call(String sipuuid) {
		return start(sipuuid).get();
	}

	private ActivityController<KokomeActivity> start(String sipuuid) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), KokomeActivity.class)
				.putExtra(KokomeActivity.SIPUUID, sipuuid).putExtra(KokomeActivity.SERVERNAME, "office")
				.putExtra(KokomeActivity.ORIENTATION, 0);
		return Robolectric.buildActivity(KokomeActivity.class, intent).setup();
	}

	private static boolean shows(KokomeActivity activity, int id, int string) {
		return ((TextView) activity.findViewById(id)).getText().toString().equals(activity.getString(string));
	}

	/** The loudest sample and the number of sign changes of the newest played frame. */
	private int[] lastFrameShape() {
		short[] frame = played.get(played.size() - 1);
		int peak = 0;
		int crossings = 0;
		for (int i = 0; i < frame.length; i++) {
			peak = Math.max(peak, Math.abs(frame[i]));
			// A sign change is counted when neighbouring samples differ in being negative; zero
			// counts as non-negative.
			if (i > 0 && (frame[i - 1] < 0) != (frame[i] < 0)) {
				crossings++;
			}
		}
		return new int[] { peak, crossings };
	}

	@Test
	public void callIsAnsweredAndTheEchoedToneIsPlayedUntilMuted() throws Exception {
		final KokomeActivity activity = call(ALICE);
		assertEquals("Alice Chen", ((TextView) activity.findViewById(R.id.phone_username)).getText().toString());
		// Either dialing is seen or the server already recorded the answer, because the answer can
		// come before the status is checked.
		waitFor(() -> shows(activity, R.id.phone_userstatus, R.string.dialing) || server.events.contains("answered " + ALICE));
		waitFor(() -> shows(activity, R.id.phone_userstatus, R.string.speaking));
		// the microphone's 250 Hz tone comes back: 256 samples at 8 kHz hold 8 periods, 16 sign changes
		waitFor(() -> !played.isEmpty() && lastFrameShape()[0] > 4000);
		int crossings = lastFrameShape()[1];
		// Two sign changes either way from the expected 16 are allowed.
		assertTrue("sign changes " + crossings, crossings >= 14 && crossings <= 18);

		activity.findViewById(R.id.phone_muteButton).performClick();
		// While muted, the recorder sends silence, so the echoed frames drop almost to zero.
		waitFor(() -> lastFrameShape()[0] < 100);
		activity.findViewById(R.id.phone_speakerButton).performClick();
		assertTrue(((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());

		activity.findViewById(R.id.phone_hangupButton).performClick();
		waitFor(() -> server.events.contains("closed " + ALICE));
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void keypadKeySendsDtmfToTheServer() throws Exception {
		final KokomeActivity activity = call(BOB);
		// BOB's call shows the keypad layout, whose views have different ids from the phone
		// layout's.
		waitFor(() -> shows(activity, R.id.userstatus, R.string.speaking));
		activity.findViewById(R.id.key5Button).performClick();
		activity.findViewById(R.id.hashButton).performClick();
		waitFor(() -> server.events.contains("dtmf #"));
		assertTrue(server.events.contains("dtmf 5"));
		// The pressed keys appear on screen in the order they were pressed.
		assertEquals("5#", ((TextView) activity.findViewById(R.id.userkey)).getText().toString());
		activity.findViewById(R.id.hangupButton).performClick();
		waitFor(() -> server.events.contains("closed " + BOB));
	}

	@Test
	public void leavingTheScreenDuringACallEndsIt() throws Exception {
		ActivityController<KokomeActivity> controller = start(ALICE);
		waitFor(() -> shows(controller.get(), R.id.phone_userstatus, R.string.speaking));
		controller.get().onBackPressed();
		// Going back and then destroying the activity must close the connection on the server.
		controller.pause().stop().destroy();
		waitFor(() -> server.events.contains("closed " + ALICE));
	}

	@Test
	public void hangupWhileRingingStopsTheRingtoneAndClosesTheConnection() throws Exception {
		final KokomeActivity activity = call(ALICE);
		waitFor(() -> shows(activity, R.id.phone_userstatus, R.string.dialing));
		// The ringtone plays while dialing and its static player is cleared after hang-up.
		assertTrue(KokomeActivity.mMediaPlayer.isPlaying());
		activity.findViewById(R.id.phone_hangupButton).performClick();
		waitFor(() -> server.events.contains("closed " + ALICE));
		assertTrue(!server.events.contains("answered " + ALICE));
		assertTrue(KokomeActivity.mMediaPlayer == null);
	}

	@Test
	public void alertsForAnUnknownContactARefusedCallAndAnOfflineServer() throws Exception {
		// A uuid with no stored contact shows the data-error alert.
		call("no-such-contact");
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.dataError),
				shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

		Servervo office = business().getServervoByServername("office");
		// An RTMP port of 1 refuses the connection, so a second dialog titled Error must appear.
		office.setRtmpport1(1);
		new ServervoDao(new ConnectionFactory(RuntimeEnvironment.getApplication()).getConnectionSource()).updateServervo(office);
		call(ALICE);
		waitFor(() -> ShadowDialog.getShownDialogs().size() == 2);
		assertEquals("Error", shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());

		// With the server stopped, the call shows the server-error alert.
		server.stop();
		call(ALICE);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.serverError),
				shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
	}
}
