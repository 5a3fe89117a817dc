package remotecmds;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;

/**
 * The connection to a rack device, given as "host:port". Each exchange sends one request line and
 * reads one reply line, in UTF-8, within the time limit. The reply is "OK" followed by a space and
 * the answer, or "ERR" followed by a space and the reason.
 * <pre>
 * SLOTS                                   OK &lt;number of slots&gt;
 * MODULE s m                              OK &lt;name&gt; &lt;version&gt;, ERR when the slot has no module m
 * READ s m featType featPos field         OK &lt;value text&gt;
 * WRITE s m featType featPos field text   OK
 * STORE s m                               OK: the module keeps its current settings
 * ACTION s m action[ argument]            OK &lt;reply&gt;; the action reset brings back the stored settings
 * </pre>
 * s and m are the slot and module indices, featPos the position of the feature among those of its
 * type. A value's text is as the field writes it: "1234", "474.0", "true", "QAM64", "100,101",
 * "1=News,2=Sport".
 */
public class Communicator {
	private final String _host;
	private final int _port;
	private final int _timeoutMs;
	private Socket _socket;
	private BufferedReader _in;
	private Writer _out;

	/**
	 * @param addr "host:port"
	 * @param seconds time limit of each exchange
	 */
	public Communicator(String addr, int seconds) {
		int colon = addr.lastIndexOf(':');
		_host = addr.substring(0, colon);
		_port = Integer.parseInt(addr.substring(colon + 1));
		_timeoutMs = seconds * 1000;
	}

	public synchronized void connect() throws IOException {
		close();
		_socket = new Socket();
		_socket.connect(new InetSocketAddress(_host, _port), _timeoutMs);
		_socket.setSoTimeout(_timeoutMs);
		_in = new BufferedReader(new InputStreamReader(_socket.getInputStream(), StandardCharsets.UTF_8));
		_out = new OutputStreamWriter(_socket.getOutputStream(), StandardCharsets.UTF_8);
	}

	/**
	 * @return the answer that follows "OK "
	 * @throws RemoteException when the device answers an error
	 */
	public synchronized String exchange(String request) throws IOException {
		if (null == _socket) throw new IOException("Not connected");
		_out.write(request + "\n");
		_out.flush();
		String reply = _in.readLine();
		if (null == reply) throw new IOException("Connection closed by the device");
		if (!reply.startsWith("OK")) throw new RemoteException(reply);
		return 3 <= reply.length() ? reply.substring(3) : "";
	}

	public synchronized void close() {
		if (null != _socket) {
			try {
				_socket.close();
			} catch (IOException e) {
			}
			_socket = null;
		}
	}
}
