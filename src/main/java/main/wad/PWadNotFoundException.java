/*
 * Checked exception carrying the name of a PWAD that could not be found.
 */
package main.wad;

public class PWadNotFoundException extends Exception
 {
  public PWadNotFoundException(String wad)
   {
    super(wad);
   }
 }
