/*
 * A 1x1 grayscale image, by default, that carries a player count and also serves as a comparator
 * ordering images by that count. GUI uses one as the Players column's sort comparator.
 */
package gui;

import java.awt.image.BufferedImage;
import java.util.Comparator;

public class PlayersImage extends BufferedImage implements Comparator<PlayersImage>
{	protected int players = 0;
	
	public PlayersImage()
	{	super(1, 1, BufferedImage.TYPE_BYTE_GRAY);
	}
	public PlayersImage(int width, int height, int imageType)
	{	super(width, height, imageType);
	}
	
	public void setPlayers(int players)
	{	this.players = players;
	}

	public int compare(PlayersImage o1, PlayersImage o2)
	{	return Integer.compare(o1.players, o2.players);
	}
	
	public boolean equals(Object obj)
	{	return false;
	}
}
