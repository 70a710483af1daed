package tw.com.weltavo.kokome.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import tw.com.weltavo.kokome.android.tools.ConnectionFactory;

/**
 * Base of the app's screens: a connection factory on this activity, and moves to other screens.
 */
public class BasicActivity extends Activity {

	protected ConnectionFactory cf = new ConnectionFactory(this);

	/**
	 * Starts the given screen and closes this one.
	 */
	protected void toActivity(Class<? extends Activity> c) {
		Intent intent = new Intent();
		intent.setClass(this, c);
		startActivity(intent);
		finish();
	}

	protected void toActivityForResult(Class<? extends Activity> c, int requestCode, Bundle bundle) {
		Intent intent = new Intent();
		intent.setClass(this, c);
		intent.putExtras(bundle);
		startActivityForResult(intent, requestCode);
	}
}
