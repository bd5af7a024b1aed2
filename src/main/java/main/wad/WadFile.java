/*
 * Holds a WAD file name, derives the same name with another extension, and finds the file by
 * case-insensitive name in the configured IWAD or PWAD directories.
 */
package main.wad;

import java.io.File;

import main.Config;
import main.Main;

public class WadFile
 {
  private final String wad;

  public WadFile(String wad)
   {
    this.wad = wad;
   }

  public String fileName()
   {
    return wad;
   }

  /**
   * Replaces everything after the last dot: "a.b.wad" with "zip" gives "a.b.zip", and "foo"
   * without a dot gives "foo.zip".
   */
  public String fileName(String newExtension)
   {
    if(wad.lastIndexOf(".") == -1)
     return wad + "." + newExtension;
    return wad.substring(0, wad.lastIndexOf(".")+1) + newExtension;
   }

  /**
   * Directories are searched in configuration order and the first match is returned; an entry that
   * is not a directory is reported and skipped, and the exception type follows the iwad flag.
   */
  public String getLocation(boolean iwad) throws PWadNotFoundException, IWadNotFoundException
   {
    // Find WAD
    if(iwad)
     {
      // Search in given directories for wad
      for(int i = 0; i < Config.iwadPath.size(); i++)
       {
        File dir = new File(Config.iwadPath.get(i));
        if(!dir.isDirectory())
         {
          Main.error("\"" + Config.iwadPath.get(i) + "\" is not a directory!");
          continue;
         }

        // Find WAD in directory
        for(File file : dir.listFiles())
         {
          // Both names are lowercased, so "DOOM.WAD" on disk matches "doom.wad".
          if(file.getName().toLowerCase().equals(wad.toLowerCase()))
           return file.getPath();
         }
       }

      // Couldn't find WAD
      throw new IWadNotFoundException(wad);
     }
    else // PWAD
     {
      // Search in given directories for wad
      for(int i = 0; i < Config.pwadPath.size(); i++)
       {
        File dir = new File(Config.pwadPath.get(i));
        if(!dir.isDirectory())
         {
          Main.error("\"" + Config.pwadPath.get(i) + "\" is not a directory!");
          continue;
         }

        // Find WAD in directory
        for(File file : dir.listFiles())
         {
          if(file.getName().toLowerCase().equals(wad.toLowerCase()))
           return file.getPath();
         }
       }

      // Couldn't find WAD
      throw new PWadNotFoundException(wad);
     }
   }
 }
