/*
 * Turns raw 16-bit little-endian PCM into compressed packets on a worker thread. addRawDataList
 * copies each chunk into a queue and wakes the worker if it is idle. The worker appends queued
 * chunks to a carry buffer and cuts it into 512-byte frames. Each frame becomes 256 float samples,
 * is encoded into a 64-byte packet and goes to the Consumer stamped with the current time. Bytes
 * left after the last whole frame stay at the start of the buffer for the next chunk, and
 * setRunning(true) must precede starting the thread.
 */
package tw.com.weltavo.kokome.android.asao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.renraren.codecs.asao.CodecImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import android.os.Process;

import tw.com.weltavo.kokome.android.media.Consumer;

public class AsaoEncoder implements Runnable  {

	private static final int NELLYMOSER_ENCODED_PACKET_SIZE = 64;
	private static final int NELLYMOSER_DECODED_PACKET_SIZE = 256;
	private Logger log = LoggerFactory.getLogger(AsaoEncoder.class);
	
	private volatile boolean isRunning;

	private volatile boolean idle = true;
	private volatile int leftSize = 0;
	private final Object mutex = new Object();
	/**
	 * Carry buffer holding the leftover tail plus the newest chunk, so a leftover and a chunk
	 * together must fit in 5000 bytes.
	 */
	private byte[] rawdata = new byte[5000];
	private List<byte[]> rawdataList = null;
	private Consumer consumer;

    
	public AsaoEncoder(Consumer consumer){
		this.consumer = consumer;

		rawdataList = Collections.synchronizedList(new ArrayList<byte[]>());
	}


	/**
	 * Encoder state returned by each encode call and fed into the next, so consecutive frames
	 * encode as one stream.
	 */
	private float[] encoderMap;
	private byte[] processedData;
	byte[] tempBuffer;
	private int frameSize;
	
	
	public void run() {
		Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
		encoderMap = new float[NELLYMOSER_ENCODED_PACKET_SIZE];
		frameSize = NELLYMOSER_DECODED_PACKET_SIZE * 2;
		processedData = new byte[frameSize];
		// A single 64-byte output packet is reused for every frame, so the consumer must use its
		// contents before the next frame overwrites them.
		tempBuffer = new byte[NELLYMOSER_ENCODED_PACKET_SIZE];
		while(isRunning()) {
			synchronized (mutex) {
				while (isIdle() && rawdataList.isEmpty() && isRunning()) {
					try {
						mutex.wait();
					} catch(InterruptedException e) {
						e.printStackTrace();
						return;
					}
				}
			}
			
			synchronized (mutex) {
				while((rawdataList.size() > 0))
				{
					byte[] tmpdata = rawdataList.remove(0);
					
					// For example, with 176 bytes left over and a 1200-byte chunk, leftSize
					// becomes 1376; the loop encodes 1376/512 = 2 frames, leaves 352 bytes and
					// moves them to the front.
					System.arraycopy(tmpdata, 0, rawdata, leftSize, tmpdata.length);
					leftSize += tmpdata.length;
					int i = 0;
					while (i<leftSize/frameSize) {
						System.arraycopy(rawdata, frameSize*i, processedData, 0, frameSize);

						encoderMap = CodecImpl.encode(encoderMap, toFloats(processedData), tempBuffer);
						consumer.putEncodedData(System.currentTimeMillis(), tempBuffer,tempBuffer.length);
						i++;
					}
					leftSize -= frameSize*i;
					if (leftSize>0)
						System.arraycopy(rawdata, frameSize*i, rawdata, 0, leftSize);
					else if (leftSize<=0)
						leftSize = 0;
				}
			}
			
			// Set after the list is drained, so the next addRawDataList call wakes the worker
			// again. A chunk added before this line is found by the wait loop's list check.
			setIdle(true);
		}
	}
	


    private float[] toFloats(final byte[] bytes) {
        float floats[] = new float[bytes.length >> 1];
        final int n = floats.length;
        for (int i = 0; i < n; i++) {
            // little-endian 16-bit samples; the low byte is unsigned
            floats[i] = bytes[(i * 2) + 0] & 0xff;
            // The high byte keeps its sign, so bytes 0x34, 0x12 give 4660 and bytes 0x00, 0xFF
            // give -256.
            floats[i] += bytes[(i * 2) + 1] << 8;
        }
        return floats;
    }


	private void notifyEncoder(){
		// Idle is checked outside the lock and the list inside it, so a wake-up only happens when
		// there is queued data.
		if (isIdle()) {
			synchronized (mutex) {
				if (rawdataList.size()>0){
					setIdle(false);
					mutex.notify();
				}
			}
		}
	}

	public void addRawDataList(byte[] data, int size) {
		// Chunks arriving while more than ten are queued are dropped.
		if (rawdataList.size()>10){
			log.debug("addRawDataList too many rawdatas in AsaoEncoder");
			return;
		}
		// Copied so the caller may reuse its buffer once this returns.
		byte[] tmpdata = new byte[size];
		System.arraycopy(data, 0, tmpdata, 0, size);
		rawdataList.add(tmpdata);
		notifyEncoder();
	}

	public boolean isIdle() {
		return idle;
	}


	public void setIdle(boolean idle) {
		this.idle = idle;
	}

	public void setRunning(boolean isRunning){
		synchronized (mutex) {
			this.isRunning = isRunning;
			mutex.notify();
		}
	}
	
	public boolean isRunning(){
		synchronized (mutex) {
			return isRunning;
		}
	}

	

	
}
