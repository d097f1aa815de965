// Stand-in for a Perforce server, not the real one: it listens on loopback and answers, in the
// wire format that P4Java speaks, the commands the demo tool sends (info, login, login -s,
// logout, changes), working from its data file (perforce-stand-in.txt beside it).
// Start: java stubs/PerforceStandIn.java [PORT (1666; 0 takes a free one)] [DATA FILE]

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static java.nio.charset.StandardCharsets.UTF_8;

public class PerforceStandIn {
	static final String VERSION = "StandIn/JAVA/2026.1/1 (2026/12/17)";
	static final long TICKET_MILLIS = 12 * 3600 * 1000L;
	static final int INFO = 1 << 28, ERROR = 3 << 28;	// message severities, as code0 carries them

	record Ticket(String user, long expires) {}

	final Map<String, String> passwords = new HashMap<>();
	final List<String[]> changes = new ArrayList<>();	// number, user, client, status, time in seconds, description
	final Map<String, Ticket> tickets = new ConcurrentHashMap<>();
	final SecureRandom random = new SecureRandom();

	public static void main(String[] args) throws Exception {
		PerforceStandIn standIn = new PerforceStandIn();
		standIn.load(Path.of(args.length > 1 ? args[1] : "stubs/perforce-stand-in.txt"));
		ServerSocket listener = new ServerSocket(args.length > 0 ? Integer.parseInt(args[0]) : 1666, 50, InetAddress.getLoopbackAddress());
		System.out.println("Perforce stand-in listening on localhost:" + listener.getLocalPort());
		while (true) {
			Socket socket = listener.accept();
			new Thread(() -> standIn.serve(socket)).start();
		}
	}

	void load(Path file) throws Exception {
		SimpleDateFormat date = new SimpleDateFormat("yyyy/MM/dd");
		for (String line : Files.readAllLines(file)) {
			String[] f = line.trim().split("\\s+", 7);
			if (f[0].equals("user")) {
				passwords.put(f[1], f[2]);
			} else if (f[0].equals("change")) {
				f[5] = String.valueOf(date.parse(f[5]).getTime() / 1000);
				changes.add(new String[] { f[1], f[2], f[3], f[4], f[5], f.length > 6 ? f[6] : "" });
			}
		}
		changes.sort(Comparator.comparingInt((String[] c) -> Integer.parseInt(c[0])).reversed());
	}

