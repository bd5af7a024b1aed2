/*
 * Represents one game server at an IPv4 address and port, queries it over UDP, and keeps the
 * fields from its last reply for display and launching. refresh() sends a Huffman-encoded request
 * naming the wanted SQF fields, then walks the decoded reply with the private get* readers through
 * the shared packStream cursor, gated field by field by checkFlag() against the flags word the
 * server sent back. The accessors, getPlayersImage() and launchString() then read whatever the
 * latest refresh stored, and fields a reply left out keep their previous or default values. The
 * player icons are static and loaded once, by the first constructor call.
 */
package client;

import gui.PlayersImage;

import huffman.Huffman;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.io.ByteArrayInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import main.Config;
import main.Main;
import main.wad.IWadNotFoundException;
import main.wad.PWadNotFoundException;
import main.wad.WadFile;

public class Server implements Comparable<Server>, ImageObserver {

	/**
	 * Request and reply bit masks, one per reply section; refresh() reads the sections in the
	 * order of these bits.
	 */
	public static final int SQF_NAME = 0x00000001;
	public static final int SQF_URL = 0x00000002;
	public static final int SQF_EMAIL = 0x00000004;
	public static final int SQF_MAPNAME = 0x00000008;
	public static final int SQF_MAXCLIENTS = 0x00000010;
	public static final int SQF_MAXPLAYERS = 0x00000020;
	public static final int SQF_PWADS = 0x00000040;
	public static final int SQF_GAMETYPE = 0x00000080;
	public static final int SQF_GAMENAME = 0x00000100;
	public static final int SQF_IWAD = 0x00000200;
	public static final int SQF_FORCEPASSWORD = 0x00000400;
	public static final int SQF_FORCEJOINPASSWORD = 0x00000800;
	public static final int SQF_GAMESKILL = 0x00001000;
	public static final int SQF_BOTSKILL = 0x00002000;
	public static final int SQF_DMFLAGS = 0x00004000;
	public static final int SQF_LIMITS = 0x00010000;
	public static final int SQF_TEAMDAMAGE = 0x00020000;
	public static final int SQF_TEAMSCORES = 0x00040000;
	public static final int SQF_NUMPLAYERS = 0x00080000;
	public static final int SQF_PLAYERDATA = 0x00100000;
	/**
	 * The OR of every SQF constant above: bits 0–14 and 16–20.
	 */
	public static final int SQF_ALL = 0x001F7FFF;
	
	public static final int STATUS_GOOD = 5660023;
	public static final int STATUS_DENIED = 5660024;
	public static final int STATUS_BANNED = 5660025;
	
	public static final int TEAM_BLUE = 0;
	public static final int TEAM_RED = 0;
	
	/**
	 * Bit masks for the server's first flags word; getFlags() turns an int into the matching
	 * constants.
	 */
	public static enum DMFlag {
		DISALLOW_HEALTH				(1 << 0),
		DISALLOW_POWERUPS			(1 << 1),
		WEAPONS_STAY				(1 << 2),
		FALLING_DAMAGE_OLD			(1 << 3),
		FALLING_DAMAGE_HEXEN		(1 << 4),
		SAME_MAP					(1 << 6),
		SPAWN_FATHEST				(1 << 7),
		FORCE_RESPAWN				(1 << 8),
		DISALLOW_ARMOR				(1 << 9),
		DISALLOW_EXIT				(1 << 10),
		INFINITE_AMMO				(1 << 11),
		NO_MONSTERS					(1 << 12),
		MONSTERS_RESPAWN			(1 << 13),
		ITEMS_RESPAWN				(1 << 14),
		FAST_MONSTERS				(1 << 15),
		DISALLOW_JUMP				(1 << 16),
		DISALLOW_FREELOOK			(1 << 17),
		MEGA_POWERUPS_RESPAWN		(1 << 18),
		DISALLOW_FOV				(1 << 19),
		DONT_SPAWN_MULTI_WEAPONS	(1 << 20),
		DISALLOW_CROUCH				(1 << 21),
		LOSE_INVENTORY				(1 << 22),
		LOSE_KEYS					(1 << 23),
		LOSE_WEAPONS				(1 << 24),
		LOSE_ARMOR					(1 << 25),
		LOSE_POWERUPS				(1 << 26),
		LOSE_AMMO					(1 << 27),
		LOSE_HALF_AMMO				(1 << 28);
		
