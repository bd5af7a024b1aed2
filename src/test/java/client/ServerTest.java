/*
 * Checks how a Server reads replies and what it does when no reply comes, with one loopback
 * DatagramSocket per test acting as the game server. answeringOnce starts a thread that receives
 * one query and sends back a Huffman-encoded reply with a chosen body, then returns a Server aimed
 * at that socket's port. Each test calls refresh and then reads the parsed name, ping and
 * responsiveness.
 */
package client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Test;

import huffman.Huffman;
import main.Config;

public class ServerTest
{
	private final DatagramSocket socket;

	/**
	 * JUnit builds a new instance for each test, so each test gets its own socket, bound to a free
	 * loopback port (port 0).
	 */
	public ServerTest() throws Exception
	{	socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
	}

	/**
	 * Closing the socket also makes a receive still blocked in an answering thread throw, which
	 * ends that thread through its catch.
	 */
	@After
	public void close()
	{	socket.close();
	}

	/** A server on loopback that answers one query: STATUS_GOOD, the time, the version, then body. */
	private Server answeringOnce(int... body)
	{	Thread answer = new Thread(() -> {
			try
			{	DatagramPacket request = new DatagramPacket(new byte[100], 100);
				socket.receive(request);
				byte[] reply = new byte[10 + body.length];
				// The ten bytes named in the comment above are written first, and the body is
				// copied in from index 10.
				System.arraycopy(new byte[] {0x77, 0x5D, 0x56, 0, 1, 2, 3, 4, 'v', 0}, 0, reply, 0, 10);
				for(int i = 0; i < body.length; i++)
					reply[10 + i] = (byte)body[i];
				reply = Huffman.encode(reply);
				socket.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
			}
			catch(Exception e)
			{	e.printStackTrace();
			}
		});
		// The socket is already bound, so a query that arrives before the thread reaches receive
		// waits in the socket's buffer.
		answer.start();
		return new Server(InetAddress.getLoopbackAddress(), socket.getLocalPort());
	}

	@Test
	public void aReplyCutShortKeepsTheServerResponsiveWithPing999() throws Exception
	{	// the flags of a name, and no name after them
		Server server = answeringOnce(1, 0, 0, 0);
		assertEquals(Server.STATUS_GOOD, server.refresh(Server.SQF_NAME));
		assertTrue(server.isResponsive());
		assertEquals(999, server.ping());
		assertEquals("Unknown Server", server.name());
	}

	@Test
	public void aFlagWordWithAByteOf128OrMoreIsReadWhole() throws Exception
	{	// the flags of a name and the game type (0x81), the name, then mode, instagib and buckshot
		// As a signed Java byte, 0x81 is -127; the name must still come out as "n", and the reply
		// must count as answered.
		Server server = answeringOnce(0x81, 0, 0, 0, 'n', 0, 4, 0, 0);
		server.refresh(Server.SQF_NAME | Server.SQF_GAMETYPE);
		assertEquals("n", server.name());
		assertTrue(server.ping() < 999);
	}

	@Test
	public void aServerThatDoesNotAnswerLeavesNoSocketOpen() throws Exception
	{	Config.waitingForServerTimeOut = 50;
		Server server = new Server(InetAddress.getLoopbackAddress(), socket.getLocalPort());
		server.refresh(Server.SQF_NAME);
		// The first refresh runs before the count, so anything opened only once is already
		// counted. Five more timed-out refreshes must then add fewer than five descriptors.
		// /proc/self/fd exists only on Linux.
		int open = new File("/proc/self/fd").list().length;
		for(int i = 0; i < 5; i++)
			server.refresh(Server.SQF_NAME);
		assertEquals(false, server.isResponsive());
		assertTrue(new File("/proc/self/fd").list().length < open + 5);
	}
}
