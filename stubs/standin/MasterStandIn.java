package standin;

import de.vellenia.healthlab.heally.FrameBuffer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the recording device ("master") and its satellites, which cannot be had here.
 * It listens on a TCP port, takes one connection at a time, and answers the app's frames
 * (FrameBuffer's format) from the state it keeps: its clock, measuring and recording bits, the
 * online mask, live values computed per channel, and a memory card served from a folder with
 * the subfolders RAWDATA/ and LOGMSG/.
 *
 * Usage: java standin.MasterStandIn PORT CARD_FOLDER [CLOCK_OFFSET_SECONDS]
 */
public class MasterStandIn implements Runnable {

	static final byte ACK = 0x06, NAK = 0x15;
	static final int MEASURING = 4, RECORDING = 2;
	static final int PAGE_SIZE = 512, DESCRIPTOR_BASE_PAGE = 16;

	/** One channel: its descriptor fields and the wave its physical value follows. */
	static class Channel {
		final int kennung, signalKind, offsetCode;
		final float gain, rate;
		final String label;
		final double base, amplitude, period;

		Channel(int kennung, String label, int signalKind, int offsetCode, float gain, float rate,
				double base, double amplitude, double period) {
			this.kennung = kennung;
			this.label = label;
			this.signalKind = signalKind;
			this.offsetCode = offsetCode;
			this.gain = gain;
			this.rate = rate;
			this.base = base;
			this.amplitude = amplitude;
			this.period = period;
		}

		double offset() {
			return offsetCode >= 1 && offsetCode <= 12 ? 1 << (offsetCode - 1) : 0;
		}

		/** The physical value at time t (seconds). */
		double value(double t) {
			return base + amplitude * Math.sin(2 * Math.PI * t / period);
		}

		/** The raw value as the app decodes it: (raw - offset) / gain gives value(t). */
		int raw(double t) {
			return (int) Math.round(value(t) * gain + offset());
		}

		/** The 24-bit word sent for time t; two 12-bit values for 0x70..0xAF. */
		int word(double t) {
			if (kennung >= 0x70 && kennung <= 0xAF) {
				int v1 = raw(t) & 0xFFF, v2 = raw(t + 0.5 / rate) & 0xFFF;
				return ((v1 & 0xFF) << 16) | ((v1 >> 8) << 12) | ((v2 >> 8) << 8) | (v2 & 0xFF);
			}
			return raw(t) & 0xFFFFFF;
		}

		byte[] descriptor() {
			ByteBuffer b = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
			b.put((byte) kennung).put((byte) 0).put((byte) signalKind).put((byte) 0).put((byte) 0)
					.put((byte) offsetCode).putFloat(gain).putFloat(rate)
					.put(Arrays.copyOf(label.getBytes(StandardCharsets.US_ASCII), 5)).put((byte) 0);
			return b.array();
		}
	}

	/** The master (slave 0) or a satellite: its strings, channels and parameter records. */
	static class Device {
		final int slave, cpuHardware;
		final String[] strings;
		final Channel[] channels;
		final byte[][] parameters;

		Device(int slave, int cpuHardware, String[] strings, Channel[] channels, byte[][] parameters) {
			this.slave = slave;
			this.cpuHardware = cpuHardware;
			this.strings = strings;
			this.channels = channels;
			this.parameters = parameters;
		}

		byte[] descriptor() {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int size = 20 + 20 * channels.length;
			out.write(size);
			out.write(0x10);
			out.writeBytes(new byte[] {0, 0, 0, (byte) slave, 0, 0});
			out.write(PAGE_SIZE & 0xFF);
			out.write(PAGE_SIZE >> 8);
			out.writeBytes(new byte[] {(byte) cpuHardware, 1, 3, 1, 1, (byte) parameters.length,
					(byte) strings.length, (byte) channels.length, 0, 0});
			for (Channel c : channels)
				out.writeBytes(c.descriptor());
			return out.toByteArray();
		}

		byte[] string(int i) {
			byte[] s = strings[i].getBytes(StandardCharsets.US_ASCII);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(3 + s.length);
			out.write(0x04);
			out.write(i);
			out.writeBytes(s);
			return out.toByteArray();
		}

		/** The device's descriptor page: the device with its channels, then its strings. */
		byte[] page() {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.writeBytes(descriptor());
			for (int i = 0; i < strings.length; i++)
				out.writeBytes(string(i));
			return Arrays.copyOf(out.toByteArray(), PAGE_SIZE);
		}
	}

	/** A parameter record (TDSC_Param): numbers as min, max and value, or 12 raw bytes. */
	static byte[] parameter(int index, int flags, int caliber, float min, float max, float value,
			byte[] raw, String label) {
		byte[] name = label.getBytes(StandardCharsets.US_ASCII);
		ByteBuffer b = ByteBuffer.allocate(19 + name.length).order(ByteOrder.LITTLE_ENDIAN);
		b.put((byte) (19 + name.length)).put((byte) 0x06).put((byte) index).put((byte) 0)
				.put((byte) flags).put((byte) caliber);
		if (raw != null)
			b.put(Arrays.copyOf(raw, 12));
		else
			b.putFloat(min).putFloat(max).putFloat(value);
		b.put((byte) name.length).put(name);
		return b.array();
	}

	static final int CAL_HZ = 6, CAL_MBAR = 9, CAL_INDEX = 19;

	final String name = "HL5STAND";
	final Device[] devices = {
		new Device(0, 0x3E, new String[] {"Master", "Stand-in", "1.0", "-", "Master"},
			new Channel[] {
				new Channel(0x10, "ECG", 0, 0, 1000f, 10f, 0.5, 0.5, 1.0),
				new Channel(0x21, "PULS", 41, 0, 10f, 5f, 70, 5, 20)},
			new byte[][] {
				parameter(0, 0, CAL_HZ, 1, 1000, 250, null, "Sample rate"),
				parameter(1, 0x10, CAL_INDEX, 0, 2, 2, null, "Mode\nOff\nOn\nAuto"),
				parameter(2, 0, CAL_INDEX, 0, 255, 5, null, "Flags")}),
		new Device(1, 0x21, new String[] {"THERMO", "Sat", "1.0", "-", "Temp"},
			new Channel[] {
				new Channel(0x28, "TEMP", 11, 0, 100f, 5f, 36.8, 0.3, 30),
				new Channel(0x22, "SPO2", 26, 0, 10f, 5f, 97, 1, 15)},
			new byte[][] {
				parameter(0, 1, 0, 0, 0, 0, new byte[] {3, 0x0A, (byte) 0xFF, 0x07}, "Serial"),
				parameter(1, 2, 0, 0, 0, 0, " THERMO-1".getBytes(StandardCharsets.US_ASCII), "Name")}),
		new Device(2, 0x21, new String[] {"PRESS", "Sat", "1.0", "-", "Baro"},
			new Channel[] {
				new Channel(0x29, "PRESS", 25, 0, 10f, 5f, 1013, 2, 60),
				new Channel(0x70, "ACCXY", 24, 12, 1000f, 10f, 0, 1, 2)},
			new byte[][] {
				parameter(0, 0, CAL_MBAR, 900, 1100, 1013.25f, null, "Reference"),
				parameter(1, 0x10, CAL_INDEX, 0, 1, 1, null, "Range\nLow\nHigh")})
	};

	private final int port;
	private final File card;
	private volatile ServerSocket server;
	private volatile long clockOffsetMs;
	private volatile int mstate;
	private volatile boolean online;
	private volatile boolean client;
	private volatile long busyUntil;
	private final Set<Integer> onlineChannels = new HashSet<Integer>();
	private String dir = "RAWDATA";
	private RandomAccessFile openFile;
	private final long startTime = System.currentTimeMillis();

	public MasterStandIn(int port, File card, long clockOffsetSeconds) {
		this.port = port;
		this.card = card;
		this.clockOffsetMs = clockOffsetSeconds * 1000;
		for (Device d : devices)
			for (Channel c : d.channels)
				onlineChannels.add(c.kennung);
	}

	public static void main(String[] args) throws IOException {
		MasterStandIn master = new MasterStandIn(Integer.parseInt(args[0]), new File(args[1]),
				args.length > 2 ? Long.parseLong(args[2]) : 0);
		master.listen();
		System.out.println("Master stand-in listening on port " + master.getPort());
		master.run();
	}

	/** Binds the port (0 takes a free one); run() then serves. */
	public void listen() throws IOException {
		server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/** Starts serving on a daemon thread. */
	public MasterStandIn start() throws IOException {
		listen();
		Thread t = new Thread(this, "master stand-in");
		t.setDaemon(true);
		t.start();
		return this;
	}

	public void stop() throws IOException {
		server.close();
	}

	public long getClockOffsetMs() {
		return clockOffsetMs;
	}

	public int getMState() {
		return mstate;
	}

	/** Whether a client is connected now. */
	public boolean hasClient() {
		return client;
	}

	public boolean isOnline() {
		return online;
	}

	public synchronized Set<Integer> getOnlineChannels() {
		return new HashSet<Integer>(onlineChannels);
	}

	Channel channel(int kennung) {
		for (Device d : devices)
			for (Channel c : d.channels)
				if (c.kennung == kennung)
					return c;
		return null;
	}

	public double secondsSinceStart() {
		return (System.currentTimeMillis() - startTime) / 1000.0;
	}

	public void run() {
		while (!server.isClosed()) {
			try (Socket socket = server.accept()) {
				serve(socket);
			} catch (IOException e) {
				// the client went away: take the next one
			}
		}
	}

	private void serve(Socket socket) throws IOException {
		final FrameBuffer frames = new FrameBuffer(socket.getOutputStream()); // frames in: readFrame
		online = false;
		client = true;
		Thread streamer = new Thread(new Runnable() {
			public void run() {
				stream(frames);
			}
		}, "master stand-in online data");
		streamer.setDaemon(true);
		streamer.start();
		try {
			while (true) {
				byte[] frame = readFrame(socket.getInputStream());
				if (frame == null)
					continue;
				byte[] data = Arrays.copyOfRange(frame, 1, frame.length);
				if (!answer(frames, frame[0], data))
					return;
			}
		} finally {
			client = false;
			online = false;
			streamer.interrupt();
			closeFile();
		}
	}

	/**
	 * Reads one frame as FrameBuffer writes it: 0x42, len, cmd, payload, check, 0x46. Unlike
	 * FrameBuffer's reader it takes commands without payload (len 1). Null for a bad frame.
	 */
	static byte[] readFrame(InputStream in) throws IOException {
		int b;
		while ((b = in.read()) != FrameBuffer.HCC_SOF)
			if (b < 0)
				throw new EOFException();
		int len = in.read();
		if (len < 1)
			throw new EOFException();
		byte[] frame = new byte[len];
		new DataInputStream(in).readFully(frame);
		int check = FrameBuffer.HCC_SOF ^ len;
		for (byte x : frame)
			check ^= x;
		boolean ok = (byte) check == (byte) in.read();
		return in.read() == FrameBuffer.HCC_EOF && ok ? frame : null;
	}

	private void send(FrameBuffer frames, int cmd, byte[] data) throws IOException {
		synchronized (frames) {
			frames.TransmitFrame((byte) cmd, data);
		}
	}

	private void ack(FrameBuffer frames, byte cmd, boolean ok) throws IOException {
		send(frames, 0x04, new byte[] {cmd, ok ? ACK : NAK});
	}

	/** Sends what a command asks for; false when the link is to close. */
	boolean answer(FrameBuffer f, byte cmd, byte[] d) throws IOException {
		switch (cmd & 0xFF) {
			case 0x00:
				break;
			case 0x3C:
				send(f, 0x3C, stateRecord());
				break;
			case 0xE0: {
				byte[] reply = new byte[10];
				System.arraycopy(name.getBytes(StandardCharsets.US_ASCII), 0, reply, 2, 8);
				send(f, 0xE0, reply);
				break;
			}
			case 0xBC:
				send(f, 0xBC, new byte[] {0});
				break;
			case 0x71:
				readDescriptor(f, d);
				break;
			case 0x73:
				sendSlices(f, cmd, flashRead(intLE(d, 1), intLE(d, 5)));
				break;
			case 0x2C: {
				Device dev = device(d[0]);
				int p = d[4] & 0xFF;
				if (dev == null || d[2] != 8 || d[3] != 0x06 || p >= dev.parameters.length) {
					ack(f, cmd, false);
					break;
				}
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				out.writeBytes(new byte[] {30, d[0], 24});
				out.writeBytes(dev.parameters[p]);
				send(f, 45, out.toByteArray());
				break;
			}
			case 0x44:
				return stage(f, cmd, d[0], d[1]);
			case 0x3B:
				send(f, 0x3B, clock());
				break;
			case 0x2A: {
				Calendar c = Calendar.getInstance();
				c.set(2000 + d[2], d[1] - 1, d[0], d[3], d[4], d[5]);
				c.set(Calendar.MILLISECOND, 0);
				clockOffsetMs = c.getTimeInMillis() - System.currentTimeMillis();
				ack(f, cmd, true);
				break;
			}
			case 0x70:
				setOnlineMask(d);
				ack(f, cmd, true);
				break;
			case 0xEB: {
				List<File> files = files();
				int i = d[0] & 0xFF;
				send(f, 0xEB, i < files.size() ? fatEntry(files.get(i)) : new byte[32]);
				break;
			}
			case 0xE7:
				readFile(f, cmd, d[0] & 0xFF);
				break;
			default:
				ack(f, cmd, card(f, cmd, d));
		}
		return true;
	}

	/** The other card commands; true for an ACK, false for a NAK. */
	private boolean card(FrameBuffer f, byte cmd, byte[] d) throws IOException {
		switch (cmd & 0xFF) {
			case 0xEA: {
				String name = new String(d, StandardCharsets.US_ASCII).trim();
				if (!new File(card, name).isDirectory())
					return false;
				dir = name;
				return true;
			}
			case 0xEE: {
				closeFile();
				File file = file(new String(d, StandardCharsets.US_ASCII));
				if (file == null)
					return false;
				openFile = new RandomAccessFile(file, "r");
				return true;
			}
			case 0xE5:
				if (openFile == null)
					return false;
				openFile.seek(intLE(d, 0) & 0xFFFFFFFFL);
				return true;
			case 0xEF:
				return closeFile();
			case 0xED: {
				File file = file(new String(d, StandardCharsets.US_ASCII));
				return file != null && file.delete();
			}
			default:
				return false;
		}
	}

	/** Sends min(n * 128, bytes left) bytes from the file position as numbered blocks, then 0xFF. */
	private void readFile(FrameBuffer f, byte cmd, int n) throws IOException {
		if (openFile == null) {
			ack(f, cmd, false);
			return;
		}
		byte[] data = new byte[(int) Math.min(n * 128L, openFile.length() - openFile.getFilePointer())];
		openFile.readFully(data);
		int blk = 0;
		for (int pos = 0; pos < data.length; pos += 253, blk++) {
			byte[] block = new byte[1 + Math.min(253, data.length - pos)];
			block[0] = (byte) blk;
			System.arraycopy(data, pos, block, 1, block.length - 1);
			send(f, cmd, block);
		}
		send(f, cmd, new byte[] {(byte) 0xFF});
	}

	private boolean stage(FrameBuffer f, byte cmd, int sub, int flag) throws IOException {
		boolean ok = true;
		switch (sub) {
			case 0:
				mstate = 0;
				online = false;
				break;
			case 2:
				mstate = (flag & 1) != 0 ? MEASURING : 0;
				if (mstate == 0)
					online = false;
				break;
			case 3:
				mstate = MEASURING | RECORDING;
				break;
			case 4:
				online = (flag & 2) != 0 && (mstate & MEASURING) != 0;
				ok = online || flag == 0;
				break;
			case 8:
				ack(f, cmd, true);
				return false;
			default:
				ok = false;
		}
		if (sub != 4)
			busyUntil = System.currentTimeMillis() + 1200;
		ack(f, cmd, ok);
		return true;
	}

	private synchronized void setOnlineMask(byte[] d) {
		onlineChannels.clear();
		if ((d[4] & 0x80) == 0) {
			for (Device dev : devices)
				for (Channel c : dev.channels)
					onlineChannels.add(c.kennung);
		}
		for (int i = 7; i + 1 < d.length && i + 1 < (d[0] & 0xFF); i += 2)
			if (channel(d[i] & 0xFF) != null)
				onlineChannels.add(d[i] & 0xFF);
	}

	/** While online is on, sends the enabled channels' values five times a second. */
	private void stream(FrameBuffer f) {
		long next = System.currentTimeMillis();
		try {
			while (!Thread.currentThread().isInterrupted()) {
				next += 200;
				Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
				if (!online)
					continue;
				double t = secondsSinceStart();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				for (int k : getOnlineChannels()) {
					Channel c = channel(k);
					int samples = Math.max(1, Math.round(c.rate / 5));
					for (int s = samples - 1; s >= 0 && out.size() <= 250; s--) {
						int w = c.word(t - s / c.rate);
						out.writeBytes(new byte[] {(byte) k, (byte) (w >> 16), (byte) (w >> 8), (byte) w});
					}
				}
				if (out.size() > 0)
					send(f, 0x31, out.toByteArray());
			}
		} catch (InterruptedException e) {
			// the connection ended
		} catch (IOException e) {
			// the connection ended
		}
	}

	private byte[] stateRecord() {
		boolean busy = System.currentTimeMillis() < busyUntil;
		String line2 = busy ? "Busy" : (mstate & RECORDING) != 0 ? "Recording"
				: (mstate & MEASURING) != 0 ? (online ? "Online" : "Measuring") : "Idle";
		ByteBuffer b = ByteBuffer.allocate(79).order(ByteOrder.LITTLE_ENDIAN);
		b.put(Arrays.copyOf(pad(name, 16), 16)).put(pad(line2, 16));
		b.putShort((short) 1234).put((byte) 87).put((byte) 1).put((byte) 0).put((byte) 0)
				.putShort((short) 3900).put((byte) 0).put((byte) 0).put((byte) 0)
				.put((byte) (busy ? 165 : 1)).put((byte) 0).put((byte) mstate).put((byte) 0)
				.put((byte) 0).put(new byte[4]);
		for (int s = 1; s <= 27; s++)
			b.put((byte) (device(s) != null ? 0x08 : 0));
		return b.array();
	}

	private static byte[] pad(String s, int n) {
		byte[] b = new byte[n];
		Arrays.fill(b, (byte) ' ');
		byte[] t = s.getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(t, 0, b, 0, Math.min(n, t.length));
		return b;
	}

	private byte[] clock() {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(System.currentTimeMillis() + clockOffsetMs);
		byte[] r = new byte[10];
		r[0] = (byte) c.get(Calendar.DAY_OF_MONTH);
		r[1] = (byte) (c.get(Calendar.MONTH) + 1);
		r[2] = (byte) (c.get(Calendar.YEAR) - 2000);
		r[3] = (byte) c.get(Calendar.HOUR_OF_DAY);
		r[4] = (byte) c.get(Calendar.MINUTE);
		r[5] = (byte) c.get(Calendar.SECOND);
		return r;
	}

	private Device device(int slave) {
		for (Device d : devices)
			if (d.slave == slave)
				return d;
		return null;
	}

	private void readDescriptor(FrameBuffer f, byte[] d) throws IOException {
		Device master = devices[0];
		int type = d[1] & 0xFF, index = d[2] & 0xFF;
		byte[] reply = null;
		if (type == 0x10 && index == 0)
			reply = master.descriptor();
		else if (type == 0x04 && index < master.strings.length)
			reply = master.string(index);
		else if (type == 0x06 && index < master.parameters.length)
			reply = master.parameters[index];
		else if (type == 0x28 && index == 0) {
			ByteBuffer b = ByteBuffer.allocate(51).order(ByteOrder.LITTLE_ENDIAN);
			b.put((byte) 51).put((byte) 0x28).put((byte) 0).putShort((short) PAGE_SIZE)
					.putShort((short) 2).putShort((short) 64).putShort((short) 3).putShort((short) 100)
					.putShort((short) 4096).put((byte) 1).put((byte) 0).putShort((short) DESCRIPTOR_BASE_PAGE);
			reply = b.array();
		} else if (type == 0x28 && index == 1) {
			ByteBuffer b = ByteBuffer.allocate(45).order(ByteOrder.LITTLE_ENDIAN);
			b.put((byte) 45).put((byte) 0x28).put((byte) 1).putInt(256 << 20).putInt(123 << 20)
					.putInt(0).putInt(0).putShort((short) 0).putShort((short) files().size())
					.putShort((short) 0).putShort((short) 100);
			reply = b.array();
		}
		if (reply == null)
			ack(f, (byte) 0x71, false);
		else
			send(f, 0x71, reply);
	}

	/** The descriptor flash: each device's page at (base + slave) * page size. */
	private byte[] flashRead(int addr, int size) {
		byte[] r = new byte[size];
		for (Device d : devices) {
			int start = (DESCRIPTOR_BASE_PAGE + d.slave) * PAGE_SIZE;
			byte[] page = d.page();
			for (int i = 0; i < size; i++) {
				int a = addr + i - start;
				if (a >= 0 && a < page.length)
					r[i] = page[a];
			}
		}
		return r;
	}

	/** A reply as a slice sequence: header 33, data frames 34, last frame 35. */
	private void sendSlices(FrameBuffer f, byte cmd, byte[] data) throws IOException {
		send(f, 33, new byte[] {cmd, (byte) data.length, (byte) (data.length >> 8), (byte) (data.length >> 16)});
		int pos = 0;
		do {
			int n = Math.min(254, data.length - pos);
			send(f, 34, Arrays.copyOfRange(data, pos, pos + n));
			pos += n;
		} while (data.length - pos > 254);
		send(f, 35, Arrays.copyOfRange(data, pos, data.length));
	}

	static int intLE(byte[] b, int off) {
		return ByteBuffer.wrap(b, off, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
	}

	private List<File> files() {
		File[] list = new File(card, dir).listFiles();
		List<File> files = new ArrayList<File>();
		if (list != null)
			for (File file : list)
				if (file.isFile())
					files.add(file);
		files.sort(null);
		return files;
	}

	private File file(String name) {
		for (File file : files())
			if (file.getName().equalsIgnoreCase(name))
				return file;
		return null;
	}

	private boolean closeFile() throws IOException {
		if (openFile == null)
			return false;
		openFile.close();
		openFile = null;
		return true;
	}

	/** The file's 32-byte FAT directory entry: 8.3 name, time, date and size. */
	static byte[] fatEntry(File file) {
		String n = file.getName().toUpperCase();
		int dot = n.lastIndexOf('.');
		String base = dot < 0 ? n : n.substring(0, dot), ext = dot < 0 ? "" : n.substring(dot + 1);
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(file.lastModified());
		ByteBuffer b = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN);
		b.put(pad(base, 8)).put(pad(ext, 3));
		b.position(22);
		b.putShort((short) (c.get(Calendar.HOUR_OF_DAY) << 11 | c.get(Calendar.MINUTE) << 5 | c.get(Calendar.SECOND) / 2));
		b.putShort((short) ((c.get(Calendar.YEAR) - 1980) << 9 | (c.get(Calendar.MONTH) + 1) << 5 | c.get(Calendar.DAY_OF_MONTH)));
		b.putInt(28, (int) file.length());
		return b.array();
	}
}
