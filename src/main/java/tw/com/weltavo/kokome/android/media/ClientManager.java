/*
 * Runs one audio call session, joining a NetClient, a microphone recorder and speaker output
 * through two synchronized queues. runClient configures the NetClient from the setHostPort values
 * and calls the uuid. When the state changes to Speaking, changeUserstate starts a PlayThread,
 * which drains decoded PCM into an 8 kHz mono AudioTrack, and a WriteThread, which starts the
 * recorder and sends encoded frames out. Frames arrive through the Consumer methods putEncodedData
 * and putDecodedData. Both threads wait on mutex until running is true, loop while it stays true,
 * then tear down and report Hangup. setNeedExit(true) wakes and ends them.
 */
package tw.com.weltavo.kokome.android.media;

import android.media.AudioFormat;
import android.media.AudioTrack;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tw.com.weltavo.kokome.android.activity.KokomeUIInterface;
import tw.com.weltavo.kokome.android.data.helper.UserState;
import tw.com.weltavo.kokome.android.tools.Compatibility;

public class ClientManager implements Consumer, PlayStatusListener {
	private Logger log = LoggerFactory.getLogger(ClientManager.class);
	private List<EncodedData> encodeList;
	private List<DecodedData> decodeList;
	private EncodedData eData;
	private DecodedData dData;
	private volatile boolean isNeedExit;
	private volatile boolean isRunning;
	private AudioTrack audioTrack;
	/**
	 * Guards both flags and is the monitor the worker threads wait on; setRunning(true) and
	 * setNeedExit(true) wake them.
	 */
	private final Object mutex = new Object();
	private String host;
	private int port;
	private String app = "kokome";
	private String uuid;

	private NetClient netClient = new NetClient(this);
	private PcmRecorder recorder = null;
	private KokomeUIInterface kokomeUIInterface = null;

	public ClientManager(KokomeUIInterface kokomeUIInterface) {
		this.kokomeUIInterface = kokomeUIInterface;
		// Synchronized because producers and the worker threads touch the queues from different
		// threads.
		encodeList = Collections.synchronizedList(new LinkedList<EncodedData>());
		decodeList = Collections.synchronizedList(new LinkedList<DecodedData>());
	}

	public void runClient() {
		log.debug("runClient");
		netClientInit();
		this.call();
	}

	class PlayThread extends Thread {

