/*
 * Serves the shared server list as a read-only, eight-column table and also acts as the mouse
 * listener that turns clicks into refresh and join actions. Every cell read goes straight to
 * Main.servers by row index. The clicked row is captured in isCellEditable and then used by
 * mouseClicked: a quick double left click refreshes and joins that server, and a right click only
 * refreshes it.
 */
package gui;

import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.table.AbstractTableModel;

import main.Main;

public class ServerListModel extends AbstractTableModel implements MouseListener
{
	
	private static final int COLUMNS = 8;
	
	public static final int COL_PLAYERS  = 0;
	public static final int COL_PING     = 1;
	public static final int COL_NAME     = 2;
	public static final int COL_IP       = 3;
	public static final int COL_MAP      = 4;
	public static final int COL_IWAD     = 5;
	public static final int COL_PWAD     = 6;
	public static final int COL_GAMETYPE = 7;
	
	/**
	 * Model row of the most recent click target, written by isCellEditable and read by
	 * mouseClicked.
	 */
	private int lastSelectedRow = 0;
	/**
	 * Time in milliseconds of the last left click, compared against the next left click to detect
	 * a double click.
	 */
	private long lastClick = 0;
	
	public String getColumnName(int col)
	{
		switch(col)
		{
			case COL_PLAYERS:
				return "Players";
			case COL_PING:
				return "Ping";
			case COL_NAME:
				return "Server Name";
			case COL_IP:
				return "IP Address";
			case COL_MAP:
				return "Map";
			case COL_IWAD:
				return "Game";
			case COL_PWAD:
				return "Wad(s)";
			case COL_GAMETYPE:
				return "Gamemode";
			default:
				return "Unknown";
		}
	}
	
	public int getRowCount()
	{
		return Main.servers.size();
	}
	
	public int getColumnCount()
	{
		return COLUMNS;
	}
	
	public boolean isCellEditable(int row, int col)
	{
		// The table asks this when a cell is clicked, so it doubles as the only place the clicked
		// row is captured; cells still never become editable.
		lastSelectedRow = row;
		return false;
	}
	
	public Object getValueAt(int row, int col)
	{
		switch(col)
		{
			case COL_PLAYERS:
				return Main.servers.get(row).getPlayersImage();
			case COL_PING:
				return Main.servers.get(row).ping();
			case COL_NAME:
				return Main.servers.get(row).name();
			case COL_IP:
				return Main.servers.get(row).address();
			case COL_MAP:
				return Main.servers.get(row).map();
			case COL_IWAD:
				return Main.servers.get(row).game();
			case COL_PWAD:
				return Main.servers.get(row).wadList();
			case COL_GAMETYPE:
				return Main.servers.get(row).modeName();
			default:
				return "Unkown Column";
		}
	}
	
	public void setValueAt(Object o, int row, int col)
	{
		// Cells are not editable.
	}
	
	public Class getColumnClass(int col)
	{
		return getValueAt(0,col).getClass();
	}
	
	public void mouseClicked(MouseEvent e)
	{
		int btn = e.getButton();
		
		if(btn == MouseEvent.BUTTON1)	// Left button
		{
			// Two left clicks less than 300 ms apart count as a double click, e.g. clicks at 1000
			// and 1250 ms are 250 ms apart, so the row is refreshed and then joined.
			if((System.currentTimeMillis()-lastClick)<300)
			{
				Main.refreshServer(lastSelectedRow);
				Main.join(Main.servers.get(lastSelectedRow));
			}
			lastClick = System.currentTimeMillis();
		}
		
		if(btn == MouseEvent.BUTTON2) // Wheel button
		{
			// Clearing lastClick makes the next left click count as a first click, since the time
			// elapsed since zero is far more than 300 ms.
			lastClick = 0;
		}
		
		if(btn == MouseEvent.BUTTON3) // Right button
		{
			lastClick = 0;
			Main.refreshServer(lastSelectedRow);
		}
	}
	
	public void mouseEntered(MouseEvent e)
	{
		
	}
	
	public void mouseExited(MouseEvent e)
	{
		
	}
	
	public void mousePressed(MouseEvent e)
	{
		int btn = e.getButton();
		if(btn != MouseEvent.BUTTON1)
		{
			// Tooltips vanish when a mouse button changes state, so a
			// left click is simulated right away to work around this.
			
			try
			{
				Robot robot = new Robot();
				
				robot.mousePress(InputEvent.BUTTON1_MASK);
				robot.mouseRelease(InputEvent.BUTTON1_MASK);
			}
			catch(Exception exc)
			{
				exc.printStackTrace();
			}
		}		
		
	}
	
	public void mouseReleased(MouseEvent e)
	{
		
	}
}
