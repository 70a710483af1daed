/*
 * Checks the helpers that talk to a Kokome server over HTTP, and DateUtil by worked values.
 * getKokomevo is run against the test server's data task with and without a since date, and
 * against a server whose answer lacks ports and contacts. getHttpContent2 reads the config task
 * and a port where nothing listens.
 */
package tw.com.weltavo.kokome.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import tw.com.weltavo.kokome.android.business.impl.ServerBusinessImpl;
import tw.com.weltavo.kokome.android.data.helper.Kokomevo;
import tw.com.weltavo.kokome.android.tools.DateUtil;
import tw.com.weltavo.kokome.android.tools.ServerStatusTools;

/** The server data helpers. */
public class ServerDataTest extends KokomeTestCase {

	@Test
	public void getKokomevoFetchesAllContactsOrTheChangesSinceADate() throws Exception {
		ServerBusinessImpl business = new ServerBusinessImpl();
		// A null date asks for every contact not marked deleted. Each contact carries the server
		// name passed in, since the answer's contacts hold none.
		Kokomevo all = business.getKokomevo("office", "localhost", server.webPort(), null);
		assertEquals(server.rtmpPort(), (int) all.getKokomeServer().getRtmpport1());
		assertEquals("office", all.getKokomeServer().getServername());
		assertEquals(3, all.getContacts().size());
		assertEquals("office", all.getContacts().get(1).getServername());
		assertEquals(1, (int) all.getContacts().get(1).getHasext());

		Date from = DateUtil.convertString2Date("2026-06-01 00:00:00", "yyyy-MM-dd HH:mm:ss");
		// With a date, only contacts changed after it come back, deleted ones included with
		// isdelete 1. From the data file that is two, the second a deletion.
		Kokomevo changes = business.getKokomevo("office", "localhost", server.webPort(), from);
		assertEquals(2, changes.getContacts().size());
		assertEquals("Carol Wu", changes.getContacts().get(0).getSipname());
		assertEquals(1, (int) changes.getContacts().get(1).getIsdelete());

		// An answer with an empty kokomeServer and no contacts must give null rather than a
		// half-filled Kokomevo.
		HttpServer bad = answering("{\"kokomeServer\":{}}");
		assertNull(business.getKokomevo("office", "localhost", bad.getAddress().getPort(), null));
		bad.stop(0);
	}

	@Test
	public void getHttpContent2ReadsTheAnswerOrGivesNothing() throws Exception {
		String config = ServerStatusTools.getHttpContent2("http://" + serverHost() + "/kokome/ctrljson?cmd=app&task=config");
		assertEquals("{\"rtmpport1\":" + server.rtmpPort() + ",\"rtmpport2\":" + server.rtmpPort() + "}", config);
		// Nothing listens on port 1, so the fetch fails, and the helper is expected to give an
		// empty string instead of throwing.
		assertEquals("", ServerStatusTools.getHttpContent2("http://localhost:1/kokome/ctrljson?cmd=app&task=config"));
	}

	@Test
	public void dateUtilConvertsAndFormatsAsDocumented() throws Exception {
		Date date = DateUtil.convertString2Date("2023-03-05 14:30:00", "yyyy-MM-dd HH:mm:ss");
		assertEquals("20230305143000", DateUtil.convertDate2String(date, "yyyyMMddHHmmss"));
		assertEquals(null, DateUtil.convertString2Date("", "yyyyMMdd"));
		// getChineseDate gives the Minguo year, year minus 1911 padded to three digits (2023 gives
		// 112, 2010 gives 099), then month and day.
		assertEquals("1120305", DateUtil.getChineseDate(date));
		assertEquals("0990101", DateUtil.getChineseDate(DateUtil.convertString2Date("20100101", "yyyyMMdd")));
		assertEquals("A0010", DateUtil.genkey("A0009", "0000"));
		assertEquals("007", DateUtil.patchString(7, 3));
		// The mode picks the form: 1 turns 112 into 2023, 0 keeps the Minguo year without its
		// leading zero, and 3 takes year and month only. Too short an input gives an empty string.
		assertEquals("2023/03/15", DateUtil.transDate("1120315", 1));
		assertEquals("88/03/15", DateUtil.transDate("0880315", 0));
		assertEquals("2023/03", DateUtil.transDate("11203", 3));
		assertEquals("", DateUtil.transDate("123", 1));
		assertEquals("112/3/5 14:30:00", DateUtil.formateTime("1120305143000"));
		assertEquals("length error", DateUtil.formateTime("11203"));
		assertEquals(null, DateUtil.strNumAdd("abc", 1));
		// compareTo is expected to give the second date's milliseconds minus the first's, here
		// 1000, and -1 when the first is null.
		assertEquals(1000, DateUtil.compareTo(date, new Date(date.getTime() + 1000)));
		assertEquals(-1, DateUtil.compareTo(null, date));
		assertTrue(DateUtil.format(1.5, "0.00").equals("1.50"));
	}
}
