/*
 * Builds and holds the main browser window: a sortable server table over ServerListModel, three
 * refresh buttons, menus, and a status row showing a player count and a query progress bar. The
 * constructor builds everything, and run only makes the frame visible. Other code calls updateList
 * and setQueryProgress as query results arrive. Button and menu commands either go to Main,
 * Main.cmd and Main.servers or open the About and Configure dialogs. Closing the window, or
 * choosing Exit, saves the window's position and size into Config and calls Config.store.
 */
package gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Enumeration;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.table.TableColumn;
import javax.swing.table.TableRowSorter;

import main.CommandThread;
import main.Config;
import main.Main;

public final class GUI implements Runnable, ActionListener, WindowListener
{	JFrame 	     frame;
	JTable	     serverList;
	JScrollPane	 serverListPane;
	JProgressBar queryProgress;
	JLabel statusLabel;
	JMenuBar 	 menuBar;
	JMenu[]		 menu;
	JMenuItem[]	 menuItem;
	/**
	 * Index 0 is Full Refresh, 1 is Refresh All and 2 is Refresh Current.
	 */
	JButton[]	 refresh = new JButton[3];
	
	public GUI()
	{	try
		{	if(Config.adaptToSystem)
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			else
				JFrame.setDefaultLookAndFeelDecorated(true);
		}
		catch(Exception e)
		{	e.printStackTrace();
			Main.crash("Unable to set the look and feel.  Try disabling \"adaptToSystem\".");
		}
		
		frame = new JFrame("Skulltag Server Browser");
		// JFrame notifies window listeners before it exits, so windowClosing below saves the
		// settings first.
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setSize(new Dimension(Config.windowWidth, Config.windowHeight));
		frame.setLocation(new Point(Config.windowX, Config.windowY));

		frame.addWindowListener(this);
		
		// Tooltips appear and reappear without delay.
		ToolTipManager.sharedInstance().setInitialDelay(0);
		ToolTipManager.sharedInstance().setReshowDelay(0);
		
		ServerListModel model = new ServerListModel();
		serverList = new ServerTable(model);
		serverList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		serverList.setFillsViewportHeight(true);
		
		   TableRowSorter<ServerListModel> sorter = new TableRowSorter<ServerListModel>(model);
		   // The Players column sorts by player count. Its cells must be PlayersImage instances, or
		   // the comparator's cast fails.
		   sorter.setComparator(ServerListModel.COL_PLAYERS, new PlayersImage());
		   serverList.setRowSorter(sorter);
		// The model also handles mouse clicks on the table.
		serverList.addMouseListener(model);
		
		// With no horizontal scrollbar, the columns must share the visible width, which the width
		// limits below divide up.
		serverListPane = new JScrollPane(serverList, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

		// Widths are matched by model index, so they hold even if the user drags columns around.
		// Equal min and max fix a column's width. The Wad(s) column gets no limits and takes the
		// leftover space.
		Enumeration<TableColumn> cols = serverList.getColumnModel().getColumns();
		while(cols.hasMoreElements())
		{	TableColumn col = cols.nextElement();

			// This check stands apart from the chain below, which matches nothing for the Players
			// column. That column gets a renderer and a minimum width only.
			if(col.getModelIndex() == ServerListModel.COL_PLAYERS)
			{	col.setCellRenderer(new TableRenderer());
				col.setMinWidth(70);
			}
			if(col.getModelIndex() == ServerListModel.COL_PING)
			{	col.setMinWidth(35);
				col.setMaxWidth(35);
			}
			else if(col.getModelIndex() == ServerListModel.COL_NAME)
			{	col.setMinWidth(250);
			}
			else if(col.getModelIndex() == ServerListModel.COL_IP)
			{	col.setMinWidth(155);
				col.setMaxWidth(155);
			}
			else if(col.getModelIndex() == ServerListModel.COL_MAP)
			{	col.setMinWidth(55);
				col.setMaxWidth(55);
			}
			else if(col.getModelIndex() == ServerListModel.COL_IWAD)
			{	col.setMaxWidth(50);
			}
			else if(col.getModelIndex() == ServerListModel.COL_GAMETYPE)
			{	col.setMinWidth(90);
				col.setMaxWidth(90);
			}
		}
		
		statusLabel = new JLabel("");
		// Range 0..1 until the first progress update.
		queryProgress = new JProgressBar(JProgressBar.HORIZONTAL, 0, 1);
		queryProgress.setStringPainted(true);
		JPanel status = new JPanel(new GridLayout(1, 2));
		status.add(statusLabel);
		status.add(queryProgress);
		
		JPanel refreshButtons = new JPanel();
		refresh[0] = new JButton("Full Refresh");
		refresh[0].setActionCommand("Full Refresh");
		refresh[1] = new JButton("Refresh All");
		refresh[1].setActionCommand("Refresh All");
		refresh[2] = new JButton("Refresh Current");
		refresh[2].setActionCommand("Refresh Current");
		for(int i = 0; i < refresh.length; i++)
		{	refresh[i].addActionListener(this);
			refreshButtons.add(refresh[i]);
		}
		
		menuBar = new JMenuBar();
		menu = new JMenu[] {new JMenu("Browser"), new JMenu("Help"), new JMenu("Edit")};
		// Menu items by index: 0 Exit, 1 About, 2 Configure, 3 Copy Server IP, 4 Copy Server Name.
		// Menus by index: 0 Browser, 1 Help, 2 Edit, though they are added in the order Browser,
		// Edit, Help.
		menuItem = new JMenuItem[] {new JMenuItem("Exit"), new JMenuItem("About"), new JMenuItem("Configure"), new JMenuItem("Copy Server IP"), new JMenuItem("Copy Server Name")};
		for(JMenuItem i : menuItem)
			i.addActionListener(this);
		
		menuItem[0].setActionCommand("Exit");
		menuItem[1].setActionCommand("About");
		menuItem[2].setActionCommand("Configure");
		menuItem[3].setActionCommand("Copy Server IP");
		// Ctrl+Z copies the selected server's IP.
		menuItem[3].setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, ActionEvent.CTRL_MASK));
		menuItem[4].setActionCommand("Copy Server Name");
		
