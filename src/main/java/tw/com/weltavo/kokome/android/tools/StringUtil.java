package tw.com.weltavo.kokome.android.tools;

public class StringUtil {

	/**
	 * 0 for null or for text that is not a number.
	 */
	public static int StringToInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Two upper-case hex digits a byte, e.g. {0x0a, (byte)0xff} gives "0AFF".
	 */
	public static String byte2hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02X", x & 0xff));
		}
		return sb.toString();
	}
}
