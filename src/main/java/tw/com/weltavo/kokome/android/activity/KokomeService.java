/*
 * Handles call control as a started service with no binding: each start intent carries a command
 * (call, hangup, dtmf or mode) and an optional action. handleStart reinitialises the shared media
 * player, checks for internet, and then dispatches. A call resolves server records from the action
 * URI and, if that server is online, restarts the ClientManager against its host. Every state
 * change passes through changeUserstate, which sets a status string, starts or stops the ringtone,
 * and broadcasts the status. One MediaPlayer plays both the ringtone and the key tones, so each
 * replaces the other.
 */
package tw.com.weltavo.kokome.android.activity;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tw.com.weltavo.kokome.android.business.BusinessGetter;
import tw.com.weltavo.kokome.android.business.KokomeBusiness;
import tw.com.weltavo.kokome.android.data.helper.UserState;
import tw.com.weltavo.kokome.android.data.orm.Servervo;
import tw.com.weltavo.kokome.android.data.orm.Sipuservo;
import tw.com.weltavo.kokome.android.media.ClientManager;
import tw.com.weltavo.kokome.android.tools.Compatibility;
import tw.com.weltavo.kokome.android.tools.ConnectionFactory;
import tw.com.weltavo.kokome.android.tools.DBHelper;
import tw.com.weltavo.kokome.android.tools.NetworkTools;

/**
 * These four action strings are both the broadcast actions KokomeReceiver matches and the
 * "command" values compared in handleStart.
 */
public class KokomeService extends Service implements KokomeUIInterface {
	public static final String MSG_call = "tw.com.weltavo.kokome.call";
	public static final String MSG_hangup = "tw.com.weltavo.kokome.hangup";
	public static final String MSG_dtmf = "tw.com.weltavo.kokome.dtmf";
	public static final String MSG_mode = "tw.com.weltavo.kokome.mode";
	/**
	 * The field is static, so the player outlives any single service instance. init releases any
	 * existing player before creating a new one.
	 */
	public static MediaPlayer mMediaPlayer = null; 
	private Logger log = LoggerFactory.getLogger(KokomeService.class);
	ClientManager clientManager = null;
    protected ConnectionFactory cf;
    private Sipuservo sipuservo;
    private Servervo servervo;
    /**
     * This holds the last state set by changeUserstate; it starts at INIT, which has no status
     * text of its own.
     */
    private UserState userstate = UserState.INIT;  
    private String userstatus = null;
    private String userkeyString = "";
	/**
	 * The service keeps these flags in step with mode commands.
	 */
	private boolean isSpeakerphoneOn = false;
	/**
	 * This stays at -1 until the first speakerphone toggle saves the stream volume, and it is
	 * never reset afterwards.
	 */
	private int currVolume = -1;
	private boolean isMicrophoneMute = false;
	/**
	 * The stream type is read once at construction and used for every volume read and write in
	 * setSpeakerphone.
	 */
	@SuppressWarnings("deprecation")
	int inCallStream = Compatibility.getInCallStream();
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

    @Deprecated
    @Override
    public void onStart(Intent intent, int startId) {
        handleStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleStart(intent, startId);
        // START_NOT_STICKY means the system will not recreate the service with a null intent after
        // killing it. This matters because handleStart reads extras from the intent.
        return START_NOT_STICKY;
    }