		public final int value;
		
		private DMFlag(int value) {
			this.value = value;
		}
		
		/**
		 * Returns the set flags in declaration order, e.g. 5 (bits 0 and 2) gives DISALLOW_HEALTH,
		 * WEAPONS_STAY; bits with no constant, such as bit 5, are dropped and 0 gives an empty
		 * array.
		 */
		public static DMFlag[] getFlags(int flags) {
			LinkedList<DMFlag> valid = new LinkedList<DMFlag>();
			for (DMFlag flag : DMFlag.values()) {
				if ((flags&flag.value) > 0) valid.add(flag);
			}
			DMFlag[] ret = new DMFlag[valid.size()];
			for (int i = 0; i < valid.size(); i++) {
				ret[i] = valid.get(i);
			}
			return ret;
		}
		
		/**
		 * Sums rather than ORs the values, so a flag listed twice adds its bit twice and spills
		 * into the next bit; an empty array gives 0.
		 */
		public static int flagsToInteger(DMFlag[] flags) {
			int ret = 0;
			for (DMFlag flag : flags) ret += flag.value;
			return ret;
		}
		
		@Override
		public String toString() {
			// Shows the constant with spaces, e.g. "WEAPONS STAY".
			return super.toString().replace('_', ' ');
		}
	}
	
	/**
	 * Bit masks for the second flags word, decoded the same way as DMFlag; bit 0 has no constant
	 * and is ignored.
	 */
	public static enum DMFlag2 {
		DROP_WEAPONS						(1 << 1),
		DONT_SPAWN_RUNES					(1 << 2),
		INSTANT_FLAG_RETURN					(1 << 3),
		NO_TEAM_SWITCHING					(1 << 4),
		SERVER_PICKS_TEAMS					(1 << 5),
		DOUBLE_AMMO							(1 << 6),
		DEGENERATION						(1 << 7),
		ALLOW_BFG_FREEAIMING				(1 << 8),
		BARRELS_RESPAWN						(1 << 9),
		NO_RESPAWN_PROTECTION				(1 << 10),
		START_WITH_SHOTGUN					(1 << 11),
		SPAWN_WHERE_DIED					(1 << 12),
		KEEP_TEAM_AFTER_A_MAP_CHANGE		(1 << 13);
		
		public final int value;
		
		private DMFlag2(int value) {
			this.value = value;
		}
		
		public static DMFlag2[] getFlags(int flags) {
			LinkedList<DMFlag2> valid = new LinkedList<DMFlag2>();
			for (DMFlag2 flag : DMFlag2.values()) {
				if ((flags&flag.value) > 0) valid.add(flag);
			}
			DMFlag2[] ret = new DMFlag2[valid.size()];
			for (int i = 0; i < valid.size(); i++) {
				ret[i] = valid.get(i);
			}
			return ret;
		}
		
		public static int flagsToInteger(DMFlag2[] flags) {
			int ret = 0;
			for (DMFlag2 flag : flags) ret += flag.value;
			return ret;
		}
		
		@Override
		public String toString() {
			return super.toString().replace('_', ' ');
		}
	}
	
