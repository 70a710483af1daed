/*
 * Manual test screen for `ClientManager`. It reads server ip, two ports and a uuid from text
 * fields. Call stops any running client, waits, then restarts it with the new host, port and uuid.
 * Hangup stops the client and the ringtone. `onCreate` must run before any click because it
 * creates both the client manager and the static media player. `showAlert` posts its dialog to the
 * UI thread.
 */
package tw.com.weltavo.kokome.android.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tw.com.weltavo.kokome.android.media.ClientManager;

public class TestActivity extends BasicActivity implements View.OnClickListener {
	private Logger log = LoggerFactory.getLogger(TestActivity.class);
	ClientManager clientManager = null;
	Thread cmThread = null;
    //基本控制按鈕
    Button callButton = null;
    Button hangupButton = null;
    String serverip;
    int rtmpport;
    int webport;
    String uuid;
    EditText serveripEditText = null;
    EditText rtmpportEditText = null;
    EditText webportEditText = null;
    EditText uuidEditText = null;
    String errormsg = null;

    
	@Override
	public void onClick(View v) {
	    //按下按鈕
		if (v==callButton) {
			setTitle("Call!");
			serverip = serveripEditText.getText().toString();
		    rtmpport = stringToInt(rtmpportEditText.getText().toString());
		    webport  = stringToInt(webportEditText.getText().toString());
			uuid = uuidEditText.getText().toString();
			// The previous run is told to stop, then the thread calling `onClick` sleeps 2000 ms
			// before the same `ClientManager` is reconfigured and started again.
			if (clientManager!=null) {
				clientManager.setRunning(false);
				clientManager.setNeedExit(true);
			}
			try {
				Thread.sleep(2000L);
			}
			catch (InterruptedException e) {
				e.printStackTrace();
			}
			clientManager.setHostPort(serverip, rtmpport, uuid);
			clientManager.setNeedExit(false);
			clientManager.setRunning(true);
			clientManager.runClient();
		}
		else
		if (v==hangupButton) {
			setTitle("Hangup!");
			// Hangup also stops the looping ringtone if it is playing.
			clientManager.setRunning(false);
			clientManager.setNeedExit(true);
			playOrStopRingtone(false);
		}
	}
	
	/**
	 * Being static, the player outlives a single instance; each `onCreate` releases a player left
	 * by an earlier instance before creating its own.
	 */
	public static MediaPlayer mMediaPlayer = null;
    @Override
    public void onCreate(Bundle savedInstanceState) {
		Log.d("KokomeActivity","onCreate");
        super.onCreate(savedInstanceState);
        clientManager = new ClientManager(null);
		setContentView(R.layout.test);
		callButton = (Button)this.findViewById(R.id.callButton);
		hangupButton = (Button)this.findViewById(R.id.hangupButton);
		serveripEditText = (EditText)this.findViewById(R.id.serverip_def);
		rtmpportEditText = (EditText)this.findViewById(R.id.rtmpport_def);
		webportEditText = (EditText)this.findViewById(R.id.webport_def);
		uuidEditText = (EditText)this.findViewById(R.id.uuid_def);
		
	    serverip = serveripEditText.getText().toString();
	    rtmpport = stringToInt(rtmpportEditText.getText().toString());
	    webport  = stringToInt(webportEditText.getText().toString());
	    uuid = uuidEditText.getText().toString();
	    
		Log.d("KokomeActivity","serverip="+serverip+", rtmpport="+rtmpport+", webport="+webport+", uuid="+uuid);
		callButton.setOnClickListener(this);
		hangupButton.setOnClickListener(this);
        clientManager.setNeedExit(false);
        
        if (mMediaPlayer!=null) {
        	mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mMediaPlayer = new MediaPlayer();
    }
    public void playOrStopRingtone(boolean playflag) {
    	if (playflag) {
    		try {
    			// `reset` clears any earlier source so that `setDataSource` can be called again on
    			// a reused player. Looping keeps the ringtone repeating until it is stopped.
    			mMediaPlayer.reset();
    	    	AssetFileDescriptor afd = getResources().openRawResourceFd(R.raw.ringing);
    	        mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
    	        afd.close();
    	        mMediaPlayer.prepare();
				mMediaPlayer.start();
				mMediaPlayer.setLooping(true);
			}
    		catch (Exception e) {
				log.error("Error: ",e);
				e.printStackTrace();
			}
    	}
    	else {
    		// `stop` is only called while playing, so a hangup with no ringtone does nothing.
    		if (mMediaPlayer.isPlaying()) {
    			mMediaPlayer.stop();
    		}
    	}
    }
    
    public void showAlert(final String msg) {
    	log.debug("showAlert="+msg);
    	// The field notes the message until it is shown; each alert shows its own message.
    	errormsg = msg;
    	
    	runOnUiThread(new Runnable(){
    		public void run() {
    	    	// A null message shows no dialog.
    	    	if (msg!=null) {
    	    		AlertDialog.Builder dialog = new AlertDialog.Builder(TestActivity.this);
   					dialog.setTitle("錯誤訊息");
   					dialog.setMessage(msg);
   					dialog.setPositiveButton("確定",
   						new DialogInterface.OnClickListener() {
   						public void onClick(DialogInterface dialogInterface, int i){
   						}
   					});
   					dialog.show();
   					errormsg = null;
    	    	}
    		}
    	});
    }
    @Override
    protected void onDestroy() {
		Log.d("KokomeActivity","onDestroy");
        super.onDestroy();
        // The static reference is cleared so that a later `onCreate` does not touch a released
        // player.
        if (mMediaPlayer!=null) {
        	mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }
    @Override
    protected void onPause() {
		Log.d("KokomeActivity","onPause");
        super.onPause();

    }
    @Override
    protected void onRestart() {
		Log.d("KokomeActivity","onRestart");
        super.onRestart();        
    }
    @Override
    protected void onResume() {
		Log.d("KokomeActivity","onResume");
        super.onResume();
      
    }
    @Override
    protected void onStart() {
		Log.d("KokomeActivity","onStart");
        super.onStart();
    	
    }
    @Override
    protected void onStop() {
        super.onStop();
    }


    /**
     * Any value that is missing, unparsable or not positive becomes 1935. For example, "8080"
     * gives 8080, while "abc" fails to parse to 0 and "-5" parses to -5; both end up as 1935. The
     * web port field goes through the same default.
     */
    private int stringToInt(String s) {
    	if (s!=null) {
    		int intvalue = 0;
    	    try {
    	    	intvalue = Integer.parseInt(s);
    	    }
    	    catch(NumberFormatException e) {
    	    	e.printStackTrace();
    	    }
    	    if (intvalue<=0) {
    	    	intvalue = 1935;
    	    }
    	    return intvalue;
    	}
    	else {
    		return 1935;
    	}
    }
}
