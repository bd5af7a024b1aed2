/*
 * Starts the program once with -debug, on a config file that sets the program path, an IWAD folder
 * and the window bounds. The tests then drive the Configure, About and file chooser windows and
 * check Config after each step. All tests share that one program and its static Config. The last
 * test checks that closing the window writes the bounds back into the same file.
 */
package main;

import static main.Fixtures.all;
import static main.Fixtures.button;
import static main.Fixtures.click;
import static main.Fixtures.edt;
import static main.Fixtures.mainFrame;
import static main.Fixtures.titled;
import static main.Fixtures.window;
import static main.Fixtures.windows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/** The start with -debug and the windows of the menus. */
public class StartTest
{
	private static File config;

	@BeforeClass
	public static void start() throws Exception
	{	config = File.createTempFile("browser", ".cfg");
		// No master port is set, so the default 15300 shows in the Configure window.
		Files.writeString(config.toPath(), "masterServerAddress \"localhost\"\nskulltagPath \"/opt/game/run\"\n"
				+ "iwadPath \"/tmp/iwads/\"\nwindowX 40\nwindowY 30\nwindowWidth 700\nwindowHeight 450\n");
		Main.main(new String[] {"-debug", "-config", config.getPath()});
	}

	@Test
	public void startShowsTheMainWindowWithTheConfigValues() throws Exception
	{	JFrame frame = mainFrame();
		// The frame's bounds come from windowX, windowY, windowWidth and windowHeight in the file.
		assertEquals(new Rectangle(40, 30, 700, 450), frame.getBounds());
		assertEquals(8, Fixtures.table().getColumnCount());
		for(String name : new String[] {"Full Refresh", "Refresh All", "Refresh Current"})
			button(frame, JButton.class, name);
		assertEquals(0, Main.servers.size());
	}

	@Test
	public void configureShowsAndCopiesBackTheSettings() throws Exception
	{	click(mainFrame(), JMenuItem.class, "Configure");
		click(mainFrame(), JMenuItem.class, "Configure");
		assertEquals(1, windows(titled("Configure")).size());
		Window dialog = windows(titled("Configure")).get(0);
		// program, download folder, master, master port
		List<JTextField> fields = all(dialog, JTextField.class);
		assertEquals(Arrays.asList("/opt/game/run", "./", "localhost", "15300"), Arrays.asList(
				fields.get(0).getText(), fields.get(1).getText(), fields.get(2).getText(), fields.get(3).getText()));
		assertEquals("/tmp/iwads/", all(dialog, JList.class).get(0).getModel().getElementAt(0));

		edt(() -> fields.get(0).setText("/elsewhere"));
		// Cancel hides the window and drops the edit, so skulltagPath keeps the file's value.
		click(dialog, JButton.class, "Cancel");
		assertFalse(dialog.isVisible());
		assertEquals("/opt/game/run", Config.skulltagPath);

		click(mainFrame(), JMenuItem.class, "Configure");
		Window again = windows(titled("Configure")).get(0);
		List<JTextField> f = all(again, JTextField.class);
		// Pressing every Remove button must leave Config.iwadPath as it was.
		for(JButton remove : all(again, JButton.class))
			if(remove.getText().equals("Remove"))
				edt(remove::doClick);
		assertEquals(Arrays.asList("/tmp/iwads/"), Config.iwadPath);

		edt(() -> {
			f.get(0).setText("/opt/other");
			// 70000 is above the largest port number, and it ends up as 65535.
			f.get(3).setText("70000");
			// Only the box whose text starts with "Query in two passes" is ticked, which sets
			// debianFix and clears adaptToSystem.
			for(JCheckBox box : all(again, JCheckBox.class))
				box.setSelected(box.getText().startsWith("Query in two passes"));
		});
		// Apply copies the fields into Config and keeps the window open.
		click(again, JButton.class, "Apply");
		assertTrue(again.isVisible());
		assertEquals("/opt/other", Config.skulltagPath);
		assertEquals(65535, Config.masterServerPort);
		assertTrue(Config.debianFix);
		assertFalse(Config.adaptToSystem);

		edt(() -> {
			f.get(2).setText("master.local");
			// An empty port field leaves the earlier 65535 in place, while Ok copies the new
			// address and closes the window.
			f.get(3).setText("");
		});
		click(again, JButton.class, "Ok");
		assertFalse(again.isVisible());
		assertEquals("master.local", Config.masterServerAddress);
		assertEquals(65535, Config.masterServerPort);
	}

	/** Clicks the button with this command, which opens the file chooser, and answers the chooser. */
	private static void choose(Window dialog, String command, Consumer<JFileChooser> answer) throws Exception
	{	for(JButton b : all(dialog, JButton.class))
			if(b.getActionCommand().equals(command))
				SwingUtilities.invokeLater(b::doClick);
		Window chooser = window("the file chooser", w -> !all(w, JFileChooser.class).isEmpty());
		edt(() -> answer.accept(all(chooser, JFileChooser.class).get(0)));
		edt(() -> {});
	}

	@Test
	public void aFolderChooserThatIsCancelledAddsNoFolder() throws Exception
	{	click(mainFrame(), JMenuItem.class, "Configure");
		Window dialog = window("the Configure window", titled("Configure"));
		File dir = Files.createTempDirectory("pwads").toFile();
		choose(dialog, "Add pwadPath", chooser -> {
			chooser.setSelectedFile(dir);
			chooser.approveSelection();
		});
		// After one approved folder and one cancelled chooser, pwadPath holds only the approved
		// folder, with a / added.
		choose(dialog, "Add pwadPath", JFileChooser::cancelSelection);
		assertEquals(Arrays.asList(dir + "/"), Config.pwadPath);
		click(dialog, JButton.class, "Cancel");
	}

	@Test
	public void aboutShowsTheVersionOnceAndCloses() throws Exception
	{	click(mainFrame(), JMenuItem.class, "About");
		// A second click must not open a second About window, and after Close a new click must
		// show exactly one again.
		click(mainFrame(), JMenuItem.class, "About");
		assertEquals(1, windows(titled("About")).size());
		Window about = windows(titled("About")).get(0);
		assertTrue(all(about, JLabel.class).stream().anyMatch(l -> l.getText().contains(Main.version)));
		click(about, JButton.class, "Close");
		assertFalse(about.isVisible());
		click(mainFrame(), JMenuItem.class, "About");
		assertEquals(1, windows(titled("About")).size());
	}

	@Test
	public void closingTheWindowSavesItsBoundsToTheConfigFile() throws Exception
	{	JFrame frame = mainFrame();
		edt(() -> frame.setBounds(50, 60, 720, 480));
		// windowClosing is called directly, with no event. It must write the frame's current
		// bounds to the config file given with -config.
		edt(() -> Main.gui.windowClosing(null));
		String saved = Files.readString(config.toPath());
		for(String line : new String[] {"windowX 50\n", "windowY 60\n", "windowWidth 720\n", "windowHeight 480\n"})
			assertTrue(saved, saved.contains(line));
	}
}
