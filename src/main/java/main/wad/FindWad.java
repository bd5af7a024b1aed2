/*
 * Tries to download a named WAD file into the configured download directory from a list of search
 * URLs, showing a log and a progress bar in a small Swing window. The constructor skips any name
 * found in the IWAD list; otherwise it builds the window and starts run on a new thread. For each
 * base URL, run asks first for the zip variant, falls back to the plain name, streams the reply to
 * disk, and unzips it when a zip was fetched. The wadFound flag is set by run, cleared by unzip on
 * failure, and read by findWad. Each output path is checked with insideDownloadDir before it is
 * written.
 */
package main.wad;

import client.Server;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JFrame;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import main.Config;
import main.Main;

public final class FindWad implements Runnable
 {
  /**
   * Compared against the lowercased requested name, so "DOOM2.WAD" matches "doom2.wad" and no
   * search is made.
   */
  private static final String[] iwads = {
   "doom.wad",
   "doom2.wad",
   "doom2f.wad",
   "udoom.wad",
   "tnt.wad",
   "plutonia.wad",
   "heretic.wad",
   "hexen.wad",
   "hexdd.wad",
   "strife1.wad",
   "voices.wad"
  };

  /**
   * Becomes true only after a complete download; unzip resets it to false if extraction throws.
   */
  protected boolean wadFound;

  // Components
  private JFrame      frame;
  private JTextArea   log;
  private JProgressBar downloadBar;
  private WadFile wad;
  private Server server;

  private FindWad(WadFile wad, Server server)
   {
    wadFound = false;
    this.wad = wad;
    this.server = server;

    // Check if iwad == wad
    for(String iwad : iwads)
     {
      if(wad.fileName().toLowerCase().equals(iwad))
       {
        wadFound = false;
        return;
       }
     }

    createGUI();

    // Create thread
    new Thread(this).start();
   }

  // Downloads wad files from the internet
  @Override
  public void run()
   {
    addMessage("Finding " + wad.fileName());

    try
     {
      // Both possible output names are checked before any network access, and a name that resolves
      // outside the download directory ends the search at once.
      if(!insideDownloadDir(new File(Config.downloadDir + wad.fileName()))
         || !insideDownloadDir(new File(Config.downloadDir + wad.fileName("zip"))))
       {
        addMessage("\"" + wad.fileName() + "\" is not a valid file name.");
        return;
       }
     }
    catch(IOException e)
     {
      e.printStackTrace();
      addMessage("\"" + wad.fileName() + "\" is not a valid file name.");
      return;
     }

    // Base URLs are tried in order; an exception for one URL is only printed and the loop moves on
    // to the next.
    for(String baseUrl : Config.wadSearchURL)
     {
      try
       {
        HttpURLConnection huc;
        boolean useZip = true;
        File output = null;

        // fileName("zip") swaps the extension, so "foo.wad" is requested as "foo.zip" first.
        URL url = new URL(baseUrl + wad.fileName("zip"));
        addMessage("Looking for: " + baseUrl + wad.fileName("zip"));
        huc = (HttpURLConnection)url.openConnection();
        // setFollowRedirects is static and applies to every HttpURLConnection created afterwards.
        HttpURLConnection.setFollowRedirects(true);
        huc.connect();

        // Any reply other than 200 for the zip leads to a second request for the plain name, and
        // useZip records which of the two was fetched.
        if(huc.getResponseCode() != HttpURLConnection.HTTP_OK)
         {
          useZip = false;

          url = new URL(baseUrl + wad.fileName());
          addMessage("Looking for: " + baseUrl + wad.fileName());
          huc = (HttpURLConnection)url.openConnection();
          HttpURLConnection.setFollowRedirects(true);
          huc.connect();
         }


        if(huc.getResponseCode() == HttpURLConnection.HTTP_OK)
         {
          if(useZip)
           output = new File(Config.downloadDir + wad.fileName("zip"));
          else
           output = new File(Config.downloadDir + wad.fileName());

          // getContentLength gives -1 when the server sends no length; the KB figure uses integer
          // division, so 5000 bytes shows as 4KB.
          int contentLenght = huc.getContentLength();
          setDownloadSize(contentLenght);
          addMessage("File found.  Downloading... (" + contentLenght / 1024 + "KB)");

          FileOutputStream out;
          InputStream in = huc.getInputStream();

          try
           {
            out = new FileOutputStream(output);
           }
          catch(FileNotFoundException e)
           {
            // Returning here ends run without trying the remaining URLs and leaves wadFound false.
            Main.error("Could not create file.");
            return;
           }
          catch(SecurityException e)
           {
            Main.error("Permission denied to write file.");
            return;
           }

          // Copy the download to disk in 2 KB chunks
          int totalRead = 0;
          int read;
          byte[] buffer = new byte[2048];

          while((read = in.read(buffer)) != -1)
           {
            out.write(buffer, 0, read);
            totalRead += read;
            setDownloadProgress(totalRead);
           }

          out.close();
          in.close();
          // Set only after the whole body has been copied and both streams closed.
          wadFound = true;
         }

        huc.disconnect();

        // Extract file if zipped
        if(useZip && wadFound)
         {
          addMessage("Extracting...");
          unzip(output);
         }

        if(wadFound)
         {
          addMessage("Done!");
          break;
         }
       }
      catch(Exception e)
       {
        e.printStackTrace();
       }
     }

    // Reached when no URL produced a usable file.
    if(!wadFound)
     addMessage("Can not find \"" + wad.fileName() + "\".");
   }

  /**
   * Writes each archive entry into the download directory under its entry name, then deletes the
   * archive; a null argument does nothing.
   */
  protected void unzip(File zip)
   {
    if(zip == null)
     return;

    try
     {
      ZipFile zippedFile = new ZipFile(zip);
      Enumeration<? extends ZipEntry> e = zippedFile.entries();

      while(e.hasMoreElements())
       {
        ZipEntry file = e.nextElement();
        // Built by plain concatenation, so an entry name containing directories or ".." is caught
        // by the check below.
        File tmp = new File(Config.downloadDir + file.getName());

        // Skip entries that would be written outside the download directory
        if(!insideDownloadDir(tmp))
         continue;

        InputStream in = zippedFile.getInputStream(file);
        FileOutputStream out = new FileOutputStream(tmp);

        // Read up to 4096 bytes at a time and put into buffer
        byte[] buffer = new byte[(int)file.getSize()];
        // The whole entry is held in memory, sized from its recorded uncompressed size, and the
        // loop stops early if the stream ends first.
        for(int i = 0; i < buffer.length; )
         {
          int read = in.read(buffer, i, Math.min(4096, buffer.length - i));
          if(read < 0)
           break;
          i += read;
         }

        // Write to file then close input and output streams
        out.write(buffer, 0, buffer.length);
        out.close();
        in.close();
       }

      zippedFile.close();
      // The archive is deleted only after every entry has been written without an exception.
      zip.delete();
     }
    catch(Exception e)
     {
      e.printStackTrace();
      wadFound = false;
     }
   }


  /**
   * Canonical paths resolve ".." segments and symbolic links before the prefix test; adding the
   * separator keeps "/dl2/x" from matching the base "/dl".
   */
  private static boolean insideDownloadDir(File file) throws IOException
   {
    String base = new File(Config.downloadDir).getCanonicalPath();
    if(!base.endsWith(File.separator))
     base += File.separator;
    return file.getCanonicalPath().startsWith(base);
   }

  private void createGUI()
   {
    // Create Components
    log = new JTextArea();
    log.setEditable(false);

    JScrollPane logPane = new JScrollPane(log);
    // The maximum of 1 holds until run calls setDownloadSize with the content length.
    downloadBar = new JProgressBar(0, 1);
    downloadBar.setStringPainted(true);

    // Initialize frame
    frame = new JFrame("FindWad");
    // Closing the window only disposes it; run keeps going on its own thread.
    frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    frame.add(logPane);
    // The log pane, added without a constraint, fills the BorderLayout centre.
    frame.add(downloadBar, BorderLayout.SOUTH);

    // Make components visible
    frame.setSize(new Dimension(640,400));
    frame.setVisible(true);
   }

  private void addMessage(String msg)
   {
    log.append(msg + "\n");
   }

  private void setDownloadSize(int maxSize)
   {
    downloadBar.setMaximum(maxSize);
   }

  private void setDownloadProgress(int value)
   {
    downloadBar.setValue(value);
    // For example, value 3072 with maximum 10240 shows "Downloading: 3KB/10KB".
    downloadBar.setString("Downloading: " + value/1024 + "KB/" + downloadBar.getMaximum()/1024 + "KB");
   }

  /**
   * Loads the last used configuration, then searches for the WAD named by the first argument.
   */
  public static void main(String[] args)
   {
    Config.read(Config.getLastConfigFile());
    findWad(new WadFile(args[0]));
   }

  public static boolean findWad(WadFile wad)
   {
    return findWad(wad, null);
   }

  /**
   * Returns wadFound as it stands when the constructor returns, while the started thread may still
   * be running; a name in iwads always gives false.
   */
  public static boolean findWad(WadFile wad, Server server)
   {
    return new FindWad(wad, server).wadFound;
   }
 }
