/*
 * Stand-in for the game's master server and its game servers, hosts that these machines lack.
 * It is written from the browser's own reading code (client.MasterClient.refresh and
 * client.Server.refresh) and speaks through the stand-in codec huffman.Huffman, so it answers
 * this browser only. It reads a plain text file that describes game servers, starts the master
 * and one game server per described server, all on loopback, and answers until it is stopped.
 *
 * Start: java -cp <jar> standin.StandInServers FILE [MASTERPORT]   (MASTERPORT: 15300, 0 for any)
 *
 * The file has one "keyword values" line each; a line starting with # is a comment.
 *   ban ADDRESS            the master answers "banned" (code 3) to this address
 *   server PORT            begins a game server (PORT 0 takes a free one); the lines after it describe it:
 *   name TEXT, url TEXT, map NAME, iwad FILE, pwads FILE..., maxclients N, maxplayers N,
 *   gametype MODE INSTAGIB BUCKSHOT (numbers; 0 or 1 for the last two),
 *   player NAME FRAGS PING SPECTATOR BOT TEAM TIME (numbers after the name, which may hold spaces),
 *   silent                 the master lists it, but it is not started and answers nothing
 */
package standin;

import huffman.Huffman;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StandInServers implements Closeable {
	private static final int CHALLENGE = 199, STATUS_GOOD = 5660023;
	private static final int RESPONSE_OK = 0, RESPONSE_BANNED = 3, RESPONSE_DENIED = 4;
	/** The flags this stand-in answers, in the order of their fields: the ones the browser asks for. */
	private static final int NAME = 0x1, URL = 0x2, MAPNAME = 0x8, MAXCLIENTS = 0x10, MAXPLAYERS = 0x20,
		PWADS = 0x40, GAMETYPE = 0x80, IWAD = 0x200, NUMPLAYERS = 0x80000, PLAYERDATA = 0x100000;
	private static final int ANSWERED = NAME | URL | MAPNAME | MAXCLIENTS | MAXPLAYERS | PWADS | GAMETYPE
		| IWAD | NUMPLAYERS | PLAYERDATA;

	private static class GameServer {
		int port;
		String name = "", url = "", map = "", iwad = "";
		List<String> pwads = new ArrayList<String>();
		int maxClients, maxPlayers, mode, instagib, buckshot;
		List<String> playerNames = new ArrayList<String>();
		List<int[]> playerData = new ArrayList<int[]>();
		boolean silent;
		DatagramSocket socket;
	}

	private final InetAddress loopback = InetAddress.getLoopbackAddress();
	private final List<GameServer> servers = new ArrayList<GameServer>();
	private final Set<InetAddress> banned = new HashSet<InetAddress>();
	private final Map<InetAddress, Long> lastList = new HashMap<InetAddress, Long>();
	private final List<Thread> answering = new ArrayList<Thread>();
	private final DatagramSocket master;

	public StandInServers(Reader description, int masterPort) throws IOException {
		BufferedReader in = new BufferedReader(description);
		GameServer s = null;
		for (String line; (line = in.readLine()) != null;) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			String[] w = line.split("\\s+");
			String rest = line.substring(w[0].length()).trim();
			switch (w[0]) {
			case "ban": banned.add(InetAddress.getByName(rest)); break;
			case "server": s = new GameServer(); s.port = Integer.parseInt(rest); servers.add(s); break;
			case "name": s.name = rest; break;
			case "url": s.url = rest; break;
			case "map": s.map = rest; break;
			case "iwad": s.iwad = rest; break;
			case "pwads": s.pwads.addAll(Arrays.asList(rest.split("\\s+"))); break;
			case "maxclients": s.maxClients = Integer.parseInt(rest); break;
			case "maxplayers": s.maxPlayers = Integer.parseInt(rest); break;
			case "gametype":
				s.mode = Integer.parseInt(w[1]);
				s.instagib = Integer.parseInt(w[2]);
				s.buckshot = Integer.parseInt(w[3]);
				break;
			case "player":
				int[] data = new int[6];
				for (int i = 0; i < 6; i++)
					data[i] = Integer.parseInt(w[w.length - 6 + i]);
				s.playerData.add(data);
				s.playerNames.add(String.join(" ", Arrays.copyOfRange(w, 1, w.length - 6)));
				break;
			case "silent": s.silent = true; break;
			default: throw new IOException("Unknown line: " + line);
			}
		}
		master = new DatagramSocket(new InetSocketAddress(loopback, masterPort));
		answering.add(answer(master, this::masterReply));
		for (GameServer server : servers) {
			// A silent server's port is held, so that nothing else answers on it.
			server.socket = new DatagramSocket(new InetSocketAddress(loopback, server.port));
			server.port = server.socket.getLocalPort();
			if (!server.silent)
				answering.add(answer(server.socket, request -> serverReply(server, request)));
		}
	}

	public int masterPort() {
		return master.getLocalPort();
	}

	/** Closes the sockets and waits for their answering threads, whose end frees the ports. */
	public void close() {
		master.close();
		for (GameServer server : servers)
			server.socket.close();
		try {
			for (Thread t : answering)
				t.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private interface Replier {
		byte[] reply(DatagramPacket request) throws IOException;
	}

	/** Answers each datagram on the socket, encoded, in a thread of its own until the socket closes. */
	private static Thread answer(DatagramSocket socket, Replier replier) {
		Thread t = new Thread(() -> {
			byte[] buf = new byte[2048];
			while (!socket.isClosed()) {
				try {
					DatagramPacket request = new DatagramPacket(buf, buf.length);
					socket.receive(request);
					byte[] reply = replier.reply(request);
					if (reply != null) {
						reply = Huffman.encode(reply);
						socket.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
					}
				} catch (IOException | RuntimeException e) {
					if (!socket.isClosed())
						e.printStackTrace();
				}
			}
		});
		t.setDaemon(true);
		t.start();
		return t;
	}

	private static byte[] decoded(DatagramPacket p) {
		return Huffman.decode(Arrays.copyOf(p.getData(), p.getLength()));
	}

	private static int getLong(byte[] b, int at) {
		return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8 | (b[at + 2] & 0xFF) << 16 | (b[at + 3] & 0xFF) << 24;
	}

	private static void putLong(ByteArrayOutputStream out, int v) {
		putShort(out, v);
		putShort(out, v >> 16);
	}

	private static void putShort(ByteArrayOutputStream out, int v) {
		out.write(v);
		out.write(v >> 8);
	}

	private static void putString(ByteArrayOutputStream out, String s) {
		out.writeBytes(s.getBytes(StandardCharsets.ISO_8859_1));
		out.write(0);
	}

	private synchronized byte[] masterReply(DatagramPacket request) {
		byte[] b = decoded(request);
		if (b.length < 4 || getLong(b, 0) != CHALLENGE)
			return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InetAddress from = request.getAddress();
		Long last = lastList.get(from);
		if (banned.contains(from))
			putLong(out, RESPONSE_BANNED);
		else if (last != null && System.currentTimeMillis() - last < 10000)
			putLong(out, RESPONSE_DENIED);
		else {
			lastList.put(from, System.currentTimeMillis());
			putLong(out, RESPONSE_OK);
			for (GameServer s : servers) {
				out.write(1);
				out.writeBytes(loopback.getAddress());
				putShort(out, s.port);
			}
			out.write(2);
		}
		return out.toByteArray();
	}

	private static byte[] serverReply(GameServer s, DatagramPacket request) {
		byte[] b = decoded(request);
		if (b.length < 12 || getLong(b, 0) != CHALLENGE)
			return null;
		int flags = getLong(b, 4) & ANSWERED;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		putLong(out, STATUS_GOOD);
		out.write(b, 8, 4);
		putString(out, "stand-in");
		putLong(out, flags);
		if ((flags & NAME) != 0)
			putString(out, s.name);
		if ((flags & URL) != 0)
			putString(out, s.url);
		if ((flags & MAPNAME) != 0)
			putString(out, s.map);
		if ((flags & MAXCLIENTS) != 0)
			out.write(s.maxClients);
		if ((flags & MAXPLAYERS) != 0)
			out.write(s.maxPlayers);
		if ((flags & PWADS) != 0) {
			out.write(s.pwads.size());
			for (String pwad : s.pwads)
				putString(out, pwad);
		}
		if ((flags & GAMETYPE) != 0) {
			// The game type asked for alone (the second pass of the two-pass query) has a spare byte.
			if (flags == GAMETYPE)
				out.write(0);
			out.write(s.mode);
			out.write(s.instagib);
			out.write(s.buckshot);
		}
		if ((flags & IWAD) != 0)
			putString(out, s.iwad);
		if ((flags & NUMPLAYERS) != 0)
			out.write(s.playerNames.size());
		if ((flags & PLAYERDATA) != 0)
			for (int i = 0; i < s.playerNames.size(); i++) {
				int[] p = s.playerData.get(i);
				putString(out, s.playerNames.get(i));
				putShort(out, p[0]);
				putShort(out, p[1]);
				for (int j = 2; j < 6; j++)
					out.write(p[j]);
			}
		return out.toByteArray();
	}

	public static void main(String[] args) throws Exception {
		StandInServers stand = new StandInServers(new FileReader(args[0]),
			args.length > 1 ? Integer.parseInt(args[1]) : 15300);
		String host = stand.loopback.getHostAddress();
		System.out.println("Master server on " + host + ":" + stand.masterPort());
		for (GameServer s : stand.servers)
			System.out.println((s.silent ? "Silent server (listed, not started) " : "Game server ")
				+ "\"" + s.name + "\" on " + host + ":" + s.port);
		Thread.currentThread().join();
	}
}