	/**
	 * Bit masks for the compatibility flags word, read from the reply right after the two DMFlag
	 * words.
	 */
	public static enum CompatFlag {
		FIND_SHORTEST_TEXTURES_LIKE_DOOM		(1 << 0),
		USE_BUGGIER_STAIR_BUILDING				(1 << 1),
		LIMIT_PAIN_ELEMENTALS_TO_20_LOST_SOULS	(1 << 2),
		DONT_LET_OTHERS_HEAR_PICKUPS			(1 << 3),
		ACTORS_ARE_INFINITELY_TALL				(1 << 4),
		ALLOW_SILENT_BFG_TRICK					(1 << 5),
		ENABLE_WALL_RUNNING						(1 << 6),
		SPAWN_ITEM_DROPS_ON_THE_FLOOR			(1 << 7),
		ALL_SPECIAL_LINES_CAN_DROP_USE_LINES	(1 << 8),
		DISABLE_BOOM_DOOR_LIGHT_EFFECT			(1 << 9),
		RAVENS_SCROLLERS_USE_ORIGINAL_SPEED		(1 << 10),
		USE_SECTOR_BASED_SOUND_TARGET_CODE		(1 << 11),
		LIMIT_DEH_MAXHEALTH_TO_HEALTH_BONUS		(1 << 12),
		TRACE_IGNORE_LINES_WITH_SAME_SECTOR_ON_BOTH_SIDES		(1 << 13),
		NO_MONSTER_DROPOFF_MOVE					(1 << 14),
		SCROLLING_SECTORS_ARE_ADDITIVE			(1 << 15),
		MONSTERS_SEE_SEMIINVISIBLE_PLAYERS		(1 << 16),
		LIMITED_MOVEMENT_IN_THE_AIR				(1 << 17),
		PLASMA_BUMP_BUG							(1 << 18),
		ALLOW_INSTANT_RESPAWN					(1 << 19),
		DISABLE_TAUNTS							(1 << 20),
		ORIGINAL_SOUND_CURVE					(1 << 21),
		USE_OLD_INTERMISSION_SCREENS			(1 << 22),
		DISABLE_STEALTH_MONSTERS				(1 << 23);
		
		public final int value;
		
		private CompatFlag(int value) {
			this.value = value;
		}
		
		public static CompatFlag[] getFlags(int flags) {
			LinkedList<CompatFlag> valid = new LinkedList<CompatFlag>();
			for (CompatFlag flag : CompatFlag.values()) {
				if ((flags&flag.value) > 0) valid.add(flag);
			}
			CompatFlag[] ret = new CompatFlag[valid.size()];
			for (int i = 0; i < valid.size(); i++) {
				ret[i] = valid.get(i);
			}
			return ret;
		}
		
		public static int flagsToInteger(CompatFlag[] flags) {
			int ret = 0;
			for (CompatFlag flag : flags) ret += flag.value;
			return ret;
		}
		
		@Override
		public String toString() {
			return super.toString().replace('_', ' ');
		}
	}
	
	/**
	 * Game types keyed by the number the server sends; name is the full label, name_root the
	 * prefix used when instagib or buckshot is on.
	 */
	public static enum GameMode {
		// value,name,displayname,teamgame
		COOPERATIVE				(0, "Cooperative", "Cooperative", false),
		SURVIVAL				(1, "Survival", "Survival", false),
		INVASION				(2, "Invasion", "Invasion", false),
		DEATHMATCH				(3, "Deathmatch", "", false),
		TEAMPLAY				(4, "Team Deathmatch", "Team", true),
		DUEL					(5, "Duel", "Duel", false),
		TERMINATOR				(6, "Terminator", "Terminator", false),
		LASTMANSTANDING			(7, "LMS", "LMS", false),
		TEAMLMS					(8, "Team LMS", "Team LMS", true),
		POSSESSION				(9, "Possession", "Poss.", false),
		TEAMPOSSESSION			(10, "Team Possession", "Team Poss.", true),
		TEAMGAME				(11, "Team Game", "Team Game", true),
		CTF						(12, "CTF", "CTF", true),
		ONEFLAGCTF				(13, "One Flag CTF", "One Flag CTF", true),
		SKULLTAG				(14, "Skulltag", "Skulltag", true);
		
		public final int value;
		public final String name, name_root;
		public final boolean teamGame;
		
		private GameMode(int value, String name, String name_root, boolean teamGame) {
			this.value = value;
			this.name = name;
			this.name_root = name_root;
			this.teamGame = teamGame;
		}
		
		/**
		 * Linear search by wire value; a value with no match, e.g. 99, falls back to COOPERATIVE
		 * instead of failing.
		 */
		public static GameMode getGameMode(int i) {
			for (GameMode mode : GameMode.values()) {
				if (mode.value == i) return mode;
			}
			return COOPERATIVE;
		}
		
