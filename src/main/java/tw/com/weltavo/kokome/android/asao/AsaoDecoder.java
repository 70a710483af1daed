/*
 * Decodes queued compressed audio packets on a dedicated worker thread and hands each decoded
 * buffer to a Consumer. Producers call putData, which queues the packet and, if the worker is
 * idle, clears idle and notifies it. The worker drains the whole queue under the shared mutex,
 * decodes packet by packet, then marks itself idle again. setRunning(true) must come before the
 * thread starts, since run leaves its loop at once while running is false.
 */
package tw.com.weltavo.kokome.android.asao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.renraren.codecs.asao.Decoder;
import org.renraren.codecs.asao.DecoderMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import android.os.Process;

import tw.com.weltavo.kokome.android.media.Consumer;
import tw.com.weltavo.kokome.android.speex.DecoderI;
import tw.com.weltavo.kokome.android.tools.StringUtil;

public class AsaoDecoder implements Runnable,DecoderI {

	private static Logger log = LoggerFactory.getLogger(AsaoDecoder.class);
	
	private volatile boolean isRunning;

	/**
	 * True while the worker has nothing to do; putData sets it to false before notifying, which is
	 * what lets the wait loop end.
	 */
	private boolean idle = true;
	private final Object mutex = new Object();
	private List<AsaoData> rawdataList = null;
	private Decoder decoder;
	private Consumer consumer;
	private DecoderMap decoderMap;
	
	private static final int NELLYMOSER_DECODED_PACKET_SIZE = 256;
	byte[] tempBuffer;
	int tempBufferRemaining = 0;
	public AsaoDecoder(Consumer consumer){
		this.consumer = consumer;
		decoder = null;
		decoderMap = null;
		
		rawdataList = Collections.synchronizedList(new ArrayList<AsaoData>());
	}
	
	public void run() {
		Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
		decoder = new Decoder();
		decoderMap = null;
		// One 512-byte output buffer is reused for every packet, so the consumer receives the same
		// array each time, overwritten by the next decode.
		tempBuffer = new byte[NELLYMOSER_DECODED_PACKET_SIZE*2];
		while(isRunning()) {
			synchronized (mutex) {
				// setRunning(true) wakes this wait, but the loop keeps waiting until putData
				// clears idle or running turns false.
				while (isIdle() && isRunning()) {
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
					AsaoData asaoData = rawdataList.remove(0);
					// The codec state returned by each call is passed into the next, so packets
					// decode as one continuous stream until clearDecoderMap resets it to null.
					decoderMap = decoder.decode(decoderMap, asaoData.rawdata, 0, tempBuffer, 0, false);
					consumer.putDecodedData(tempBuffer, tempBuffer.length);
				}
				setIdle(true);				
			}
		}
	}	

	
	public void clearDecoderMap(){
		decoderMap = null;
	}

	public void putData(long ts, byte[] data, int size) {
		log.debug("ts="+ts+",size="+size+", putData hex="+StringUtil.byte2hex(data));
		// Once eleven packets are waiting, further ones are dropped until the worker drains the
		// list.
		if (rawdataList.size()>10){
			log.debug("putData too many rawdatas in AsaoDecoder");
			return;
		}
		synchronized (mutex) {
			AsaoData asaoData = new AsaoData(data);
			rawdataList.add(asaoData);
		}
		synchronized (mutex) {
			if (isIdle() && rawdataList.size()>0) {
				setIdle(false);
				mutex.notify();
			}
		}
	}
	
	class AsaoData {
		private byte[] rawdata;
		public AsaoData(byte[] data){
			rawdata = data;
		}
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
