/*
 * Scales between dp and pixels using a display density that initDensityUtil caches in static
 * fields. Until initDensityUtil runs, both conversions return their input unchanged.
 */
package tw.com.weltavo.kokome.android.tools;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class DensityUtil {
	public static float dp;
	public static boolean hasInitflag = false;

	public static void initDensityUtil(Context context) {
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		dp = metrics.density;
		hasInitflag = true;
	}
	public static Integer convertDpToPixel(int sourcePixel) {
		if (hasInitflag) {
			// The cast truncates, so 5 at density 1.5 gives 7.
			return (int) (1.0f * sourcePixel * dp);
		} else {
			return sourcePixel;
		}

	}
	
	public static Integer convertPixelToDp(int sourceDp) {

		if (hasInitflag) {
			return (int) (1.0f * sourceDp / dp);
		} else {
			return sourceDp;
		}

	}
}
