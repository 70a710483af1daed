/*
 * Drives one call over a single socket. call() stores the uuid and starts run() on a new thread,
 * which connects, handshakes, starts the decoder's thread and sends connect. The read loop then
 * reassembles chunks into messages, and handleCommand answers each _result with the next step,
 * transaction 1, then 2, then 3. writeTag and dtmf may be called from other threads, so every
 * write goes through writeLock. stop() shares the object's monitor with the assignments of socket
 * and decoder, so a concurrent stop sees whichever already exists.
 */
package tw.com.weltavo.kokome.android.media;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tw.com.weltavo.kokome.android.asao.AsaoDecoder;
import tw.com.weltavo.kokome.android.data.helper.UserState;

/**
 * The RTMP client of one call, the part of RTMP a call needs: the plain handshake, chunked
 * messages, AMF0 commands and audio messages. It connects to the app, creates a stream to publish
 * the microphone's audio and one to play the far side's, calls the contact, and reports ringing,
 * answer, the far side's hang-up and errors to the ClientManager. Received audio goes through an
 * AsaoDecoder to the consumer. The connection closes on stop, or once the consumer stops running.
 */
public class NetClient implements Runnable {
	private Logger log = LoggerFactory.getLogger(NetClient.class);
	private static final int HANDSHAKE_SIZE = 1536;
	private static final int CHUNK_SIZE = 128;
	private static final int TYPE_SET_CHUNK_SIZE = 1;
	private static final int TYPE_AUDIO = 8;
	private static final int TYPE_COMMAND = 20;
	/**
	 * Outgoing chunk stream ids; each is below 64, which writeMessage needs because it writes csid
	 * as a single basic-header byte.
	 */
	private static final int COMMAND_CHANNEL = 3;
	private static final int AUDIO_CHANNEL = 4;
	/**
	 * FLV audio tag header: Nellymoser 8 kHz (5), 16-bit, mono.
	 */
	private static final int NELLYMOSER_8K_MONO = 0x52;
	/**
	 * Milliseconds an idle read waits before the loop rechecks consumer.isRunning().
	 */
	private static final int POLL_MILLIS = 200;

	private final ClientManager clientManager;
	private String host;
	private int port;
	private String app;
	private int channel;
	private int sampleRate;
	private Consumer consumer;
	private String uuid;

	private Socket socket;
	private DataInputStream in;
	private BufferedOutputStream out;
	private final Object writeLock = new Object();
	private AsaoDecoder decoder;
	/**
	 * Zero until the reply to transaction 2 names the publish stream; writeTag drops audio until
	 * then.
	 */
	private int publishStreamId;
	/**
	 * Audio timestamps are sent as milliseconds since this moment.
	 */
	private long startTime;
	/**
	 * 128 until the server sends a set-chunk-size message.
	 */
	private int inChunkSize;
	/**
	 * Per incoming chunk stream id, because later chunk headers omit the length, type and
	 * timestamp fields that earlier ones gave.
	 */
	private Map<Integer, ChunkStream> inStreams;

