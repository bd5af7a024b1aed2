/*
 * Tests the server list against StandInServers: start writes a config for them and starts the
 * program. The tests then press the refresh buttons, sort the table or click rows, and read
 * Main.servers and the table model. Silent never answers, so a full listing holds three of the
 * four servers. row, namesInView and slots turn the table and the drawn Players images into lists
 * that compare as plain values.
 */
package main;

import static main.Fixtures.button;
import static main.Fixtures.click;
import static main.Fixtures.edt;
import static main.Fixtures.mainFrame;
import static main.Fixtures.server;
import static main.Fixtures.table;
import static main.Fixtures.waitFor;
import static main.Fixtures.waitForList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.RowSorter.SortKey;
import javax.swing.SortOrder;

import org.junit.After;
import org.junit.Test;

import client.Server;
import gui.PlayersImage;
import gui.ServerListModel;
import gui.ServerTable;
import standin.StandInServers;

/** Full Refresh, Refresh All, Refresh Current, right click and the Players column, against stand-ins. */
public class ServerListTest
{
	private static final String SERVERS = "server 0\nname Capture\nurl http://localhost/wads/\nmap MAP01\n"
			+ "iwad doom2.wad\npwads zdctf.wad ctfmaps.wad\nmaxclients 6\nmaxplayers 4\ngametype 12 0 0\n"
			+ "player \u001cgAli\u001c+ce 1 40 0 0 0 100\nplayer Bob 2 50 0 0 1 90\nplayer Carol 3 60 0 0 1 45\n"
			+ "player Watcher 0 35 1 0 255 10\n"
			+ "server 0\nname Deathmatch\nmap E1M1\niwad doom.wad\nmaxclients 4\nmaxplayers 4\ngametype 3 0 1\n"
			+ "player Dave 20 30 0 0 255 120\nplayer Bot 15 0 0 1 255 120\n"
			+ "server 0\nname Team\nmap MAP07\niwad doom2.wad\npwads extra.wad\nmaxclients 3\nmaxplayers 9\n"
			+ "gametype 4 1 0\n"
			+ "server 0\nname Silent\nsilent\n";

	private StandInServers servers;

	@After
	public void stop() throws Exception
	{	servers.close();
		// Joining cmdThread lets any refresh still running finish before the windows are disposed.
		Main.cmdThread.join();
		Fixtures.closeWindows();
	}

	private void start(String extra, boolean debug, String config) throws Exception
	{	servers = Fixtures.servers(extra + SERVERS);
		Fixtures.startMain(servers, debug, config);
	}

	/** The table's row of the server, as text, without the Players column. */
	private static List<Object> row(String name) throws Exception
	{	ServerListModel model = (ServerListModel)table().getModel();
		int i = Main.servers.indexOf(server(name));
		List<Object> row = new ArrayList<Object>();
		for(int col = 1; col < model.getColumnCount(); col++)
			row.add(col == ServerListModel.COL_IP ? model.getValueAt(i, col).toString().replaceAll(":\\d+$", "")
					: col == ServerListModel.COL_PING ? "" : model.getValueAt(i, col));
		return row;
	}

	/** The servers' names as the table shows them, top to bottom. */
	private static List<String> namesInView(ServerTable table)
	{	List<String> names = new ArrayList<String>();
		// convertRowIndexToModel maps each view row to its index in Main.servers, so the names
		// come out in the order shown.
		for(int i = 0; i < table.getRowCount(); i++)
			names.add(Main.servers.get(table.convertRowIndexToModel(i)).name());
		return names;
	}

	private static void assertListed() throws Exception
	{	waitForList(3);
		assertEquals(3, Main.servers.size());
		assertEquals(3, table().getRowCount());
		assertEquals(Arrays.asList("", "Capture", "127.0.0.1", "map01", "doom2", "zdctf, ctfmaps", "CTF"), row("Capture"));
		assertEquals(Arrays.asList("", "Deathmatch", "127.0.0.1", "e1m1", "doom", "", "Buckshot"), row("Deathmatch"));
		assertEquals(Arrays.asList("", "Team", "127.0.0.1", "map07", "doom2", "extra", "Team IG"), row("Team"));
		for(Server s : Main.servers)
			assertTrue(s.isResponsive() && s.ping() < 999);
		assertTrue(Fixtures.all(mainFrame(), JLabel.class).stream().anyMatch(l -> "5 players online.".equals(l.getText())));
	}

