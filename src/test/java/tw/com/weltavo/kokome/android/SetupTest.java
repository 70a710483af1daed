/*
 * Drives the server list and its add/edit dialog. Before each test, the office server is stored
 * pointing at the test server and the list is opened. The dialog is started for a result, so the
 * tests build it from the pending intent, click its buttons and hand its result back to the list.
 * The result's BUNDLE_DATAFLAG is expected to be 1 for add, 2 for edit and 3 for delete.
 */
package tw.com.weltavo.kokome.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Date;

import kokomeserver.KokomeServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import tw.com.weltavo.kokome.android.activity.MainActivity;
import tw.com.weltavo.kokome.android.activity.R;
import tw.com.weltavo.kokome.android.activity.SetupActivity;
import tw.com.weltavo.kokome.android.activity.SetupServerActivity;
import tw.com.weltavo.kokome.android.dao.ServervoDao;
import tw.com.weltavo.kokome.android.data.orm.Servervo;
import tw.com.weltavo.kokome.android.tools.ConnectionFactory;
import tw.com.weltavo.kokome.android.tools.DateUtil;

/** The server list, and adding, editing and deleting a server. */
public class SetupTest extends KokomeTestCase {
	private SetupActivity setup;
	private ListView list;

	@Before
	public void openServerList() throws Exception {
		// Stored before the list is built, so the list opens with exactly this one row.
		business().saveOrUpdateKokomeServerData("office", serverHost());
		setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
		list = (ListView) setup.findViewById(R.id.serverlist);
	}

	private String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private Servervo row(int position) {
		// Gives the adapter's item as a Servervo; the tests both read it and change it in place
		// through this.
		return (Servervo) list.getAdapter().getItem(position);
	}

	/** Marks the office server, stored and listed, as last updated long ago. */
	private Date ageOffice() throws Exception {
		// Gives the same fixed date on every call, so each refresh shows as an update date after
		// it. The row is changed in place and written back through the DAO, so the stored row ages
		// too.
		Date old = DateUtil.convertString2Date("2026-06-01 00:00:00", "yyyy-MM-dd HH:mm:ss");
		row(0).setUpdatedate(old);
		new ServervoDao(new ConnectionFactory(setup).getConnectionSource()).updateServervo(row(0));
		return old;
	}

	/** Opens the dialog the way the server list starts it. */
	private SetupServerActivity openDialog() {
		// Peeks, so the start record stays queued; returnResult takes it later to match the result
		// to its request.
		return Robolectric.buildActivity(SetupServerActivity.class,
				shadowOf(setup).peekNextStartedActivityForResult().intent).setup().get();
	}