	public NetClient(ClientManager clientManager) {
		this.clientManager = clientManager;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setApp(String app) {
		this.app = app;
	}

	public void setChannel(int channel) {
		this.channel = channel;
	}

	public void setSampleRate(int sampleRate) {
		this.sampleRate = sampleRate;
	}

	public void setConsumer(Consumer consumer) {
		this.consumer = consumer;
	}

	/**
	 * Connects and calls uuid on a thread of its own.
	 */
	public void call(String uuid) {
		this.uuid = uuid;
		new Thread(this).start();
	}

	public void run() {
		// Reset on each run, so the client starts from RTMP's default chunk size and an empty
		// stream table.
		inChunkSize = CHUNK_SIZE;
		inStreams = new HashMap<Integer, ChunkStream>();
		publishStreamId = 0;
		startTime = System.currentTimeMillis();
		Socket s = new Socket();
		// Published under the monitor so a concurrent stop() can close the socket even while
		// connect is still waiting.
		synchronized (this) {
			socket = s;
		}
		try {
			log.debug("connect rtmp://" + host + ":" + port + "/" + app + " channel=" + channel + ", sampleRate=" + sampleRate);
			// Gives up after 5000 ms with an IOException, which run() reports as a failed call.
			s.connect(new InetSocketAddress(host, port), 5000);
			in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			out = new BufferedOutputStream(s.getOutputStream());
			handshake();
			synchronized (this) {
				// Created under the monitor because stop() reads decoder from another thread.
				decoder = new AsaoDecoder(consumer);
				decoder.setRunning(true);
			}
			new Thread(decoder).start();
			Map<String, Object> connect = new LinkedHashMap<String, Object>();
			connect.put("app", app);
			connect.put("tcUrl", "rtmp://" + host + ":" + port + "/" + app);
			// Transaction 1 is what makes handleCommand answer the reply with the first
			// createStream; the LinkedHashMap keeps app before tcUrl in the AMF0 object.
			sendCommand(0, "connect", 1, connect);
			while (consumer.isRunning()) {
				// Only the wait for a new chunk times out, so that a hang-up is seen in time.
				s.setSoTimeout(POLL_MILLIS);
				int first;
				try {
					first = in.read();
				} catch (SocketTimeoutException e) {
					continue;
				}
				// read() returns -1 at end of stream, which ends the call as an error.
				if (first < 0) {
					throw new EOFException("The server closed the connection");
				}
				// Once a chunk has begun, the rest is read without a timeout; a timeout partway
				// would lose bytes already taken from the stream.
				s.setSoTimeout(0);
				readChunk(first);
			}
		} catch (IOException e) {
			// Errors raised after the consumer stopped running are not reported.
			if (consumer.isRunning()) {
				log.error("call failed", e);
				clientManager.showAlert(e.getMessage());
				clientManager.OnPlayStatus(0);
			}
		} finally {
			stop();
		}
	}

	/**
	 * C0 is version 3; C1 is 1536 bytes, the first eight zero and the rest random. S0 is read, S1
	 * is kept, S2 is skipped, and S1 goes back unchanged as C2.
	 */
	private void handshake() throws IOException {
		byte[] c1 = new byte[HANDSHAKE_SIZE];
		new Random().nextBytes(c1);
		Arrays.fill(c1, 0, 8, (byte) 0);
		out.write(3);
		out.write(c1);
		out.flush();
		in.readUnsignedByte();
		byte[] s1 = new byte[HANDSHAKE_SIZE];
		in.readFully(s1);
		in.readFully(new byte[HANDSHAKE_SIZE]);
		out.write(s1);
		out.flush();
	}

	private void readChunk(int first) throws IOException {
		// The top two bits give the header format 0 to 3, the low six the chunk stream id. For
		// example, 0x43 is format 1 on stream 3, and 0x00 followed by 10 gives stream 74.
		int fmt = first >> 6;
		int csid = first & 0x3f;
		if (csid == 0) {
			csid = 64 + in.readUnsignedByte();
		} else if (csid == 1) {
			// Two-byte form, low byte first: bytes 5 and 1 give 64 + 5 + 256 = 325.
			csid = 64 + in.readUnsignedByte() + 256 * in.readUnsignedByte();
		}
		ChunkStream cs = inStreams.get(csid);
		if (cs == null) {
			cs = new ChunkStream();
			inStreams.put(csid, cs);
		}
		// Format 0 carries an absolute timestamp, length, type and stream id; format 1 a delta,
		// length and type; format 2 only a delta; format 3 nothing.
		if (fmt < 3) {
			int ts = readInt24();
			if (fmt < 2) {
				cs.length = readInt24();
				cs.type = in.readUnsignedByte();
				if (fmt == 0) {
					in.readInt(); // the message stream id
				}
			}
			if (ts == 0xffffff) {
				ts = in.readInt();
			}
			cs.delta = ts;
			// A format 0 chunk with 1000 followed by a format 2 chunk with 20 gives timestamps
			// 1000 and 1020.
			cs.timestamp = fmt == 0 ? ts : cs.timestamp + ts;
		} else if (cs.body.size() == 0) {
			cs.timestamp += cs.delta;
		}
		// Reads at most one chunk of what the message still lacks: a 300-byte message at chunk
		// size 128 arrives as 128, 128 and 44 bytes.
		byte[] part = new byte[Math.min(inChunkSize, cs.length - cs.body.size())];
		in.readFully(part);
		cs.body.write(part);
		// Only a complete message is handled, and the buffer is reset so the next message on this
		// stream starts empty.
		if (cs.body.size() == cs.length) {
			byte[] body = cs.body.toByteArray();
			cs.body.reset();
			handleMessage(cs.type, cs.timestamp, body);
		}
	}

	private int readInt24() throws IOException {
		return (in.readUnsignedByte() << 16) | (in.readUnsignedByte() << 8) | in.readUnsignedByte();
	}

	private void handleMessage(int type, long ts, byte[] body) throws IOException {
		if (type == TYPE_SET_CHUNK_SIZE) {
			// The top bit is masked off, leaving a 31-bit chunk size.
			inChunkSize = new DataInputStream(new ByteArrayInputStream(body)).readInt() & 0x7fffffff;
		} else if (type == TYPE_AUDIO) {
			// The first byte is the FLV audio header, so only the bytes after it go to the
			// decoder; a one-byte message carries no audio.
			if (body.length > 1) {
				decoder.putData(ts, Arrays.copyOfRange(body, 1, body.length), body.length - 1);
			}
		} else if (type == TYPE_COMMAND) {
			DataInputStream d = new DataInputStream(new ByteArrayInputStream(body));
			List<Object> values = new ArrayList<Object>();
			// A command body is a run of AMF0 values read until the body is used up: name,
			// transaction id, command object, then arguments.
			while (d.available() > 0) {
				values.add(readAmf(d));
			}
			handleCommand(values);
		}
	}

	private void handleCommand(List<Object> v) throws IOException {
		String name = (String) v.get(0);
		log.debug("command " + v);
		if (name.equals("_result")) {
			// Transaction ids this class sends are 1 for connect and 2 and 3 for the two
			// createStream calls; a createStream reply gives the stream id as its fourth value.
			int transaction = ((Double) v.get(1)).intValue();
			if (transaction == 1) {
				sendCommand(0, "createStream", 2, null);
			} else if (transaction == 2) {
				publishStreamId = ((Double) v.get(3)).intValue();
				sendCommand(0, "createStream", 3, null);
			} else if (transaction == 3) {
				int playStreamId = ((Double) v.get(3)).intValue();
				// With both streams known, the client publishes its audio live under uuid, plays
				// the stream of the same name and asks the app to call uuid.
				sendCommand(publishStreamId, "publish", 0, null, uuid, "live");
				sendCommand(playStreamId, "play", 0, null, uuid);
				sendCommand(0, "call", 0, null, uuid);
			}
		} else if (name.equals("_error")) {
			// The alert shows the description from the info object when it is a map holding one,
			// and otherwise the command name.
			Object info = v.size() > 3 ? v.get(3) : null;
			Object description = info instanceof Map ? ((Map<?, ?>) info).get("description") : null;
			clientManager.showAlert(description != null ? description.toString() : name);
			clientManager.OnPlayStatus(0);
		} else if (name.equals("ringing")) {
			clientManager.changeUserstate(UserState.Ringing);
		} else if (name.equals("answered")) {
			clientManager.changeUserstate(UserState.Speaking);
		} else if (name.equals("hangup")) {
			clientManager.OnPlayStatus(0);
		}
	}

	/**
	 * Reads one AMF0 value: number, boolean, string, object, ECMA array (its four-byte count
	 * skipped), null or undefined. An object ends at an empty key followed by an end-marker byte,
	 * which is read and dropped. Any other marker throws IOException, which ends the call in
	 * run().
	 */
	private static Object readAmf(DataInputStream d) throws IOException {
		int type = d.readUnsignedByte();
		switch (type) {
		case 0:
			return d.readDouble();
		case 1:
			return d.readBoolean();
		case 2:
			return d.readUTF();
		case 3:
		case 8:
			if (type == 8) {
				d.readInt();
			}
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			for (String key = d.readUTF(); key.length() > 0; key = d.readUTF()) {
				map.put(key, readAmf(d));
			}
			d.readUnsignedByte();
			return map;
		case 5:
		case 6:
			return null;
		default:
			throw new IOException("Unsupported AMF0 type " + type);
		}
	}

	/**
	 * Writes null, any Number as a double, a String, or a Map as an object; any other value is
	 * cast to Map. writeUTF throws for text over 65535 encoded bytes.
	 */
	private static void writeAmf(DataOutputStream d, Object value) throws IOException {
		if (value == null) {
			d.writeByte(5);
		} else if (value instanceof Number) {
			d.writeByte(0);
			d.writeDouble(((Number) value).doubleValue());
		} else if (value instanceof String) {
			d.writeByte(2);
			d.writeUTF((String) value);
		} else {
			d.writeByte(3);
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				d.writeUTF(e.getKey().toString());
				writeAmf(d, e.getValue());
			}
			// An empty key followed by the end marker 9 closes the object.
			d.writeShort(0);
			d.writeByte(9);
		}
	}