	/** Serves one connection: one command, then release. */
	void serve(Socket socket) {
		try (socket) {
			Session s = new Session(socket);
			String command = s.request.get("func").substring("user-".length());
			switch (command) {
			case "info" -> s.send("client-FstatInfo", "userName", s.user, "clientName", s.request.get("client"),
					"clientCwd", s.request.get("cwd"), "clientHost", s.request.get("host"),
					"clientAddress", socket.getInetAddress().getHostAddress(),
					"serverAddress", socket.getLocalAddress().getHostAddress() + ":" + socket.getLocalPort(),
					"serverVersion", VERSION);
			case "login" -> {
				if (!s.args.contains("-s")) {
					login(s);
				} else {
					String ticket = authenticate(s);
					if (ticket != null) {
						long left = (tickets.get(ticket).expires() - System.currentTimeMillis()) / 60000;
						s.message(INFO, "User " + s.user + " ticket expires in " + left / 60 + " hours " + left % 60 + " minutes.");
					}
				}
			}
			case "logout" -> {
				String ticket = authenticate(s);
				if (ticket != null) {
					tickets.remove(ticket);
					s.send("client-SetPassword", "data2", "logout", "user", s.user);
					s.message(INFO, "User " + s.user + " logged out.");
				}
			}
			case "changes" -> {
				if (authenticate(s) != null) {
					changes(s);
				}
			}
			default -> s.message(ERROR, "Unknown command: " + command);
			}
			s.send("release");
			s.receive();	// the client's release2, or its close
		} catch (EOFException e) {
			// the client closed the connection
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Asks for the password, digested with a fresh salt, and hands out a ticket when it matches. */
	void login(Session s) throws IOException {
		String salt = hex(16);
		s.send("client-Prompt", "data", "Enter password: ", "digest", salt, "confirm", "dm-Login");
		String answer = s.receive("dm-Login").get("data");
		String password = passwords.get(s.user);
		if (password == null || !md5(md5(password) + salt).equals(answer)) {
			s.message(ERROR, "Password invalid.");
			return;
		}
		String ticket = hex(16);
		tickets.put(ticket, new Ticket(s.user, System.currentTimeMillis() + TICKET_MILLIS));
		s.send("client-SetPassword", "data2", "login", "data", ticket, "user", s.user);
		s.message(INFO, "User " + s.user + " logged in.");
	}

	/** Challenges the client for its ticket; returns it when it is a live ticket of the request's user. */
	String authenticate(Session s) throws IOException {
		String token = hex(16);
		s.send("client-Crypto", "token", token, "confirm", "dm-Ticket");
		String answer = s.receive("dm-Ticket").get("token");
		for (Map.Entry<String, Ticket> t : tickets.entrySet()) {
			if (t.getValue().user().equals(s.user) && t.getValue().expires() > System.currentTimeMillis()
					&& md5(token + t.getKey()).equals(answer)) {
				return t.getKey();
			}
		}
		s.message(ERROR, "Perforce password (P4PASSWD) invalid or unset.");
		return null;
	}

	/** Lists changelists, newest first, filtered by -s status, -u user, -c client and -m count. */
	void changes(Session s) throws IOException {
		Map<Character, String> filter = new HashMap<>();
		for (String arg : s.args) {
			if (arg.length() > 2 && "sucm".indexOf(arg.charAt(1)) >= 0) {
				filter.put(arg.charAt(1), arg.substring(2));
			}
		}
		int left = Integer.parseInt(filter.getOrDefault('m', "-1"));
		for (String[] c : changes) {
			if (left != 0 && filter.getOrDefault('u', c[1]).equals(c[1]) && filter.getOrDefault('c', c[2]).equals(c[2])
					&& filter.getOrDefault('s', c[3]).equals(c[3])) {
				s.send("client-FstatInfo", "change", c[0], "user", c[1], "client", c[2], "status", c[3], "time", c[4],
						"changeType", "public", "desc", c[5]);
				left--;
			}
		}
	}

	String hex(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		return String.format("%0" + bytes * 2 + "X", new BigInteger(1, b));
	}

	static String md5(String text) throws IOException {
		try {
			return String.format("%032X", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(UTF_8))));
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	/**
	 * One connection. Each message is a 5-byte header (a checksum byte that is the XOR of the next
	 * four, then the body's length, 32-bit little-endian) and a body of fields: name, 0, the value's
	 * length (32-bit little-endian), value, 0. Fields without a name are the command's arguments.
	 */
	static class Session {
		final DataInputStream in;
		final OutputStream out;
		final List<String> args = new ArrayList<>();
		final Map<String, String> request;
		final String user;

		Session(Socket socket) throws IOException {
			in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			out = socket.getOutputStream();
			Map<String, String> first;
			do {
				first = receive();	// the client's protocol settings come before the command
			} while (!first.getOrDefault("func", "").startsWith("user-"));
			request = first;
			user = request.getOrDefault("user", "");
		}

		Map<String, String> receive() throws IOException {
			byte[] head = new byte[5];
			in.readFully(head);
			if ((head[0] ^ head[1] ^ head[2] ^ head[3] ^ head[4]) != 0) {
				throw new IOException("bad message checksum");
			}
			ByteBuffer body = ByteBuffer.allocate(ByteBuffer.wrap(head, 1, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
			in.readFully(body.array());
			body.order(ByteOrder.LITTLE_ENDIAN);
			Map<String, String> fields = new HashMap<>();
			while (body.hasRemaining()) {
				int start = body.position();
				while (body.get() != 0) {
				}
				String name = new String(body.array(), start, body.position() - 1 - start, UTF_8);
				byte[] value = new byte[body.getInt()];
				body.get(value).get();
				if (name.isEmpty() && request == null) {
					args.add(new String(value, UTF_8));
				} else {
					fields.put(name, new String(value, UTF_8));
				}
			}
			return fields;
		}

		/** Reads until the client answers with the function named, as the confirm field asked it to. */
		Map<String, String> receive(String func) throws IOException {
			Map<String, String> reply;
			do {
				reply = receive();
			} while (!func.equals(reply.get("func")));
			return reply;
		}

		void send(String func, String... namesAndValues) throws IOException {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			field(body, "func", func);
			for (int i = 0; i < namesAndValues.length; i += 2) {
				field(body, namesAndValues[i], namesAndValues[i + 1]);
			}
			ByteBuffer message = ByteBuffer.allocate(5 + body.size()).order(ByteOrder.LITTLE_ENDIAN);
			message.put((byte) 0).putInt(body.size()).put(body.toByteArray());
			byte[] bytes = message.array();
			bytes[0] = (byte) (bytes[1] ^ bytes[2] ^ bytes[3] ^ bytes[4]);
			out.write(bytes);
		}

		static void field(ByteArrayOutputStream body, String name, String value) {
			byte[] v = value == null ? new byte[0] : value.getBytes(UTF_8);
			body.writeBytes(name.getBytes(UTF_8));
			body.write(0);
			body.writeBytes(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(v.length).array());
			body.writeBytes(v);
			body.write(0);
		}

		void message(int severity, String text) throws IOException {
			send("client-Message", "code0", String.valueOf(severity), "fmt0", text);
		}
	}
}
