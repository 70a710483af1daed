/*
 * Runs one outgoing voice call screen: onCreate picks the SIP user and server either from a
 * launching URI (host plus useruuid query) or from intent extras, checks the server is online,
 * wires the two fragments' views, then starts the media client through call(). The client reports
 * progress back through changeUserstate, which updates both fragments' status text, starts or
 * stops the looping ringing sound and, for users flagged with an extension, swaps to the keypad.
 * Keypad presses send DTMF through the client and play a tone on the same shared MediaPlayer.
 * Hang-up, alert confirmation and the Hangup state all leave via toActivity, which returns either
 * to the main screen or to the calling app.
 */
package tw.com.weltavo.kokome.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tw.com.weltavo.kokome.android.activity.fragment.KeypadFragment;
import tw.com.weltavo.kokome.android.activity.fragment.PhoneFragment;
import tw.com.weltavo.kokome.android.business.BusinessGetter;
import tw.com.weltavo.kokome.android.business.KokomeBusiness;
import tw.com.weltavo.kokome.android.data.helper.UserState;
import tw.com.weltavo.kokome.android.data.orm.Servervo;
import tw.com.weltavo.kokome.android.data.orm.Sipuservo;
import tw.com.weltavo.kokome.android.media.ClientManager;
import tw.com.weltavo.kokome.android.tools.Base64Tools;
import tw.com.weltavo.kokome.android.tools.Compatibility;
import tw.com.weltavo.kokome.android.tools.ConnectionFactory;
import tw.com.weltavo.kokome.android.tools.DBHelper;
import tw.com.weltavo.kokome.android.tools.NetworkTools;

public class KokomeActivity extends FragmentActivity implements View.OnClickListener, KokomeUIInterface {
	private Logger log = LoggerFactory.getLogger(KokomeActivity.class);
	
	/**
	 * Extra keys the launching intent must carry when the screen is not opened from a URI;
	 * onCreate reads all three from the extras bundle.
	 */
	public final static String SIPUUID = "sipuuid";
	public final static String SERVERNAME = "servername";
	public final static String ORIENTATION = "orientation";
	/**
	 * Static, so one player outlives any single instance; onCreate releases a leftover player
	 * before creating its own, and ringtone and key tones share it, so a key tone resets whatever
	 * was playing.
	 */
	public static MediaPlayer mMediaPlayer = null;
	
	// Fragment
    private FragmentManager fragmentManager;
    private PhoneFragment phoneFragment;
    private KeypadFragment keypadFragment;
    private TextView phone_username;
    private TextView phone_userstatus;
    private ImageView phone_userimage;
    private Button phone_hangupButton;
    private Button phone_muteButton;
    private Button phone_speakerButton;
    private TextView username;
    private TextView userkey;
    private TextView userstatus;
    private Button key0Button;
    private Button key1Button;
    private Button key2Button;
    private Button key3Button;
    private Button key4Button;
    private Button key5Button;
    private Button key6Button;
    private Button key7Button;
    private Button key8Button;
    private Button key9Button;
    private Button starButton;
    private Button hashButton;
    private Button hangupButton;
    private Button muteButton;
    private Button speakerButton;
	
	private Servervo servervo;
	private Sipuservo sipuservo;
	
	/**
	 * Stays null until the server is found online; call(), hangup() and the delayed decoder
	 * clearing all check for null, and the hang-up buttons set it back to null after hangup().
	 */
	ClientManager clientManager = null;
	protected ConnectionFactory cf;
	
	/**
	 * Every key pressed so far, appended in playKey and shown whole in the keypad's userkey view.
	 */
	String userkeyString = "";
	/**
	 * Hold the last alert requested by showAlert; they are cleared again once the dialog has been
	 * shown.
	 */
	String alerttitle = null;
	String alertmsg = null;
	
	/**
	 * Written on the calling thread by changeUserstate; the mute and speaker buttons act only
	 * while it is Speaking.
	 */
	private UserState userstate = UserState.INIT;
	private boolean isSpeakerphoneOn = false;
	/**
	 * Negative means not yet captured; setSpeakerphone records the in-call stream volume once, on
	 * its first call, and restores it when the speaker is switched off.
	 */
	private int currVolume = -1;
	private boolean isMicrophoneMute = false;
	/**
	 * True when launched from a URI; toActivity then only finishes, so the user goes back to the
	 * app that opened the link instead of to MainActivity.
	 */
	private boolean fromOtherApp = false;
	