	private void sendCommand(int streamId, Object... values) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(body);
		for (Object value : values) {
			writeAmf(d, value);
		}
		// Commands always go out with timestamp 0.
		writeMessage(COMMAND_CHANNEL, TYPE_COMMAND, streamId, 0, body.toByteArray());
	}

	/**
	 * One message: a full header on its first chunk, one-byte headers on the rest.
	 */
	private void writeMessage(int csid, int type, int streamId, long timestamp, byte[] body) throws IOException {
		synchronized (writeLock) {
			// Until run() has opened the socket, writes are dropped.
			if (out == null) {
				return;
			}
			// Capped at 0xffffff, the largest value the three-byte field holds without an extended
			// timestamp.
			int ts = (int) Math.min(timestamp, 0xffffff);
			out.write(csid);
			// Timestamp and length are three bytes big-endian (300 gives 00 01 2C), then the type,
			// then the stream id little-endian.
			out.write(new byte[] { (byte) (ts >> 16), (byte) (ts >> 8), (byte) ts,
					(byte) (body.length >> 16), (byte) (body.length >> 8), (byte) body.length, (byte) type,
					(byte) streamId, (byte) (streamId >> 8), (byte) (streamId >> 16), (byte) (streamId >> 24) });
			// A 300-byte body goes out as 128 bytes, a 0xc0|csid byte, 128 bytes, another such
			// byte, and 44 bytes.
			for (int offset = 0; offset < body.length; offset += CHUNK_SIZE) {
				if (offset > 0) {
					out.write(0xc0 | csid);
				}
				out.write(body, offset, Math.min(CHUNK_SIZE, body.length - offset));
			}
			out.flush();
		}
	}

	/**
	 * Sends one encoded frame as an audio message on the published stream.
	 */
	public void writeTag(byte[] data, int size, long ts) {
		if (publishStreamId == 0) {
			return;
		}
		// A 64-byte frame becomes a 65-byte body behind the audio header byte.
		byte[] body = new byte[size + 1];
		body[0] = (byte) NELLYMOSER_8K_MONO;
		System.arraycopy(data, 0, body, 1, size);
		try {
			// ts is taken relative to startTime, so it must be on the System.currentTimeMillis()
			// clock.
			writeMessage(AUDIO_CHANNEL, TYPE_AUDIO, publishStreamId, ts - startTime, body);
		} catch (IOException e) {
			log.debug("writeTag failed: " + e.getMessage());
		}
	}

	public void dtmf(String digits) {
		try {
			// Sent with transaction 0, a null command object and the digits as the only argument.
			sendCommand(0, "dtmf", 0, null, digits);
		} catch (IOException e) {
			log.error("dtmf failed", e);
		}
	}

	/**
	 * Closes the connection and the decoder.
	 */
	public synchronized void stop() {
		// Closing the socket makes a blocked read in run() throw. stop() runs from run()'s finally
		// as well, so it may run more than once.
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				log.debug("close failed: " + e.getMessage());
			}
		}
		if (decoder != null) {
			decoder.setRunning(false);
		}
	}

	public synchronized void clearDecoderMap() {
		if (decoder != null) {
			decoder.clearDecoderMap();
		}
	}

	/**
	 * Per incoming chunk stream state: the message being assembled and the header values that
	 * later chunks reuse.
	 */
	private static class ChunkStream {
		int timestamp;
		int delta;
		int length;
		int type;
		ByteArrayOutputStream body = new ByteArrayOutputStream();
	}
}
