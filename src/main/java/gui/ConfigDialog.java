/*
 * Builds a settings window whose widgets mirror the static fields of Config. The left panel holds
 * paths: the program file, the IWAD and PWAD directory lists and the download folder. The right
 * panel holds the master server address and port, a wait timeout and two checkboxes. init copies
 * Config into the widgets once the frame is visible. actionPerformed dispatches on action-command
 * strings: Ok and Apply write the widgets back to Config, Ok and Cancel close the window, and
 * Browse, Add and DirBrowse go through one shared file chooser. Add and Remove change Config's
 * directory lists at once, so Cancel does not undo them.
 */
package gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.text.DecimalFormat;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SpringLayout;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import main.Config;

public class ConfigDialog extends WindowAdapter implements ActionListener, WindowListener
{	private static boolean open = false;
	/**
	 * One chooser serves every button and every dialog, so each handler sets the selection mode
	 * before showing it. It also keeps the directory last browsed.
	 */
	private static JFileChooser fc = new JFileChooser();
	private JFrame frame = new JFrame("Configure");
	private JTextField program;
	private JTextField download;
	private JTextField master;
	private JFormattedTextField masterPort;
	/**
	 * Shows Config.iwadPath as an array snapshot in the same order, so a selected index matches
	 * the entry's position in Config.iwadPath.
	 */
	private JList	   iwadList;
	private JList	   pwadList;
	private JSpinner   timeout;
	private JCheckBox  adaptToSystem;
	private JCheckBox  debianFix;
	