    /**
     * Runs for every start. init comes first, so each command, even dtmf or mode, releases and
     * recreates the media player, and this stops any ringtone still playing.
     */
    void handleStart(Intent intent, int startId) {
    	log.debug("handleStart");
    	init();
		DBHelper dbHelper = new DBHelper(this);
        try {
            // A failure to create the database is only logged, and processing continues.
            dbHelper.createDatabase();
        } catch (Exception e) {
            Log.d("!!", "Unable to create database");
        }
        cf = new ConnectionFactory(this);
        KokomeBusiness kokomeBiz = BusinessGetter.getKokomeBusiness(cf);
        
        log.debug("check network");
		NetworkTools networkTools = new NetworkTools();
		// With no internet connection the whole command is dropped silently, including hangup.
		if (networkTools.checkInternetConnection(this)) {
			String command = intent.getStringExtra("command");
			String action = intent.getStringExtra("action");
			log.debug("command="+command+", action="+action);
			if (command.equals(MSG_call)) {
		        // For a call, the action is a URI: its host becomes the server host, and its
		        // "useruuid" query parameter identifies the user.
		        Uri myURI = Uri.parse(action);
		        if(myURI != null) {
		        	String tHost = myURI.getHost();
		        	String useruuid = myURI.getQueryParameter("useruuid");
		        	log.debug("SipuservoURI {}", "tHost="+tHost+", useruuid="+useruuid);
					try {
						// If either lookup throws, both records are cleared, so the null check
						// below treats a partial result as a failure.
						sipuservo = kokomeBiz.addKokomeSererData(tHost, useruuid);
						log.debug("sipuservo servername="+sipuservo.getServername());
						servervo = kokomeBiz.getServervoByServername(sipuservo.getServername());
					} catch (Exception e) {
						e.printStackTrace();
						sipuservo = null;
						servervo = null;
					}
					
					if (sipuservo == null || servervo == null) {
						log.info("sipuservo, servervo are null");
					} else {
						log.info("sipuuid="+sipuservo.getSipuuid()+", servername="+sipuservo.getServername());
						if (!servervo.isOnline()) {
							log.info("servervo is not online");
						} else {
							// call runs only when both records exist and the server reports
							// online; in every other case the command only logs.
							call();
						}
					}
		        }
			} else if (command.equals(MSG_hangup)) {
				hangup();
			} else if (command.equals(MSG_dtmf)) {
				playKey(action);
			} else if (command.equals(MSG_mode)) {
				// Mute and unmute go to the client; speaker and normal change audio routing. Any
				// other value, or null, does nothing.
				if (action != null) {
					if (action.equals("mute")) {
						isMicrophoneMute = true;
						setMicrophoneMute(isMicrophoneMute);
					} else if (action.equals("unmute")) {
						isMicrophoneMute = false;
						setMicrophoneMute(isMicrophoneMute);
					} else if (action.equals("speaker")) {
						isSpeakerphoneOn = true;
						setSpeakerphone(isSpeakerphoneOn);
					} else if (action.equals("normal")) {
						isSpeakerphoneOn = false;
						setSpeakerphone(isSpeakerphoneOn);
					}
				}
			}
		}
    }
    
