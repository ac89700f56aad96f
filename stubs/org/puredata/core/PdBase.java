/*
 * Stand-in for pd-for-android's org.puredata.core.PdBase (no registry serves libpd for Android).
 * It hands each call on to one Debian pd process (pd -nogui -nosound), started at the first call,
 * through a bridge patch that passes FUDI messages from a loopback socket to their receivers. Pd
 * prints what it sends to each subscribed name; those lines become PdReceiver calls on the thread
 * that reads them, as libpd calls its receiver off the main thread, and every other line goes to
 * print and the log.
 */
package org.puredata.core;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class PdBase {

	private static final String TAG = "PdBase";
	private static final String SYNC = "pdbase-sync";
	// [r bridge] takes "listen PORT"; [netreceive] -> [t a a]: the right copy's first atom names the
	// [s], the left copy's rest is sent through it. [r pdbase-sync] -> [print] answers openPatch.
	private static final String BRIDGE = "#N canvas 0 0 450 300 12;\n#X obj 10 10 r bridge;\n"
			+ "#X obj 10 40 netreceive;\n#X obj 10 70 t a a;\n#X obj 100 100 list split 1;\n"
			+ "#X obj 100 130 symbol;\n#X obj 10 100 list split 1;\n#X obj 10 130 list trim;\n"
			+ "#X obj 10 160 s;\n#X obj 200 10 r " + SYNC + ";\n#X obj 200 40 print " + SYNC + ";\n"
			+ "#X connect 0 0 1 0;\n#X connect 1 0 2 0;\n#X connect 2 1 3 0;\n#X connect 3 0 4 0;\n"
			+ "#X connect 4 0 7 1;\n#X connect 2 0 5 0;\n#X connect 5 1 6 0;\n#X connect 6 0 7 0;\n"
			+ "#X connect 8 0 9 0;\n";
	private static final int BRIDGE_OBJECTS = 10;

	private static Process pd;
	private static Writer out;
	private static PdReceiver receiver;
	private static volatile CountDownLatch opened;
	private static final List<String> subscribed = new CopyOnWriteArrayList<String>();

	private PdBase() {
	}

	public static void setReceiver(PdReceiver r) {
		receiver = r;
	}

	/** Adds [r name] -> [print name] to the bridge, so that what pd sends to name reaches the receiver. */
	public static synchronized void subscribe(String name) {
		// Returns nothing, where libpd's subscribe returns a handle for unsubscribe; here a name
		// stays subscribed until release.
		int n = BRIDGE_OBJECTS + 2 * subscribed.size();
		subscribed.add(name);
		send("pd-bridge.pd obj 10 " + (10 * n) + " r " + escape(name));
		send("pd-bridge.pd obj 200 " + (10 * n) + " print " + escape(name));
		send("pd-bridge.pd connect " + n + " 0 " + (n + 1) + " 0");
	}

	/** Returns once pd has read the file and run its loadbangs. */
	public static synchronized void openPatch(File file) throws IOException {
		// Returns no handle, unlike libpd's openPatch, so a patch opened here stays open until pd
		// ends.
		if (!file.exists())
			throw new FileNotFoundException(file.getPath());
		opened = new CountDownLatch(1);
		send("pd open " + escape(file.getName()) + " " + escape(file.getAbsoluteFile().getParent()));
		sendBang(SYNC);
		try {
			if (!opened.await(20, TimeUnit.SECONDS))
				throw new IOException("pd did not open " + file);
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}

	/**
	 * These sends return nothing, while libpd's return an error code, for example when nothing
	 * receives the name; here a failed write is only logged and a missing receiver goes
	 * unreported.
	 */
	public static void sendBang(String recv) {
		send(escape(recv) + " bang");
	}

	public static void sendFloat(String recv, float x) {
		send(escape(recv) + " " + x);
	}

	public static void sendSymbol(String recv, String sym) {
		send(escape(recv) + " symbol " + escape(sym));
	}

	public static void sendList(String recv, Object... args) {
		send(escape(recv) + " list" + atoms(args));
	}

	public static void sendMessage(String recv, String msg, Object... args) {
		send(escape(recv) + " " + escape(msg) + atoms(args));
	}

	/** Ends the pd process; the next call starts a new one. */
	public static synchronized void release() {
		if (pd != null)
			pd.destroy();
		pd = null;
		subscribed.clear();
	}

	private static String atoms(Object[] args) {
		StringBuilder sb = new StringBuilder();
		for (Object arg : args)
			sb.append(' ').append(escape(String.valueOf(arg)));
		return sb.toString();
	}

	// FUDI takes a space, comma, semicolon, dollar or backslash in an atom only behind a backslash
	private static String escape(String atom) {
		return atom.replaceAll("([ ,;$\\\\])", "\\\\$1");
	}

	private static synchronized void send(String message) {
		try {
			if (pd == null)
				start();
			out.write(message + ";\n");
			out.flush();
		} catch (IOException e) {
			Log.e(TAG, "pd: " + e);
		}
	}

	private static void start() throws IOException {
		File dir = Files.createTempDirectory("pdbase").toFile();
		File bridge = new File(dir, "bridge.pd");
		Files.write(bridge.toPath(), BRIDGE.getBytes(StandardCharsets.UTF_8));
		InetAddress loopback = InetAddress.getLoopbackAddress();
		int port;
		try (ServerSocket free = new ServerSocket(0, 1, loopback)) {
			port = free.getLocalPort();
		}
		final Process p = new ProcessBuilder("pd", "-nogui", "-nosound", "-stderr", "-open", bridge.getPath(),
				"-send", "bridge listen " + port + " " + loopback.getHostAddress()).redirectErrorStream(true).start();
		Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
		Socket socket = null;
		for (int i = 0; socket == null; i++) {
			try {
				socket = new Socket(loopback, port);
			} catch (IOException e) {
				if (i == 200 || !p.isAlive()) {
					p.destroy();
					throw e;
				}
				try {
					Thread.sleep(50);
				} catch (InterruptedException ie) {
					throw new IOException(ie);
				}
			}
		}
		bridge.delete();
		dir.delete();
		pd = p;
		out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
				for (String line; (line = in.readLine()) != null;) {
					if (line.startsWith(SYNC + ": "))
						opened.countDown();
					else
						dispatch(line);
				}
			} catch (IOException e) {
				Log.e(TAG, "pd: " + e);
			}
		}, "pd output");
		reader.setDaemon(true);
		reader.start();
	}

	// pd's [print name] writes "name: 3", "name: bang", "name: symbol s", "name: 1 2" or
	// "name: list s 2" for a list, and "name: sel 1" for any other message
	private static void dispatch(String line) {
		// Unlike libpd, which hands on values as pd sends them, these come from printed text: a
		// symbol that reads as a number arrives as a float, and a symbol with a space is split in
		// two.
		int colon = line.indexOf(": ");
		String source = colon < 0 ? "" : line.substring(0, colon);
		PdReceiver r = receiver;
		if (!subscribed.contains(source)) {
			Log.i(TAG, line);
			if (r != null)
				r.print(line);
			return;
		}
		if (r == null)
			return;
		String[] words = line.substring(colon + 2).split(" ");
		Object[] args = new Object[words.length];
		for (int i = 0; i < words.length; i++) {
			try {
				args[i] = Float.valueOf(words[i]);
			} catch (NumberFormatException e) {
				args[i] = words[i];
			}
		}
		Object[] rest = Arrays.copyOfRange(args, 1, args.length);
		if (args[0] instanceof Float) {
			if (args.length == 1)
				r.receiveFloat(source, (Float) args[0]);
			else
				r.receiveList(source, args);
		} else if (args.length == 1 && words[0].equals("bang")) {
			r.receiveBang(source);
		} else if (args.length == 2 && words[0].equals("symbol")) {
			r.receiveSymbol(source, words[1]);
		} else if (words[0].equals("list")) {
			r.receiveList(source, rest);
		} else {
			r.receiveMessage(source, words[0], rest);
		}
	}
}
