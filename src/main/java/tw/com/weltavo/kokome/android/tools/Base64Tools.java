package tw.com.weltavo.kokome.android.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

public class Base64Tools {

	/**
	 * Decodes a Base64 image, such as a contact's theme image, into a Bitmap.
	 */
	public Bitmap stringtoBitmap(String string) {
		byte[] bytes = Base64.decode(string, Base64.DEFAULT);
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}
}