	/**
	 * Stream used both for the hardware volume keys and for the speakerphone volume changes, so
	 * the two act on the same stream.
	 */
	int inCallStream =Compatibility.getInCallStream();

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	Log.d("KokomeActivity", "onCreate");
        super.onCreate(savedInstanceState);
        
        // Create Database
     	DBHelper dbHelper = new DBHelper(this);
		try {
			// A failure here is only logged; the later lookups through kokomeBiz then fail and
			// lead to the data-error alert.
			dbHelper.createDatabase();
		} catch(Exception e) {
			Log.d("!!", "Unable to create database");
		}
		
		Intent tIntent = getIntent();
		Uri myURI = tIntent.getData();
		cf = new ConnectionFactory(this);
		KokomeBusiness kokomeBiz = BusinessGetter.getKokomeBusiness(cf);
		Sipuservo sipuservoFromURI = null;
		String sipuuid = null;
		String servername = null;
		int orientation = -1;
		
		NetworkTools networkTools = new NetworkTools();
		// Without a connection only a prompt is shown; no layout is set and no call is started.
		if (!networkTools.checkInternetConnection(KokomeActivity.this)) {
			new AlertDialog.Builder(KokomeActivity.this)
			.setTitle(this.getResources().getString(R.string.prompt))
			.setMessage(this.getResources().getString(R.string.networkError))
			.setPositiveButton(this.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {          	
			    public void onClick(DialogInterface dialog, int which) { 
			    }
			 }).show();
		} else {
			if (myURI != null) {
				fromOtherApp = true;
				String tHost = myURI.getHost();
				String useruuid = myURI.getQueryParameter("useruuid");
				Log.i("SipuservoURI", "tHost=" + tHost + ", useruuid=" + useruuid);
				Servervo servervo = null;
				try {
					// The URI host and useruuid are passed to the business layer, which returns a
					// stored user; both it and its server must be found, or the SIP user data
					// error alert is shown.
					sipuservoFromURI = kokomeBiz.addKokomeSererData(tHost, useruuid);
					servervo = kokomeBiz.getServervoByServername(sipuservoFromURI.getServername());
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (sipuservoFromURI != null && servervo != null) {
					sipuuid = sipuservoFromURI.getSipuuid();
					servername = sipuservoFromURI.getServername();
				} else {
					showAlert(this.getResources().getString(R.string.dataError), this.getResources().getString(R.string.sipuserDataError));
				}
			} else {
				fromOtherApp = false;
				Bundle bundle = this.getIntent().getExtras();
				// getString returns null for a missing key, which sends the user back to
				// MainActivity below; a missing orientation reads as 0, the natural rotation.
				sipuuid = bundle.getString(KokomeActivity.SIPUUID);
				servername = bundle.getString(KokomeActivity.SERVERNAME);
				orientation = bundle.getInt(KokomeActivity.ORIENTATION);
				Log.d("KokomeActivity", "sipuuid=" + sipuuid + ", servername=" + servername + ", orientation=" + orientation);
			}
			
			// Called before setContentView so the screen is fixed in the orientation it had when
			// the call began; the URI path passes -1, meaning use the display's current rotation.
			lockScreenOrientation(orientation);

	        setContentView(R.layout.kokome);
	        
	        // toActivity finishes the activity but onCreate keeps running; the null lookups that
	        // follow end in the data-error alert branch.
	        if (sipuuid == null || servername == null) {
	        	clientManager = null;
	            toActivity(MainActivity.class);
	        }
	        
			try {
				// Both paths converge here: the user is looked up again by sipuuid and server
				// name, and the server by the user's stored server name.
				sipuservo = kokomeBiz.getSipuservo(sipuuid, servername);
				servervo = kokomeBiz.getServervoByServername(sipuservo.getServername());
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (sipuservo != null && servervo != null) {
				if(!servervo.isOnline()) {
					showAlert(this.getResources().getString(R.string.prompt), this.getResources().getString(R.string.serverError));
				} else { // Server is online			
						// The views must exist before call(), because call() immediately switches
						// the status text to Connecting through changeUserstate.
						initComponent();
						// false shows the phone fragment and hides the keypad; the keypad only
						// appears later for users whose hasext is 1.
						changetoKeypadFragment(false);
						
						Log.d("KokomeActivity", "sipuuid=" + sipuuid + ", sipname=" + sipuservo.getSipname());
						clientManager = new ClientManager(this);
						clientManager.setNeedExit(false);
					
						if (mMediaPlayer != null) {
							mMediaPlayer.reset();
							mMediaPlayer.release();
							mMediaPlayer=null;
						}
						mMediaPlayer = new MediaPlayer();
			    		// Makes the hardware volume keys adjust the in-call stream while this
			    		// screen is in front.
			    		setVolumeControlStream(inCallStream);
	
			    		call();
				}
			} else {
				showAlert(this.getResources().getString(R.string.dataError), this.getResources().getString(R.string.dataError));
			} 
        }   
    }

	/**
	 * Maps a Surface rotation to a fixed requested orientation within the current configuration;
	 * for example landscape with ROTATION_270 locks reverse landscape, while portrait with
	 * ROTATION_90 locks reverse portrait. A configuration that is neither landscape nor portrait
	 * requests nothing.
	 */
	public void lockScreenOrientation(int orientation) {
    	// A negative value means no rotation was supplied, so the live display rotation is used
    	// instead.
    	if (orientation < 0) {
    		 WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    		 orientation = windowManager.getDefaultDisplay().getRotation();
    	}
    	
    	int currentOrientation = getResources().getConfiguration().orientation;
       	if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
       		switch (orientation) {   	
       		case Surface.ROTATION_90:  // rotated 90 degrees from natural
       			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
       			break;
       		case Surface.ROTATION_180:  // rotated 180 degrees from natural
       			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
       			break;
       		case Surface.ROTATION_270:  // rotated 270 degrees from natural
       			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
       			break;
       		default:
        	   	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        	   	break;
       		}
       	} else if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
       		switch (orientation) {   	
       		case Surface.ROTATION_90:  // rotated 90 degrees from natural
       			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
       			break;
       		case Surface.ROTATION_180:  // rotated 180 degrees from natural
       			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
       			break;
       		case Surface.ROTATION_270:  // rotated 270 degrees from natural
       			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
      			break;
       		default:
    	   		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	   		break;
       		}
       	}
   	}
    
    /**
     * Restarts the media client against the stored server: it stops any running session, waits one
     * second on the calling thread, sets the RTMP host, port and sipuuid, then runs the client.
     * Requires servervo and sipuservo to be loaded; does nothing while clientManager is null.
     */
    public void call(){
    	System.gc();  
    	
    	if(clientManager != null){
    		changeUserstate(UserState.Connecting);
    		
    		// Flags are lowered before the new host is set so a running session sees the exit
    		// request during the one-second pause.
    		clientManager.setRunning(false);
			clientManager.setNeedExit(true);
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
    		
    		clientManager.setHostPort(servervo.getHost(), servervo.getRtmpport1(), sipuservo.getSipuuid());
        	clientManager.setNeedExit(false);
    		clientManager.setRunning(true);
    		
    		clientManager.runClient();
    		
    		
    		// The Handler is bound to the calling thread's looper, so the decoder map is cleared
    		// on that thread two seconds after the client starts, unless the call was hung up and
    		// clientManager nulled by then.
    		Handler handler = new Handler();
    		handler.postDelayed(new Runnable() {
    		  public void run() {
    			  if(clientManager != null){
    				  clientManager.clearDecoderMap();
    			  }
    		  }
    		}, 2000);
    		
        }
    }
    
    /**
     * Releases the call's resources in order: stops and frees the shared player, turns the speaker
     * and mute back off through the same helpers the buttons use, then tells the client to stop
     * and exit. The client object itself is kept; callers null it.
     */
    public void hangup(){
    	if(mMediaPlayer != null){
    		playOrStopRingtone(false);
    		mMediaPlayer.reset();
    		mMediaPlayer.release();
    		mMediaPlayer = null;
    	}
    	
    	if(isSpeakerphoneOn){
    		setSpeakerphone(false);
    	}
    	
    	if(isMicrophoneMute){
    		// setMicrophoneMute goes through clientManager, so this step relies on the client
    		// still being present when mute is on.
    		setMicrophoneMute(false);
    	}
    	
    	if(clientManager != null){
    		clientManager.setRunning(false);
			clientManager.setNeedExit(true);
    	}
    }
    
    public UserState getUserstate() {
        return userstate;
    }
    
    /**
     * Called by the media side, possibly off the UI thread: the state field changes immediately,
     * while text, icons, ringtone and fragment switches are posted to the UI thread. Connecting,
     * Speaking and Hangup stop the ringtone; Ringing starts it; Hangup also leaves the screen.
     */
    public void changeUserstate(final UserState us) {
    	log.info("changeUserstate=" + us);
    	
        userstate = us;
        
        final AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        this.runOnUiThread(new Runnable() {
			public void run() {
				log.info("doing changeUserstate=" + us);
				if (us == UserState.Connecting) {
		    		userstatus.setText(getResources().getString(R.string.connecting));
		    		phone_userstatus.setText(getResources().getString(R.string.connecting));
		    		playOrStopRingtone(false);
		    	} else if (us == UserState.Ringing) {
		    		userstatus.setText(getResources().getString(R.string.dialing));
		    		phone_userstatus.setText(getResources().getString(R.string.dialing));
		    		playOrStopRingtone(true);
		    	} else if (us == UserState.Speaking) {
		    		userstatus.setText(getResources().getString(R.string.speaking));
		    		phone_userstatus.setText(getResources().getString(R.string.speaking));
		    		playOrStopRingtone(false);
		    		
		    		// On answer both fragments' mute icons are shown as off; the speaker icons are
		    		// reset too unless Bluetooth A2DP is routing the audio.
		    		phone_muteButton.setBackgroundResource(R.drawable.phone_mute_off);		    		
		    		muteButton.setBackgroundResource(R.drawable.phone_mute_off);
		    		
		    		if(!audioManager.isBluetoothA2dpOn()) {
		    			phone_speakerButton.setBackgroundResource(R.drawable.phone_speaker_off);
		    			speakerButton.setBackgroundResource(R.drawable.phone_speaker_off);
		    		}
		    		// Users with an extension get the keypad so they can dial it with DTMF.
		    		if(sipuservo.getHasext() == 1){
		    			log.info("changetoKeypadFragement");
		    			changetoKeypadFragment(true);
		    		}
		    		
		    	} else if (us == UserState.Hangup) {
		    		userstatus.setText(getResources().getString(R.string.hangup));
		    		phone_userstatus.setText(getResources().getString(R.string.hangup));
		    		playOrStopRingtone(false);
		    		
		    		toActivity(MainActivity.class);
		    	}
	        }
		});    
    }
    
    /**
     * true loads the bundled ringing sound into the shared player and loops it; false stops the
     * player only if it is playing, so calling it with a null or idle player is harmless.
     */
    private void playOrStopRingtone(boolean playflag){
    	if(playflag){
    		try {
    			// reset() is needed before setDataSource because the shared player may still hold
    			// a key tone or an earlier ringtone.
    			mMediaPlayer.reset();
    			AssetFileDescriptor afd = getResources().openRawResourceFd(R.raw.ringing);	
    			mMediaPlayer.setDataSource(afd.getFileDescriptor(),afd.getStartOffset(),afd.getLength());
    			afd.close();
    			mMediaPlayer.prepare();
    	    	mMediaPlayer.start();
    	    	mMediaPlayer.setLooping(true);
    	    	
    	    } catch (Exception e) {
    	    	log.error("Error: ", e);
    	    	e.printStackTrace();
    	    }
    	} else {
    		if(mMediaPlayer != null && mMediaPlayer.isPlaying()){
    			mMediaPlayer.stop();
    		}
    	}
    }
    
    /**
     * Appends the key to the displayed string, sends it as DTMF through the client and plays its
     * tone; a key other than 0-9, * or # is still appended and sent but plays no sound.
     */
    private void playKey(String key){
    	log.info("playKey=" + key);
    	userkeyString += key;
    	
    	//Send Key
    	clientManager.dtmf(key);
    	
    	// Play sound
    	if(key.equals("0")){
    		playKeySound(R.raw.tone0);
    	} else if(key.equals("1")){
    		playKeySound(R.raw.tone1);
    	} else if(key.equals("2")){
    		playKeySound(R.raw.tone2);
    	} else if(key.equals("3")){
    		playKeySound(R.raw.tone3);
    	} else if(key.equals("4")){
    		playKeySound(R.raw.tone4);
    	} else if(key.equals("5")){
    		playKeySound(R.raw.tone5);
    	} else if(key.equals("6")){
    		playKeySound(R.raw.tone6);
    	} else if(key.equals("7")){
    		playKeySound(R.raw.tone7);
    	} else if(key.equals("8")){
    		playKeySound(R.raw.tone8);
    	} else if(key.equals("9")){
    		playKeySound(R.raw.tone9);
    	} else if(key.equals("*")){
    		playKeySound(R.raw.star);
    	} else if(key.equals("#")){
    		playKeySound(R.raw.hash);
    	}
    	
    	this.runOnUiThread(new Runnable() {
			public void run() {
				userkey.setText(userkeyString);
	        }
		});  
    }
    
    /**
     * Same load sequence as the ringtone but without looping; any failure, such as a released
     * player, is only logged.
     */
    private void playKeySound(int resourceid){
    	try {
			mMediaPlayer.reset();
			AssetFileDescriptor afd = getResources().openRawResourceFd(resourceid);	
			mMediaPlayer.setDataSource(afd.getFileDescriptor(),afd.getStartOffset(),afd.getLength());
			afd.close();
			mMediaPlayer.prepare();
	    	mMediaPlayer.start();
	    	mMediaPlayer.setLooping(false);
	    	
	    } catch (Exception e) {
	    	log.error("Error: ", e);
	    	e.printStackTrace();
	    }
    }
    
    /**
     * Safe to call from any thread because the dialog is built on the UI thread; a null msg shows
     * nothing. The dialog cannot be cancelled, so its OK button, which leaves through toActivity,
     * is the only way out.
     */
    public void showAlert(final String title, final String msg) {
    	log.debug("showAlert=" + msg);
    	
    	alerttitle = title;
    	alertmsg = msg;
    	this.runOnUiThread(new Runnable() {
			public void run() {
				if(msg != null){
			        AlertDialog.Builder builder = new AlertDialog.Builder(KokomeActivity.this);
			        builder.setTitle(title).setMessage(msg).setCancelable(false)
			        		.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {  	
								public void onClick(DialogInterface dialog, int id) { 
									toActivity(MainActivity.class);
								}
			        });
			        AlertDialog alert = builder.create();
			        alert.show();
			        alerttitle = null;
			        alertmsg = null;
				}
	        }
		});
        
    }


	@Override
	protected void onDestroy() {
		Log.d("KokomeActivity", "onDestroy");
		super.onDestroy();
		// hangup() runs after super.onDestroy() and already releases and nulls the shared player
		// when one exists.
		hangup();
		
		if(mMediaPlayer != null){
			mMediaPlayer.stop();
    		mMediaPlayer.release();
    		mMediaPlayer = null;
		}
	}


	@Override
	protected void onPause() {
		Log.d("KokomeActivity", "onPause");
		super.onPause();
	}


	@Override
	protected void onRestart() {
		Log.d("KokomeActivity", "onRestart");
		super.onRestart();
	}


	@Override
	protected void onResume() {
		Log.d("KokomeActivity", "onResume");
		super.onResume();
	}


	@Override
	protected void onStart() {
		Log.d("KokomeActivity", "onStart");
		super.onStart();
	}


	@Override
	protected void onStop() {
		super.onStop();
	}
	
	/**
	 * Must run after setContentView and after sipuservo is loaded: it finds both fragments by id
	 * in the kokome layout, fills name and picture from the user record and routes every button to
	 * onClick.
	 */
	public void initComponent(){
		fragmentManager = getSupportFragmentManager();
        phoneFragment = (PhoneFragment) fragmentManager.findFragmentById(R.id.phonetab);
        View phoneview = phoneFragment.getView();
        phone_username = (TextView) phoneview.findViewById(R.id.phone_username);
        phone_username.setText(sipuservo.getSipname());
        phone_userstatus = (TextView) phoneview.findViewById(R.id.phone_userstatus);
        phone_userimage = (ImageView) phoneview.findViewById(R.id.phone_userimage);
        Base64Tools base64Tools = new Base64Tools();
        // The user's theme image is stored as a string and decoded to a bitmap, then scaled to 200
        // by 200 pixels with filtering.
        Bitmap userImageBitmap = base64Tools.stringtoBitmap(sipuservo.getThemeimage());
        userImageBitmap = Bitmap.createScaledBitmap(userImageBitmap, 200, 200, true);
        phone_userimage.setImageBitmap(userImageBitmap);
        
        phone_hangupButton = (Button) phoneview.findViewById(R.id.phone_hangupButton);
        phone_muteButton = (Button) phoneview.findViewById(R.id.phone_muteButton);
        phone_speakerButton = (Button) phoneview.findViewById(R.id.phone_speakerButton);
        phone_hangupButton.setOnClickListener(this);
        phone_muteButton.setOnClickListener(this);
        phone_speakerButton.setOnClickListener(this);
        
		keypadFragment = (KeypadFragment) fragmentManager.findFragmentById(R.id.keypadtab);
        View keypadview = keypadFragment.getView();
        username = (TextView) keypadview.findViewById(R.id.username);
        username.setText(sipuservo.getSipname());
        userkey = (TextView) keypadview.findViewById(R.id.userkey);
        userstatus  = (TextView) keypadview.findViewById(R.id.userstatus);
        key0Button = (Button) keypadview.findViewById(R.id.key0Button); 
        key1Button = (Button) keypadview.findViewById(R.id.key1Button);
        key2Button = (Button) keypadview.findViewById(R.id.key2Button);
        key3Button = (Button) keypadview.findViewById(R.id.key3Button);
        key4Button = (Button) keypadview.findViewById(R.id.key4Button);
        key5Button = (Button) keypadview.findViewById(R.id.key5Button);
        key6Button = (Button) keypadview.findViewById(R.id.key6Button);
        key7Button = (Button) keypadview.findViewById(R.id.key7Button);
        key8Button = (Button) keypadview.findViewById(R.id.key8Button);
        key9Button = (Button) keypadview.findViewById(R.id.key9Button);
        key0Button.setOnClickListener(this);
        key1Button.setOnClickListener(this);
        key2Button.setOnClickListener(this);
        key3Button.setOnClickListener(this);
        key4Button.setOnClickListener(this);
        key5Button.setOnClickListener(this);
        key6Button.setOnClickListener(this);
        key7Button.setOnClickListener(this);
        key8Button.setOnClickListener(this);
        key9Button.setOnClickListener(this);
        starButton = (Button) keypadview.findViewById(R.id.starButton);
        hashButton = (Button) keypadview.findViewById(R.id.hashButton);
        hangupButton = (Button) keypadview.findViewById(R.id.hangupButton);
        muteButton = (Button) keypadview.findViewById(R.id.muteButton);
        speakerButton = (Button) keypadview.findViewById(R.id.speakerButton);
        starButton.setOnClickListener(this);
        hashButton.setOnClickListener(this);
        hangupButton.setOnClickListener(this);
        muteButton.setOnClickListener(this);
        speakerButton.setOnClickListener(this);
	}

	/**
	 * The phone fragment and the keypad fragment each have hang-up, mute and speaker buttons that
	 * behave alike; the mute and speaker flags are shared, while each branch redraws the icon of
	 * the button that was tapped.
	 */
	public void onClick(View v) {
		if(v == phone_hangupButton){
    		hangup();
    		// Nulled so the delayed decoder clearing and any later state changes skip the client.
    		clientManager = null;
    		toActivity(MainActivity.class);
    	} else if(v == phone_muteButton){
    		if(userstate ==  UserState.Speaking){
            	// Flips the shared mute flag; for example a first tap while Speaking sets it true
            	// and shows the mute-on icon.
            	isMicrophoneMute = isMicrophoneMute ? false : true;
            	setMicrophoneMute(isMicrophoneMute);
            	if (isMicrophoneMute) {
            		phone_muteButton.setBackgroundResource(R.drawable.phone_mute_on);
            	} else {
            		phone_muteButton.setBackgroundResource(R.drawable.phone_mute_off);
            	}
            }
    	} else if (v == phone_speakerButton) {  
    		AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
	        // While Bluetooth A2DP is active the speaker toggle is not applied and the button
	        // shows as disabled.
	        if(!audioManager.isBluetoothA2dpOn()) {
	        	if (userstate ==  UserState.Speaking) {
	        		isSpeakerphoneOn = isSpeakerphoneOn ? false : true;
	        		setSpeakerphone(isSpeakerphoneOn);
	        		if (isSpeakerphoneOn) {
	        			phone_speakerButton.setBackgroundResource(R.drawable.phone_speaker_on);
	        		} else {
	                	phone_speakerButton.setBackgroundResource(R.drawable.phone_speaker_off);
	        		}
	        	}
	        } else {
	        	phone_speakerButton.setBackgroundResource(R.drawable.phone_speaker_disabled);
	        }
    	} else if(v == key0Button){
    		playKey("0");
    	} else if(v == key1Button){
    		playKey("1");
    	} else if(v == key2Button){
    		playKey("2");
    	} else if(v == key3Button){
    		playKey("3");
    	} else if(v == key4Button){
    		playKey("4");
    	} else if(v == key5Button){
    		playKey("5");
    	} else if(v == key6Button){
    		playKey("6");
    	} else if(v == key7Button){
    		playKey("7");
    	} else if(v == key8Button){
    		playKey("8");
    	} else if(v == key9Button){
    		playKey("9");
    	} else if(v == starButton){
    		playKey("*");
    	} else if(v == hashButton){
    		playKey("#");
    	} else if(v == hangupButton){
    		hangup();
    		clientManager = null;
    		toActivity(MainActivity.class);
    	} else if(v == muteButton){
    		if(userstate ==  UserState.Speaking){
            	isMicrophoneMute = isMicrophoneMute ? false : true;
            	setMicrophoneMute(isMicrophoneMute);
            	if (isMicrophoneMute) {
            		muteButton.setBackgroundResource(R.drawable.phone_mute_on);
            	} else {
            		muteButton.setBackgroundResource(R.drawable.phone_mute_off);
            	}
            }
    	} else if (v == speakerButton) {  
    		AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
	        if(!audioManager.isBluetoothA2dpOn()) {
	        	if (userstate ==  UserState.Speaking) {
	        		isSpeakerphoneOn = isSpeakerphoneOn ? false : true;
	        		setSpeakerphone(isSpeakerphoneOn);
	        		if (isSpeakerphoneOn) {
	        			speakerButton.setBackgroundResource(R.drawable.phone_speaker_on);
	        		} else {
	                	speakerButton.setBackgroundResource(R.drawable.phone_speaker_off);
	        		}
	        	}
	        } else {
	        	speakerButton.setBackgroundResource(R.drawable.phone_speaker_disabled);
	        }
    	}  
	}
	
	/**
	 * Muting is done by the media client, not the AudioManager, so it needs a live clientManager.
	 */
	private void setMicrophoneMute(boolean micflag){
		log.info("setMicrophoneMute flag=" + micflag);
		clientManager.setMuteflag(micflag);
	}
	
	@SuppressWarnings("deprecation")
	private void setSpeakerphone(boolean phoneflag){
		log.info("setSpeakerphone flag=" + phoneflag);
		AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		if (currVolume < 0) {
			currVolume = audioManager.getStreamVolume(inCallStream);
			log.info("currVolume=" + currVolume);
		} 
		
		int apiLevel = Compatibility.getApiLevel();
		log.debug("apiLevel=" + apiLevel);
		
		if (android.os.Build.BRAND.equalsIgnoreCase("Samsung") && 
				android.os.Build.VERSION_CODES.FROYO == apiLevel) {
			
			log.debug("Set Samsung specific VoIP mode for 2.2 devices");
			int mode = 4;
			audioManager.setMode(mode);
			// The result is checked by reading the mode back; a mismatch is only logged.
			if (audioManager.getMode() != mode) {
				log.error("Error: {}", "Could not set audio mode for Samsung device");
			}
		}
		
		// CUPCAKE and DONUT are API levels 3 and 4, so this branch covers every later level.
		if (Build.VERSION_CODES.CUPCAKE != apiLevel && Build.VERSION_CODES.DONUT != apiLevel) {
			// Call only on 2.x devices
			log.debug("2.x devices");
			if (Build.BRAND.equalsIgnoreCase("samsung") && (Build.VERSION_CODES.ECLAIR == apiLevel || Build.VERSION_CODES.ECLAIR_0_1 == apiLevel || Build.VERSION_CODES.ECLAIR_MR1 == apiLevel)) {
				// Call only for 2.0, 2.0.1 and 2.1 Samsung phones
				log.debug("Samsung 2.0, 2.0.1 and 2.1 devices");
				
				if (phoneflag) {
					log.debug("route audio to back speaker");
					audioManager.setMode(AudioManager.MODE_IN_CALL); 
					audioManager.setSpeakerphoneOn(true);
				} else { 
					log.debug("route audio to earpiece");
					audioManager.setSpeakerphoneOn(false);
					audioManager.setMode(AudioManager.MODE_NORMAL);
				}
			} else {
				// Non-Samsung phones and Samsung phones with 2.2 and up
				log.debug("Non-Samsung and Samsung 2.2 and up devices");
				audioManager.setSpeakerphoneOn(phoneflag);
			    if (phoneflag) {
					// Speaker on sets the volume to 80% of the stream maximum, truncated; for
					// example a maximum of 7 gives (int)5.6 = 5.
					int maxVolume = (int)(audioManager.getStreamMaxVolume(inCallStream) * 0.8);
					audioManager.setStreamVolume(inCallStream, maxVolume, AudioManager.FLAG_PLAY_SOUND);
			    } else {
					// Restores the volume captured before the first switch; if 5 was saved then,
					// turning the speaker off returns to 5.
					audioManager.setStreamVolume(inCallStream, currVolume, AudioManager.FLAG_PLAY_SOUND);
			    }
			}
		} else {
			// Call only on 1.x devices
			log.debug("1.5 and 1.6 devices");
			
			if (phoneflag) {
				log.debug("route audio to back speaker");
				audioManager.setMode(AudioManager.MODE_NORMAL);
			} else {
				log.debug("route audio to earpiece");
				audioManager.setMode(AudioManager.MODE_IN_CALL);
			}
		}
	}
    
    /**
     * true hides the phone fragment and shows the keypad, false does the reverse;
     * executePendingTransactions applies the swap at once instead of on a later loop pass.
     */
    private void changetoKeypadFragment(boolean keypadFragmentFlag){
    	detectVisible();
    	
    	Log.d("changetoFragment", "keypadFragmentFlag=" + keypadFragmentFlag);
    	if (keypadFragmentFlag) {
    		FragmentTransaction ft = fragmentManager.beginTransaction();
    		ft.hide(phoneFragment);
    		ft.show(keypadFragment);
    		ft.commit();
    		fragmentManager.executePendingTransactions();
    	} else {
    		FragmentTransaction ft = fragmentManager.beginTransaction();
    		ft.hide(keypadFragment);
    		ft.show(phoneFragment);
    		ft.commit();
    		fragmentManager.executePendingTransactions();
    	}
    	
		detectVisible();
    }
    
    private void detectVisible() {
    }
	
    /**
     * Always finishes this activity; MainActivity or another target is started only when the
     * screen was not opened from another app's URI.
     */
    private void toActivity(Class<? extends Activity> c) {
    	if (!fromOtherApp) {
    		Intent intent = new Intent();
    		intent.setClass(this, c);
    		startActivity(intent);
    	}
    	finish();
    }
    
    @Override 
    public void onConfigurationChanged(Configuration newConfig) { 
       super.onConfigurationChanged(newConfig); 
       Log.d("onConfigurationChanged", "no change");
    } 

}