	public ConfigDialog()
	{	if(open)
			return;
		open = true;
		
		Dimension d = new Dimension(640, 400);
		frame.setMinimumSize(d);
		frame.setResizable(false);
		frame.addWindowListener(this);
		
		//Paths Begin
		SpringLayout layout = new SpringLayout();
		JPanel paths = new JPanel(layout);
		paths.setBorder(new TitledBorder(new EtchedBorder(), "Paths"));
		
		JLabel skulltagLabel = new JLabel("Skulltag Path:");
		program = new JTextField(11);
		JButton browse = new JButton("Browse");
		browse.addActionListener(this);
		// actionPerformed matches this by the prefix "Browse" and the substring "skulltagPath".
		// Changing either word breaks the match.
		browse.setActionCommand("Browse skulltagPath");
		
		iwadList = new JList();
		iwadList.setVisibleRowCount(3);
		iwadList.setFixedCellWidth(280);
		iwadList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		JLabel iwadLabel = new JLabel("IWAD Path(s):");
		JScrollPane iwadListP = new JScrollPane(iwadList);
		JButton iwadAdd = new JButton("Add");
		iwadAdd.addActionListener(this);
		// Matched by the prefix "Add" plus the substring "iwadPath". The Remove commands below are
		// matched by exact equality instead.
		iwadAdd.setActionCommand("Add iwadPath");
		JButton iwadRemove = new JButton("Remove");
		iwadRemove.addActionListener(this);
		iwadRemove.setActionCommand("Remove iwadPath");
		
		pwadList = new JList();
		pwadList.setVisibleRowCount(4);
		pwadList.setFixedCellWidth(280);
		pwadList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		JLabel pwadLabel = new JLabel("PWAD Path(s):");
		JScrollPane pwadListP = new JScrollPane(pwadList);
		JButton pwadAdd = new JButton("Add");
		pwadAdd.addActionListener(this);
		pwadAdd.setActionCommand("Add pwadPath");
		JButton pwadRemove = new JButton("Remove");
		pwadRemove.addActionListener(this);
		pwadRemove.setActionCommand("Remove pwadPath");
		
		JLabel downloadLabel = new JLabel("Download PWADs to:");
		download = new JTextField(18);
		JButton dirBrowse = new JButton("Browse");
		dirBrowse.addActionListener(this);
		// This command contains "Browse" but does not begin with it, so the file-only Browse
		// branch skips it and the directory branch at the end handles it.
		dirBrowse.setActionCommand("DirBrowse downloadDir");
		
		// Each row is pinned to the panel's left edge and hangs below the row above through
		// NORTH-to-SOUTH links. The -3 offsets raise the buttons so they line up with the text
		// fields beside them.
		layout.putConstraint(SpringLayout.WEST, skulltagLabel, 2, SpringLayout.WEST, paths);
		layout.putConstraint(SpringLayout.NORTH, skulltagLabel, 5, SpringLayout.NORTH, paths);
		layout.putConstraint(SpringLayout.WEST, program, 2, SpringLayout.EAST, skulltagLabel);
		layout.putConstraint(SpringLayout.NORTH, program, 0, SpringLayout.NORTH, skulltagLabel);
		layout.putConstraint(SpringLayout.WEST, browse, 2, SpringLayout.EAST, program);
		layout.putConstraint(SpringLayout.NORTH, browse, -3, SpringLayout.NORTH, program);
		
		layout.putConstraint(SpringLayout.WEST, iwadLabel, 2, SpringLayout.WEST, paths);
		layout.putConstraint(SpringLayout.NORTH, iwadLabel, 8, SpringLayout.SOUTH, skulltagLabel);
		layout.putConstraint(SpringLayout.WEST, iwadListP, 0, SpringLayout.WEST, iwadLabel);
		layout.putConstraint(SpringLayout.NORTH, iwadListP, 2, SpringLayout.SOUTH, iwadLabel);
		// The Add and Remove pair sits 50 pixels in from the list's left edge, just below the
		// list.
		layout.putConstraint(SpringLayout.WEST, iwadAdd, 50, SpringLayout.WEST, iwadListP);
		layout.putConstraint(SpringLayout.NORTH, iwadAdd, 2, SpringLayout.SOUTH, iwadListP);
		layout.putConstraint(SpringLayout.WEST, iwadRemove, 2, SpringLayout.EAST, iwadAdd);
		layout.putConstraint(SpringLayout.NORTH, iwadRemove, 0, SpringLayout.NORTH, iwadAdd);
		
		layout.putConstraint(SpringLayout.WEST, pwadLabel, 2, SpringLayout.WEST, paths);
		// The PWAD block hangs off the IWAD Add button, so moving or resizing the IWAD rows shifts
		// everything below them.
		layout.putConstraint(SpringLayout.NORTH, pwadLabel, 2, SpringLayout.SOUTH, iwadAdd);
		layout.putConstraint(SpringLayout.WEST, pwadListP, 0, SpringLayout.WEST, pwadLabel);
		layout.putConstraint(SpringLayout.NORTH, pwadListP, 2, SpringLayout.SOUTH, pwadLabel);
		layout.putConstraint(SpringLayout.WEST, pwadAdd, 50, SpringLayout.WEST, pwadListP);
		layout.putConstraint(SpringLayout.NORTH, pwadAdd, 2, SpringLayout.SOUTH, pwadListP);
		layout.putConstraint(SpringLayout.WEST, pwadRemove, 2, SpringLayout.EAST, pwadAdd);
		layout.putConstraint(SpringLayout.NORTH, pwadRemove, 0, SpringLayout.NORTH, pwadAdd);
		
		layout.putConstraint(SpringLayout.WEST, downloadLabel, 2, SpringLayout.WEST, paths);
		layout.putConstraint(SpringLayout.NORTH, downloadLabel, 2, SpringLayout.SOUTH, pwadAdd);
		layout.putConstraint(SpringLayout.WEST, download, 5, SpringLayout.WEST, downloadLabel);
		layout.putConstraint(SpringLayout.NORTH, download, 4, SpringLayout.SOUTH, downloadLabel);
		layout.putConstraint(SpringLayout.WEST, dirBrowse, 2, SpringLayout.EAST, download);
		layout.putConstraint(SpringLayout.NORTH, dirBrowse, -3, SpringLayout.NORTH, download);
		
		paths.add(skulltagLabel);
		paths.add(program);
		paths.add(browse);
		paths.add(iwadLabel);
		paths.add(iwadListP);
		paths.add(iwadAdd);
		paths.add(iwadRemove);
		paths.add(pwadLabel);
		paths.add(pwadListP);
		paths.add(pwadAdd);
		paths.add(pwadRemove);
		paths.add(downloadLabel);
		paths.add(download);
		paths.add(dirBrowse);
		//Paths End
		
		//Settings Begin
		SpringLayout settingsLayout = new SpringLayout();
		JPanel settings = new JPanel(settingsLayout);
		JLabel masterLabel = new JLabel("Master Server:");
		JLabel masterPortLabel = new JLabel(":");
		master = new JTextField(13);
		// The format pads to five digits, and PERSIST keeps typed text that does not parse.
		// actionPerformed therefore reads the raw text with getText rather than the formatted
		// value.
		masterPort = new JFormattedTextField(new DecimalFormat("00000"));
		masterPort.setColumns(4);
		masterPort.setFocusLostBehavior(JFormattedTextField.PERSIST);
		
		JLabel timeoutLabel = new JLabel("Maximum server wait time (ms):");
		// The spinner starts at 0 and runs from 0 to 6000 in steps of 1. init then replaces the
		// start value with the stored timeout.
		SpinnerNumberModel timeoutModel = new SpinnerNumberModel(0, 0, 6000, 1);
		timeout = new JSpinner(timeoutModel);
		
		adaptToSystem = new JCheckBox("Try to use system look and feel");
		debianFix = new JCheckBox("Query in two passes (not recommended)");
		
		settingsLayout.putConstraint(SpringLayout.WEST, masterLabel, 2, SpringLayout.WEST, settings);
		settingsLayout.putConstraint(SpringLayout.NORTH, masterLabel, 5, SpringLayout.NORTH, settings);
		settingsLayout.putConstraint(SpringLayout.WEST, master, 2, SpringLayout.EAST, masterLabel);
		settingsLayout.putConstraint(SpringLayout.NORTH, master, 0, SpringLayout.NORTH, masterLabel);
		settingsLayout.putConstraint(SpringLayout.WEST, masterPortLabel, 1, SpringLayout.EAST, master);
		settingsLayout.putConstraint(SpringLayout.NORTH, masterPortLabel, 0, SpringLayout.NORTH, masterLabel);
		settingsLayout.putConstraint(SpringLayout.WEST, masterPort, 1, SpringLayout.EAST, masterPortLabel);
		settingsLayout.putConstraint(SpringLayout.NORTH, masterPort, 0, SpringLayout.NORTH, master);
		
		settingsLayout.putConstraint(SpringLayout.WEST, timeoutLabel, 2, SpringLayout.WEST, settings);
		settingsLayout.putConstraint(SpringLayout.NORTH, timeoutLabel, 8, SpringLayout.SOUTH, masterLabel);
		settingsLayout.putConstraint(SpringLayout.WEST, timeout, 2, SpringLayout.EAST, timeoutLabel);
		settingsLayout.putConstraint(SpringLayout.NORTH, timeout, 0, SpringLayout.NORTH, timeoutLabel);
		
		settingsLayout.putConstraint(SpringLayout.WEST, adaptToSystem, 2, SpringLayout.WEST, settings);
		settingsLayout.putConstraint(SpringLayout.NORTH, adaptToSystem, 5, SpringLayout.SOUTH, timeoutLabel);
		settingsLayout.putConstraint(SpringLayout.WEST, debianFix, 2, SpringLayout.WEST, settings);
		settingsLayout.putConstraint(SpringLayout.NORTH, debianFix, 2, SpringLayout.SOUTH, adaptToSystem);
		
		settings.add(masterLabel);
		settings.add(master);
		settings.add(masterPortLabel);
		settings.add(masterPort);
		settings.add(timeoutLabel);
		settings.add(timeout);
		settings.add(adaptToSystem);
		settings.add(debianFix);
		
		settings.setBorder(new TitledBorder(new EtchedBorder(), "Settings"));
		//Settings End
		
		//OK/Apply/Cancel Panel Begin
		JPanel buttons = new JPanel();
		JButton ok = new JButton("Ok");
		JButton apply = new JButton("Apply");
		JButton cancel = new JButton("Cancel");
		
		ok.setActionCommand("Ok");
		ok.addActionListener(this);
		apply.setActionCommand("Apply");
		apply.addActionListener(this);
		cancel.setActionCommand("Cancel");
		cancel.addActionListener(this);
		
		buttons.add(ok);
		buttons.add(apply);
		buttons.add(cancel);
		//OK/Apply/Cancel Panel End
		
		//Place panels on Frame
		JPanel mainPanel = new JPanel(new GridLayout(1, 2));
		mainPanel.add(paths);
		mainPanel.add(settings);
		frame.add(mainPanel);
		frame.add(buttons, BorderLayout.SOUTH);
		frame.setVisible(true);
		
		// The fields are filled after the frame is already visible. Calling init again discards
		// any edits not yet applied.
		init();
	}
	
