package client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.Test;

import huffman.Huffman;

public class ServerTest
{
	@Test
	public void aReplyCutShortKeepsTheServerResponsiveWithPing999() throws Exception
	{	try(DatagramSocket socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0)))
		{	Thread answer = new Thread(() -> {
				try
				{	DatagramPacket request = new DatagramPacket(new byte[100], 100);
					socket.receive(request);
					// STATUS_GOOD, the time, the version, the flags of a name, and no name after them
					byte[] reply = Huffman.encode(new byte[] {0x77, 0x5D, 0x56, 0, 1, 2, 3, 4, 'v', 0, 1, 0, 0, 0});
					socket.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
				}
				catch(Exception e)
				{	e.printStackTrace();
				}
			});
			answer.start();
			Server server = new Server(InetAddress.getLoopbackAddress(), socket.getLocalPort());
			assertEquals(Server.STATUS_GOOD, server.refresh(Server.SQF_NAME));
			assertTrue(server.isResponsive());
			assertEquals(999, server.ping());
			assertEquals("Unknown Server", server.name());
		}
	}
}