	@Test
	public void fullRefreshAtStartListsTheAnsweringServers() throws Exception
	{	start("", false, "");
		assertListed();
	}

	@Test
	public void fullRefreshButtonListsTheServersThenTheMasterAsksToWait() throws Exception
	{	start("", true, "");
		click(mainFrame(), JButton.class, "Full Refresh");
		assertListed();
		click(mainFrame(), JButton.class, "Full Refresh");
		assertEquals("Please wait 10 seconds because refreshing.", Fixtures.takeMessage());
	}

	@Test
	public void aBannedAddressIsTold() throws Exception
	{	start("ban 127.0.0.1\n", false, "");
		assertEquals("Your IP has been banned from the master server!", Fixtures.takeMessage());
	}

	@Test
	public void twoPassQueryGivesTheSameList() throws Exception
	{	start("", false, "debianFix true\n");
		assertListed();
	}

	@Test
	public void refreshAllQueriesEveryServerAgain() throws Exception
	{	start("", false, "");
		waitForList(3);
		servers.close();
		click(mainFrame(), JButton.class, "Refresh All");
		waitFor("every server to be queried", () -> Main.servers.stream().allMatch(s -> !s.isResponsive()));
		for(Server s : Main.servers)
			assertEquals(999, s.ping());
	}

	@Test
	public void fullRefreshOnASortedTableListsTheNewServersInOrder() throws Exception
	{	start("", false, "");
		waitForList(3);
		ServerTable table = table();
		// The table is sorted by name before the new list arrives, so the sorter must place the
		// new rows.
		edt(() -> table.getRowSorter().toggleSortOrder(ServerListModel.COL_NAME));
		int master = servers.masterPort();
		servers.close();
		servers = new StandInServers(new StringReader(SERVERS.substring(SERVERS.indexOf("server 0\nname Deathmatch"))
				.replace("name Team", "name Alpha")), master);
		click(mainFrame(), JButton.class, "Full Refresh");
		waitForList(2);
		assertEquals(Arrays.asList("Alpha", "Deathmatch"), namesInView(table));

		servers.close();
		// Refresh All must also work on the sorted table after its rows were replaced.
		click(mainFrame(), JButton.class, "Refresh All");
		waitFor("every server to be queried", () -> Main.servers.stream().allMatch(s -> !s.isResponsive()));
	}

