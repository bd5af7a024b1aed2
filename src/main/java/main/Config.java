/*
 * Holds the program's settings as static fields, filled from the command line and from a
 * plain-text file, then written back in the same layout. Main calls parseCMDLine first, which may
 * change the file name, and then calls read with that name; store later writes to whichever name
 * was used last. Each line of the file is a name followed by a number, a boolean or a
 * double-quoted string. List settings can repeat, and each occurrence adds one entry.
 */
package main;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.LinkedList;
import java.util.Scanner;

public class Config
{
	public static LinkedList<String> iwadPath      = new LinkedList<String>();
	public static LinkedList<String> pwadPath      = new LinkedList<String>();
	public static LinkedList<String> wadSearchURL  = new LinkedList<String>();
	
	public static String masterServerAddress = "skulltag.servegame.com";
	public static String skulltagPath        = "";
	public static String downloadDir         = "./";
	
	public static boolean adaptToSystem = true, debugMode, debianFix;
	
	public static int masterServerPort = 15300, waitingForServerTimeOut = 300;
	public static int windowX, windowY, windowWidth = 640, windowHeight = 400;
	
	/**
	 * A quoted value made of letters, digits, backslash, colon, equals, underscore, dot, space,
	 * slash, tilde or hyphen; any other character makes findInLine return null.
	 */
	private static String valuePattern = "\"[a-zA-Z0-9\\\\:=_. /~\\-]*\"";
	
	private static String file = "browser.cfg";
	
	public static void parseCMDLine(String[] args)
	{
		try
		{
			for(int i=0;i<args.length;i++)
			{
				if(args[i].equals("-config"))
				{
					// The path is the following argument; if -config is the last argument,
					// indexing past the end lands in the catch and the program crashes.
					i++;
					file = args[i];
				}
				if(args[i].equals("-debug"))
				{
					debugMode = true;
				}
			}
		}
		catch(ArrayIndexOutOfBoundsException e)
		{
			Main.crash("Malformed command line.");
		}
	}
	
	public static void read(String file)
	{
		Config.file = file;
		
		try
		{
			Scanner sc = new Scanner(new FileInputStream(file));

			// Reading stops at the first token that is not a bare identifier, so any remaining
			// text is ignored without an error.
			while(sc.hasNext("[a-zA-Z0-9_]*"))
			{
				String variable = sc.next("[a-zA-Z0-9_]*");
				
				if(variable.equals("masterServerAddress"))
				{
					// findInLine searches only the rest of the current line, so a string value
					// must be on the same line as its name.
					masterServerAddress = string(sc.findInLine(valuePattern));
				}
				else if(variable.equals("masterServerPort"))
				{
					masterServerPort = sc.nextInt();

				}
				else if(variable.equals("skulltagPath"))
				{
					skulltagPath = string(sc.findInLine(valuePattern));
				}
				else if(variable.equals("adaptToSystem"))
				{
					adaptToSystem = sc.nextBoolean();
				}
				else if(variable.equals("waitingForServerTimeOut"))
				{
					waitingForServerTimeOut = sc.nextInt();

				}
				else if(variable.equals("windowX"))
				{
					windowX = sc.nextInt();

				}
				else if(variable.equals("windowY"))
				{
					windowY = sc.nextInt();

				}
				else if(variable.equals("windowWidth"))
				{
					windowWidth = sc.nextInt();

				}
				else if(variable.equals("windowHeight"))
				{
					windowHeight = sc.nextInt();

				}
				else if(variable.equals("downloadDir"))
				{
					downloadDir = string(sc.findInLine(valuePattern));

				}
				else if(variable.equals("iwadPath"))
				{
					// Repeated entries are appended, so list settings build up in file order.
					iwadPath.add(string(sc.findInLine(valuePattern)));

				}
				else if(variable.equals("pwadPath"))
				{
					pwadPath.add(string(sc.findInLine(valuePattern)));
				}
				else if(variable.equals("wadSearchURL"))
				{
					wadSearchURL.add(string(sc.findInLine(valuePattern)));
				}
				else if(variable.equals("debianFix"))
				{
					debianFix = sc.nextBoolean();
				}
				else
				{
					// An unknown name ends the program instead of being skipped.
					Main.crash("Unknown config variable: " + variable);
				}
			}
			sc.close();
		}
		catch(FileNotFoundException e)
		{
			// With no config file, the other settings keep their defaults and only the two search
			// URLs are added.
			wadSearchURL.add("http://wads-one.example/wads/");
			wadSearchURL.add("http://wads-two.example/wads/");			
		}
		catch(Exception e)
		{
			// A null from findInLine, or a number or boolean that fails to parse, lands here and
			// ends the program.
			e.printStackTrace();
			Main.crash("Unable to read config.");
		}
	}
	
	public static void store()
	{
		try
		{
			// Output uses the same name-value layout that read accepts, and storePaths appends the
			// list entries last.
			byte[] buf = new StringBuilder()
			.append("masterServerAddress \"").append(masterServerAddress).append("\"\n")
			.append("masterServerPort ").append(masterServerPort).append("\n")
			.append("skulltagPath \"").append(skulltagPath).append("\"\n")
			.append("adaptToSystem ").append(adaptToSystem).append("\n")
			.append("waitingForServerTimeOut ").append(waitingForServerTimeOut).append("\n")
			.append("windowX ").append(windowX).append("\n")
			.append("windowY ").append(windowY).append("\n")
			.append("windowWidth ").append(windowWidth).append("\n")
			.append("windowHeight ").append(windowHeight).append("\n")
			.append("downloadDir \"").append(downloadDir).append("\"\n")
			.append("debianFix ").append(debianFix).append("\n")
			.append(storePaths())
			.toString()
			.getBytes();
			
			FileOutputStream fos = new FileOutputStream(file);
			
			fos.write(buf,0,buf.length);
			
			fos.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Main.crash("Error while saving config.");
		}
	}
	
	public static String getLastConfigFile()
	{return file;}
	
	private static String storePaths()
	{
		String output = "";
		for(String dir : iwadPath)
			output += "iwadPath \"" + dir + "\"\n";
		for(String dir : pwadPath)
			output += "pwadPath \"" + dir + "\"\n";
		for(String dir : wadSearchURL)
			output += "wadSearchURL \"" + dir + "\"\n";
		return output;
	}
	
	/**
	 * Strips the surrounding quotes, e.g. "./wads" becomes ./wads.
	 */
	private static String string(String s)
	{return s.substring(1,s.length()-1);}
}
