/*
 * Shows per-cell tooltips for the player and wad columns, looking the server up in the shared
 * list.
 */
package gui;

import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.table.TableModel;

import main.Main;

public class ServerTable extends JTable
{
	
	public ServerTable(TableModel model)
	{super(model);}

	public String getToolTipText(MouseEvent e)
	{
		Point p = e.getPoint();
		int rowIndex = rowAtPoint(p);
		if(rowIndex == -1)
			return null;
		// View indices are mapped to model indices so a sorted or reordered table still picks the
		// right server; other columns return null, meaning no tooltip.
		int realRowIndex = convertRowIndexToModel(rowIndex);
		int colIndex = columnAtPoint(p);
		int realColIndex = convertColumnIndexToModel(colIndex);
		if(realColIndex == ServerListModel.COL_PLAYERS)
			return Main.servers.get(realRowIndex).getPlayersToolTip();
		if(realColIndex == ServerListModel.COL_PWAD)
			return Main.servers.get(realRowIndex).wadList();
		return null;	
	}
}
