/*
 * Starts the browser and holds the state the other classes share: the server list, the GUI and the
 * command thread. main reads the configuration before building the master client from it, then
 * starts the GUI on its own thread and, unless debug mode is on, queues a full refresh. Refreshes
 * query each server and push row updates and progress to the GUI as they go. join launches the
 * game process for a chosen server.
 */
package main;

import client.MasterClient;
import client.Server;

import gui.GUI;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import main.wad.FindWad;
import main.wad.IWadNotFoundException;
import main.wad.PWadNotFoundException;
import main.wad.WadFile;

public class Main
{
	public static final String version = "0.2 Alpha (r15)";
	
	private static Thread guiThread;
	private static MasterClient mc;
	
	private static int standardQuery = 0x1802FB;
	
	/**
	 * Shared list that the table model reads by index; refreshFull replaces it with a new list
	 * rather than clearing it.
	 */
	public static ArrayList<Server> servers;
	
	public static GUI gui;
	public static Thread cmdThread;
	public static CommandThread cmd;
	
	public static void main(String[] args)
	{
		Config.parseCMDLine(args);
		Config.read(Config.getLastConfigFile());
		
		servers = new ArrayList<Server>();
		
		mc = new MasterClient(Config.masterServerAddress, 
							  Config.masterServerPort);

		gui = new GUI();
		guiThread = new Thread(gui);
		guiThread.start();
		
		cmd = new CommandThread();
		cmdThread = new Thread(cmd);
		
		if(!Config.debugMode)
			cmd.setCommand(CommandThread.CMD_FULLREFRESH);
	}
	
	public static void crash(String msg)
	{
		// The dialog is modal, so the program exits only after the user dismisses it.
		JOptionPane.showMessageDialog(new JFrame(),msg,"Fatal Error",
				                      JOptionPane.ERROR_MESSAGE);
		System.exit(1);
	}
	
	public static void error(String msg)
	{
		JOptionPane.showMessageDialog(new JFrame(),msg,"Error",
				                      JOptionPane.ERROR_MESSAGE);
	}
	
	public static void join(Server server)
	{
		// A server whose player count equals its client limit is rejected before any launch is
		// attempted.
		if(server.numberOfPlayers(false) == server.maxClients())
		{
			if(Config.debugMode)
				System.out.println("Max Clients: " + server.maxClients() + " Num Players: " + server.numberOfPlayers(false) + " Max Players: " + server.maxPlayers());
			Main.error("Server full.");
			return;
		}
		try
		{
			if(new File(Config.skulltagPath).exists())
			{
				try
				{
					// launchString throws the wad exceptions caught below when a needed file
					// cannot be found; in debug mode the process is built but not started.
					ProcessBuilder pb = new ProcessBuilder(server.launchString());
					
					if(!Config.debugMode)
					{
						pb.start();
					}
					else
						System.out.println("Joined: " + server.name());
				}
				catch(IWadNotFoundException inf)
				{
					Main.error("Unable to locate " + inf.getMessage()
							   + ".\nYou'll probably have to buy this game.");
				}
				catch(PWadNotFoundException pnf)
				{
					if(!server.url().equals(""))
						Main.error("Unable to locate " + pnf.getMessage()
								   + ".\nYou might find it at: \"" + server.url() + "\".");
					else
						Main.error("Unable to locate " + pnf.getMessage()
								   + ".\nLook around the internet for this file.");
					// After the error is shown, the missing wad name is passed to FindWad.
					FindWad.findWad(new WadFile(pnf.getMessage()));
				}

			}
			else
				Main.error("Unable to start Skulltag.  Check your path.");
		}
		catch(Exception e)
		{
			Main.error("You need to give Java permission to start a new runtime process.");
		}
	}
	
	public static void refreshFull()
	{
		Server[] buf = new Server[0];
		// The list is emptied before the query, so rows appear one at a time as servers answer.
		servers = new ArrayList<Server>();
		
		try
		{
			buf = mc.refresh();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return;
		}
		
		// Only RESPONSE_OK with a non-null array is processed.
		if(mc.getLastResponse() == MasterClient.RESPONSE_OK && buf != null)
		{
			// Starts at the total and drops by one for each silent server, e.g. 10 servers with 3
			// silent give 7 for the final progress call.
			int responsive = buf.length;
			for(int i=0;i<buf.length;i++)
			{
				// With debianFix the SQF_GAMETYPE bit is taken out of the standard query and
				// requested alone in a second pass.
				buf[i].refresh((Config.debianFix)?standardQuery-Server.SQF_GAMETYPE:standardQuery);
				if(buf[i].isResponsive())
				{
					servers.add(buf[i]);
					gui.setQueryProgress(i+1,buf.length);
					// Only the newly added row, at the end of the list, is reported to the GUI.
					gui.updateList(true, servers.size()-1);
				}
				else
				{
					responsive--;
					gui.setQueryProgress(i+1,buf.length);
				}
			}
			if(Config.debianFix)
			{
				// The second pass covers only the servers that answered the first pass.
				for(int i=0;i<servers.size();i++)
				{
					servers.get(i).refresh(Server.SQF_GAMETYPE);
					gui.setQueryProgress(i+1,servers.size(),servers.size());
					gui.updateList(false, i);
				}
			}
			
			gui.setQueryProgress(buf.length, buf.length, responsive);
		}

	}
	
	public static void refreshAll()
	{
		for(int i=0;i<servers.size();i++)
		{
			servers.get(i).refresh((Config.debianFix)?standardQuery-Server.SQF_GAMETYPE:standardQuery);
			gui.setQueryProgress(i+1,servers.size());
			gui.updateList(false,i);
		}
		if(Config.debianFix)
		{
			for(int i=0;i<servers.size();i++)
			{
				servers.get(i).refresh(Server.SQF_GAMETYPE);
				gui.setQueryProgress(i+1,servers.size(),servers.size());
				gui.updateList(false, i);
			}
		}
		gui.setQueryProgress(servers.size(),servers.size(),servers.size());
	}
	
	public static void refreshServer(int i)
	{
		servers.get(i).refresh((Config.debianFix)?standardQuery-Server.SQF_GAMETYPE:standardQuery);
		gui.updateList(false,i);
	}
	
	public static int countPlayers()
	{
		int p=0;
		
		for(Server s : servers)
		{p+=s.numberOfPlayers(true);}
		
		return p;
	}

	/**
	 * Maps a signed byte to the range 0 to 255, e.g. -1 becomes 255 and -128 becomes 128.
	 */
	public static int unsigned(byte i)
	{
		return (i<0)?256+i:i;
	}
	
	public static void copyToClipboard(String s)
	{
		Clipboard c = Toolkit.getDefaultToolkit().getSystemSelection();
		// Platforms without a system selection fall back to the clipboard.
		if(c == null)
			c = Toolkit.getDefaultToolkit().getSystemClipboard();
		StringSelection ss = new StringSelection(s);
		// The selection object is also passed as its own clipboard owner.
		c.setContents(ss, ss);
	}
}
