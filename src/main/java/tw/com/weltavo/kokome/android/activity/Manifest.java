/*
 * Declares the name of the app's custom "call" permission as a constant.
 */
package tw.com.weltavo.kokome.android.activity;

public final class Manifest {

    public static final class permission {

        public static final String call = "tw.com.weltavo.kokome.permission.call";
    }
}
