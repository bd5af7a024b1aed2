/*
 * Tests Main.join against five StandInServers, with a stub script as the game; each start of the
 * game shows up as a line of game.log holding its arguments. Before each test, start makes the
 * IWAD and PWAD folders, starts the program on a temporary config and waits until all five servers
 * are listed. joinMessage runs a join on its own thread, so the test thread can read and close the
 * error dialog that the join raises.
 */
package main;

import static main.Fixtures.edt;
import static main.Fixtures.server;
import static main.Fixtures.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import client.Server;
import gui.ServerListModel;
import gui.ServerTable;
import standin.StandInServers;

/** Joining a stand-in game server with the stand-in game executable (stubs/game.sh). */
public class JoinTest
{
	/**
	 * Full has two players in its two client slots. Missing names a download URL for its absent
	 * PWAD, and NoUrl does not.
	 */
	private static final String SERVERS = "server 0\nname Wads\niwad doom2.wad\npwads zdctf.wad\nmaxclients 8\n"
			+ "server 0\nname Plain\niwad doom.wad\nmaxclients 8\n"
			+ "server 0\nname Full\niwad doom.wad\nmaxclients 2\nplayer A 0 0 0 0 255 1\nplayer B 0 0 0 0 255 1\n"
			+ "server 0\nname Missing\nurl http://localhost/wads/\niwad doom.wad\npwads missing.wad\nmaxclients 8\n"
			+ "server 0\nname NoUrl\niwad doom.wad\npwads other.wad\nmaxclients 8\n";

	private StandInServers servers;
	/**
	 * game.log is a relative path, so it is the file in the working directory. It is deleted
	 * before and after each test, so line counts start at zero.
	 */
	private File iwads, pwads, log = new File("game.log");

	@Before
	public void start() throws Exception
	{	File dir = Files.createTempDirectory("join").toFile();
		iwads = new File(dir, "iwads");
		pwads = new File(dir, "pwads");
		iwads.mkdir();
		pwads.mkdir();
		// The names match whatever their case.
		new File(iwads, "DOOM2.WAD").createNewFile();
		new File(iwads, "doom.wad").createNewFile();
		new File(pwads, "ZDCTF.wad").createNewFile();
		log.delete();
		servers = Fixtures.servers(SERVERS);
		Fixtures.startMain(servers, false, "skulltagPath \"" + System.getProperty("basedir") + "/stubs/game.sh\"\n"
				+ "iwadPath \"" + iwads + "/\"\npwadPath \"" + pwads + "/\"\ndownloadDir \"" + dir + "/\"\n"
				+ "wadSearchURL \"http://localhost:9/\"\n");
		Fixtures.waitForList(5);
	}

	@After
	public void stop() throws Exception
	{	servers.close();
		Fixtures.closeWindows();
		log.delete();
	}

	private List<String> logLines(int count) throws Exception
	{	waitFor(count + " lines in game.log", () -> log.exists() && Files.readAllLines(log.toPath()).size() >= count);
		return Files.readAllLines(log.toPath());
	}

	@Test
	public void joinStartsTheGameAndADoubleClickJoinsTheRow() throws Exception
	{	Main.join(server("Wads"));
		// The arguments carry the file names as found on disk (DOOM2.WAD, ZDCTF.wad), not as the
		// server wrote them.
		assertEquals("+connect " + server("Wads").address() + " -iwad " + iwads + "/DOOM2.WAD -file " + pwads
				+ "/ZDCTF.wad", logLines(1).get(0));

		ServerTable table = Fixtures.table();
		// Main.servers is in model order, so the row is converted to the table's view order before
		// its cell is located.
		Rectangle cell = table.getCellRect(table.convertRowIndexToView(Main.servers.indexOf(server("Plain"))),
				ServerListModel.COL_NAME, true);
		edt(() -> {
			// Two rounds of press, release and click, with click counts 1 and 2, make a
			// double-click on the Plain row.
			for(int click = 1; click <= 2; click++)
				for(int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED})
					table.dispatchEvent(new MouseEvent(table, id, System.currentTimeMillis(),
							id == MouseEvent.MOUSE_PRESSED ? InputEvent.BUTTON1_DOWN_MASK : 0,
							cell.x + 2, cell.y + 2, click, false, MouseEvent.BUTTON1));
		});
		assertEquals("+connect " + server("Plain").address() + " -iwad " + iwads + "/doom.wad", logLines(2).get(1));

		Config.debugMode = true;
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try
		{	Main.join(server("Wads"));
		}
		finally
		{	System.setOut(out);
		}
		assertTrue(printed.toString().contains("Joined: Wads"));
		// The pause gives a game start, if one happened, time to write. The log still has two
		// lines, so in debug mode join prints its message instead of starting the game.
		Thread.sleep(500);
		assertEquals(2, Files.readAllLines(log.toPath()).size());
	}

	private static String joinMessage(String name) throws Exception
	{	Server s = server(name);
		// The error dialog is modal and blocks the thread that shows it. The join therefore runs
		// apart from the test thread, which takes the message and then waits for the join to end.
		Thread join = new Thread(() -> Main.join(s));
		join.start();
		String message = Fixtures.takeMessage();
		join.join();
		return message;
	}

	@Test
	public void joinTellsWhatStopsIt() throws Exception
	{	assertEquals("Server full.", joinMessage("Full"));

		String game = Config.skulltagPath;
		Config.skulltagPath = game + ".none";
		assertTrue(joinMessage("Plain").endsWith("Check your path."));
		Config.skulltagPath = game;

		// The only IWAD folder is now the PWAD folder, which has no doom2.wad.
		Config.iwadPath.set(0, pwads.getPath());
		assertTrue(joinMessage("Wads").startsWith("Unable to locate doom2.wad.\n"));
		Config.iwadPath.set(0, iwads.getPath() + ".none");
		Config.iwadPath.add(iwads.getPath());
		// A first IWAD path that is not a folder gives this message, yet the join goes on with the
		// second path and starts the game.
		assertEquals("\"" + iwads + ".none\" is not a directory!", joinMessage("Plain"));
		assertEquals("+connect " + server("Plain").address() + " -iwad " + iwads + "/doom.wad", logLines(1).get(0));
		// Deleting the log lets the last check prove that no game started for Missing.
		log.delete();
		Config.iwadPath.remove(0);

		assertTrue(joinMessage("NoUrl").endsWith("other.wad.\nLook around the internet for this file."));
		waitFor("the search for other.wad", () -> Fixtures.findWadLog().startsWith("Finding other.wad\n"));
		// Closing the FindWad window makes the next findWadLog read the window opened for
		// missing.wad.
		Fixtures.closeWindows();

		assertEquals("Unable to locate missing.wad.\nYou might find it at: \"http://localhost/wads/\".",
				joinMessage("Missing"));
		waitFor("the search for missing.wad", () -> Fixtures.findWadLog().startsWith("Finding missing.wad\n"));
		assertFalse(log.exists());
	}
}