		@Override
		public String toString() {
			return this.name;
		}
		
		/**
		 * Instagib takes precedence over buckshot. With an empty root (DEATHMATCH) the label is
		 * "Instagib" or "Buckshot" alone; otherwise a suffix is added, e.g. TEAMPLAY with buckshot
		 * gives "Team BShot".
		 */
		public String toString(boolean instagib, boolean buckshot) {
			if (name_root.equals("")&&(instagib||buckshot)) {
				if (instagib) return "Instagib";
				if (buckshot) return "Buckshot";
			}
			if (instagib) return name_root+" IG";
			if (buckshot) return name_root+" BShot";
			return name;
		}
		
		public boolean isTeamGame() {
			return this.teamGame;
		}
	}
	
	protected final InetAddress address;
	protected final int port;
	/**
	 * Set by refresh(): true once any reply arrives, false after a timeout.
	 */
	private boolean responsive = false;
	private boolean banned = false;
	/**
	 * Read cursor over the current reply, shared by getString/getLong/getShort/getByte; it is only
	 * set during refresh().
	 */
	private ByteArrayInputStream packStream;
	private int ping;
	private String version;
	/**
	 * Flags word from the latest reply; checkFlag() tests against it, so it must be set before any
	 * field is read.
	 */
	private long lastFlags;
	
	
	private String	name = "Unknown Server",
					url = "",
					email = "",
					map = "",
					gameName = "ERROR!",
					iwad = "";
	private short	maxClients = 0,
					maxPlayers = 0;
	private short	gameSkill = 0,
					botSkill = 0;
	private boolean serverPassword = false,
					joinPassword = false;
	private short	numWads = 0;
	private ArrayList<WadFile> wads = new ArrayList<WadFile>();
	private GameMode gameMode = GameMode.COOPERATIVE;
	private boolean instagib = false,
					buckshot = false;
	private DMFlag[] dmflags;
	private DMFlag2[] dmflags2;
	private CompatFlag[] compatflags;
	private int fragLimit = 0,
				timeLimit = 0,
				timeLeft = 0,
				duelLimit = 0,
				pointLimit = 0,
				winLimit = 0;
	/**
	 * Index 0 and 1 take the two team scores in reply order.
	 */
	private int[] teamScore = new int[2];
	private short numPlayers = 0;
	private ArrayList<Player> players = new ArrayList<Player>();
	
	private final static int IMAGE_SLOTOPEN = 0;
	private final static int IMAGE_SPECOPEN = 1;
	private final static int IMAGE_PLAYER = 2;
	private final static int IMAGE_BLUEPLAYER = 3;
	private final static int IMAGE_REDPLAYER = 4;
	private final static int IMAGE_SPECTATOR = 5;
	/**
	 * Shared by all instances and filled once; the null test on the first slot guards reloading.
	 */
	private static Image[] playerImages = new Image[6];
	public static final char[] colorChar = {(char)0x1c};
	
