/*
 * Runs one refresh command at a time on a new thread; setCommand ignores new commands until run
 * resets cmd to zero.
 */
package main;

public class CommandThread implements Runnable
{
	public static final int CMD_FULLREFRESH = 1;
	public static final int CMD_REFRESHALL  = 2;
	
	private volatile int cmd;
	
	public CommandThread()
	{
		cmd = 0;
	}
	
	public void run()
	{
		
		if(cmd == CMD_FULLREFRESH)
		{
			Main.refreshFull();
		}
		else if(cmd == CMD_REFRESHALL)
		{
			Main.refreshAll();
		}
		cmd = 0;
	}
	
	public synchronized void setCommand(int cmd)
	{
		if(this.cmd == 0)
		{
			this.cmd = cmd;
			
			Main.cmdThread = new Thread(this);
			Main.cmdThread.start();
		}
	}
}
