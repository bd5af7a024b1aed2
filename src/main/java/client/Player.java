/*
 * Holds one player's scoreboard values, set once by the constructor and read through accessors;
 * spectator and bot arrive as shorts and become true when nonzero.
 */
package client;

public class Player {
	private String name;
	private int frags;
	private int ping;
	private boolean spectator;
	private boolean bot;
	private short team;
	private short time;

	public Player(String name, int frags, int ping, short spectator, short bot, short team, short time) {
		this.name = name;
		this.frags = frags;
		this.ping = ping;
		this.spectator = spectator != 0;
		this.bot = bot != 0;
		this.team = team;
		this.time = time;
	}

	public String name() {
		return name;
	}

	public int frags() {
		return frags;
	}

	public int ping() {
		return ping;
	}

	public boolean isSpectating() {
		return spectator;
	}

	public boolean isBot() {
		return bot;
	}

	/**
	 * Matches only when the stored team number equals t exactly.
	 */
	public boolean team(int t) {
		if (team == t)
			return true;
		else
			return false;
	}

	public short time() {
		return time;
	}
}
