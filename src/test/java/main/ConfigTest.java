/*
 * Checks that Config.read fills the static Config fields from a file and falls back to defaults
 * when the file is missing. It also checks that Config.store writes the fields out so that a
 * second read restores every value. Both tests share the same static fields, so the fixed name
 * order runs the defaults check first, before the other test overwrites them.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ConfigTest
{
	@Test
	public void missingFileGivesTheDefaultsAndTwoSearchURLs() throws Exception
	{	Config.read(new File(Files.createTempDirectory("cfg").toFile(), "none.cfg").getPath());
		assertEquals(15300, Config.masterServerPort);
		assertEquals("./", Config.downloadDir);
		assertEquals(300, Config.waitingForServerTimeOut);
		assertEquals(640, Config.windowWidth);
		assertTrue(Config.adaptToSystem);
		assertEquals(2, Config.wadSearchURL.size());
	}

	@Test
	public void readStoreAndReadBackKeepEveryValue() throws Exception
	{	File file = File.createTempFile("browser", ".cfg");
		// Repeated keys such as iwadPath build lists, and the expected lists keep the file's
		// order. The quoted path keeps its space.
		Files.writeString(file.toPath(), "masterServerAddress \"master.local\"\nmasterServerPort 15400\n"
				+ "skulltagPath \"/opt/my game/run\"\nadaptToSystem false\nwaitingForServerTimeOut 500\n"
				+ "windowX 11\nwindowY 12\nwindowWidth 800\nwindowHeight 600\ndownloadDir \"/tmp/dl/\"\n"
				+ "iwadPath \"/b/\"\niwadPath \"/a/\"\npwadPath \"/p2/\"\npwadPath \"/p1/\"\n"
				+ "wadSearchURL \"http://localhost:81/\"\nwadSearchURL \"http://localhost:80/\"\ndebianFix true\n");
		// The lists are emptied first, so the comparison sees only this file's entries.
		Config.iwadPath.clear();
		Config.pwadPath.clear();
		Config.wadSearchURL.clear();
		Config.read(file.getPath());
		assertRead();

		// The next read uses the same path, so store is expected to write to the file that was
		// last read.
		Config.store();
		// Each field is set to a value unlike the file's, so passing the second check proves the
		// values came back from the stored file.
		Config.masterServerAddress = Config.skulltagPath = Config.downloadDir = "";
		Config.masterServerPort = Config.waitingForServerTimeOut = Config.windowX = Config.windowY = 0;
		Config.windowWidth = Config.windowHeight = 0;
		Config.adaptToSystem = Config.debianFix = false;
		Config.iwadPath.clear();
		Config.pwadPath.clear();
		Config.wadSearchURL.clear();
		Config.read(file.getPath());
		assertRead();
	}

	private static void assertRead()
	{	assertEquals("master.local", Config.masterServerAddress);
		assertEquals(15400, Config.masterServerPort);
		assertEquals("/opt/my game/run", Config.skulltagPath);
		assertEquals(false, Config.adaptToSystem);
		assertEquals(500, Config.waitingForServerTimeOut);
		assertEquals(Arrays.asList(11, 12, 800, 600),
				Arrays.asList(Config.windowX, Config.windowY, Config.windowWidth, Config.windowHeight));
		assertEquals("/tmp/dl/", Config.downloadDir);
		assertEquals(Arrays.asList("/b/", "/a/"), Config.iwadPath);
		assertEquals(Arrays.asList("/p2/", "/p1/"), Config.pwadPath);
		assertEquals(Arrays.asList("http://localhost:81/", "http://localhost:80/"), Config.wadSearchURL);
		assertEquals(true, Config.debianFix);
	}
}
