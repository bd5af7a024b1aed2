/*
 * Checked exception carrying the name of an IWAD that could not be found.
 */
package main.wad;

public class IWadNotFoundException extends Exception
 {
  public IWadNotFoundException(String wad)
   {
    super(wad);
   }
 }