	@Test
	public void refreshCurrentAndRightClickQueryTheSelectedServerAlone() throws Exception
	{	start("", false, "");
		waitForList(3);
		servers.close();
		ServerTable table = table();
		// Only view row 0 is selected, so Refresh Current must leave exactly one server at ping
		// 999.
		edt(() -> table.setRowSelectionInterval(0, 0));
		click(mainFrame(), JButton.class, "Refresh Current");
		Server first = Main.servers.get(table.convertRowIndexToModel(0));
		assertEquals(999, first.ping());
		assertEquals(1, Main.servers.stream().filter(s -> s.ping() == 999).count());

		// A press on a row selects it; the right click that follows queries it.
		Rectangle cell = table.getCellRect(1, ServerListModel.COL_NAME, true);
		// The press goes through the table, so its selection moves to row 1. The right click is
		// passed straight to the model's mouseClicked, which queries the selected row.
		edt(() -> {
			table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
					InputEvent.BUTTON1_DOWN_MASK, cell.x + 2, cell.y + 2, 1, false, MouseEvent.BUTTON1));
			((ServerListModel)table.getModel()).mouseClicked(new MouseEvent(table, MouseEvent.MOUSE_CLICKED,
					System.currentTimeMillis(), 0, cell.x + 2, cell.y + 2, 1, false, MouseEvent.BUTTON3));
		});
		assertEquals(999, Main.servers.get(table.convertRowIndexToModel(1)).ping());
		assertEquals(2, Main.servers.stream().filter(s -> s.ping() == 999).count());
	}

	/** The colour of each 7-pixel slot of the server's image, as the name of the image drawn there. */
	private static List<String> slots(Server s) throws Exception
	{	String[] names = {"openslot", "openspec", "noteam", "blueteam", "redteam", "fillspec"};
		int[] colours = new int[names.length];
		for(int i = 0; i < names.length; i++)
			colours[i] = ImageIO.read(Server.class.getResource("/" + names[i] + ".png")).getRGB(0, 0);
		PlayersImage image = s.getPlayersImage();
		List<String> slots = new ArrayList<String>();
		for(int x = 3; x < image.getWidth(); x += 7)
			for(int i = 0; i < names.length; i++)
				if(colours[i] == image.getRGB(x, 8))
					slots.add(names[i]);
		return slots;
	}

	@Test
	public void playersColumnShowsSortsAndNamesThePlayers() throws Exception
	{	start("", false, "");
		waitForList(3);
		// Capture gets six slots, one for each of its six clients, in the order drawn. The images
		// may be drawn after the list shows, so the test waits until they match.
		List<String> team = Arrays.asList("openspec", "fillspec", "openslot", "redteam", "redteam", "blueteam");
		waitFor("the slot images", () -> slots(server("Capture")).equals(team));
		assertEquals(Arrays.asList("openslot", "openslot", "noteam", "noteam"), slots(server("Deathmatch")));
		// maxplayers 9 is capped at the 3 clients: three open player slots
		assertEquals(Arrays.asList("openslot", "openslot", "openslot"), slots(server("Team")));

		ServerTable table = table();
		// Sorting on column 0, the Players column, puts Team first and Capture last.
		edt(() -> table.getRowSorter().setSortKeys(Arrays.asList(new SortKey(0, SortOrder.ASCENDING))));
		assertEquals(Arrays.asList("Team", "Deathmatch", "Capture"), namesInView(table));

		// After the sort, view row 2 is Capture. Its Players tooltip lists every player, the
		// spectator included, and its PWAD tooltip shows the shortened PWAD names.
		Rectangle players = table.getCellRect(2, ServerListModel.COL_PLAYERS, true);
		Rectangle wads = table.getCellRect(2, ServerListModel.COL_PWAD, true);
		assertEquals("Alice, Bob, Carol, Watcher", table.getToolTipText(new MouseEvent(table,
				MouseEvent.MOUSE_MOVED, 0, 0, players.x + 2, players.y + 2, 0, false)));
		assertEquals("zdctf, ctfmaps", table.getToolTipText(new MouseEvent(table,
				MouseEvent.MOUSE_MOVED, 0, 0, wads.x + 2, wads.y + 2, 0, false)));
	}

	@Test
	public void copyServerIpAndNameOfTheSelectedRow() throws Exception
	{	start("", false, "");
		waitForList(3);
		// The X selection is used where the platform has one; otherwise getSystemSelection returns
		// null and the system clipboard is used.
		Clipboard c = Toolkit.getDefaultToolkit().getSystemSelection();
		if(c == null)
			c = Toolkit.getDefaultToolkit().getSystemClipboard();
		ServerTable table = table();
		Server first = Main.servers.get(table.convertRowIndexToModel(0));
		JMenuItem ip = button(mainFrame(), JMenuItem.class, "Copy Server IP");
		JMenuItem name = button(mainFrame(), JMenuItem.class, "Copy Server Name");

		edt(() -> table.setRowSelectionInterval(0, 0));
		edt(ip::doClick);
		assertEquals(first.address(), c.getData(DataFlavor.stringFlavor));
		assertTrue(first.address().matches("127\\.0\\.0\\.1:\\d+"));
		edt(name::doClick);
		assertEquals(first.name(), c.getData(DataFlavor.stringFlavor));

		// With no row selected, both copy items must leave the clipboard's text as it was.
		c.setContents(new StringSelection("before"), null);
		edt(table::clearSelection);
		edt(ip::doClick);
		edt(name::doClick);
		assertEquals("before", c.getData(DataFlavor.stringFlavor));
		// Copy Server IP must have a keyboard shortcut.
		assertFalse(ip.getAccelerator() == null);
	}
}