	/**
	 * setListData takes an array copy, so each list must be refilled after its Config list
	 * changes, as Add and Remove do.
	 */
	public void init()
	{	program.setText(Config.skulltagPath);
		download.setText(Config.downloadDir);
		iwadList.setListData(Config.iwadPath.toArray());
		pwadList.setListData(Config.pwadPath.toArray());
		master.setText(Config.masterServerAddress);
		masterPort.setText(Integer.toString(Config.masterServerPort));
		timeout.getModel().setValue(Config.waitingForServerTimeOut);
		adaptToSystem.setSelected(Config.adaptToSystem);
		debianFix.setSelected(Config.debianFix);
	}
	
	/**
	 * Apply matches only the first block and leaves the window open. Ok runs the first block and
	 * then the closing block. No other command reaches the first block.
	 */
	public void actionPerformed(ActionEvent e) 
	{	
		if(e.getActionCommand().equals("Ok") || e.getActionCommand().equals("Apply"))
		{	Config.skulltagPath = program.getText();
			Config.downloadDir = download.getText();
			Config.masterServerAddress = master.getText();
			// A port that is not a whole number keeps the port set before.
			int port = Config.masterServerPort;
			try
			{	port = Integer.parseInt(masterPort.getText());
			}
			catch(NumberFormatException x) {}
			if(port < 0)
				port = 0;
			else if(port > 65535)
				port = 65535;
			Config.masterServerPort = port;
			// The model was built from int arguments and holds Integer values, which is why the
			// cast works.
			Config.waitingForServerTimeOut = (Integer)timeout.getModel().getValue();
			Config.adaptToSystem = adaptToSystem.isSelected();
			Config.debianFix = debianFix.isSelected();
		}
		
		// Cancel closes without writing the fields, but directory lists changed by Add or Remove
		// stay changed in Config.
		if(e.getActionCommand().equals("Ok") || e.getActionCommand().equals("Cancel"))
		{	open = false;
			frame.dispose();
			return;
		}
		
		// In file-only mode, a chosen file fills the program path field, and only for the command
		// naming skulltagPath. Config changes only on Ok or Apply.
		if(e.getActionCommand().indexOf("Browse") == 0)
		{	fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
			if(fc.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION
			   && e.getActionCommand().indexOf("skulltagPath") != -1 && fc.getSelectedFile() != null)
				program.setText(fc.getSelectedFile().getPath());
			return;
		}
		
		// Cancelling the chooser, or choosing nothing, leaves the lists as they were.
		if(e.getActionCommand().indexOf("Add") == 0)
		{	fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			if(fc.showOpenDialog(frame) != JFileChooser.APPROVE_OPTION || fc.getSelectedFile() == null)
				return;
			
			if(e.getActionCommand().indexOf("iwadPath") != -1)
			{	Config.iwadPath.add(fc.getSelectedFile().getPath() + "/");
				iwadList.setListData(Config.iwadPath.toArray());
			}
			else if(e.getActionCommand().indexOf("pwadPath") != -1)
			{	Config.pwadPath.add(fc.getSelectedFile().getPath() + "/");
				pwadList.setListData(Config.pwadPath.toArray());
			}
			return;
		}
		
		if(e.getActionCommand().equals("Remove iwadPath"))
		{	if(iwadList.getSelectedIndex() == -1)
					return;
			
			// The list is built from this collection in the same order, so the selected index
			// names the matching entry.
			Config.iwadPath.remove(iwadList.getSelectedIndex());
			iwadList.setListData(Config.iwadPath.toArray());
			return;
		}
		
		if(e.getActionCommand().equals("Remove pwadPath"))
		{	if(pwadList.getSelectedIndex() == -1)
					return;
			
			Config.pwadPath.remove(pwadList.getSelectedIndex());
			pwadList.setListData(Config.pwadPath.toArray());
			return;
		}
		
		if(e.getActionCommand().equals("DirBrowse downloadDir"))
		{	fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			// The download field also gets a trailing "/", but Config changes only on Ok or Apply.
			if(fc.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION && fc.getSelectedFile() != null)
				download.setText(fc.getSelectedFile().getPath() + "/");
			return;
		}
	}
	
	/**
	 * The frame is disposed. Nothing is written to Config on this path.
	 */
	public void windowClosing(WindowEvent e)
	{	open = false;
		frame.dispose();
	}
}
