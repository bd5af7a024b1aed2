package gui;

import javax.swing.ImageIcon;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renderer of the Players column: the cell shows the server's PlayersImage as its icon, with no
 * text.
 */
public class TableRenderer extends DefaultTableCellRenderer
{
	protected void setValue(Object value)
	{	setIcon(new ImageIcon((PlayersImage)value));
		setText("");
	}
}
