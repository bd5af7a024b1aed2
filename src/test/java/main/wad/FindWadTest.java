/*
 * Tests FindWad.findWad against a small HTTP server on loopback, which serves the byte arrays put
 * in served under their paths and answers 404 for anything else. Each test points downloadDir at a
 * new folder and lists two search URLs, /none/ before /wads/. It then waits for the FindWad
 * window's log to end in success or a failure line, and reads the downloaded files.
 */
package main.wad;

import static main.Fixtures.findWadLog;
import static main.Fixtures.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import main.Config;
import main.Fixtures;

/** Looking for a PWAD at the search addresses, served by a web folder on loopback. */
public class FindWadTest
{
	private HttpServer http;
	private final Map<String, byte[]> served = new HashMap<String, byte[]>();
	private File dir;

	@Before
	public void serve() throws Exception
	{	http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/", exchange -> {
			byte[] body = served.get(exchange.getRequestURI().getPath());
			boolean cut = exchange.getRequestURI().getPath().contains("cut");
			// -1 sends the 404 with no body. For a served file, the header carries its size, or 0
			// for a cut path, whose length is not given in advance.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : cut ? 0 : body.length);
			if(body != null)
				exchange.getResponseBody().write(body);
			// A path with "cut" in it is sent in chunks, and the connection drops before the last one.
			if(cut)
			{	exchange.getResponseBody().flush();
				// Throwing from the handler drops the connection without the final chunk, so the
				// client sees an unfinished body.
				throw new IOException("cut off");
			}
			exchange.close();
		});
		http.start();
		dir = Files.createTempDirectory("wads").toFile();
		Config.downloadDir = dir + "/";
		Config.wadSearchURL.clear();
		// /none/ is searched first and serves only cut.wad; the files of the other tests are under
		// /wads/.
		Config.wadSearchURL.add(url("/none/"));
		Config.wadSearchURL.add(url("/wads/"));
	}

	@After
	public void stop() throws Exception
	{	http.stop(0);
		Fixtures.closeWindows();
	}

	private String url(String path)
	{	return "http://localhost:" + http.getAddress().getPort() + path;
	}

	/**
	 * The arguments alternate entry name and entry text: zip("a.wad", "x") gives one entry, a.wad,
	 * holding x.
	 */
	private static byte[] zip(String... namesAndTexts) throws Exception
	{	ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try(ZipOutputStream zip = new ZipOutputStream(bytes))
		{	for(int i = 0; i < namesAndTexts.length; i += 2)
			{	zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
				zip.write(namesAndTexts[i + 1].getBytes());
			}
		}
		return bytes.toByteArray();
	}

	private static String endOfSearch() throws Exception
	{	waitFor("the end of the search", () -> findWadLog().endsWith("Done!\n") || findWadLog().contains("Can not find"));
		return findWadLog();
	}

	private String downloaded(String name) throws Exception
	{	return Files.readString(new File(dir, name).toPath());
	}

	@Test
	public void aZipIsDownloadedAndUnpacked() throws Exception
	{	served.put("/wads/x.zip", zip("x.wad", "x data"));
		FindWad.findWad(new WadFile("x.wad"));
		assertTrue(endOfSearch().endsWith("Done!\n"));
		assertEquals("x data", downloaded("x.wad"));
		// The WAD comes out of x.zip, and the zip itself is not left in downloadDir.
		assertFalse(new File(dir, "x.zip").exists());
	}

	@Test
	public void theWadIsDownloadedWhereNoZipIs() throws Exception
	{	served.put("/wads/y.wad", "y data".getBytes());
		FindWad.findWad(new WadFile("y.wad"));
		assertTrue(endOfSearch().endsWith("Done!\n"));
		assertEquals("y data", downloaded("y.wad"));
	}

	@Test
	public void aWadFoundNowhereEndsTheSearch() throws Exception
	{	FindWad.findWad(new WadFile("z.wad"));
		assertTrue(endOfSearch().endsWith("Can not find \"z.wad\".\n"));
		assertFalse(new File(dir, "z.wad").exists());
	}

	@Test
	public void aDownloadThatBreaksOffIsNotTakenForAFoundWad() throws Exception
	{	served.put("/none/cut.wad", "cut data".getBytes());
		FindWad.findWad(new WadFile("cut.wad"));
		// The broken body under /none/ must not count as a found file, and /wads/ has no cut.wad,
		// so the search fails.
		assertTrue(endOfSearch().endsWith("Can not find \"cut.wad\".\n"));
	}

	@Test
	public void anIwadOpensNoWindow() throws Exception
	{	assertFalse(FindWad.findWad(new WadFile("DOOM2.WAD")));
		// The pause gives a window time to appear, if one were opened.
		Thread.sleep(300);
		assertTrue(Fixtures.windows(w -> true).isEmpty());
	}

	@Test
	public void aZipEntryLeadingOutOfTheDownloadFolderIsNotWritten() throws Exception
	{	String outside = "../" + dir.getName() + "-outside.wad";
		served.put("/wads/s.zip", zip(outside, "out", "s.wad", "s data"));
		FindWad.findWad(new WadFile("s.wad"));
		assertTrue(endOfSearch().endsWith("Done!\n"));
		assertEquals("s data", downloaded("s.wad"));
		assertFalse(new File(dir, outside).exists());
	}

	@Test
	public void itsOwnStartReadsTheConfigFileOfTheWorkingDirectory() throws Exception
	{	served.put("/wads/m.wad", "m data".getBytes());
		File config = new File("browser.cfg");
		Files.writeString(config.toPath(), "downloadDir \"" + dir + "/\"\nwadSearchURL \"" + url("/wads/") + "\"\n");
		// Config is reset, so the download folder and the search URL can only come from
		// browser.cfg in the working directory.
		Config.downloadDir = "./";
		Config.wadSearchURL.clear();
		try
		{	FindWad.main(new String[] {"m.wad"});
			assertTrue(endOfSearch().endsWith("Done!\n"));
			assertEquals("m data", downloaded("m.wad"));
		}
		finally
		{	config.delete();
		}
	}
}
