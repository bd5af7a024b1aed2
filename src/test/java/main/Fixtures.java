package main;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import client.Server;
import gui.ServerTable;
import standin.StandInServers;

/** Helpers of the tests: waiting, finding windows and components, starting the program. */
public class Fixtures
{
	public interface Check
	{	boolean test() throws Exception;
	}

	public static void waitFor(String what, Check condition) throws Exception
	{	long end = System.currentTimeMillis() + 15000;
		while(!condition.test())
		{	if(System.currentTimeMillis() > end)
				throw new AssertionError("Timed out waiting for " + what);
			Thread.sleep(20);
		}
	}

	public static void edt(Runnable r) throws Exception
	{	SwingUtilities.invokeAndWait(r);
	}

	public static <T> List<T> all(Component c, Class<T> type)
	{	List<T> found = new ArrayList<T>();
		if(type.isInstance(c))
			found.add(type.cast(c));
		if(c instanceof Container)
			for(Component child : ((Container)c).getComponents())
				found.addAll(all(child, type));
		if(c instanceof JMenu)
			for(Component item : ((JMenu)c).getMenuComponents())
				found.addAll(all(item, type));
		return found;
	}

	public static <T extends AbstractButton> T button(Component c, Class<T> type, String text)
	{	for(T b : all(c, type))
			if(b.getText().equals(text))
				return b;
		throw new AssertionError("No button " + text);
	}

	public static void click(Component c, Class<? extends AbstractButton> type, String text) throws Exception
	{	edt(button(c, type, text)::doClick);
	}

	public static Predicate<Window> titled(String title)
	{	return w -> w instanceof JFrame && title.equals(((JFrame)w).getTitle());
	}

	public static List<Window> windows(Predicate<Window> p)
	{	List<Window> found = new ArrayList<Window>();
		for(Window w : Window.getWindows())
			if(w.isVisible() && p.test(w))
				found.add(w);
		return found;
	}

	/** Waits for a visible window that p accepts and returns it. */
	public static Window window(String what, Predicate<Window> p) throws Exception
	{	List<Window> found = new ArrayList<Window>();
		waitFor(what, () -> found.addAll(windows(p)));
		return found.get(0);
	}

	public static JFrame mainFrame() throws Exception
	{	return (JFrame)window("the main window", w -> !all(w, ServerTable.class).isEmpty());
	}

	public static ServerTable table() throws Exception
	{	return all(mainFrame(), ServerTable.class).get(0);
	}

	/** Waits for the end of the refresh that lists the count of servers. */
	public static void waitForList(int count) throws Exception
	{	JProgressBar progress = all(mainFrame(), JProgressBar.class).get(0);
		waitFor("the list", () -> progress.getString().equals(count + " Servers"));
		Main.cmdThread.join();
	}

	public static Server server(String name)
	{	for(Server s : Main.servers)
			if(s.name().equals(name))
				return s;
		throw new AssertionError("Not listed: " + name);
	}

	/** The text of the FindWad window that is showing. */
	public static String findWadLog() throws Exception
	{	return all(window("the FindWad window", titled("FindWad")), JTextArea.class).get(0).getText();
	}

	/**
	 * Waits for an error dialog (Main.error), returns its message and closes it. A dialog is
	 * closed only once its modal loop runs on the event thread: closed before, it would leave
	 * the thread that showed it waiting for good.
	 */
	public static String takeMessage() throws Exception
	{	Window dialog = window("a message dialog", w -> w instanceof JDialog);
		String message = (String)all(dialog, JOptionPane.class).get(0).getMessage();
		boolean[] modal = {false};
		waitFor("the dialog's modal loop", () -> {
			edt(() -> modal[0] = Arrays.stream(Thread.currentThread().getStackTrace())
					.anyMatch(f -> f.getClassName().startsWith("java.awt.WaitDispatchSupport")));
			return modal[0];
		});
		edt(dialog::dispose);
		return message;
	}

	public static StandInServers servers(String description) throws Exception
	{	return new StandInServers(new StringReader(description), 0);
	}

	/** Writes a config file for the stand-in master and starts the program on it. */
	public static File startMain(StandInServers servers, boolean debug, String config) throws Exception
	{	File file = File.createTempFile("browser", ".cfg");
		file.deleteOnExit();
		Files.writeString(file.toPath(), "masterServerAddress \"localhost\"\nmasterServerPort "
				+ servers.masterPort() + "\nwaitingForServerTimeOut 1000\n" + config);
		Config.debugMode = Config.debianFix = false;
		Config.iwadPath.clear();
		Config.pwadPath.clear();
		Config.wadSearchURL.clear();
		if(debug)
			Main.main(new String[] {"-debug", "-config", file.getPath()});
		else
			Main.main(new String[] {"-config", file.getPath()});
		return file;
	}

	public static void closeWindows() throws Exception
	{	edt(() -> {
			for(Window w : Window.getWindows())
				w.dispose();
		});
	}
}