	/** Hands the dialog's result back to the server list. */
	private void returnResult(SetupServerActivity dialog) {
		shadowOf(setup).receiveResult(shadowOf(setup).getNextStartedActivityForResult().intent,
				shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
	}

	/**
	 * Fills in the name and host and clicks OK. On bad input the dialog stays open, so one dialog
	 * can be tried again and again.
	 */
	private void addServer(SetupServerActivity dialog, String name, String host) {
		((EditText) dialog.findViewById(R.id.servername)).setText(name);
		((EditText) dialog.findViewById(R.id.host)).setText(host);
		dialog.findViewById(R.id.serverOkButton).performClick();
	}

	@Test
	public void listRefreshesARowAndAllServersAndGoesBack() throws Exception {
		assertEquals(1, list.getAdapter().getCount());
		ViewGroup view = (ViewGroup) list.getAdapter().getView(0, null, new FrameLayout(setup));
		// Child 1 of a row shows the name and host on two lines; child 2 is the row's refresh
		// control.
		assertEquals("office\nlocalhost", ((TextView) view.getChildAt(1)).getText().toString());
		Date old = ageOffice();
		view.getChildAt(2).performClick();
		assertEquals("office" + string(R.string.setup_updated), ShadowToast.getTextOfLatestToast());
		assertTrue(row(0).getUpdatedate().after(old));

		ageOffice();
		setup.findViewById(R.id.setup_btn_updateall).performClick();
		assertEquals(string(R.string.setup_updated_all), ShadowToast.getTextOfLatestToast());
		// old is the same date ageOffice set again, so this shows that update-all moved it.
		assertTrue(row(0).getUpdatedate().after(old));

		// With the server stopped, the refresh's request fails, which must bring the fail toast.
		server.stop();
		view.getChildAt(2).performClick();
		assertEquals("office" + string(R.string.setup_updated_fail), ShadowToast.getTextOfLatestToast());

		setup.findViewById(R.id.setup_btn_back).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void addStoresTheServerWithItsContactsAndListsIt() throws Exception {
		setup.findViewById(R.id.setup_btn_addserver).performClick();
		SetupServerActivity dialog = openDialog();
		addServer(dialog, "home", serverHost());
		assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
		assertEquals(1, shadowOf(dialog).getResultIntent().getIntExtra(SetupServerActivity.BUNDLE_DATAFLAG, 0));
		returnResult(dialog);

		assertEquals(2, list.getAdapter().getCount());
		assertEquals("home", row(1).getServername());
		assertEquals(server.rtmpPort(), (int) business().getServervoByServername("home").getRtmpport1());
		// Each server stores the data file's three contacts, so a second server at the same host
		// doubles them to six.
		assertEquals(6, business().getAllKokomeData().getSipuservos().size());
	}

	@Test
	public void addShowsAnErrorForEachBadInput() throws Exception {
		setup.findViewById(R.id.setup_btn_addserver).performClick();
		SetupServerActivity dialog = openDialog();
		TextView nameError = (TextView) dialog.findViewById(R.id.servernameError);
		TextView hostError = (TextView) dialog.findViewById(R.id.hostError);

		// Each bad input is tried in turn in the same dialog: an empty name; an empty host, which
		// also clears the name error; a name already stored; then a host where nothing listens.
		addServer(dialog, "", serverHost());
		assertEquals(string(R.string.setupserver_data_error), nameError.getText().toString());
		addServer(dialog, "home", "");
		assertEquals("", nameError.getText().toString());
		assertEquals(string(R.string.setupserver_data_error), hostError.getText().toString());
		addServer(dialog, "office", serverHost());
		assertEquals(string(R.string.setupserver_servername_error), nameError.getText().toString());
		addServer(dialog, "home", "localhost:1");
		assertEquals(string(R.string.setupserver_host_error), hostError.getText().toString());
		assertNull(business().getServervoByServername("home"));
		assertEquals(false, dialog.isFinishing());
	}

	@Test
	public void editStoresTheNewHostDeleteRemovesTheServerAndCancelChangesNothing() throws Exception {
		// A second server from the same data file on free ports gives the edit a new host to point
		// at; it is stopped in the finally block.
		KokomeServer other = new KokomeServer(0, 0, DATA_FILE);
		try {
			// Clicking row 0 opens the dialog for editing that server.
			list.performItemClick(null, 0, 0);
			SetupServerActivity dialog = openDialog();
			EditText host = (EditText) dialog.findViewById(R.id.updatehost);
			assertEquals(serverHost(), host.getText().toString());
			host.setText("localhost:" + other.webPort());
			dialog.findViewById(R.id.updateserverOkButton).performClick();
			assertEquals(2, shadowOf(dialog).getResultIntent().getIntExtra(SetupServerActivity.BUNDLE_DATAFLAG, 0));
			returnResult(dialog);
			assertEquals(other.webPort(), (int) row(0).getWebport());
			assertEquals(other.rtmpPort(), (int) business().getServervoByServername("office").getRtmpport1());

			list.performItemClick(null, 0, 0);
			dialog = openDialog();
			dialog.findViewById(R.id.updateserverCancelButton).performClick();
			assertEquals(Activity.RESULT_CANCELED, shadowOf(dialog).getResultCode());
			// Takes the cancelled dialog's start record off the queue, so the next openDialog
			// peeks the delete dialog's intent.
			shadowOf(setup).getNextStartedActivityForResult();

			list.performItemClick(null, 0, 0);
			dialog = openDialog();
			dialog.findViewById(R.id.updateserverDeleteButton).performClick();
			assertEquals(3, shadowOf(dialog).getResultIntent().getIntExtra(SetupServerActivity.BUNDLE_DATAFLAG, 0));
			returnResult(dialog);
			assertEquals(0, list.getAdapter().getCount());
			assertNull(business().getServervoByServername("office"));
			assertEquals(0, business().getAllKokomeData().getSipuservos().size());
		} finally {
			other.stop();
		}
	}
}