	/**
	 * Stores the endpoint and loads the six icons from the classpath on first use; a load failure
	 * is printed and the missing icons stay null.
	 */
	public Server(InetAddress address, int port) {
		this.address = address;
		this.port = port;
		
		//Load images if not already loaded
		if (playerImages[IMAGE_SLOTOPEN] == null) {
			Toolkit tk = Toolkit.getDefaultToolkit();
			try {
				playerImages[IMAGE_SLOTOPEN] = tk.createImage(this.getClass().getResource("/openslot.png"));
				playerImages[IMAGE_SPECOPEN] = tk.createImage(this.getClass().getResource("/openspec.png"));
				playerImages[IMAGE_PLAYER] = tk.createImage(this.getClass().getResource("/noteam.png"));
				playerImages[IMAGE_BLUEPLAYER] = tk.createImage(this.getClass().getResource("/blueteam.png"));
				playerImages[IMAGE_REDPLAYER] = tk.createImage(this.getClass().getResource("/redteam.png"));
				playerImages[IMAGE_SPECTATOR] = tk.createImage(this.getClass().getResource("/fillspec.png"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public InetAddress inetAddress() {
		return address;
	}
	
	public String address() {
		byte[] a = address.getAddress();
		return ""	+Main.unsigned(a[0])
					+"."+Main.unsigned(a[1])
					+"."+Main.unsigned(a[2])
					+"."+Main.unsigned(a[3])
					+":"+port();
	}
	
	public int port() {
		return port;
	}
	
	public String name() {
		return this.name;
	}
	
	public String url() {
		return this.url;
	}
	
	public int ping() {
		return this.ping;
	}
	
	/**
	 * Lower-cased on read; the stored value keeps the server's casing.
	 */
	public String map() {
		return this.map.toLowerCase();
	}
	
	/**
	 * IWAD name without its last extension, lower-cased: "DOOM2.WAD" gives "doom2"; a name with no
	 * dot is only lower-cased.
	 */
	public String game() {
		if (iwad.lastIndexOf(".") != -1)
			return iwad.substring(0, iwad.lastIndexOf(".")).toLowerCase();
		else
			return iwad.toLowerCase();
	}
	
	/**
	 * Joins PWAD file names without their last extension, e.g. "a.pk3" and "b.wad" give "a, b"; no
	 * PWADs gives "".
	 */
	public String wadList() {
		String out = "";
		boolean first = true;
		for (WadFile wad : wads) {
			if (!first) out += ", ";
			first = false;
			if (wad.fileName().lastIndexOf(".") != -1)
				out += wad.fileName().substring(0, wad.fileName().lastIndexOf("."));
			else
				out += wad.fileName();
		}
		return out.toLowerCase();
	}
	
	public String modeName() {
		return this.gameMode.toString(instagib, buckshot);
	}
	
	/**
	 * Argument list in this order: executable path, +connect and the address, -iwad and its
	 * resolved location, then -file followed by every PWAD location when there are any. Lookup
	 * failures from WadFile propagate to the caller.
	 */
	public List<String> launchString() throws IWadNotFoundException, PWadNotFoundException {
		List<String> ret = new LinkedList<String>();
		ret.add(Config.skulltagPath);
		WadFile f = new WadFile(iwad);
		ret.add("+connect");
		ret.add(address());
		ret.add("-iwad");
		ret.add(f.getLocation(true));
		if (wads.size() > 0) {
			ret.add("-file");
			for (WadFile file : wads) ret.add(file.getLocation(false));
		}
		return ret;
	}
	
	/**
	 * humansOnly counts the parsed player list, which is only refreshed when player data was
	 * requested; otherwise the count the server reported is returned, so the two can differ.
	 */
	public int numberOfPlayers(boolean humansOnly) {
		if (humansOnly) {
			int ret = 0;
			for (Player p : players) if (!p.isBot()) ret++;
			return ret;
		} else {
			return this.numPlayers;
		}
	}
	
	public int maxClients() {
		return this.maxClients;
	}
	
	public int maxPlayers() {
		return this.maxPlayers;
	}
	
	public boolean isResponsive() {
		return this.responsive;
	}
	
	/**
	 * Comma-joined player names, or null when the joined text is empty (no players, or a single
	 * unnamed one).
	 */
	public String getPlayersToolTip() {
		String ret = "";
		boolean first = true;
		for (Player aPlayer : players) {
			if (!first) ret += ", ";
			ret += aPlayer.name();
			first = false;
		}
		if (ret.equals("")) return null;
		else return ret;
	}
	
	public PlayersImage getPlayersImage() {
		int nrPlayers = 0,
			nrBluePlayers = 0,
			nrRedPlayers = 0,
			nrSpectators = 0;
		
		for (Player p : players) {
			if (p.isSpectating()) {
				nrSpectators++;
			} else if (gameMode.isTeamGame()) {
				// team 0 counts as blue, any team other than 255 as red
				if (p.team(TEAM_BLUE)) {
					nrBluePlayers++;
				} else if (!p.team(255)) {
					nrRedPlayers++;
				} else {
					nrPlayers++;
				}
			} else {
				nrPlayers++;
			}
		}
		
		// Spectators minus the spare client slots (maxClients - maxPlayers), clamped at 0; e.g. 8
		// clients, 4 players, 2 spectators gives -(8-4-2) = -2, so 0.
		int openSlots = -(this.maxClients-this.maxPlayers-nrSpectators);
		if (openSlots < 0) openSlots = 0;
			
		// Each slot is 7 pixels wide, with one extra pixel at the end.
		PlayersImage imageObj = new PlayersImage(7*maxClients+1,16,2);
		Graphics imgGraph = imageObj.getGraphics();
		
		imageObj.setPlayers(nrSpectators+nrPlayers+nrBluePlayers+nrRedPlayers);
		
		// Draws from the rightmost slot leftwards: plain players, then blue, red, open player
		// slots, spectators, and finally open spectator slots. Example: 8 clients, 4 players, 1
		// player and 2 spectators gives, from the right, a player, 3 open slots, 2 spectators and
		// 2 open spectator slots.
		for (int i = maxClients-1, pos = -1; i >= 0; i--) {
			pos++;
			if (nrPlayers > 0) {
				imgGraph.drawImage(playerImages[IMAGE_PLAYER], i*7, 0, this);
				nrPlayers--;
			} else if (nrBluePlayers > 0) {
				imgGraph.drawImage(playerImages[IMAGE_BLUEPLAYER], i*7, 0, this);
				nrBluePlayers--;
			} else if (nrRedPlayers > 0) {
				imgGraph.drawImage(playerImages[IMAGE_REDPLAYER], i*7, 0, this);
				nrRedPlayers--;
			} else {
				if (pos < maxPlayers-openSlots) {
					imgGraph.drawImage(playerImages[IMAGE_SLOTOPEN], i*7, 0, this);
				} else if (nrSpectators > 0) {
					imgGraph.drawImage(playerImages[IMAGE_SPECTATOR], i*7, 0, this);
					nrSpectators--;
				} else {
					imgGraph.drawImage(playerImages[IMAGE_SPECOPEN], i*7, 0, this);
				}
			}
		}
		
		return imageObj;
	}
	
	/**
	 * Orders by the four address octets, then by port; equal address and port gives 0.
	 */
	@Override
	public int compareTo(Server o) {
		byte[] a = address.getAddress();
		byte[] b = o.address.getAddress();
		
		for (int i = 0; i < 4; i++) {
			if (a[i] < b[i]) {
				return -1;
			} else if (a[i] > b[i]) {
				return 1;
			}
		}
		
		if (port < o.port) {
			return -1;
		} else if (port > o.port) {
			return 1;
		}
		return 0;
	}
	
	/**
	 * Sends one query for the SQF bits in flags and parses the single reply into this object's
	 * fields. It returns STATUS_DENIED for a denial, STATUS_BANNED for any other non-good header,
	 * and STATUS_GOOD otherwise, including after timeouts and failed reads.
	 */
	public int refresh(int flags) {		
		DatagramSocket s = null;
		try {
			s = new DatagramSocket();
			
			s.setSoTimeout(Config.waitingForServerTimeOut);
			
			byte[] b = new byte[0];
			
			// Request body: three little-endian 32-bit words, the value 199, the wanted flags and
			// the current time.
			b = putLong(b, 199);
			b = putLong(b, flags);
			b = putLong(b, System.currentTimeMillis());
			
			b = Huffman.encode(b);
			
			long startTime = System.currentTimeMillis();
			
			DatagramPacket packet = new DatagramPacket(b, b.length, address, port);
			s.send(packet);
			
			byte[] buf = new byte[1200];
			
			packet = new DatagramPacket(buf, buf.length);
			// Blocks for at most Config.waitingForServerTimeOut ms; a timeout ends in the
			// SocketTimeoutException branch below.
			s.receive(packet);
			
			// Round-trip time in ms from just before sending to receipt.
			ping = (int)(System.currentTimeMillis() - startTime);
			
			try {
				// If decoding throws this exception, buf stays the raw 1200-byte receive buffer
				// and parsing goes on from it.
				buf = Huffman.decode(Arrays.copyOfRange(buf, 0, packet.getLength()));
			} catch (ArrayIndexOutOfBoundsException e) {}
			
			responsive = true;
			
			
			// The first four bytes form a little-endian status word.
			int responseHeader = Main.unsigned(buf[0]) +
							(Main.unsigned(buf[1]) * 256) +
							(Main.unsigned(buf[2]) * 65536) +
							(Main.unsigned(buf[3]) * 16777216);
			
			switch (responseHeader) {
			case STATUS_GOOD:
				break;
			case STATUS_DENIED:
				return responseHeader;
			default:
				return STATUS_BANNED;
			}
			
			packStream = new ByteArrayInputStream(buf);
			// Skips the status word and the next four-byte word; the version string follows.
			packStream.skip(2*4);
			version = getString();
			
			lastFlags = getLong();
			
			// With Config.debianFix set, a flags word above SQF_ALL or negative is replaced by the
			// flags that were requested.
			if(Config.debianFix) if (lastFlags > SQF_ALL || lastFlags < 0) lastFlags = flags;
			
			// Each section must be read in exactly this order, because every reader advances
			// packStream; skipping or reordering one read shifts every field after it.
			if (checkFlag(SQF_NAME))
				name = getString();
			if (checkFlag(SQF_URL))
				url = getString();
			if (checkFlag(SQF_EMAIL))
				email = getString();
			if (checkFlag(SQF_MAPNAME))
				map = getString();
			if (checkFlag(SQF_MAXCLIENTS))
				maxClients = getByte();
			if (checkFlag(SQF_MAXPLAYERS)) {
                                maxPlayers = getByte();
                                // Caps players at the client count, e.g. 10 players with 8 clients
                                // gives 8; a client count of 0 skips the cap.
                                if (maxClients != 0 && maxPlayers > maxClients)
					maxPlayers = maxClients;
                        }
			if (checkFlag(SQF_PWADS)) {
				// A count byte followed by that many strings; the list is replaced, not appended
				// to.
				numWads = getByte();
				wads = new ArrayList<WadFile>();
				for (int i = 0; i < numWads; i++) wads.add(new WadFile(this.getString()));
			}
			if (checkFlag(SQF_GAMETYPE)) {
				// With Config.debianFix set and a reply flags word of exactly SQF_GAMETYPE, one
				// extra byte is discarded before the game type.
				if(Config.debianFix) if (lastFlags == SQF_GAMETYPE) getByte();
				gameMode = GameMode.getGameMode(this.getByte());
				instagib = getByte() != 0;
				buckshot = getByte() != 0;
			}
			if (checkFlag(SQF_GAMENAME))
				gameName = getString();
			if (checkFlag(SQF_IWAD))
				iwad = getString();
			if (checkFlag(SQF_FORCEPASSWORD) && getByte() != 0)
				serverPassword = true;
			if (checkFlag(SQF_FORCEJOINPASSWORD) && getByte() != 0)
				joinPassword = true;
			if (checkFlag(SQF_GAMESKILL))
				gameSkill = getByte();
			if (checkFlag(SQF_BOTSKILL))
				botSkill = getByte();
                        if (checkFlag(SQF_DMFLAGS)) {
				// Three 32-bit words in a fixed order: the DMFlag, DMFlag2 and CompatFlag words.
				dmflags = DMFlag.getFlags((int)getLong()); //DMFlags
                                dmflags2 = DMFlag2.getFlags((int)getLong()); //DMFlags2
                                compatflags = CompatFlag.getFlags((int)getLong()); //CompatFlags
                        }
			if (checkFlag(SQF_LIMITS)) {
				fragLimit = getShort();
				timeLimit = getShort();
				timeLeft = getShort();
				duelLimit = getShort();
				pointLimit = getShort();
				winLimit = getShort();
			}
			if (checkFlag(SQF_TEAMDAMAGE)) {
				// Read and discarded so that the following sections stay aligned.
				getLong();
			}
			if (checkFlag(SQF_TEAMSCORES)) {
				teamScore[0] = getShort();
				teamScore[1] = getShort();
			}
			if (checkFlag(SQF_NUMPLAYERS))
				numPlayers = getByte();
			
			if (checkFlag(SQF_PLAYERDATA)) {
				players = new ArrayList<Player>();
				// Loops over numPlayers, which comes from this reply's SQF_NUMPLAYERS section or
				// else from an earlier refresh.
				for (int i = 0; i < numPlayers; i++) {
					// The name has each colorChar escape removed together with the one letter, '+'
					// or '-' after it; two shorts and four bytes follow in this order.
					players.add(new Player(
						getString().replaceAll(new String(colorChar)+"[a-zA-Z+\\-]{1}", ""),
						getShort(),
						getShort(),
						getByte(),
						getByte(),
						getByte(),
						getByte()
					));
				}
			}
		} catch(IncompletePacketException e) {
			// The reply ended early: the server counts as responsive, the fields read so far are
			// kept, and the ping shows as 999.
			responsive = true;
			ping = 999;
		} catch(SocketTimeoutException e) {
			responsive = false;
			ping = 999;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closes the socket on every path, including the early status returns.
			if (s != null) s.close();
		}
		return STATUS_GOOD;
	}
	
	/**
	 * Appends the low 32 bits of input as four little-endian bytes via an 8-digit hex string; e.g.
	 * 199 is "000000c7" and gives bytes c7, 00, 00, 00. Values from 0 to 0xFFFFFFFF give exactly
	 * their four bytes.
	 */
	private byte[] putLong(byte[] store, long input) {
		byte[] ret = Arrays.copyOf(store, store.length+4);
		int pos = store.length;
		
		String hexStr = Long.toHexString(input);
		
		while (hexStr.length() < 8) hexStr = "0" + hexStr;
		
		ret[pos] = (byte)Short.parseShort(hexStr.substring(6, 8), 16);
		ret[pos+1] = (byte)Short.parseShort(hexStr.substring(4, 6), 16);
		ret[pos+2] = (byte)Short.parseShort(hexStr.substring(2, 4), 16);
		ret[pos+3] = (byte)Short.parseShort(hexStr.substring(0, 2), 16);
		return ret;
	}
	
	private boolean checkFlag(int flag) {
		// True only when every bit of flag is set in lastFlags.
		if ((lastFlags&flag) == flag) return true;
		else return false;
	}
	
	/**
	 * Reads bytes up to a zero terminator, which is consumed but not returned; each byte is
	 * decoded on its own with the platform charset. It throws if the stream is empty or ends
	 * before the terminator.
	 */
	private String getString() throws IncompletePacketException {
		String str = "";
		byte[] b = {0};
		if (packStream.available() < 1) throw new IncompletePacketException();
		while ((b[0] = (byte)packStream.read()) != 0) {
			str += new String(b);
			if (packStream.available() < 1) throw new IncompletePacketException();
		}
		return str;
	}
	
	private long getLong() throws IncompletePacketException {
		// Checks that four bytes remain before reading, so a short read cannot happen.
		if (packStream.available() < 4) throw new IncompletePacketException();
		byte[] b = new byte[4];
		packStream.read(b, 0, 4);
		// Little-endian; the top byte is used signed, so a top byte of 0xFF gives a negative
		// result.
		return (Main.unsigned(b[0])+(Main.unsigned(b[1])*256)+(Main.unsigned(b[2])*65536)+(b[3]*16777216));
	}
	
	/**
	 * Two bytes, low byte first, as a signed number.
	 */
	private int getShort() throws IncompletePacketException {
		// Example: bytes 0x10, 0xFF give 16 + (-1 * 256) = -240.
		if (packStream.available() < 2) throw new IncompletePacketException();
		byte[] b = new byte[2];
		packStream.read(b, 0, 2);
		return Main.unsigned(b[0])+(b[1]*256);
	}
	
	/**
	 * Returns 0–255, widened to short.
	 */
	private short getByte() throws IncompletePacketException {
		if (packStream.available() < 1) throw new IncompletePacketException();
		return (short)packStream.read();
	}

	/**
	 * Keeps asking for image updates while the icons load, since the instance is passed as
	 * observer to drawImage.
	 */
	@Override
	public boolean imageUpdate(Image image, int infoflags, int x, int y, int width, int height) {
		return true;
	}
}