		menuBar.add(menu[0]);
		menu[0].add(menuItem[2]);
		menu[0].addSeparator();
		menu[0].add(menuItem[0]);
		
		menuBar.add(menu[2]);
		menu[2].add(menuItem[4]);
		menu[2].add(menuItem[3]);
		
		menuBar.add(menu[1]);
		menu[1].add(menuItem[1]);
		frame.setJMenuBar(menuBar);
		frame.add(refreshButtons, BorderLayout.NORTH);
		frame.add(serverListPane);
		frame.add(status, BorderLayout.SOUTH);
	}
	
	public void run()
	{	frame.setVisible(true);
	}
	
	/**
	 * The row is a model index. The sorter is told about that single row so the sorted view stays
	 * in step with the model; row 0 inserted starts a new list, so the sorter learns all rows anew.
	 */
	public void updateList(boolean insertion, int row)
	{	frame.repaint();
		try
		{	if(insertion && row == 0)
				serverList.getRowSorter().allRowsChanged();
			else if(insertion)
				serverList.getRowSorter().rowsInserted(row, row);
			else
				serverList.getRowSorter().rowsUpdated(row, row);
		}
		catch(NullPointerException e) {}  //The row sorter may not be available yet.
		serverListPane.setViewportView(serverList);
	}
	
	public void setQueryProgress(int progress, int total)
	{	setQueryProgress(progress, total, 0);
	}
	
	public void setQueryProgress(int progress, int total, int serverAmount)
	{	String player = " players online.";
		if(Main.countPlayers() == 1)
			player = " player online.";
		
		statusLabel.setText(Main.countPlayers() + player);
		queryProgress.setMaximum(total);
		queryProgress.setValue(progress);
		if(serverAmount == 0)
			queryProgress.setString(progress+"/"+total);
		else
			queryProgress.setString(serverAmount + " Servers");
		queryProgress.repaint();
	}
	
	/**
	 * Selected rows are view indices and are converted to model indices before indexing
	 * Main.servers. Exit saves the window and Config as closing the window does, then ends the
	 * process.
	 */
	public void actionPerformed(ActionEvent e)
	{	if(e.getActionCommand().equals("Full Refresh"))
		{	Main.cmd.setCommand(CommandThread.CMD_FULLREFRESH);
		}
		else if(e.getActionCommand().equals("Refresh All"))
		{	Main.cmd.setCommand(CommandThread.CMD_REFRESHALL);
		}
		else if(e.getActionCommand().equals("Refresh Current"))
		{	if(serverList.getSelectedRow() != -1)
				Main.refreshServer(serverList.getRowSorter().convertRowIndexToModel(serverList.getSelectedRow()));
		}
		else if(e.getActionCommand().equals("Exit"))
		{	windowClosing(null);
			System.exit(0);
		}
		else if(e.getActionCommand().equals("About"))
		{	new AboutDialog();
		}
		else if(e.getActionCommand().equals("Configure"))
		{	new ConfigDialog();
		}
		else if(e.getActionCommand().equals("Copy Server IP"))
		{	if(serverList.getSelectedRow() != -1)
				Main.copyToClipboard(Main.servers.get(serverList.getRowSorter().convertRowIndexToModel(serverList.getSelectedRow())).address());
		}
		else if(e.getActionCommand().equals("Copy Server Name"))
		{	if(serverList.getSelectedRow() != -1)
				Main.copyToClipboard(Main.servers.get(serverList.getRowSorter().convertRowIndexToModel(serverList.getSelectedRow())).name());
		}
	}

	/**
	 * WindowListener requires these; only windowClosing does any work.
	 */
	public void windowActivated(WindowEvent e)   {}
	public void windowClosed(WindowEvent e)		 {}
	public void windowDeactivated(WindowEvent e) {}
	public void windowDeiconified(WindowEvent e) {}
	public void windowIconified(WindowEvent e)   {}
	public void windowOpened(WindowEvent e)		 {}
	public void windowClosing(WindowEvent e)
	{	Config.windowX = (int)frame.getLocation().getX();
		Config.windowY = (int)frame.getLocation().getY();
		Config.windowWidth = frame.getWidth();
		Config.windowHeight = frame.getHeight();
		Config.store();
	}
}
