/*
 * Shows the about screen, fading the logo image and the first text in together. The back button
 * and any touch-down on the screen both go to MainActivity through toActivity.
 */
package tw.com.weltavo.kokome.android.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class AboutActivity extends BasicActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		setTitle(R.string.app_name);
		Button about_btn_back = (Button)findViewById(R.id.about_btn_back);
		about_btn_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				toActivity(MainActivity.class);
			}
		});
		
		ImageView kokomeImage = (ImageView)findViewById(R.id.kokomeimage);
		TextView about1 = (TextView)findViewById(R.id.about1);
		// One animation object goes from fully transparent to opaque over 3000 ms and is shared by
		// both views, so they fade in step and the listener fires once for both.
		Animation am = new AlphaAnimation( 0, 1 );
		am.setDuration( 3000 );
		kokomeImage.setAnimation( am );
		about1.setAnimation( am );
		am.setAnimationListener(new Animation.AnimationListener() {
	            @Override
	            public void onAnimationStart(Animation arg0) {
	                    Log.d("about","ani start");
	            }
	            @Override
	            public void onAnimationRepeat(Animation arg0) {
	            }
	            @Override
	            public void onAnimationEnd(Animation arg0) {
	                    Log.d("about","ani end");
	            }
	    });
	    // The animation is attached with setAnimation rather than started per view, so this call
	    // starts it for both views at once.
	    am.startNow();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only ACTION_DOWN navigates, so a single tap does not trigger navigation again on its
		// move or up events.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			toActivity(MainActivity.class);
		}
		// Every touch event is reported as consumed, including events that cause no navigation.
		return true;
	}
}
