package tw.com.weltavo.kokome.android.media;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tw.com.weltavo.kokome.android.asao.AsaoEncoder;

/**
 * Records 8 kHz mono 16-bit PCM from the microphone while running and feeds it to an AsaoEncoder
 * whose encoded frames go to the consumer. While muted, silence is sent in its place.
 */
public class PcmRecorder implements Runnable {
	private Logger log = LoggerFactory.getLogger(PcmRecorder.class);
	private static final int SAMPLE_RATE = 8000;
	/**
	 * One read: four 256-sample frames, well within what AsaoEncoder can hold with its remainder.
	 */
	private static final int READ_SIZE = 2048;
	private final Consumer consumer;
	private volatile boolean isRunning;
	private volatile boolean muteflag;

	public PcmRecorder(Consumer consumer) {
		this.consumer = consumer;
	}

	public void run() {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		AsaoEncoder encoder = new AsaoEncoder(consumer);
		encoder.setRunning(true);
		new Thread(encoder).start();
		int bufferSize = Math.max(READ_SIZE, AudioRecord.getMinBufferSize(SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
		AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
		byte[] buffer = new byte[READ_SIZE];
		try {
			record.startRecording();
			while (isRunning) {
				int size = record.read(buffer, 0, READ_SIZE);
				if (size > 0) {
					if (muteflag) {
						Arrays.fill(buffer, 0, size, (byte) 0);
					}
					encoder.addRawDataList(buffer, size);
				}
			}
			record.stop();
		} catch (IllegalStateException e) {
			log.error("recording failed", e);
		} finally {
			record.release();
			encoder.setRunning(false);
		}
	}

	public void setRunning(boolean isRunning) {
		this.isRunning = isRunning;
	}

	public void stop() {
		isRunning = false;
	}

	public void setMuteflag(boolean muteflag) {
		this.muteflag = muteflag;
	}
}
