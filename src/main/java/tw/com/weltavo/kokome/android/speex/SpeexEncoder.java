package tw.com.weltavo.kokome.android.speex;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tw.com.weltavo.kokome.android.media.Consumer;

/**
 * Encoder thread that cuts queued PCM chunks into frames of frameSize samples, encodes each frame
 * and passes it to the consumer with the current time.
 */
public class SpeexEncoder implements Runnable {
	private Logger log = LoggerFactory.getLogger(SpeexEncoder.class);
	private Consumer consumer;
	private volatile boolean isRunning;
	private volatile boolean idle = true;
	private volatile int leftSize = 0;
	private final Object mutex = new Object();
	private Speex speex = new Speex();
	private int frameSize;
	private byte[] processedData = new byte[1024];
	private short[] rawdata = new short[5000];
	private List<short[]> rawdataList = Collections.synchronizedList(new ArrayList<short[]>()); // 將原始資料轉成ShortArray
																		// 放置於此
	private Hashtable<String, short[]> codedBufferHashtable = new Hashtable<String, short[]>();

	/**
	 * Initializes the Speex encoder
	 */
	public SpeexEncoder(Consumer consumer) {
		this.consumer = consumer;
		speex.init();
		// frameSize is fixed after init, and every frame passed to encode holds exactly this many
		// samples.
		frameSize = speex.getFrameSize();
	}

	public void run() {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		while (isRunning()) {

			// Wait till there are some bytes we can encode
			synchronized (mutex) {
				// The loop re-checks after each wakeup. notifyEncoder clears idle only when chunks
				// are queued; a chunk still queued or a stop ends the wait too.
				while (isIdle() && rawdataList.isEmpty() && isRunning()) {
					try {
						mutex.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
						return;
					}
				}
			}

			// Encode the bytes in buffer
			synchronized (mutex) {
				while (rawdataList.size() > 0) {
					short[] tmpdata = rawdataList.remove(0);
					// rawdata holds 5000 samples, so leftSize plus the chunk length must stay
					// within that or arraycopy throws.
					System.arraycopy(tmpdata, 0, rawdata, leftSize,
							tmpdata.length);
					leftSize += tmpdata.length;

					int i = 0;
					short[] temp = getCodeBuffer(frameSize);
					// Example: with frameSize 160 and leftSize 400, two frames are encoded and 80
					// samples are carried over to the next chunk.
					for (i = 0; i < (leftSize / frameSize); i++) {
						System.arraycopy(rawdata, frameSize * i, temp, 0,
								frameSize);

						int getSize = speex.encode(temp, 0, processedData,
								frameSize);

						// Only a positive size reaches the consumer, so a zero result produces no
						// output.
						if (getSize > 0) {

							// turn encode byte into byte stream
							consumer.putEncodedData(System.currentTimeMillis(),
									processedData, getSize);
						}
					}
					leftSize -= frameSize * i;

					// move the remaining samples to the front of the buffer
					if (leftSize > 0) {
						short[] tempbuffer = getCodeBuffer(leftSize);
						System.arraycopy(rawdata, frameSize * i, tempbuffer, 0,
								leftSize);
						System.arraycopy(tempbuffer, 0, rawdata, 0, leftSize);

					} else if (leftSize <= 0) {
						leftSize = 0;
					}
				}
			}
			// Once the list is drained, the thread waits again until notifyEncoder runs.
			setIdle(true);
		}
	}

	/**
	 * The same array is returned for a given length, so its contents are overwritten on the next
	 * call with that length.
	 */
	private short[] getCodeBuffer(int length) {

		// buffers are cached per length
		String lengthString = Integer.toString(length);

		if (!codedBufferHashtable.containsKey(lengthString)) {

			short[] buffer = new short[length];
			codedBufferHashtable.put(lengthString, buffer);
		}
		return codedBufferHashtable.get(lengthString);

	}

	public void notifyEncoder() {
		synchronized (mutex) {
			// 若rawdataList為空，則不用執行
			if (rawdataList.size() > 0) {
				setIdle(false);
				mutex.notify();
			}
		}
	}



	/**
	 * Copies the first size samples so the caller may reuse its array. When more than 1000 chunks
	 * are queued, the chunk is dropped and only logged.
	 */
	public void addRawDataList(short[] data, int size) {
		// limit the number of queued chunks
		if (rawdataList.size() > 1000) {
			Log.i("addRawDataList","too many rawdatas");
		} else {
			short[] tmpdata = new short[size];
			System.arraycopy(data, 0, tmpdata, 0, size);
			rawdataList.add(tmpdata);
		}
	}

	public boolean isIdle() {
		return idle;
	}

	public void setIdle(boolean idle) {
		this.idle = idle;
	}

	/**
	 * Also wakes a thread waiting on mutex, so it sees the change.
	 */
	public void setRunning(boolean isRunning) {
		synchronized (mutex) {
			this.isRunning = isRunning;
			mutex.notify();
		}
	}

	public boolean isRunning() {
		synchronized (mutex) {
			return isRunning;
		}
	}
}
