package tw.com.weltavo.kokome.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import tw.com.weltavo.kokome.android.activity.KokomeActivity;
import tw.com.weltavo.kokome.android.activity.R;

/** A call started by another app's kokome: link, which names no port, so the server is on 80. */
public class UriCallTest extends KokomeTestCase {

	@Override
	protected int webPort() {
		return 80;
	}

	private KokomeActivity open(String uuid) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("kokome://localhost/?useruuid=" + uuid));
		return Robolectric.buildActivity(KokomeActivity.class, intent).setup().get();
	}

	@Test
	public void linkStoresTheServerAndCallsTheContact() throws Exception {
		final KokomeActivity activity = open(ALICE);
		assertEquals("localhost", business().getServervoByServername("kokome1").getHost());
		// The status becomes speaking only after the server answers, half a second after ringing.
		waitFor(() -> ((TextView) activity.findViewById(R.id.phone_userstatus)).getText().toString()
				.equals(activity.getString(R.string.speaking)));
		activity.findViewById(R.id.phone_hangupButton).performClick();
		waitFor(() -> server.events.contains("closed " + ALICE));

		// the same host again reuses its server
		open("no-such-contact");
		assertEquals(null, business().getServervoByServername("kokome2"));
		boolean shown = false;
		// Any shown alert with that message counts, since earlier dialogs stay in the list.
		for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
			shown |= shadowOf((AlertDialog) dialog).getMessage().toString().equals(activity.getString(R.string.sipuserDataError));
		}
		assertEquals(true, shown);
	}
}
