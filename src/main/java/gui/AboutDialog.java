/*
 * Shows a small, fixed-size About window with four lines of text and a Close button. A static flag
 * keeps more than one such window from being open at once. Clicking Close or closing the window
 * disposes the frame and clears the flag, so a later construction opens a fresh window.
 */
package gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class AboutDialog extends WindowAdapter implements ActionListener, WindowListener
{	private static boolean open = false;
	JFrame frame = new JFrame("About");
	
	public AboutDialog()
	{	if(open)
			return;
		open = true;
		
		Dimension d = new Dimension(180, 150);
		frame.setMinimumSize(d);
		frame.setResizable(false);
		frame.addWindowListener(this);
		
		JPanel aboutText = new JPanel(new FlowLayout());
		aboutText.add(new JLabel("Skulltag Server Browser"));
		aboutText.add(new JLabel("Created by: Sample Author"));
		aboutText.add(new JLabel("http://browser.example/"));
		aboutText.add(new JLabel("Version: 0.2 Alpha (r15)"));
		frame.add(aboutText);
		
		JButton ok = new JButton("Close");
		ok.addActionListener(this);
		frame.add(ok, BorderLayout.SOUTH);
		
		frame.setVisible(true);
	}
	
	public void actionPerformed(ActionEvent e)
	{	frame.dispose();
		open = false;
	}
	
	public void windowClosing(WindowEvent e)
	{	open = false;
		frame.dispose();
	}

}
