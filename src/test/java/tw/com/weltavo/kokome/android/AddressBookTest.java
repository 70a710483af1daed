/*
 * Robolectric tests of the address book over the test server from KokomeTestCase. Before each
 * test, the office server is stored through the business layer, and the tests expect three
 * contacts as a result. They check the listed and filtered names and the extras of the intent a
 * tap starts. They also check that an outdated server is refreshed when the screen opens, that a
 * refresh whose reply lacks the server data leaves the stored record as it was, and the about and
 * setup navigation.
 */
package tw.com.weltavo.kokome.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.j256.ormlite.support.ConnectionSource;
import com.sun.net.httpserver.HttpServer;

import tw.com.weltavo.kokome.android.activity.AboutActivity;
import tw.com.weltavo.kokome.android.activity.KokomeActivity;
import tw.com.weltavo.kokome.android.activity.MainActivity;
import tw.com.weltavo.kokome.android.activity.R;
import tw.com.weltavo.kokome.android.activity.SetupActivity;
import tw.com.weltavo.kokome.android.dao.ServervoDao;
import tw.com.weltavo.kokome.android.dao.SipuservoDao;
import tw.com.weltavo.kokome.android.data.orm.Servervo;
import tw.com.weltavo.kokome.android.data.orm.Sipuservo;
import tw.com.weltavo.kokome.android.tools.ConnectionFactory;
import tw.com.weltavo.kokome.android.tools.DateUtil;

/** The address book and the about screen. */
public class AddressBookTest extends KokomeTestCase {

	@Before
	public void storeServer() throws Exception {
		business().saveOrUpdateKokomeServerData("office", serverHost());
	}

	/**
	 * Joins, with commas, the names the adapter currently shows, which is the filtered list rather
	 * than the stored one.
	 */
	private static String names(ListView list) {
		ListAdapter adapter = list.getAdapter();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) {
			sb.append(sb.length() > 0 ? "," : "").append(((Sipuservo) adapter.getItem(i)).getSipname());
		}
		return sb.toString();
	}

	@Test
	public void listsFiltersAndCallsTheTappedContact() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final ListView list = (ListView) main.findViewById(R.id.main_lv_address_book);
		// All three contacts, in this order, before any filter is applied.
		assertEquals("Alice Chen,Bob Lin,Carol Wu", names(list));

		((EditText) main.findViewById(R.id.main_edit_search)).setText("LIN");
		// The filter works asynchronously, so the test waits for the list instead of asserting at
		// once.
		waitFor(() -> names(list).equals("Bob Lin"));
		main.findViewById(R.id.removeButton).performClick();
		waitFor(() -> names(list).equals("Alice Chen,Bob Lin,Carol Wu"));
		((EditText) main.findViewById(R.id.main_edit_search)).setText("wu");
		main.findViewById(R.id.searchButton).performClick();
		waitFor(() -> names(list).equals("Carol Wu"));

		// The list needs a measure and layout pass before it has child views; getChildAt(0) would
		// otherwise return null.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		// Position 0 of the filtered list is Carol Wu, so the intent must carry her uuid and
		// server.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent call = shadowOf(main).getNextStartedActivity();
		assertEquals(KokomeActivity.class.getName(), call.getComponent().getClassName());
		assertEquals("a1f0c7e2-0003-4000-8000-000000000003", call.getStringExtra(KokomeActivity.SIPUUID));
		assertEquals("office", call.getStringExtra(KokomeActivity.SERVERNAME));
	}

	@Test
	public void aServerUpdatedMoreThanADayAgoIsRefreshed() throws Exception {
		ConnectionSource source = new ConnectionFactory(RuntimeEnvironment.getApplication()).getConnectionSource();
		// Deleting a contact and giving the server an old update date makes the screen refresh it;
		// the full list afterwards shows that the contact was fetched again.
		new SipuservoDao(source).deleteSipuservo("a1f0c7e2-0003-4000-8000-000000000003", "office");
		Servervo office = business().getServervoByServername("office");
		office.setUpdatedate(DateUtil.convertString2Date("2026-06-01 00:00:00", "yyyy-MM-dd HH:mm:ss"));
		new ServervoDao(source).updateServervo(office);

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("Alice Chen,Bob Lin,Carol Wu", names((ListView) main.findViewById(R.id.main_lv_address_book)));
	}

	@Test
	public void aRefreshWhoseReplyLacksTheDataLeavesTheStoredServerAsItWas() throws Exception {
		// A local HTTP server from the base class that answers with an empty kokomeServer object.
		HttpServer bad = answering("{\"kokomeServer\":{}}");
		Servervo office = business().getServervoByServername("office");
		Date updated = office.getUpdatedate();
		office.setUpdatedate(DateUtil.convertString2Date("2026-06-01 00:00:00", "yyyy-MM-dd HH:mm:ss"));
		// Points the refresh at that server through the web port, on this in-memory copy only.
		office.setWebport(bad.getAddress().getPort());
		assertFalse(business().updateKokomeServerData(office));
		bad.stop(0);
		Servervo stored = business().getServervoByServername("office");
		// The stored RTMP port and update date are the ones from before the refresh.
		assertEquals(server.rtmpPort(), (int) stored.getRtmpport1());
		assertEquals(updated, stored.getUpdatedate());
	}

	@Test
	public void aboutAndSetupButtonsOpenTheirScreensAndAboutReturns() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.main_btn_setup).performClick();
		assertEquals(SetupActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.findViewById(R.id.main_btn_about).performClick();
		assertEquals(AboutActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// The about screen's back button starts the address book again.
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		about.findViewById(R.id.about_btn_back).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
	}
}