	/**
	 * The client manager is created only once per service instance and reused across calls, while
	 * the player is rebuilt on every call to this method.
	 */
	private void init() {
		if (clientManager == null) {
			clientManager = new ClientManager(this);
			clientManager.setNeedExit(false);
		}
		
        if (mMediaPlayer != null) {
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mMediaPlayer = new MediaPlayer();
	}
    
	/**
	 * Restarts the client for the current servervo and sipuservo, which handleStart must have set
	 * first.
	 */
	public void call() 
	{
		if (clientManager == null) {
			log.debug("clientManager is null");
		} else {
			changeUserstate( UserState.Connecting);
			// Any running client is told to stop before it is reconfigured. The one-second sleep
			// runs on the thread that delivered the start, which for a service is the main thread,
			// so it blocks that thread.
			clientManager.setRunning( false );
			clientManager.setNeedExit( true );
			try
			{
				Thread.sleep(1000);
			} 
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			if (servervo == null) {
				log.debug("servervo is null");
			} else {
				log.debug("host="+servervo.getHost()+", uuid="+sipuservo.getSipuuid());
				// The host comes from the server record, the port from its first RTMP port and the
				// id from the user record.
				clientManager.setHostPort( servervo.getHost(), servervo.getRtmpport1(), sipuservo.getSipuuid() );

				clientManager.setNeedExit( false );
				clientManager.setRunning( true);
				// The Handler is created on the calling thread's looper, so 2000 ms after
				// starting, clearDecoderMap runs on that same thread.
				clientManager.runClient();
				(new Handler()).postDelayed(new Runnable( )
				{

					@Override
					public void run() 
					{
						clientManager.clearDecoderMap( );
					}

				},
				2000);
			}
		}
	}

	
	/**
	 * Stops the ringtone and releases the shared player, then sets the state to Hangup whether or
	 * not a client exists. The next start intent creates a new player in init.
	 */
	public void hangup() {
		log.info("hangup");
        if (mMediaPlayer != null) {
        	playOrStopRingtone(false);
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
		if (clientManager == null) {
			log.info("Error: clientManager is null!!!");
			changeUserstate(UserState.Hangup);
		} else {
			// A client that is not running is left as it is, but the state still becomes Hangup.
			if (clientManager.isRunning()) {
				clientManager.setRunning( false );
				clientManager.setNeedExit( true );
			}
			changeUserstate( UserState.Hangup );
		}
	}

	@Override
	public void showAlert(String title, String msg) {
        log.info("showAlert title="+title+", msg="+msg);
	}

	/**
	 * Maps Connecting, Ringing, Speaking and Hangup to a status string and set the ringtone; only
	 * Ringing plays it. Any other state keeps the previous status text and ringtone, yet a
	 * broadcast is still sent.
	 */
	@Override
	public void changeUserstate(UserState us) {
		log.info("changeUserstate="+us);
		userstate = us;
		log.info("doing changeUserstate="+userstate);
		if (userstate == UserState.Connecting) {
			userstatus = getResources( ).getString( R.string.connecting );
			playOrStopRingtone(false);
		} else if (userstate == UserState.Ringing) {
			userstatus = getResources( ).getString( R.string.dialing );
			playOrStopRingtone(true);
		} else if (userstate == UserState.Speaking) {
			userstatus = getResources( ).getString( R.string.speaking );
			playOrStopRingtone(false);
		} else if (userstate == UserState.Hangup) {
			userstatus = getResources( ).getString( R.string.hangup );
			playOrStopRingtone(false);
		}

		// Send status to UI
		String command = "tw.com.weltavo.kokome.status";
		log.info("sendBroadcast status="+userstatus);
		// UI components receive this status through a broadcast with action
		// "tw.com.weltavo.kokome.status" and extra "status", which may be null if no mapped state
		// has been set yet.
		Intent intent = new Intent(command);
		intent.putExtra("status", userstatus);
		sendBroadcast(intent);
	}

	@Override
	public UserState getUserstate() {
		return userstate;
	}

	/**
	 * Playing resets the shared player, loads the ringing resource and starts it looping. Stopping
	 * calls stop only if the player exists and is playing. Any exception is logged and swallowed.
	 */
	private void playOrStopRingtone(boolean playflag) {
		if (playflag) {
            try {
                mMediaPlayer.reset();
                AssetFileDescriptor afd = getResources().openRawResourceFd(R.raw.ringing);
                mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
                mMediaPlayer.prepare();
                mMediaPlayer.start();
                mMediaPlayer.setLooping(true);
            } catch (Exception e) {
            	log.error("Error: ", e);
                e.printStackTrace();
            }
		} else {
			if (mMediaPlayer != null) {
				if (mMediaPlayer.isPlaying()) {
					mMediaPlayer.stop();
				}
			}
		}
	}
	
	/**
	 * Every key is appended to userkeyString and sent to the client, even when the client is not
	 * running. A tone plays only while the client is running and only for 0-9, * and #.
	 */
	private void playKey(String key) {
		log.info("playKey="+key);
		userkeyString += key;									// record key string
		clientManager.dtmf(key);
		if (clientManager.isRunning()) {
			if (key.equals("0")) {
				playKeySound(R.raw.tone0);
			} else if (key.equals("1")) {
				playKeySound(R.raw.tone1);
			} else if (key.equals("2")) {
				playKeySound(R.raw.tone2);
			} else if (key.equals("3")) {
				playKeySound(R.raw.tone3);
			} else if (key.equals("4")) {
				playKeySound(R.raw.tone4);
			} else if (key.equals("5")) {
				playKeySound(R.raw.tone5);
			} else if (key.equals("6")) {
				playKeySound(R.raw.tone6);
			} else if (key.equals("7")) {
				playKeySound(R.raw.tone7);
			} else if (key.equals("8")) {
				playKeySound(R.raw.tone8);
			} else if (key.equals("9")) {
				playKeySound(R.raw.tone9);
			} else if (key.equals("*")) {
				playKeySound(R.raw.star);
			} else if (key.equals("#")) {
				playKeySound(R.raw.hash);
			}
		}
	}
	
	/**
	 * The shared player is reset first, so a key tone cuts off a ringtone that is playing, and
	 * looping is turned off.
	 */
	private void playKeySound(int resourceid) {
		try {
            mMediaPlayer.reset();
            AssetFileDescriptor afd = getResources().openRawResourceFd(resourceid);
            mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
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
	 * The flag is only forwarded to the client manager.
	 */
	private void setMicrophoneMute(boolean micflag) {
		log.info("setMicrophoneMute flag="+micflag);
		clientManager.setMuteflag(micflag);
	}
	
	/**
	 * Chooses audio routing by device brand and API level. The volume saved before the first
	 * change is what later turns restore.
	 */
	private void setSpeakerphone(boolean phoneflag) {
		log.info("setSpeakerphone flag="+phoneflag);
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		if (currVolume < 0) {
			currVolume = audioManager.getStreamVolume(inCallStream);						// remember volume to restore later
			log.info("currVolume="+currVolume);
		}
		int apiLevel = Compatibility.getApiLevel();
		log.debug("apiLevel="+apiLevel);
		  // On Samsung devices at API 8, the mode is set and read back to check it. Because API 8
		  // matches neither the 1.5/1.6 branch nor the Samsung 2.0-2.1 branch, those devices then
		  // also reach the generic branch below.
		  if (Build.BRAND.equalsIgnoreCase("Samsung") && Build.VERSION_CODES.FROYO == apiLevel) {
			  log.debug("Set Samsung specific VoIP mode for 2.2 devices");
			  int mode = 4;
			  audioManager.setMode(mode);
			  if (audioManager.getMode() != mode) {
				  log.error("Error: {}", "Could not set audio mode for Samsung device");
			  }
		  }
		  // On API 3 and 4, routing is done only through the audio mode: normal for the back
		  // speaker and in-call for the earpiece.
		  if (Build.VERSION_CODES.CUPCAKE == apiLevel || Build.VERSION_CODES.DONUT == apiLevel) { // 1.5 & 1.6 devices
			  log.debug("1.5 and 1.6 devices");
			  // 1.5 and 1.6 devices
			  if (phoneflag) {
				  // route audio to back speaker
				  log.debug("route audio to back speaker");
				  audioManager.setMode(AudioManager.MODE_NORMAL);
			  } else {
				  // route audio to earpiece
				  log.debug("route audio to earpiece");
				  audioManager.setMode(AudioManager.MODE_IN_CALL); 
			  }
		  } else {
			  // 2.x devices
			  log.debug("2.x devices");
			  // Samsung at API 5 to 7 combines the in-call mode with the speakerphone flag, in the
			  // reverse order when switching back.
			  if ((Build.BRAND.equalsIgnoreCase("samsung") && ((Build.VERSION_CODES.ECLAIR == apiLevel) || (Build.VERSION_CODES.ECLAIR_0_1 == apiLevel) ||
					  (Build.VERSION_CODES.ECLAIR_MR1 == apiLevel)))) {
				  // 2.0, 2.0.1 and 2.1 Samsung devices
				  log.debug("Samsung 2.0, 2.0.1 and 2.1 devices");
				  if (phoneflag) {
					  // route audio to back speaker
					  log.debug("route audio to back speaker");
					  audioManager.setMode(AudioManager.MODE_IN_CALL);
					  audioManager.setSpeakerphoneOn(true);  
				  } else {
					  // route audio to earpiece
					  log.debug("route audio to earpiece");
					  audioManager.setSpeakerphoneOn(false);  
					  audioManager.setMode(AudioManager.MODE_NORMAL);
				  }
			  } else {
				  // 2.2 and up
				  // Non-Samsung and Samsung 2.2 and up devices
				  log.debug("Non-Samsung and Samsung 2.2 and up devices");
				  // Turning the speaker on sets the in-call stream to 80% of its maximum,
				  // truncated. Example: a maximum of 15 gives (int)(15*0.8) = 12.
				  audioManager.setSpeakerphoneOn(phoneflag);
				  if (phoneflag) {
					  int maxVolume = (int)(audioManager.getStreamMaxVolume(inCallStream)*0.8);
					  audioManager.setStreamVolume(inCallStream, maxVolume, AudioManager.FLAG_PLAY_SOUND);
				  } else {
					  // Turning it off restores the volume saved on the first toggle, not the
					  // volume from just before the latest speaker-on.
					  audioManager.setStreamVolume(inCallStream, currVolume, AudioManager.FLAG_PLAY_SOUND);
				  }
			  }
		  }
	}
	
}