		@Override
		public void run() {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
			while (!isNeedExit()) {
				synchronized (mutex) {
					// Looped so a wakeup only proceeds once running is actually true, or exit is asked.
					while (!isRunning && !isNeedExit) {
						try {
							mutex.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					// Running can only be false here when exit was requested, so leave the outer
					// loop.
					if (!isRunning)
						break;
				}
				// audio playback run
				ClientManager.this.startAudioTrack();
				while (isRunning()) {
					// Polls every 20 ms because the put methods never signal the waiting thread.
					if (decodeList.size() > 0) {
						ClientManager.this.playTag();
					} else {
						try {
							Thread.sleep(20);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				// Both worker teardowns stop the NetClient and report Hangup, so one session end
				// sends Hangup twice.
				ClientManager.this.stopAudioTrack();
			}
			log.debug("PlayThread is going to be stopped");
		}
	}

	class WriteThread extends Thread {

		@Override
		public void run() {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
			while (!isNeedExit()) {
				synchronized (mutex) {
					while (!isRunning && !isNeedExit) {
						try {
							mutex.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					if (!isRunning)
						break;
				}
				// audio record run
				ClientManager.this.startPcmRecorder();
				while (isRunning()) {
					if (encodeList.size() > 0) {
						ClientManager.this.writeTag();
					} else {
						try {
							Thread.sleep(20);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				ClientManager.this.stopRecorder();
			}
			log.debug("WriteThread is going to be stopped");
		}
	}

	private void writeTag() {
		// Takes the oldest frame first.
		eData = encodeList.remove(0);
		netClient.writeTag(eData.processed, eData.size, eData.ts);
	}

	private void playTag() {
		// Writes frames oldest first until the queue is empty or running turns false.
		while (decodeList.size() > 0 && isRunning) {
			dData = decodeList.remove(0);
			audioTrack.write(dData.processed, 0, dData.size);
		}
		audioTrack.flush();
	}

	private void call() {
		netClient.call(uuid);
	}
	public void dtmf(String digits) {
		// Ignored unless a session is running.
		if (isRunning)
			netClient.dtmf(digits);
	}

	private void startPcmRecorder() {
		// A new recorder per session, run on its own thread; setMuteflag only reaches the latest
		// one.
		recorder = new PcmRecorder(this);
		recorder.setRunning(true);
		Thread th = new Thread(recorder);
		th.start();
	}

	private void startAudioTrack() {
		int inCallStream = Compatibility.getInCallStream();
		// Buffer is twice the platform minimum; e.g. a 640-byte minimum gives a 1280-byte buffer.
		int minBuf = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
		audioTrack = new AudioTrack(inCallStream, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT,
				minBuf * 2, AudioTrack.MODE_STREAM);
		audioTrack.flush();
		audioTrack.play();
	}

	private void netClientInit() {
		netClient.setHost(host);
		netClient.setPort(port);
		netClient.setApp(app);
		// Mono at 8000 Hz matches the AudioTrack format used for playback.
		netClient.setChannel(1);
		netClient.setSampleRate(8000);
		netClient.setConsumer(this);
	}

	private void stopRecorder() {
		netClient.stop();
		if (recorder != null)
			recorder.stop();
		this.changeUserstate(UserState.Hangup);
	}

	private void stopAudioTrack() {
		netClient.stop();
		if (audioTrack != null) {
			audioTrack.stop();
			audioTrack.release();
		}
		this.changeUserstate(UserState.Hangup);
	}

	public void setMuteflag(boolean muteflag) {
		if (recorder != null) {
			recorder.setMuteflag(muteflag);
		}
	}

	class EncodedData {
		private long ts;
		/**
		 * Fixed at 256 bytes, so a size above 256 makes the arraycopy throw
		 * IndexOutOfBoundsException.
		 */
		private byte[] processed = new byte[256];
		private int size;

		public EncodedData(long ts, byte[] buf, int size) {
			this.ts = ts;
			this.size = size;
			System.arraycopy(buf, 0, processed, 0, size);

		}
	}

	class DecodedData {
		private byte[] processed;
		private int size;

		public DecodedData(byte[] buf, int size) {
			this.size = size;
			// Exactly size bytes are copied, so the caller may reuse buf afterwards.
			processed = new byte[size];
			System.arraycopy(buf, 0, processed, 0, size);
		}
	}

	public boolean isNeedExit() {
		synchronized (mutex) {
			return isNeedExit;
		}
	}

	public void setNeedExit(boolean isNeedExit) {
		synchronized (mutex) {
			this.isNeedExit = isNeedExit;
			// Only true wakes waiters; setting false just clears the flag.
			if (this.isNeedExit)
				mutex.notifyAll();
		}
	}

	@Override
	public void setRunning(boolean isRunning) {
		synchronized (mutex) {
			this.isRunning = isRunning;
			if (this.isRunning)
				mutex.notifyAll();
		}

	}

	@Override
	public boolean isRunning() {
		synchronized (mutex) {
			return this.isRunning;
		}
	}

	public void showAlert(String msg) {
		if (kokomeUIInterface != null) {
			kokomeUIInterface.showAlert("Error", msg);
		}
	}

	public void changeUserstate(UserState flag) {
		if (kokomeUIInterface != null) {
			kokomeUIInterface.changeUserstate(flag);
		}
		// Every Speaking change starts a new pair of worker threads.
		if (flag == UserState.Speaking) {
			new PlayThread().start();
			new WriteThread().start();
		}
	}

	@Override
	public UserState getUserstate() {
		// Null when no UI is attached.
		return kokomeUIInterface != null ? kokomeUIInterface.getUserstate() : null;
	}

	@Override
	public void putDecodedData(byte[] buf, int size) {
		DecodedData data = new DecodedData(buf, size);
		decodeList.add(data);
	}

	@Override
	public void putEncodedData(long ts, byte[] buf, int size) {
		EncodedData data = new EncodedData(ts, buf, size);
		encodeList.add(data);
	}

	@Override
	public void OnPlayStatus(int status) {
		// Status 0 ends the running session, which makes both threads tear down; other values are
		// ignored.
		if (status == 0) {
			this.setRunning(false);
			log.error("play stoped");
		}
	}

	/**
	 * Must be called before runClient, which copies host and port into the NetClient and calls
	 * uuid.
	 */
	public void setHostPort(String host, int port, String uuid) {
		this.host = host;
		this.port = port;
		this.uuid = uuid;
	}
	public void clearDecoderMap() {
		if (netClient != null)
			netClient.clearDecoderMap();
	}
	
}
