package rackdevice;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;

/**
 * STAND-IN for the rack device (the hardware), serving the text protocol documented in
 * remotecmds.Communicator. Holds current and stored values per module; STORE writes the
 * stored state back to the state file.
 */
public class RackDevice {
	private final File file;
	private final ServerSocket server;
	private final Thread acceptor;
	private final Set<Socket> clients = Collections.synchronizedSet(new HashSet<>());
	private final Map<String, String> modules = new LinkedHashMap<>(); // "slot module" -> "name version"
	private final Map<String, String> current = new LinkedHashMap<>();
	private final Map<String, String> stored = new LinkedHashMap<>();

	/** Reads the state file, binds 127.0.0.1:port and starts a daemon accept thread. */
	public RackDevice(File stateFile, int port) throws IOException {
		file = stateFile;
		int n = 0;
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			n++;
			if (line.isBlank() || line.strip().startsWith("#"))
				continue;
			try {
				if (line.startsWith("MODULE ")) {
					String[] t = line.strip().split("\\s+", 5);
					modules.put(key(t, 1, 3), t[3] + " " + t[4]);
				} else {
					int eq = line.indexOf('=');
					String[] t = line.substring(0, eq).strip().split("\\s+");
					if (t.length != 5)
						throw new IllegalArgumentException();
					current.put(key(t, 0, 5), line.substring(eq + 1));
				}
			} catch (RuntimeException e) {
				throw new IOException(file + ":" + n + ": bad line: " + line);
			}
		}
		stored.putAll(current);
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		acceptor = new Thread(this::acceptLoop, "rackdevice-accept");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	/** Joins tokens t[from..to) into a key; all but a fifth (field) token must be integers. */
	private static String key(String[] t, int from, int to) {
		StringBuilder sb = new StringBuilder();
		for (int i = from; i < to; i++) {
			String s = i - from == 4 ? t[i] : String.valueOf(Integer.parseInt(t[i]));
			sb.append(i > from ? " " : "").append(s);
		}
		return sb.toString();
	}

	private void acceptLoop() {
		while (!server.isClosed()) {
			try {
				Socket s = server.accept();
				clients.add(s);
				Thread t = new Thread(() -> serve(s), "rackdevice-client");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				// closed
			}
		}
	}

	private void serve(Socket s) {
		try (s; BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
				Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8)) {
			String line;
			while ((line = in.readLine()) != null) {
				String reply;
				try {
					reply = handle(line);
				} catch (RuntimeException e) {
					reply = "ERR unknown request";
				}
				out.write(reply + "\n");
				out.flush();
			}
		} catch (IOException e) {
			// connection gone
		} finally {
			clients.remove(s);
		}
	}

	/** Answers one request line. */
	synchronized String handle(String line) {
		String[] t = line.split(" ", 7);
		String cmd = t[0];
		if (cmd.equals("WRITE") && t.length >= 6) {
			if (!modules.containsKey(key(t, 1, 3)))
				return "ERR no module";
			current.put(key(t, 1, 6), t.length == 7 ? t[6] : "");
			return "OK";
		}
		t = line.strip().split("\\s+");
		cmd = t[0];
		if (cmd.equals("SLOTS") && t.length == 1) {
			int max = -1;
			for (String m : modules.keySet())
				max = Math.max(max, Integer.parseInt(m.split(" ")[0]));
			return "OK " + (max + 1);
		}
		if (cmd.equals("READ") && t.length == 6) {
			String v = current.get(key(t, 1, 6));
			return v == null ? "ERR no field" : "OK " + v;
		}
		if (!(cmd.equals("MODULE") && t.length == 3 || cmd.equals("STORE") && t.length == 3
				|| cmd.equals("ACTION") && t.length >= 4))
			return "ERR unknown request";
		String m = key(t, 1, 3);
		if (!modules.containsKey(m))
			return "ERR no module";
		String prefix = m + " ";
		if (cmd.equals("MODULE"))
			return "OK " + modules.get(m);
		if (cmd.equals("STORE")) {
			copyModule(current, stored, prefix);
			try {
				save();
			} catch (IOException e) {
				return "ERR cannot write state file: " + e.getMessage();
			}
			return "OK";
		}
		if (!t[3].equals("reset"))
			return "ERR unknown action " + t[3];
		copyModule(stored, current, prefix);
		return "OK reset";
	}

	/** Replaces the module's values in {@code to} by its values in {@code from}. */
	private static void copyModule(Map<String, String> from, Map<String, String> to, String prefix) {
		to.keySet().removeIf(k -> k.startsWith(prefix));
		from.forEach((k, v) -> {
			if (k.startsWith(prefix))
				to.put(k, v);
		});
	}

	private void save() throws IOException {
		StringBuilder sb = new StringBuilder("# Rack device stand-in state, written by STORE (run the device on a copy).\n");
		modules.forEach((m, nv) -> sb.append("MODULE ").append(m).append(' ').append(nv).append('\n'));
		for (String m : modules.keySet())
			stored.forEach((k, v) -> {
				if (k.startsWith(m + " "))
					sb.append(k).append('=').append(v).append('\n');
			});
		Files.write(file.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** Closes the server socket, waits for the accept thread to end (the port is free then) and closes any open client connections. */
	public void close() {
		try {
			server.close();
			acceptor.join();
		} catch (IOException | InterruptedException e) {
			// ignore
		}
		synchronized (clients) {
			for (Socket s : clients) {
				try {
					s.close();
				} catch (IOException e) {
					// ignore
				}
			}
			clients.clear();
		}
	}

	/** Usage: RackDevice [stateFile [port]]; serves until killed. */
	public static void main(String[] args) throws Exception {
		File f = new File(args.length > 0 ? args[0] : "stubs/rackdevice/rack-state.txt");
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 10001;
		new RackDevice(f, port);
		System.out.println("RackDevice (stand-in) listening on 127.0.0.1:" + port + ", state " + f);
		Thread.currentThread().join();
	}
}
