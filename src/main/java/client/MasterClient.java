/*
 * Asks a master server over UDP for a list of game servers. The constructor opens a socket with a
 * ten-second receive timeout and resolves the server address. refresh sends a Huffman-encoded
 * request and decodes the reply. It records the reply's status byte for getLastResponse and
 * returns the parsed servers sorted. close releases the socket.
 */
package client;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.LinkedList;

import main.Main;

public class MasterClient {
	private static final int MAX_SERVERS = 1000;

	public static final int RESPONSE_OK = 0;
	public static final int RESPONSE_BANNED = 3;
	public static final int RESPONSE_DENIED = 4;

	private DatagramSocket socket;
	private InetAddress address;
	private int port;

	/**
	 * Status byte from the latest refresh; it stays 0, equal to RESPONSE_OK, until refresh has
	 * run.
	 */
	private int lastResponse;

	public MasterClient(String addr, int port) {
		try {
			socket = new DatagramSocket();
			// receive then waits at most 10000 ms before throwing SocketTimeoutException, an
			// IOException that refresh passes to its caller.
			socket.setSoTimeout(10000);
			address = InetAddress.getByName(addr);
			this.port = port;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void finalize() {
		this.close();
	}

	public void close() {
		socket.close();
	}

	public int getLastResponse() {
		return lastResponse;
	}

	/**
	 * Returns null on a ban or denial; any other non-OK status yields an empty array.
	 */
	public Server[] refresh() throws IOException {
		LinkedList<Server> servers = new LinkedList<Server>();

		byte[] buffer = new byte[] { (byte) 199, (byte) 0, (byte) 0, (byte) 0 };
		socket.send(new DatagramPacket(huffman.Huffman.encode(buffer), 4, address, port));

		// Room for MAX_SERVERS seven-byte entries plus five bytes; a longer reply is truncated by
		// receive.
		buffer = new byte[MAX_SERVERS * 7 + 5];
		DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
		socket.receive(packet);

		buffer = huffman.Huffman.decode(buffer);

		lastResponse = buffer[0];

		if (lastResponse == RESPONSE_OK)
			// 7-byte entries: marker, 4 address bytes, 2 port bytes (low byte first); marker 2 ends the list
			for (int i = 4; i + 6 < buffer.length && buffer[i] != 2; i += 7) {
				// The i + 6 bound keeps each entry inside the buffer, so a list without an end
				// marker stops at its last whole entry.
				byte[] ip = new byte[] { buffer[i + 1], buffer[i + 2], buffer[i + 3], buffer[i + 4] };
				// Port bytes 100 and 40 give 100 + 40 * 256 = 10340.
				servers.add(new Server(InetAddress.getByAddress(ip), Main.unsigned(buffer[i + 5]) + Main.unsigned(buffer[i + 6]) * 256));
			}
		else
			if (lastResponse == RESPONSE_BANNED) {
				Main.error("Your IP has been banned from the master server!");
				return null;
			} else
				if (lastResponse == RESPONSE_DENIED) {
					Main.error("Please wait 10 seconds because refreshing.");
					return null;
				}
			

		Server[] array = servers.toArray(new Server[0]);

		// Arrays.sort uses Server's own compareTo ordering.
		Arrays.sort(array);

		return array;
	}
}
