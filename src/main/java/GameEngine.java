/*
 * Runs script-driven screens. loadScriptData reads the layout resource named by strings[27] into
 * one byte array. loadScene parses each layout into the shared static _state, runPlay places its
 * preallocated sprites, and renderFrame draws them. tick drives a mode cycle of 1 (just loaded), 2
 * (sliding in), 4 (taking input) and 8 (sliding out); endScene then either hands the next layout
 * to runPlay or leaves mode 0, idle. Key masks turn input into action bits, which applyAction uses
 * to change sprite frames, the selection or the scene. setMidlet must be called before the first
 * scene, because parsing, actions and drawing all read midletHandle.gameVars and call its
 * onSceneEvent hooks.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Layout state (_state, _script, _positions, slots, _returnScenes, _textCount) is static, so all
 * GameEngine instances share it, while renderer and the two MIDlet references belong to each
 * instance.
 */
public class GameEngine
{
	//-------------------------------------------------------------------------
	String getString(int aIndex) { return strings[aIndex]; }

	//-------------------------------------------------------------------------
	public String[] strings =
	{ //WARNING!  DO NOT CHANGE THE ORDER OF THESE STRINGS!
		"menu.png",
		"menubg.png",
		"title.png",
		"easports.png",
		"menuball.png",
		"menu_cursor.png",
		"pslogo.png",
		"controls.png",
		"cud.png",
		"cl.png",
		"cr.png",
		"skbtn.png",
		"jumbotron.png",
		"smlfont.png",
		"smlfont.png",
		"smlfont.png",
		"medfont.png",
		"medfont.png",
		"medfont.png",
		"ultra_reduced_larg.png",
		"JT_FONT.png",
		"victory.png",
		"defeat.png",
		"smlfont.ad",
		"medfont.ad",
		"ultra_reduced_larg.ad",
		"JT_FONT.ad",
		"mnu.bin", //27 layout script
		"GRAND SLAM",
		"HOME RUN!",
		"STRIKE!",
		"SAFE!",
		"FOUL BALL",
		"WALK",
		"OUT!",
		"BALL",
		"BATTER HIT!",
		"DOUBLE PLAY",
		"POWER",
		"CONTACT",
		"BUNT",
		"",
		"", //42 text with inserted numbers
		"", //43 current wrapped line
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"Main Menu",
		"Choose Teams",
		"Team Setup",
		"Choose Innings",
		"Options Menu",
		"Help Menu",
		"Batting Lineup",
		"Pitching Roster",
		"Defense Position",
		"Player Stats",
		"Pitching Stats",
		"Pause Game",
		"Exit Game",
		"Game News",
		"Update Roster",
		"Select",
		"Ok",
		"Exit",
		"Menu",
		"Done",
		"Back",
		"Next",
		"Cancel",
		"Pause",
		"Yes",
		"No",
		"Stats",
		"Skip",
		"Swap",
		"Enter",
		"Quick Play",
		"Exhibition",
		"Series",
		"Statistics",
		"Options",
		"Help",
		"Series Standings",
		"Runs",
		"Wins",
		"Losses",
		"Game ~SERIES_GAME_NUMBER~ of ~NUMBER_OF_SERIES_GAME~",
		"Inning: Top ~INNING~",
		"Inning: Btm ~INNING~",
		"~HOME_SCORES~",
		"~HOME_WINS~",
		"~HOME_LOSE~",
		"~VIS_SCORES~",
		"~VIS_WINS~",
		"~VIS_LOSE~",
		"Play",
		"wins",
		"loses",
		"wins the series!",
		"loses the series.",
		"ahead in the series",
		"behind in the series",
		"tied in the series",
		"ahead",
		"behind",
		"tied",
		"~HOME_WINS~ - ~VIS_WINS~",
		"~HOME_SCORES~ to ~VIS_SCORES~",
		"BOTTOM OF ~INNING~:",
		"AT THE END OF ~INNING~:",
		"7TH INNING STRETCH",
		"VICTORY!",
		"DEFEAT!",
		"Acme Wireless Message",
		"Welcome to baseball 07!",
		"Since this is your first time playing, the game will automatically download the team rosters.",
		"",
		"This will occur only once. Network fees may apply.",
		"Press OK to download the team rosters.",
		"",
		"Warning: If the downloading is interrupted or the application is terminated, you will need to download the rosters again.",
		"Opening Day",
		"Download Latest",
		"Press SELECT to get the latest team rosters.",
		"",
		"NOTICE: Getting the latest team rosters will erase any saved games!",
		"Press SELECT to get the opening day team rosters.",
		"",
		"NOTICE: Getting the opening day team rosters will erase any saved games!",
		"Get Roster",
		"Download successful!",
		"Continue Game",
		"Start New Game",
		"Continue Series",
		"3 Game Series",
		"5 Game Series",
		"7 Game Series",
		"Team Management",
		"ANA",
		"ARI",
		"ATL",
		"BAL",
		"BOS",
		"BRO",
		"CHI",
		"CIN",
		"CLE",
		"COL",
		"DET",
		"FLO",
		"HOU",
		"KAN",
		"LA ",
		"MIL",
		"MIN",
		"NY ",
		"OAK",
		"PHI",
		"PIT",
		"STL",
		"SD\t",
		"SF ",
		"SEA",
		"SPR",
		"TB\t",
		"TEX",
		"TOR",
		"WAS",
		"Team00",
		"Team01",
		"Team02",
		"Team03",
		"Team04",
		"Team05",
		"Team06",
		"Team07",
		"Team08",
		"Team09",
		"Team10",
		"Team11",
		"Team12",
		"Team13",
		"Team14",
		"Team15",
		"Team16",
		"Team17",
		"Team18",
		"Team19",
		"Team20",
		"Team21",
		"Team22",
		"Team23",
		"Team24",
		"Team25",
		"Team26",
		"Team27",
		"Team28",
		"Team29",
		"Team",
		"Anaheim",
		"Arizona",
		"Atlanta",
		"Baltimore",
		"Boston",
		"Brooklyn",
		"Chicago",
		"Cincinnati",
		"Cleveland",
		"Colorado",
		"Detroit",
		"Florida",
		"Houston",
		"Kansas City",
		"Los Angeles",
		"Milwaukee",
		"Minnesota",
		"New York",
		"Oakland",
		"Philadelphia",
		"Pittsburgh",
		"St. Louis",
		"San Diego",
		"San Francisco",
		"Seattle",
		"Springfield",
		"Tampa Bay",
		"Texas",
		"Toronto",
		"Washington",
		"Random",
		"My Stats",
		"Leaderboards",
		"Reset",
		"vs",
		"Your Team",
		"Opponent",
		"Play Ball!",
		"Lineup",
		"Pitching",
		"Defense",
		"Login",
		"Player Name",
		"Enter Password",
		"Submit",
		"3 Innings",
		"6 Innings",
		"9 Innings",
		"Sound: ON",
		"Sound: OFF",
		"Vibrate: ON  ",
		"Vibrate: OFF  ",
		"Difficulty: Rookie",
		"Difficulty: Pro",
		"Difficulty: All-Star",
		"Help Cards: ON",
		"Help Cards: OFF",
		"Update Rosters",
		"Sign In",
		"Signed in:                ",
		"",
		"",
		"Play ~STATS_1~ more game(s) to be ranked in the leaderboards.",
		"You are now ranked in the leaderboards. Go to 'Statistics' in the main menu to view.",
		"How to Play",
		"Defense Controls",
		"Offense Controls",
		"Team Management",
		"Community",
		"Strategy",
		"About",
		"More Games",
		"",
		"",
		"Unable to connect - Please try again later.",
		"Connection to Game Lobby timed out. Please try again.",
		"Game Lobby Unavailable.\n\nPlease try logging into Game Lobby again later.",
		"Join",
		"Play As Guest",
		"(10=best, 1=worst)",
		"Your Rank",
		"Games Played",
		"High Score",
		"Current Rank",
		"Avg. Score",
		"Low Score",
		"Score: ~FINAL_SCORE~",
		"Combo: ~BEST_COMBO~",
		"",
		"Ok to exit game and enter Game Lobby?",
		"Do you wish to sign in so that all statistics gathered from completing each game are recorded?",
		"You are now signed in. To sign in as another user, you can sign out from the Options menu.",
		"Register",
		"Mobile Number",
		"Try Again",
		"Register as",
		" ",
		"Thank you for registering. ",
		"Registration Failure",
		"Login Failure",
		"(3-12 Characters)",
		"(4-8 Characters)",
		"(10 Digits)",
		"",
		"You must sign in before you can view statistics!",
		"Your statistics have been reset.",
		"Your statistics have been saved.",
		"Go to www.acme-wireless.example to get more Acme games for your phone!",
		"The ultimate goal is to score more runs than the other team. You can also strive to improve your statistics such as your batting average, slugging percentage, ERA, etc.",
		"There are three modes of game play: Quick Play, Exhibition, and Series.",
		" ",
		"Quick Play:",
		"The fastest way to start playing is Quick Play, where you play another team in at least three innings until one team scores more runs than the other.",
		" ",
		"Exhibition:",
		"In Exhibition mode, you play a regulation, nine-inning game. Before the game starts you can manage your lineup, select your pitcher, or select your location as home or away. ",
		"You may exit the game at any time and resume at the last at-bat.",
		" ",
		"Series:",
		"Series mode is just like exhibition mode except you can play in a 3, 5, or 7 game series.",
		"Pitching:",
		"Up - Best pitch",
		"Down - Second pitch",
		"Right - Third pitch (optional)",
		"Left - Fourth pitch (optional)",
		" ",
		"Fielding:",
		"Right - Throw to 1st.",
		"Up - Throw to 2nd.",
		"Left - Throw to 3rd.",
		"Down - Throw to home.",
		" ",
		"Running:",
		"Direction Pad - Run towards the ball's landing target.",
		"Batting:",
		"Up - Power",
		"OK - Contact",
		"Down - Bunt",
		" ",
		"Base Running:",
		"2 - Run/Steal 2nd.",
		"4 - Run/Steal 3rd.",
		"8 - Run/Steal home.",
		"0 - Return to base.",
		"Pitcher Select:",
		"To select a pitcher, highlight the desired new pitcher and press SELECT. You can also view more of their stats by pressing right and left on the direction pad.",
		"The stat under PCH dictates the limits of a pitcher's top speed. A higher value results in a higher top speed.",
		"",
		"Lineup Management:",
		"To adjust the batting lineup, highlight the player you want to move, press SELECT, highlight the player you want to swap, and then press SWAP. You can also view more of their stats by pressing right and left on the direction pad.",
		"",
		"Player Ratings:",
		"Most players have four ratings: Batting, Power, Speed, and Defense. Pitchers have three ratings: Power, Pitching, and Defense. These ratings are viewable during pre-game team management.",
		"When a fast runner (rating is greater than 7) is up to bat, there is a red runner icon next to their name during play. ",
		"",
		"Defense:",
		"When pitching, try to throw off the batter with different pitches. When fielding, use the arrow keys to move your fielders to the white targets and make faster plays.",
		"Always be ready to quickly throw the ball to a base to make defensive plays.",
		"",
		"Offense:",
		"When batting, hit line drives to get runners on base, use bunts to advance runners, and use the power option to try for home runs. Steal bases by pressing 2/4/8 immediately after the pitcher releases the ball, and press 0 to return to base.",
		"Developed by: Sample Studio",
		" ",
		"Published by:  Acme Games",
		" ",
		"ACME ATHLETICS MVP Baseball 07 (c) 2007 Acme Games Inc. All Rights Reserved.",
		" ",
		"Acme, ACME ATHLETICS, ACME ATHLETICS logo and MVP Baseball are trademarks or registered trademarks of Acme Games Inc. in the U.S. and/or other countries.",
		" ",
		" ",
		"Customer Service: ",
		"Send email to help@acme-wireless.example",
		"number changes order",
		"Resume Game",
		"Quit Game",
		"Change Pitcher",
		"Pinch Hit",
		"Loading...",
		"Connecting to",
		"Acme Wireless.",
		"Acme Wireless..",
		"Acme Wireless...",
		"Game Lobby.",
		"Game Lobby..",
		"Game Lobby...",
		"Version 1.0",
		"Are you sure you want to quit? Your quick play game will not be saved.",
		"Are you sure you want to quit?",
		"Are you sure you want to exit?",
		"Ok to reset stats?",
		"NOTICE: Starting a new series or exhibition game will erase your current saved game!",
		"DEMO MODE",
		"We hope you've enjoyed your demo.\n\nPlease go to the mobile shop and purchase the application.",
		"FASTBALL",
		"CHANGEUP",
		"CURVE",
		"SLIDER",
		"SINKER",
		"SCREWBALL",
		"FB",
		"CU",
		"CRV",
		"SLR",
		"SNK",
		"SCR",
		"L",
		"R",
		"P",
		"C",
		"1B",
		"2B",
		"3B",
		"SS",
		"LF",
		"RF",
		"CF",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"DH",
		"",
		"",
		"1B",
		"2B",
		"3B",
		"Starting Pitcher",
		"Batting Lineup",
		"Relief Pitcher",
		"Pinch Hitter",
		"Pitchers",
		"Players",
		"Batter",
		"T",
		"Pwr",
		"Pch",
		"Def",
		"ERA",
		"IP",
		"BB",
		"SO",
		"P1",
		"P2",
		"P3",
		"P4",
		"Pos",
		"Bat",
		"AVG",
		"HR",
		"H",
		"SB",
		"RBI",
		"2B",
		"3B",
		"R",
		"Pwr",
		"Bat",
		"Spd",
		"Def",
		"",
		"Game Lobby",
		"Game Lobby Login",
		"Post Scores",
		"New User",
		"All-Time HR Leaders",
		"Top Combos",
		"My Score Stats",
		"My Combo Stats",
		"Rate This Game",
		"Visit Game Lobby",
		"Recommend Game",
		"Thanks for recommending this game!",
		"Win %",
		"Batting Average",
		"Run Average",
		"Slugging %",
		"ERA",
		"At Bats/Home Run %",
		"Games Completed: ~STATS_1~",
		"Win %: ~STATS_2~", //514
		"Batting Avg: ~STATS_3~",
		"Run Avg: ~STATS_4~",
		"Slugging %: ~STATS_5~",
		"ERA: ~STATS_6~",
		"At Bats/HR: ~STATS_7~", //519
		" # Player",
		"%",
		"AVG",
		"AVG",
		"%",
		"ERA",
		"%",
		"Games",
		"                                                      ",
		"~STTAS_1~",
		"Stadium: Visitor",
		"Stadium: Home",
		"You are at bat.",
		"You are in the field.",
		"NOTICE: changing the Stadium venue will reset the team lineup. All prior modifications made to the lineup will be lost.\n\nPress Back to cancel.\nPress Ok to change venue.",
		"Major League Baseball trademarks and copyrights are used with permission of MLB Advanced Media, L.P. All Rights Reserved.\n\n",
		"(c)MLBPA-Official Licensee, Major League Baseball Players Association.\n\n",
		"Visit the Players Choice on the web at www.MLBPlayers.com.",
		""
	};

	//-------------------------------------------------------------------------
	public byte[] insertLists;

	//-------------------------------------------------------------------------
	private GameMIDlet midlet = null;
	/**
	 * Set only by setMidlet, never by the constructor; every gameVars read, SLOT_EXIT check and
	 * onSceneEvent call goes through it, so it must be non-null before startPlay. The
	 * constructor's midlet is a separate reference, used for the resource lookup and
	 * setSoftKeyLabel.
	 */
	public GameMIDlet midletHandle = null;
	private GameView renderer = null;

	//-------------------------------------------------------------------------
	private final class Track
	{
		/**
		 * Copied into a sprite's modeMask, so it holds mode bits rather than a frame count; zero
		 * means the type has no default transition in the current layout. tracks is indexed by
		 * sprite type, so types with a track must be below 12.
		 */
		byte frames;

		short fromX;
		short fromY;
		short tweenDuration;    //how long an element tweens
		/**
		 * Delay before the slide-in or slide-out starts, in the units that frameStep adds to
		 * sprite timers; loadScene turns these into running totals across sprites.
		 */
		short startTimeIn;
		short startTimeOut;
	}

	/**
	 * Scratch for the two-byte little-endian offsets read by loadScriptData; being static, it is
	 * shared by every instance.
	 */
	static byte[] tmpBuffer = new byte[4];

	/**
	 * One layout element. type, flags, visFlags, attrs and hooks come from the script, and
	 * runFlags is runtime state: bit 1 hidden by updateTween or a hidden target, bit 2 selected,
	 * bit 4 soft-key label not yet sent for types 7 and 8, bit 8 frame strip drawn through a clip.
	 * Sprites are reused from layout to layout, and fields such as action, varSlot, scrollPos and
	 * animTimer keep their old values unless the script or runPlay sets them.
	 */
	final class Sprite
	{
		/**
		 * Picks placement in runPlay: 0 stacked, 1 and 11 centred, 2 and 3 stacked and moving
		 * topEdge below them, 4 following the selection, 5 and 6 the generated bottom arrows, 7
		 * and 8 the bottom-right and bottom-left soft-key texts, 9 the wrapping text box, 10
		 * scroller rows.
		 */
		byte   type;
		/**
		 * Bits: 0x01 draws an outline rectangle to (fromX, fromY), 0x02 gives the focus style and
		 * blocks selection and frame changes, 0x04 hides the sprite and stops its timer, 0x02 and
		 * 0x04 together skip it in every pass, 0x10 builds number text in strings[42], 0x20 asks
		 * renderFrame to place it again, 0x40 repeats it once per frame, 0x80 makes its top the
		 * bottom edge.
		 */
		byte   flags;
		/**
		 * Asset id: 0 to 22 an image, 28 to 539 an index into strings, -1 none; repeated copies
		 * and attrs 0x4000 add to it.
		 */
		short  id;
		short  x;
		short  y;
		/**
		 * Bits read by initPosition: 0x20 right, 0x10 horizontal centre, 0x04 bottom, 0x02
		 * vertical centre; without them x and y are the top-left. Zero takes the caller's default.
		 */
		byte   align;
		byte   frame;
		/**
		 * Frames in an image strip or consecutive strings from id; for a type 9 box the number of
		 * texts it wraps, for a repeated sprite the number of copies.
		 */
		byte   frameCount;
		/**
		 * Signed margins that initPosition adds to x and y and finishPlacement takes off again.
		 */
		byte   dx;
		byte   dy;
		/**
		 * Bits: 0x01 unload the image after its first draw, 0x02 image loaded for this layout and
		 * unloaded by endScene, 0x04 frame animation, 0x08 outline when selected, 0x10 stack below
		 * the previous sprite, 0x20 share the previous sprite's y, 0x40 clear the box with
		 * bgColor, 0x80 text still needs wrapping.
		 */
		byte   visFlags;
		/**
		 * Zero in the script means take the layout's font for this type (catcher for type 3,
		 * fielder for 7 and 8, default otherwise); defaultColor works the same way, so a colour
		 * value of 0 cannot be set per sprite.
		 */
		short  defaultFont;
		int defaultColor;
		/**
		 * Start of this sprite's lists in insertLists.
		 */
		byte extraIndex;
		/**
		 * Mode bits (1, 2, 4, 8) during which advanceTimer times the sprite and updateTween moves
		 * it; a zero mask falls back to the type's Track.
		 */
		byte   modeMask;
		/**
		 * Slide start and end point. initPosition turns a negative value into minus the width or
		 * height, so the sprite begins just beyond the left or top edge, and zero into x or y, so
		 * that axis does not move. For outline rectangles this is the far corner instead.
		 */
		short  fromX;
		short  fromY;
		short  tweenDuration;    //how long an element tweens
		short  startTimeIn;
		short  startTimeOut;
		/**
		 * Action bits matched against computeInputFlags: 0x01 and 0x02 activate, 0x04 and 0x08
		 * move the selection, 0x10 and 0x20 step the frame, 0x100 and 0x200 scroll with key
		 * repeat. Further bits: 0x0040 takes id or frame from gameVars, 0x0080 stores a value in
		 * gameVars, 0x0400 restarts the slide-in, 0x0800 with 0x01 cycles frames, 0x1000 shows the
		 * sprite only when gameVars matches varValue, 0x4000 offsets id rather than frame.
		 */
		short attrs;
		/**
		 * Scene entered on activation: a positive value records the current scene as its return
		 * scene, -1 goes back to the current scene's return scene, zero stays.
		 */
		byte action;
		/**
		 * gameVars index paired with varValue; endScene writes varValue there when this sprite
		 * ended the scene.
		 */
		byte varSlot;
		int varValue;
		/**
		 * onSceneEvent triggers: 0x01 each updateSprites pass, 0x02 right after loading, 0x04 on
		 * activation or frame change, 0x08 after drawing.
		 */
		byte hooks;

		//calculated at runtime
		byte runFlags;
		short  curX;							//current X and Y positions of the element
		short  curY;

		/**
		 * Font in use, chosen on each draw by updateFrame; bits 0x400 and 0x800 also ask
		 * drawSpriteText for a shadow and an outline.
		 */
		short font;
		/**
		 * Grows by frameStep in advanceTimer; compared with startTimeIn or startTimeOut plus
		 * tweenDuration while sliding, and with tweenDuration alone while active.
		 */
		int timer;

		/**
		 * Measured by setupSprite; for a strip, the width of one frame.
		 */
		short width,height;
		/**
		 * Row offset of an upward-looping image; loadScene does not reset it.
		 */
		short scrollPos;
		/**
		 * Type 4 keeps its script alignment here because runPlay replaces align with 9;
		 * alignToTarget reads 0x08 left, 0x20 right, 0x40 overlap, 0x01 top, 0x04 bottom.
		 */
		short savedAlign;
		/**
		 * Collects frameStep for visFlags 0x04; renderFrame steps the frame each time it passes
		 * 25.
		 */
		int animTimer;
	}

	//-------------------------------------------------------------------------
	private final class TextSlot
	{
		/**
		 * One wrapped line: the strings index it comes from, its start offset and its length. The
		 * length is a byte, so one line holds at most 127 characters.
		 */
		short textId;
		short offset;
		byte length;
	};
	
	//-------------------------------------------------------------------------
	static private TextSlot slots[]=new TextSlot[256];
	
	//-------------------------------------------------------------------------
	final class State
	{

		/**
		 * 0 idle, 1 just loaded, 2 sliding in, 4 active, 8 sliding out; each value is a single bit
		 * so a sprite's modeMask can be tested against it.
		 */
		byte mode;
		/**
		 * Sprite whose varValue endScene stores; -1 for none.
		 */
		byte hitIndex;

		/**
		 * Time passed since the last tick as given to tick; forced to 0 on the tick that leaves
		 * mode 1.
		 */
		int frameStep;
		/**
		 * Key-repeat timer. At zero a scroll step happens at once and sets it to 1; tick then adds
		 * frameStep while it is between 1 and 127, and steps resume once it reaches 128. Releasing
		 * the keys of keyMask2 or keyMask3 clears it.
		 */
		int timer;
		/**
		 * firstIndex and lastIndex bound the type 10 rows that can be selected; scrollMin and
		 * scrollMax bound the rows in view.
		 */
		byte firstIndex;
		byte scrollMin;
		/**
		 * Index of the selected sprite, -1 for none.
		 */
		byte selected;
		byte scrollMax;
		byte lastIndex;
		/**
		 * Sprites still moving in the current pass; tick changes mode only when it is zero.
		 */
		byte changeCount;
		
		/**
		 * Free area left by fixed elements; runPlay only ever shrinks it, and type 9 and 10
		 * sprites are placed inside it.
		 */
		int leftEdge;
		int rightEdge;
		int topEdge;
		int bottomEdge;
		
		short flags; //bit 1: content above, bit 2: content below
		/**
		 * Scratch for the string index, image id or line number being drawn.
		 */
		short index;
		/**
		 * Position and colour handed from renderFrame and drawSprite to drawSpriteText.
		 */
		short drawX;
		short drawY;
		int drawColor;
		
		/**
		 * Top of the bottom arrow sprites; scroller rows that reach it are hidden so they do not
		 * overlap the arrows.
		 */
		int limitY;
		/**
		 * Shifts the selected sprite sideways in updateTween, by cursorOffset minus pendingCount.
		 */
		byte cursorOffset;
		byte pendingCount;

		/**
		 * Sprites in use, counting repeated copies and the two generated arrows; must not exceed
		 * the 35 allocated.
		 */
		byte spriteCount;
		byte trackCount;
		byte  sceneId; // current scene number
		byte  nextScene; // next scene number
		/**
		 * Extra vertical spacing added to each scroller row's dy.
		 */
		byte  dragStep;
		
		int bgColor; // background color
		/**
		 * Masks over GameView key bits; computeInputFlags maps the first mask found held to action
		 * bits 0x01 through 0x20.
		 */
		int keyMask0;
		int keyMask1;
		int keyMask2;
		int keyMask3;
		int keyMask4;
		
		int keyMask5;
		
		short defaultSprite; // default sprite image
		short cursorImage; // default cursor image


		short  defaultFont;	 // default color & font
		int defaultColor;

		/**
		 * Font and colour given to type 3 sprites whose own values are zero; the fielder pair
		 * below serves types 7 and 8 the same way.
		 */
		short  catcherFont;
		int catcherColor;

		short  selectedFont; // selected color & font
		int selectedColor;

		short  focusFont; //  focus color & font
		int focusColor;

		short  fielderFont;
		int fielderColor; 

		/**
		 * Layout bits: 0x01 slide out straight after sliding in, 0x02 fill with bgColor before
		 * drawing, 0x04 the engine draws the soft-key texts itself; hook bits 0x10 on load, 0x20
		 * each active tick, 0x40 at scene end, 0x80 after drawing.
		 */
		short stateFlags;

		Sprite sprites[];
		Track tracks[];

		State()
		{
			// All sprites and tracks are allocated once here and only refilled by loadScene, so no
			// layout may use more than 35 sprites or track types above 11.
			sprites=new Sprite[35];
			tracks=new Track[12];

			for (int loop=0;loop<35;loop++)
			{
				sprites[loop]=new Sprite();
			}

			for (int loop=0;loop<12;loop++)
			{
				tracks[loop]=new Track();
			}

			mode=0;
		}
	}

	//-------------------------------------------------------------------------
	static private final int  _maxTextSlots = 256;
	static private short  _textCount;                     // number of filled text slots

	static private byte  _layoutCount;                   // number of layouts in the script
	static private short  _positions[];       // starting byte offset of each layout
	static private byte  _script[];             // all layout and event information
	static private State  _state;                       // state of the currently executing layout
	/**
	 * Indexed by scene id: _returnScenes[s] is the scene that last opened s, used by action -1 and
	 * startPlay(-1). Scene ids stored here must be below 81.
	 */
	static private byte  _returnScenes[]=new byte[81];                     // variable storage for scene transitions 

	public static boolean engineRedraw = false;
	
	public static int extraFrames  = 0;
	public static int frameCtTest = 0;

	//-------------------------------------------------------------------------
	public GameEngine(GameMIDlet g, GameView r)
	{
		midlet = g;
		renderer = r;

		//--------------------------------
		// allocate sprites in layouts
		_state = new State();

		// The whole script is read now, so later scene changes only parse bytes already in memory.
		loadScriptData();

		// All 256 line slots are created up front; renderFrame only overwrites them when it wraps
		// a text box.
		for (int lpc=0;lpc<_maxTextSlots;lpc++)
		{
			slots[lpc]=new TextSlot();
		}
	}

	//-------------------------------------------------------------------------
	void trimNumberText(StringBuffer bufText,int spriteId,int value)
	{
		//-----------------------------------
		int len = 0;

		// Formats stat text for string ids 514 to 519 by placing a decimal point 3, 2 or 1
		// characters from the end, then keeping at most four characters after the last space
		// before that point and dropping a trailing point. With id 515 and "x 123456": len 5 gives
		// "x 123.456", which is cut to "x 123." and then "x 123". Other ids, and values of 0 or
		// below, leave the text unchanged. A space must come before the insert point, because the
		// backward scan has no lower limit.
		if (spriteId==515 || spriteId==517)
		{
			len=bufText.length()-3;
		}
		else if (spriteId==516 || spriteId==518)
		{
			len=bufText.length()-2;
		}
		else if (spriteId==514 || spriteId==519)
		{
			len=bufText.length()-1;
		}

		//-----------------------------------
		// insert a decimal point, then cut the number after the last space to four characters
		// and drop a trailing point
		if (len>0 && value>0)
		{
			bufText.insert(len,".");

			int div;
			int loop=len;

			while (bufText.charAt(loop)!=' ')
			{
				loop--;
			}

			div=bufText.length()-(loop+1);

			// div counts the characters after the space, the inserted point included.
			if (div>4)
			{
				bufText.setLength(loop+4+1);
			}

			if (div>3)
			{
				if (bufText.charAt(loop+3+1)=='.')
				{
					bufText.setLength(loop+3+1);
				}
			}
		}
	}

	//-------------------------------------------------------------------------
	public static final int min(int a,int b) {return (a <= b) ? a : b;}

	public static final int max(int a,int b) {return (a >= b) ? a : b;}

	void loadScriptData()
	{
		// The resource begins with a layout count byte and count+1 little-endian 16-bit offsets,
		// the last marking the end. cap is the header size plus the span from the first to the
		// last offset, which equals the last offset when the first layout follows the header
		// directly. A second stream then reads header and layouts into _script, so the offsets
		// index _script as they stand. The count must be at most 127 and the offsets below 32768,
		// because they are kept as byte and short. On IOException the trace is printed and
		// whatever was read so far stays.
		try
		{
			Class   c;
			DataInputStream s;

			c = midlet.getClass();
			s = new DataInputStream(c.getResourceAsStream("/"+getString(27)));

			int maxLen = 0; 

			// layout count, followed by the start offset of each layout and the end offset
			_layoutCount=(byte)s.read();

			_positions = new short[_layoutCount+1];
			int cap=(_layoutCount+1)*2+1;

			for (int lpc=0;lpc<_positions.length;lpc++)
			{
				s.readFully(tmpBuffer, 0, 2);
				_positions[lpc]=(short)(((tmpBuffer[1]&0xff)<<8)+((tmpBuffer[0]&0xff)));

				if (lpc>0)
				{
					int len = _positions[lpc]-_positions[lpc-1];

					cap+=len;

					if (len>maxLen)
					{
						maxLen=len;
					}
				}
			}

			s.close();

			//----------------------------------------------------------
			// read the header and all layouts as one block
			s = new DataInputStream(c.getResourceAsStream("/"+getString(27)));

			_script = new byte[cap];
			s.readFully(_script, 0, cap);
			s.close();
		}
		catch (IOException  e)
		{
			e.printStackTrace();
		}
	}

	// values with bits in 0x7000 are a signed low byte offset relative to the screen dimension
	short adjustPosition(short newXorY, int screenDimension)
	{
		// A positive value that has any of the bits 0x7000 set after adding 256 is anchored: its
		// low byte is a signed offset from 0x2000 the far edge (dimension-1), 0x4000 the middle,
		// 0x5000 a quarter, 0x6000 three quarters. Other values in that range keep only the
		// offset. With width 176, 0x40F6 gives -10+88 = 78. Zero, negative values and values below
		// 0x0F00 are returned unchanged.
		int val=(newXorY+256)&0x7000;

		if (newXorY>0 && (val&0x7000)!=0)
		{
			newXorY=(short)(byte)(newXorY&0xff);
		}
		else
		{ 
			return newXorY;
		}

		if (val==0x2000)
		{
			newXorY+=screenDimension-1;
		}
		else if (val==0x4000)
		{
			newXorY+=screenDimension>>1;
		}
		else if (val==0x5000)
		{
			newXorY+=screenDimension>>2;
		}
		else if (val==0x6000)
		{
			// + binds tighter than >>, so this adds (d + d/2) / 2, three quarters of d; for 220
			// that is 165.
			newXorY+=screenDimension+(screenDimension>>1)>>1;
		}

		return newXorY;
	}

	//-------------------------------------------------------------------------
	boolean loadScene(int idx)
	{
		// Parses layout idx from _script into _state in the script's byte order: counts and scene
		// ids, bgColor, six key masks, default sprite and cursor ids, five font and colour pairs,
		// stateFlags, then string replacements, insert lists, per-type tracks and finally the
		// sprites. Every multi-byte field is little-endian. Returns false when an onSceneEvent
		// hook moved to another scene, and the caller then stops using this layout.
		int repeatsLeft = 0;
		// Same object as the static field, so the hooks see every change made here.
		State  _state=this._state;

		// Cleared first, so an aborted load leaves no scroll arrows, no running mode and no value
		// waiting to be stored.
		_state.flags=0;
		_state.mode=0;
		_state.hitIndex=-1;

		int loop;
		int _cursor=_positions[idx];

		_state.spriteCount=_script[_cursor++];

		_state.trackCount=_script[_cursor++];
		_state.sceneId=_script[_cursor++];
		_state.nextScene=_script[_cursor++];
		_state.dragStep=_script[_cursor++];

		_state.bgColor = ((_script[_cursor + 3] & 0xff)<<24) +
		((_script[_cursor + 2] & 0xff)<<16) +
		((_script[_cursor + 1] & 0xff)<<8) + (_script[_cursor] & 0xff);
		_cursor+=4;

		_state.keyMask0 = ((_script[_cursor + 3] & 0xff)<<24) + ((_script[_cursor + 2] & 0xff)<<16) +
		((_script[_cursor + 1] & 0xff)<<8) + (_script[_cursor] & 0xff);
		_cursor+=4;

		_state.keyMask1 = ((_script[_cursor + 3] & 0xff)<<24) + ((_script[_cursor + 2] & 0xff)<<16) +
		((_script[_cursor + 1] & 0xff)<<8) + (_script[_cursor] & 0xff);
		_cursor+=4;

		_state.keyMask2 = ((_script[_cursor + 3] & 0xff)<<24) + ((_script[_cursor + 2] & 0xff)<<16) +
		((_script[_cursor + 1] & 0xff)<<8) + (_script[_cursor] & 0xff);
		_cursor+=4;

		_state.keyMask3 = ((_script[_cursor + 3] & 0xff)<<24) + ((_script[_cursor + 2] & 0xff)<<16) +
		((_script[_cursor + 1] & 0xff)<<8) + (_script[_cursor] & 0xff);
		_cursor+=4;

		_state.keyMask4 = ((_script[_cursor + 3] & 0xff)<<24) + ((_script[_cursor + 2] & 0xff)<<16) +
		((_script[_cursor + 1] & 0xff)<<8) + (_script[_cursor] & 0xff);
		_cursor+=4;

		_state.keyMask5 = ((_script[_cursor + 3] & 0xff)<<24) + ((_script[_cursor + 2] & 0xff)<<16) +
		((_script[_cursor + 1] & 0xff)<<8) + (_script[_cursor] & 0xff);
		_cursor+=4;

		_state.defaultSprite = (short)(((_script[_cursor + 1] & 0xff)<<8) + (_script[_cursor] & 0xff));
		_cursor+=2;

		_state.cursorImage  = (short)(((_script[_cursor + 1] & 0xff)<<8) + (_script[_cursor] & 0xff));
		_cursor+=2;

		_state.defaultFont  = (short)(((_script[_cursor + 1] & 0xff)<<8) + (_script[_cursor] & 0xff));
		_cursor+=2;

		_state.defaultColor = ((_script[_cursor + 3] & 0xff)<<24)+((_script[_cursor + 2] & 0xff)<<16)+((_script[_cursor + 1] & 0xff)<<8)+(_script[_cursor] & 0xff);
		_cursor+=4;

		_state.catcherFont  = (short)(((_script[_cursor + 1] & 0xff)<<8) + (_script[_cursor] & 0xff));
		_cursor+=2;

		_state.catcherColor = ((_script[_cursor + 3] & 0xff)<<24)+((_script[_cursor + 2] & 0xff)<<16)+((_script[_cursor + 1] & 0xff)<<8)+(_script[_cursor] & 0xff);
		_cursor+=4;

		_state.selectedFont = (short)(((_script[_cursor + 1] & 0xff)<<8) + (_script[_cursor] & 0xff));
		_cursor+=2;

		_state.selectedColor = ((_script[_cursor + 3] & 0xff)<<24)+((_script[_cursor + 2] & 0xff)<<16)+((_script[_cursor + 1] & 0xff)<<8)+(_script[_cursor] & 0xff);
		_cursor+=4;

		_state.focusFont    = (short)(((_script[_cursor + 1] & 0xff)<<8) + (_script[_cursor] & 0xff));
		_cursor+=2;

		_state.focusColor   = ((_script[_cursor + 3] & 0xff)<<24)+((_script[_cursor + 2] & 0xff)<<16)+((_script[_cursor + 1] & 0xff)<<8)+(_script[_cursor] & 0xff);
		_cursor+=4;

		_state.fielderFont  = (short)(((_script[_cursor + 1] & 0xff)<<8) + (_script[_cursor] & 0xff));
		_cursor+=2;

		_state.fielderColor = ((_script[_cursor + 3] & 0xff)<<24)+((_script[_cursor + 2] & 0xff)<<16)+((_script[_cursor + 1] & 0xff)<<8)+(_script[_cursor] & 0xff);
		_cursor+=4;

		_state.stateFlags    = (short)(((_script[_cursor + 1] & 0xff)<<8) + (_script[_cursor] & 0xff));
		_cursor+=2;

		// The selection is rebuilt from the scroller rows below; change and offset counters start
		// at zero for the new layout.
		_state.changeCount = 0;
		_state.selected = -1;
		_state.cursorOffset = 0;
		_state.pendingCount  = 0;

		if ((_state.stateFlags & 0x0010)==0x0010)
		{
			midletHandle.onSceneEvent(midletHandle, _state, 0, 0x0010);

			// the handler may have switched to another scene
			if (_state.sceneId!=idx)
			{
				return false;
			}
		} 

		//------------------------------------------------------
		// strings replaced by this layout
		int replacements=_script[_cursor++];

		// Each replacement is a 16-bit strings index, a length byte and that many bytes, decoded
		// with the platform's default charset; the length is a signed byte, so each text holds at
		// most 127 bytes.
		while (replacements-->0)
		{
			short val=(short)(((_script[_cursor+1]&0xff)<<8)+(_script[_cursor]&0xff));

			_cursor+=2;

			int len=_script[_cursor++];

			strings[val] = new String(_script, _cursor, len);

			_cursor+=len;
		}

		//------------------------------------------------------
		insertLists = null;
		// Also a signed byte, so a layout carries at most 127 bytes of insert data.
		int insertBytes=_script[_cursor++];

		if (insertBytes>0)
		{
			insertLists = new byte[insertBytes];

			for (int lpc=0;lpc<insertBytes;lpc++)
			{
				insertLists[lpc]=_script[_cursor++];
			}
		}

		// Clearing every track means a type gets a default transition only if this layout lists
		// one for it.
		for (loop=0;loop<12;loop++)
		{
			_state.tracks[loop].frames=0;
		}

		// default transitions per sprite type
		for (loop=0;loop<_state.trackCount;loop++)
		{
			// Each entry names the sprite type it serves, then gives the mode mask and five 16-bit
			// timing and position values.
			byte typeIdx = _script[_cursor++];

			_state.tracks[typeIdx].frames=_script[_cursor++];
			_state.tracks[typeIdx].fromX=(short)(((_script[_cursor+1]&0xff)<<8)+(_script[_cursor]&0xff));

			_cursor+=2;

			_state.tracks[typeIdx].fromY=(short)(((_script[_cursor+1]&0xff)<<8)+(_script[_cursor]&0xff));

			_cursor+=2;

			_state.tracks[typeIdx].tweenDuration=(short)(((_script[_cursor+1]&0xff)<<8)+(_script[_cursor]&0xff));

			_cursor+=2;

			_state.tracks[typeIdx].startTimeIn=(short)(((_script[_cursor+1]&0xff)<<8)+(_script[_cursor]&0xff));

			_cursor+=2;

			_state.tracks[typeIdx].startTimeOut=(short)(((_script[_cursor+1]&0xff)<<8)+(_script[_cursor]&0xff));

			_cursor+=2;
		}

		Sprite sprite;

		// listedCount marks where listed elements end. It grows with repeated elements, so the two
		// generated entries using frames 0 and 1 of defaultSprite always come last.
		int listedCount = _state.spriteCount;

		if (_state.defaultSprite!=-1) // two extra elements (types 5 and 6) show the default sprite
		{
			_state.spriteCount+=2;
		}

		// Running totals that make each transitioning sprite start after the one before it.
		short startInTotal=0;
		short startOutTotal=0;

		int scColor;
		short scFont;

		//-----------------------------------------------
		// load sprite data

		for (loop=0;loop<_state.spriteCount;loop++)
		{
			// Fields the script may leave out are reset, because these sprites still hold the
			// previous layout's values.
			sprite = _state.sprites[loop];

			//--------------------------------------------------
			sprite.x=0;
			sprite.y=0;
			sprite.frame=0;

			sprite.frameCount=0;

			sprite.defaultFont=0;
			sprite.defaultColor=0;
			sprite.extraIndex=0;
			sprite.visFlags=0;

			sprite.modeMask=0;

			sprite.attrs=0;
			sprite.hooks=0;

			sprite.dx=0;
			sprite.dy=0;
			sprite.curX=0;
			sprite.curY=0;
			sprite.timer=0;
			sprite.runFlags=0;

			// Kept so a repeated element can parse the same bytes again.
			int startCursor=_cursor;

			// Listed sprites read type, flags, a 16-bit id and align from the script; the
			// generated pair shows frame 0 of defaultSprite as type 5 and frame 1 as type 6.
			if (loop<listedCount)
			{
				sprite.type = _script[_cursor++];
				sprite.flags = _script[_cursor++];
				sprite.id = (short)(((_script[_cursor + 1] & 0xff)<<8) + (_script[_cursor] & 0xff));
				_cursor+=2;
				sprite.align = _script[_cursor++];
			}
			else // the 2 base elements
			{
				int base=loop-listedCount;

				sprite.type = (byte)( base==0 ? 5 : 6 );

				sprite.flags = 0x00;
				sprite.id = _state.defaultSprite;
				sprite.align = 0x00;

				sprite.frame=(byte)base;
				sprite.frameCount=2;
			}

			//-----------------------------------------------
			//if there are properties to parse
			if ((sprite.flags & 0x20)==0x20)
			{
				// One property byte says which groups follow. The groups come in a fixed order
				// (position, margins, frames, visFlags, font, transition, attrs, hooks) that does
				// not follow the bit values, so the checks below must keep this sequence to stay
				// in step with the bytes.
				int properties=_script[_cursor++];

				// 0x20 means place again later on, so its script meaning is cleared here.
				sprite.flags &= ~0x20;

				//------------------------------------------------------
				if ((properties & 0x0004)==0x0004)
				{
					sprite.x=(short)(((_script[_cursor+1]&0xff)<<8)+(_script[_cursor]&0xff));

					_cursor+=2;
					sprite.y=(short)(((_script[_cursor+1]&0xff)<<8)+(_script[_cursor]&0xff));

					_cursor+=2;

					// Anchored coordinates are resolved against the screen once per load.
					sprite.x=adjustPosition(sprite.x,renderer.screenWidth);
					sprite.y=adjustPosition(sprite.y,renderer.screenHeight);
				}

				//------------------------------------------------------
				if ((properties & 0x0020)==0x0020)
				{
					sprite.dx=_script[_cursor++];
					sprite.dy=_script[_cursor++];
				}

				//------------------------------------------------------
				if ((properties & 0x0080)==0x0080)
				{
					sprite.frame=_script[_cursor++];
					sprite.frameCount=_script[_cursor++];
				}

				//------------------------------------------------------
				if ((properties & 0x0008)==0x0008)
				{
					sprite.visFlags=_script[_cursor++];
				}

				//------------------------------------------------------
				if ((properties & 0x0010)==0x0010)
				{
					sprite.defaultFont=(short)(((_script[_cursor+1]&0xff)<<8)+(_script[_cursor]&0xff));

					_cursor+=2;

					sprite.defaultColor = ((_script[_cursor+3]&0xff)<<24) +
					((_script[_cursor+2]&0xff)<<16) +
					((_script[_cursor+1]&0xff)<<8) + (_script[_cursor]&0xff);

					_cursor+=4;

					sprite.extraIndex=_script[_cursor++];
				}

				//------------------------------------------------------
				if ((properties & 0x0001)==0x0001)
				{
					sprite.modeMask=_script[_cursor++];

					sprite.fromX=(short)(((_script[_cursor+1]&0xff)<<8)+(_script[_cursor]&0xff));

					_cursor+=2;
					sprite.fromY=(short)(((_script[_cursor+1]&0xff)<<8)+(_script[_cursor]&0xff));

					_cursor+=2;
					sprite.tweenDuration=(short)(((_script[_cursor+1]&0xff)<<8)+(_script[_cursor]&0xff));

					_cursor+=2;
					sprite.startTimeIn=(short)(((_script[_cursor+1]&0xff)<<8)+(_script[_cursor]&0xff));

					_cursor+=2;
					sprite.startTimeOut=(short)(((_script[_cursor+1]&0xff)<<8)+(_script[_cursor]&0xff));

					_cursor+=2;
				}

				//------------------------------------------------------
				if ((properties & 0x0040)==0x0040)
				{
					sprite.attrs=(short)(((_script[_cursor+1]&0xff)<<8)+(_script[_cursor]&0xff));

					_cursor+=2;
					sprite.action = _script[_cursor++];

					sprite.varSlot=_script[_cursor++];

					sprite.varValue    =((_script[_cursor+3]&0xff)<<24);
					sprite.varValue+=((_script[_cursor+2]&0xff)<<16);
					sprite.varValue+=((_script[_cursor+1]&0xff)<<8);
					sprite.varValue+=(_script[_cursor]&0xff);

					_cursor+=4;

					//--------------------------------------------------------
					//enable/disable elements based on attributes
					if ((sprite.attrs & 0x1000)==0x1000)
					{
						// A mismatch sets 0x02 and 0x04 together, which makes every later pass
						// skip the sprite.
						if (midletHandle.gameVars[sprite.varSlot]!=sprite.varValue)
						{
							sprite.flags|=0x02;
							sprite.flags|=0x04;
						}
					}
					else if ((sprite.attrs & 0x0040)==0x0040)
					{
						byte value;

						// The gameVars value is cut to a byte and either offsets the asset id
						// (attrs 0x4000) or picks the frame.
						value=(byte)midletHandle.gameVars[sprite.varSlot];

						if ((sprite.attrs & 0x4000)==0x4000)
						{
							sprite.id+=value;
						}
						else
						{
							sprite.frame=value;
						}
					}
				}

				//------------------------------------------------------
				if ((properties & 0x0002)==0x0002)
				{
					sprite.hooks=_script[_cursor++];
				}


			}

			scFont = sprite.defaultFont; 

			if (scFont==0)
			{
				scFont=( 
				sprite.type==3 ? _state.catcherFont : 
				(
				(sprite.type==7 || sprite.type==8) ? _state.fielderFont  : _state.defaultFont
				)
				);

				sprite.defaultFont=scFont;
			}

			sprite.font=sprite.defaultFont;

			scColor = sprite.defaultColor;
			if ( scColor == 0){

				scColor=(
				sprite.type==3 ? _state.catcherColor :
				(
				(sprite.type==7 || sprite.type==8) ? _state.fielderColor : _state.defaultColor
				)
				);

				sprite.defaultColor=scColor;
			}

			// Sprites with flags 0x10 or 0x08 get the place-again bit, so renderFrame measures and
			// places them again on their first draw; for number sprites that is the first moment
			// strings[42] holds their own text.
			if ((sprite.flags & 0x18)!=0)
			{
				sprite.flags|=0x0020;
			}

			if (sprite.type==7 || sprite.type==8)
			{
				// Bit 4 records that no label has been handed to setSoftKeyLabel for this
				// sprite yet; updateSprites toggles it.
				sprite.runFlags|=4;
			}

			//-----------------------------------------------------------
			// take the type's default transition
			if (sprite.modeMask==0 && sprite.id!=-1)
			{
				// Only sprites with an asset and no transition of their own copy the type's track.
				Track track=_state.tracks[sprite.type];

				if (track.frames!=0)
				{
					sprite.modeMask=track.frames;
					sprite.fromX=track.fromX;
					sprite.fromY=track.fromY;
					sprite.tweenDuration=track.tweenDuration;
					sprite.startTimeIn=track.startTimeIn;
					sprite.startTimeOut=track.startTimeOut;
				}
			}

			if (sprite.modeMask!=0)//adjust transition timing to be sequential
			{
				// Three transitioning sprites with startTimeIn 5 each start at 5, 10 and 15; a
				// sprite with no transition leaves the totals as they are.
				sprite.startTimeIn+=startInTotal;
				sprite.startTimeOut+=startOutTotal;

				startInTotal=sprite.startTimeIn;
				startOutTotal=sprite.startTimeOut;
			}

			// Applied to every sprite, including rectangles, whose fromX and fromY are the far
			// corner.
			sprite.fromX=adjustPosition(sprite.fromX,renderer.screenWidth);
			sprite.fromY=adjustPosition(sprite.fromY,renderer.screenHeight);

			if (repeatsLeft>0)
			{
				// repeated element: next id, read the same element data again while repeats remain
				sprite.id+=sprite.frameCount-repeatsLeft;

				// With frameCount 3 and id 100, the first copy keeps 100 and sets 2 repeats, the
				// second gets 100+3-2 = 101, the third 100+3-1 = 102, and after that the cursor
				// moves on.
				repeatsLeft--;

				if (repeatsLeft>0)
				{
					_cursor=startCursor;
				}
			}
			else
			{
				if ((sprite.flags&0x0040)==0x0040)// element is repeated once per frame
				{
					// The first copy adds frameCount-1 slots to spriteCount and listedCount so the loop
					// also runs over the copies. The total must still fit the 35 sprites allocated
					// in State.
					repeatsLeft=sprite.frameCount-1;

					if (repeatsLeft>0)
					{
						_state.spriteCount+=repeatsLeft;
						listedCount += repeatsLeft;
						_cursor=startCursor;
					}
					else
					{
						repeatsLeft=0;
					}
				}
			}

			//---------------------------------------------------
			if ((sprite.hooks & 0x0002)==0x0002)
			{
				// Hook 0x02 runs for each sprite once it is parsed; like the layout hook it may
				// switch scenes, which ends this load.
				midletHandle.onSceneEvent(midletHandle, _state, loop, 0x0002);

				if (_state.sceneId!=idx)
				{
					return false;
				}
			}

			//---------------------------------------------------
			if (sprite.type==10)
			{
				// Only scroller rows without flag 0x04 can be selected: the first becomes the
				// selection and the top of the view, and each later one moves both bottom bounds.
				if ((sprite.flags&0x0004)!=0x0004)
				{
					if (_state.selected==-1)
					{
						_state.selected = (byte)loop;
						_state.firstIndex = (byte)loop;

						_state.scrollMin = (byte)loop;
					}

					_state.scrollMax = (byte)loop;
					_state.lastIndex = (byte)loop;
				}
			}
		}

		//---------------------------------------------------
		return true;
	}

	//-------------------------------------------------------------------------
	boolean endScene()
	{
		// Ends the current layout: stores the hit sprite's value, releases images loaded for it,
		// runs the 0x40 hook and drops insertLists. Returns true when nextScene is zero or more,
		// which tells tick to load it with runPlay; a negative nextScene gives false and tick
		// leaves the engine idle. Called in mode 0 it returns true at once and does nothing else.
		State  _state=this._state;

		engineRedraw=false;

		if (_state.mode==0)
		{
			return true;
		}

		//-----------------------------------
		// store the value of the sprite that ended the scene
		if (_state.hitIndex!=-1)
		{
			Sprite sprite=_state.sprites[_state.hitIndex];

			midletHandle.gameVars[sprite.varSlot]=sprite.varValue;

			// A value of 1 in the exit slot, checked here, in applyAction and in renderFrame, sets
			// renderer.state to 0.
			if (midletHandle.gameVars[GameMIDlet.SLOT_EXIT]==1)
			{
				renderer.state=0;
			}
		}

		//-----------------------------------
		// release images loaded for this scene
		for (int n = 0;n< _state.spriteCount; n++)
		{
			Sprite sprite = _state.sprites[n];

			// Only images that setupSprite loaded for this layout carry 0x02, so the cursor image
			// loaded by placeSoftKey stays loaded.
			if ((sprite.visFlags &0x02)==0x02)
			{
				renderer.unloadImage( sprite.id );
			}

		}

		if ((_state.stateFlags & 0x40)==0x40)
		{
			midletHandle.onSceneEvent(midletHandle, _state, 0, 0x0040);
		}

		insertLists=null;

		//-----------------------------------
		boolean needsFile=false;

		if (_state.nextScene>=0 && _state.mode!=0)
		{
			needsFile=true;
			// Lets the old layout's memory be reclaimed before the next layout loads its images.
			System.gc();
		}

		//-----------------------------------
		return needsFile; //load new layout
	}

	//-------------------------------------------------------------------------
	void setupSprite(Sprite sprite)
	{
		// Measures a sprite for placement. Images (ids 0 to 22) are loaded and marked for
		// unloading at scene end, and a strip of frameCount frames gets one frame's width so it
		// can be drawn through a clip. Strings are measured in the sprite's font; number sprites
		// measure strings[42], which holds their own text only after renderFrame builds it, hence
		// the later place-again. Rectangles span to fromX, fromY inclusive, and text boxes and any
		// other ids get zero size.
		if (sprite.id>=0 && sprite.id<23)//its an image
		{
			renderer.loadImage(sprite.id, sprite.id );

			sprite.width=renderer.getImageWidth(sprite.id);
			sprite.height=renderer.getImageHeight(sprite.id);

			sprite.visFlags|=0x02;

			if (sprite.frameCount>1)
			{
				sprite.width/=sprite.frameCount;
				// Assigned rather than OR-ed in, so any runFlags bits set earlier are cleared.
				sprite.runFlags=0x0008;
			}
		}
		else if (sprite.id>=28 && sprite.id<540)//its a string
		{
			// A text box's size comes from the free area in runPlay instead.
			if (sprite.type==9)
			{
				sprite.width=0;
				sprite.height=0;
			}
			else
			{
				renderer.setFontFlags(sprite.font);

				if ((sprite.flags & 0x0010)==0x0010)
				{
					sprite.width=renderer.getTextWidth(getString(42));
				}
				else
				{
					sprite.width=renderer.getTextWidth(getString(sprite.id+sprite.frame));
				}
				sprite.height=renderer.getFontHeight();
			}
		}
		else if ((sprite.flags & 0x01)==0x01)
		{
			sprite.width =(short)(sprite.fromX+1);
			sprite.height=(short)(sprite.fromY+1);
		}
		else
		{
			sprite.width=0;
			sprite.height=0;
		}
	}

	//-------------------------------------------------------------------------
	int updateFrame(Sprite sprite) // picks the font for the sprite's state, returns 1 if it changed
	{
		short last = sprite.font;
		State  _state=this._state;

		// The focus style (flags 0x02) wins over the selected style (runFlags 0x02). The font
		// chosen is also set on the renderer, and the width and draw calls that follow depend on
		// it.
		if ((sprite.flags & 0x2)==0x2)
		{
			sprite.font=_state.focusFont;
		}
		else if ((sprite.runFlags & 0x2)==0x2)
		{
			sprite.font=_state.selectedFont;
		}
		else
		{
			sprite.font=sprite.defaultFont;
		}

		renderer.setFontFlags(sprite.font);

		return (sprite.font==last ? 0 : 1);
	}

	//------------------------------------------------------------------------
	void initPosition(Sprite sprite,int x,int y,int defaultAlign)
	{
		// Unset position and alignment take the caller's defaults, then the anchor point is turned
		// into a top-left: x moves by dx, then back by the width for right alignment (0x20) or by
		// half of it for centring (0x10), and y does the same with 0x04 and 0x02. A 40 wide sprite
		// centred at x 88 with dx 0 ends at 68. Because 0 means unset, a script value of 0 cannot
		// pin a sprite to column or row 0. Text boxes keep the raw anchor.
		if (sprite.x==0)
		{
			sprite.x=(short)x;
		}

		if (sprite.y==0)
		{
			sprite.y=(short)y;
		}

		if (sprite.align==0)
		{
			sprite.align=(byte)defaultAlign;
		}

		//-----------------------------------------------
		if (sprite.type==9)
		{
			return;
		}

		//-----------------------------------------------
		sprite.x+=sprite.dx;

		if ((sprite.align &0x0020)==0x0020)
		{
			sprite.x-=sprite.width-1;
		}
		else if ((sprite.align &0x0010)==0x0010)
		{
			sprite.x-=sprite.width>>1;
		}

		//-----------------------------------------------
		sprite.y+=sprite.dy;

		if ((sprite.align &0x0004)==0x0004)
		{
			sprite.y-=sprite.height-1;
		}
		else if ((sprite.align &0x0002)==0x0002)
		{
			sprite.y-=sprite.height>>1;
		}

		//-----------------------------------------------
		if (sprite.fromX<0)
		{
			// A negative start puts the sprite a full width or height before the origin, so it
			// slides in from outside; a zero start means no motion on that axis.
			sprite.fromX=(short)-sprite.width;
		}

		if (sprite.fromY<0)
		{
			sprite.fromY=(short)-sprite.height;
		}

		if (sprite.fromX==0)
		{
			sprite.fromX=sprite.x;
		}

		if (sprite.fromY==0)
		{
			sprite.fromY=sprite.y;
		}
	}

	//------------------------------------------------------------------------
	void finishPlacement(Sprite sprite) // undoes the alignment and places the sprite again with its current size
	{
		// Each step here reverses one from initPosition, so the anchor point is recovered before
		// the size changes. Text boxes keep the place and size that runPlay gave them.
		if (sprite.type==9)
		{
			return;
		}

		if ((sprite.align &0x0020)==0x0020)
		{
			sprite.x+=sprite.width-1;
		}

		if ((sprite.align &0x0010)==0x0010)
		{
			sprite.x+=sprite.width>>1;
		}

		sprite.x-=sprite.dx;

		if ((sprite.align &0x0004)==0x0004)
		{
			sprite.y+=sprite.height-1;
		}

		if ((sprite.align &0x0002)==0x0002)
		{
			sprite.y+=sprite.height>>1;
		}

		sprite.y-=sprite.dy;

		//------------------------------------------------------
		setupSprite(sprite);
		initPosition(sprite,sprite.x,sprite.y,sprite.align);
	}

	//------------------------------------------------------------------------
	void alignToTarget( Sprite sprite ) // places the sprite next to the selected sprite
	{
		int newX;
		int newY;

		State  _state=this._state;

		//-------------------------------------------------------
		Sprite target =_state.sprites[_state.selected];

		// A hidden target hides this sprite as well.
		if ((target.runFlags & 0x0001) == 0x0001)
		{
			sprite.flags|=0x0004;
			return;
		}
		//-------------------------------------------------------
		else if ((sprite.savedAlign &0x0008)==0x0008) //left
		{
			// Horizontally, 0x08 puts the sprite left of the target and 0x20 right of it; with
			// 0x40 its outer edge sits dx beyond the target's edge, so it overlaps the target, and
			// without either side bit it is centred. For a target at curX 20 and 100 wide, a 10
			// wide sprite with dx 2 goes to 8 on the left, or to 18 with 0x40.
			if ((sprite.savedAlign& 0x0040 )==0x0040)
			{
				newX = target.curX-sprite.dx;
			}
			else
			{
				newX = target.curX-(sprite.dx+sprite.width);
			}
		}
		else if ((sprite.savedAlign &0x0020)==0x0020)//right
		{
			if ((sprite.savedAlign&0x0040)==0x0040)
			{
				newX=target.curX+target.width+sprite.dx-sprite.width;
			}
			else
			{
				newX= target.curX+target.width+sprite.dx;
			}
		}
		else
		{
			newX=target.curX+(target.width>>1) - (sprite.width>>1);
		}

		//-------------------------------------------------------
		if ((sprite.savedAlign &0x0001)==0x0001)//top
		{
			// Vertically, 0x01 puts the sprite dy below the target's top and 0x04 dy below its
			// bottom; otherwise it is centred, so a target at curY 50 and 16 high with a 10 high
			// sprite and dy 0 gives 53.
			newY=target.curY+sprite.dy;
		}
		else if ((sprite.savedAlign &0x0004)==0x0004)//bottom
		{
			newY= target.curY+target.height+sprite.dy;
		}
		else
		{
			newY = target.curY+(target.height>>1) - ((sprite.height>>1)-sprite.dy);
		}

		//-------------------------------------------------------
		sprite.x=(short)newX;
		sprite.y=(short)newY;
	}

	//------------------------------------------------------------------------
	int placeSoftKey( Sprite sprite, int x )
	{
		// Centres a soft-key text on the cursor image in a bottom corner: x 0 means the left
		// corner, any other x is the right screen edge, and the centre sits half an image width in
		// from it. Start points off the screen are pushed out by half the size difference plus
		// one, so the image behind the text also begins outside. Returns the y above the image
		// band minus dy, which runPlay uses as the new bottom edge: screen height 208, image
		// height 20 and dy 2 give 186.
		short w;
		short h;

		State  _state=this._state;

		renderer.loadImage(_state.cursorImage,_state.cursorImage);

		w = renderer.getImageWidth(_state.cursorImage);
		h = renderer.getImageHeight(_state.cursorImage);

		if (x==0)
		{
			x= w>>1;
		}
		else
		{
			x -= w>>1;
		}

		initPosition( sprite, x, renderer.screenHeight - (h>>1), 18 );

		if( sprite.fromX<0)
		{
			sprite.fromX -= ( ( w - sprite.width ) >> 1 ) + 1;
		}

		if( sprite.fromY < 0)
		{
			sprite.fromY -= (( h - sprite.height) >> 1 ) + 1;
		}

		if( sprite.fromX >= renderer.screenWidth)
		{
			sprite.fromX += (( w - sprite.width) >> 1) + 1;
		}

		if( sprite.fromY >= renderer.screenHeight)
		{
			sprite.fromY += (( h - sprite.height) >> 1) + 1 ;
		}

		return renderer.screenHeight - h - sprite.dy;
	}

	//-------------------------------------------------------------------------
	void runPlay(int layoutIdx)
	{
		// Loads layout layoutIdx and places each sprite in list order. The free area starts as the
		// full screen; each sprite may propose new edges in curTo, curBo, curLe and curRe, and the
		// max and min merge only shrinks the area, so every sprite is placed against the edges
		// left by those before it. p is the next free y for stacked types.
		State  _state=this._state;

		// Set when type 7 or 8 is left to setSoftKeyLabel, so that label is not cleared after the
		// loop.
		boolean rightKeyHandedOver = false;
		boolean leftKeyHandedOver  = false;

		_state.leftEdge=0;
		_state.topEdge=0;
		_state.rightEdge=renderer.screenWidth;
		_state.bottomEdge=renderer.screenHeight;
		_state.limitY = _state.bottomEdge;

		if (!loadScene(layoutIdx))
		{
			return;
		}

		// Mode 1 lasts only until the next tick, which zeroes frameStep and switches to mode 2.
		_state.mode=1;

		// y where the next stacked element starts
		int p=0;

		Sprite sprite;
		int count = _state.spriteCount;

		//-------------------------------------------------------
		for (int loop=0;loop<count; loop++)
		{
			sprite = _state.sprites[loop];

			// Sprites with both 0x02 and 0x04 are neither measured nor placed and leave the edges
			// alone.
			if ((sprite.flags & 0x0006)!=0x0006)
			{
				setupSprite( sprite );

				int curTo = _state.topEdge;
				int curBo = _state.bottomEdge;
				int curLe = _state.leftEdge;
				int curRe = _state.rightEdge;

				//-----------------------------------------------------------------------
				switch( sprite.type )
				{

					//-----------------------------------------------------------------------
					case 5:
					{
						// Type 5 ends just left of the centre line and type 6 starts just right of
						// it, both on the bottom row; limitY keeps the top, less dy, of whichever
						// is placed last, which for the generated pair is type 6.
						initPosition(sprite,(renderer.screenWidth>>1)-1,renderer.screenHeight-1,36);

						_state.limitY=sprite.y-sprite.dy;
						break;
					}

					//-----------------------------------------------------------------------
					case 6:
					{
						initPosition(sprite,(renderer.screenWidth>>1)+1,renderer.screenHeight-1,12);

						_state.limitY=sprite.y-sprite.dy;
						break;
					}

					//-----------------------------------------------------------------------
					case 0:
					{
						// Stacked from p and centred across the screen; outline rectangles get
						// their height down to fromY.
						initPosition(sprite,(renderer.screenWidth>>1),p,9);

						//-----------------------------------------------------------------
						if ((sprite.flags & 0x0001)==0x0001)
						{
							sprite.height=(short)(sprite.fromY-sprite.y+1);
						}

						//-----------------------------------------------------------------
						if ((sprite.visFlags & 0x0030)==0)
						{
							// Sprites tied to the previous one (visFlags 0x30) do not move p.
							p= sprite.y+sprite.height+sprite.dy;
						}

						break;
					}

					//-----------------------------------------------------------------------
					case 2:
					{
						// Like type 0, but topEdge also moves below it, so later scroller rows and
						// text boxes start underneath.
						initPosition(sprite,(renderer.screenWidth>>1),p,17);

						//-----------------------------------------------------------------
						if ((sprite.visFlags & 0x0030)==0)
						{
							curTo= sprite.y+sprite.height+sprite.dy;
							p=curTo;
						}
						break;
					}

					case 3:
					{
						initPosition(sprite,(renderer.screenWidth>>1),p,17);

						//-----------------------------------------------------------------
						if ((sprite.visFlags & 0x0030)==0)
						{
							curTo=sprite.y+sprite.height+sprite.dy;
							p=curTo;
						}
					 
						break;
					}

					//-----------------------------------------------------------------------
					//sprite aligned to the current selection
					case 4:
					{
						// Its real position comes from alignToTarget on every draw; here it only
						// starts hidden and animating and may reserve a margin.
						sprite.savedAlign=sprite.align;

						sprite.align=9;
						sprite.flags|=4;

						sprite.visFlags|=4;//animating

						sprite.animTimer=0;

						if (sprite.fromX<0)
						{
							sprite.fromX=(short)-sprite.width;
						}

						if (sprite.fromY<0)
						{
							sprite.fromY=(short)-sprite.height;
						}

						// reserve room for it at the left or right edge
						if ((sprite.savedAlign &0x0008)==0x0008)//left
						{
							// A left or right cursor reserves its width and two margins at that
							// edge (one margin with 0x40), so scroller rows are laid out beside
							// it; leftEdge 0, dx 2 and width 10 give a new leftEdge of 14.
							int xx = 0;

							if (sprite.x==0)
							{
								xx = _state.leftEdge;
							}
							else
							{
								xx = sprite.x;
							}

							if ((sprite.savedAlign &0x0040)==0x0040)
							{
								curLe = xx + sprite.dx;
							}
							else
							{
								curLe = xx + sprite.dx+sprite.width + sprite.dx;
							}
						}
						else if ((sprite.savedAlign &0x0020)==0x0020)//right
						{
							int xx = 0;

							if (sprite.x==0)
							{
								xx= _state.rightEdge;
							}
							else
							{
								xx= sprite.x;
							}

							if ((sprite.savedAlign &0x0040)==0x0040)
							{
								curRe = xx - (sprite.dx);
							}
							else
							{
								curRe = xx - (sprite.dx+sprite.width+sprite.dx);
							}
						}

						break;
					}

					//-----------------------------------------------------------------------
					case 1:
					{
						initPosition(sprite,(renderer.screenWidth>>1),(renderer.screenHeight>>1),18);

						break;
					}

					//-----------------------------------------------------------------------
					case 7:
					{
						// With stateFlags bit 4 these corner texts are drawn here. Otherwise they
						// get no transition, and updateSprites passes their id to setSoftKeyLabel.
						if ((_state.stateFlags & 4)==4)
						{
							if (_state.cursorImage==-1)
							{
								// Without a cursor image the text hugs the bottom-right corner and
								// the bottom edge moves above it.
								initPosition(sprite,renderer.screenWidth-1,renderer.screenHeight-1,36);
								curBo=sprite.y-sprite.dy;
							}
							else
							{
								curBo=placeSoftKey(sprite,renderer.screenWidth-1);
							}
						}
						else
						{
							sprite.modeMask=0;
							// With cursorImage cleared, renderFrame draws no cursor image behind
							// soft-key texts.
							_state.cursorImage=-1;
							rightKeyHandedOver=true;
						}

						break;
					}

					//-----------------------------------------------------------------------
					case 8:
					{
						if ((_state.stateFlags & 4)==4)
						{
							if (_state.cursorImage==-1)
							{
								initPosition(sprite,0,renderer.screenHeight-1,12);
								curBo=sprite.y-sprite.dy;
							}
							else
							{
								curBo=placeSoftKey(sprite,0);
							}
						}
						else
						{
							sprite.modeMask=0;
							_state.cursorImage=-1;
							leftKeyHandedOver=true;
						}

						break;
					}

					//-----------------------------------------------------------------------
					case 11:
					{
						initPosition(sprite,renderer.screenWidth>>1,renderer.screenHeight>>1,18);

						break;
					}

					//-----------------------------------------------------------------------
					// scroller element
					case 10:
					{
						// dragStep widens the gap before placement, so the stacking in updateTween
						// uses it too.
						sprite.dy+=_state.dragStep;

						// Rows after the first get visFlags 0x10, so updateTween stacks each under
						// the one before and moving the first row scrolls them all.
						if (loop!=_state.firstIndex)
						{
							sprite.visFlags|=0x0010;
						}

						//-----------------------------------------------------------------
						//justify to the right or the left
						if ((sprite.align &0x0020)==0x0020)
						{
							initPosition(sprite,_state.rightEdge,p,33);
						}
						else
						{
							initPosition(sprite,_state.leftEdge,p,9);
						}

						//-----------------------------------------------------------------
						if ((sprite.visFlags & 0x0030)==0)
						{
							p= sprite.y+sprite.height+sprite.dy;
						}
					}

					break;

					// text box filling the remaining area
					case 9:
					{
						// The box spans the free area left by earlier sprites, inset by dx and dy
						// on every side: leftEdge 0, rightEdge 176 and dx 4 give width 168. attrs
						// 0x100 and 0x200 let keys scroll it one line at a time through its frame,
						// and visFlags 0x80 makes renderFrame wrap its text.
						initPosition(sprite,_state.leftEdge,p,9);

						//-----------------------------------------------------------------
						sprite.width=(short)((_state.rightEdge-sprite.dx)-(_state.leftEdge+sprite.dx));
						sprite.height=(short)((_state.bottomEdge-sprite.dy)-(p+sprite.dy));

						sprite.attrs|=0x0100;
						sprite.attrs|=0x0200;

						sprite.visFlags|=0x0080;

						break;
					}
				}

				//-----------------------------------------------------------------
				if ((sprite.flags & 0x0080)==0x0080)
				{
					// Flags 0x80 makes this sprite's top the bottom limit for everything after it.
					curBo=sprite.y-sprite.dy;
				}

				//-----------------------------------------------------------------
				_state.topEdge=max(_state.topEdge,curTo);
				_state.bottomEdge=min(_state.bottomEdge,curBo);
				_state.leftEdge=max(_state.leftEdge,curLe);
				_state.rightEdge=min(_state.rightEdge,curRe);

				// Advances the timer of sprites whose modeMask has bit 1; mode 1 itself adds
				// nothing to changeCount.
				advanceTimer(loop);

			}
		}

		//-------------------------------------------------------
		if (!rightKeyHandedOver)
		{
			// Types 7 and 8 not handed over in this layout have their label cleared.
			midlet.setSoftKeyLabel(7, -1);
		}

		if (!leftKeyHandedOver)
		{
			midlet.setSoftKeyLabel(8, -1);
		}

		// Lets the previous layout's memory be reclaimed once this layout's images are in.
		System.gc();
	}

	//-------------------------------------------------------------------------
	void moveSelection(int direction)
	{
		// Moves the selection among the type 10 rows from firstIndex to lastIndex, wrapping at
		// both ends, to the next row with flags 0x02 and 0x04 clear. Direction 0 keeps a usable
		// current row, or steps forward when it has the focus flag 0x02. A row outside
		// scrollMin..scrollMax shifts the window by the difference and moves the first row by that
		// many row pitches, and updateTween carries the others along. If the row reached still has
		// 0x02, the selection is dropped.
		State  _state=this._state;

		Sprite newSelection;
		byte temp; 

		// Layouts without selectable scroller rows have nothing to move.
		if (_state.selected==-1)
		{
			return;
		}

		Sprite oldSelection=_state.sprites[_state.selected];

		oldSelection.runFlags&=~0x0002;

		//---------------------------------------------
		if (direction==0)
		{
			if ((oldSelection.flags & 0x0002)==0x0002)
			{
				direction=1;
			}
		}

		//---------------------------------------
		temp=(byte)(_state.selected+direction);

		// Stops after going all the way round, so a list with no usable row leaves selected where
		// it was.
		while(temp!=_state.selected)
		{
			if (temp<_state.firstIndex)
			{
				temp=_state.lastIndex;
			}
			else if (temp>_state.lastIndex)
			{
				temp=_state.firstIndex;
			}

			newSelection=_state.sprites[temp];

			//-----------------------------------------------------------
			if (newSelection.type==10)
			{ 
				if ((newSelection.flags & 6)==0)
				{
					_state.selected=temp;

					if (_state.selected>_state.scrollMax || _state.selected<_state.scrollMin)
					{
						int ofs;

						if (_state.selected>_state.scrollMax)
						{
							ofs=temp-_state.scrollMax;
						}
						else
						{
							ofs=temp-_state.scrollMin;
						}

						int del;

						_state.scrollMax+=ofs;
						_state.scrollMin+=ofs;

						// One row pitch is the height plus dy above and below: with rows 16 high
						// and dy 2, moving one row past scrollMax moves the first row up by 20.
						del =ofs*(newSelection.height+newSelection.dy+newSelection.dy);

						// move the first scroller element, the others are stacked below it
						Sprite first= _state.sprites[_state.firstIndex];
						first.y -=del;
						first.fromY-=del;
					}

					break;
				}
			}

			//------------------------------------------------------
			if (temp==_state.selected)
			{
				break;
			}

			//------------------------------------------------------
			temp=(byte)(temp+direction);
		}

		newSelection=_state.sprites[_state.selected];
		
		if ((newSelection.flags & 0x0002) == 0x0000)
		{
			newSelection.runFlags|=0x0002;
			_state.pendingCount=0;
		}
		else
		{
			_state.selected=-1;
		}
	}

	//-------------------------------------------------------------------------
	void setPlayState(int sceneId)
	{
		// start animating out towards the next scene
		State  _state=this._state;
		_state.nextScene= (byte)sceneId;

		// The old selection loses its highlight, and clearing flags drops both scroll arrows for
		// the slide-out.
		if (_state.selected!=-1)
		{
			Sprite sprite=_state.sprites[_state.selected];
			sprite.runFlags&=~0x0002;
		}

		_state.flags=0;
		_state.mode=8;

		int len=_state.spriteCount;

		Sprite sprite;

		for (int loop=0;loop<len;loop++)
		{
			sprite=_state.sprites[loop];

			//------------------------------------------------------
			if (sprite.type==4 && (sprite.modeMask&8)==0)
			{
				// Cursor sprites without an out transition (modeMask lacking 8) are hidden.
				sprite.flags|=4;
			}

			//------------------------------------------------------
			sprite.timer=0;
			// Timers restart so each startTimeOut counts from now, and advanceTimer counts the
			// sprites that will move.
			advanceTimer( loop );
		}
	}

	//-------------------------------------------------------------------------
	int computeInputFlags(){

		// Turns keys into one action bit that applyAction masks with sprite attrs. Only the first
		// of keyMask0 to keyMask5 found held counts, giving 0x01 to 0x20 in that order; when none
		// is held, a press on keyMask2 or keyMask3 gives the repeat-scroll bits 0x200 or 0x100.
		State  _state=this._state;
		int keysCurrent=0;

		if ((GameView.keysHeld & _state.keyMask0)!=0)
		{ 
			keysCurrent|=0x01;
		}
		else if ((GameView.keysHeld & _state.keyMask1)!=0)
		{
			keysCurrent|=0x02;
		}
		else if ((GameView.keysHeld & _state.keyMask2)!=0)
		{
			keysCurrent|=0x04;
		}
		else if ((GameView.keysHeld & _state.keyMask3)!=0)
		{
			keysCurrent|=0x08;
		}
		else if ((GameView.keysHeld & _state.keyMask4)!=0)
		{
			keysCurrent|=0x10;
		}
		else if ((GameView.keysHeld & _state.keyMask5)!=0)
		{
			keysCurrent|=0x20;
		}
		else if ((GameView.keysPressed & _state.keyMask2)!=0)
		{
			keysCurrent|=0x200;
		}
		else if ((GameView.keysPressed & _state.keyMask3)!=0)
		{
			keysCurrent|=0x100;
		}

		//reset the repeat timer when these keys are released
		if ((GameView.keysJustReleased & (_state.keyMask2|_state.keyMask3))!=0)
		{
			_state.timer=0;
		}

		return keysCurrent;
	}

	//-------------------------------------------------------------------------
	void applyAction( byte spriteIdx, int actionList,int arrows )
	{
		// Applies one sprite's action bits. With arrows 0, as updateSprites passes it, the bits
		// are actionList masked by attrs; with arrows set, the sprite acts only while those keys
		// are held and uses attrs bits 0x13, falling back to activate. Activation may set
		// hitIndex, run hook 0x04 and start a scene change, while frame changes wrap and may be
		// stored in gameVars or restart the slide-in.
		int action;
		byte index=0;
		byte dir=0;

		State  _state=this._state;
		Sprite sprite=_state.sprites[spriteIdx];

		if (arrows!=0 && (GameView.keysHeld & arrows)==0)
		{
			return;
		}

		//determine which action applies to the sprite
		if (arrows!=0)
		{
			action=sprite.attrs & 0x0013;

			if (action==0)
			{
				action=0x0001;
			}
		}
		else
		{
			action =actionList & sprite.attrs;
		}

		if (action==0)
		{
			return;
		}

		//----------------------------------------------------------
		//single step up/down with repeat delay
		if ((action&0x200)==0x200)
		{
			// Resetting the sprite timer keeps advanceTimer from ending the scene on a sprite
			// being scrolled. A step needs _state.flags bit 2, set by renderFrame while lines
			// remain below; the first step happens at once, and the next only once tick has
			// carried timer up to 128, after which one happens on every pass.
			sprite.timer=0;

			if ((_state.flags&0x02)==0x02 && (_state.timer==0 || _state.timer>=128))
			{
				_state.timer++;
				sprite.frame++;
			}
		}
		else if ((action&0x100)==0x100)
		{
			sprite.timer=0;

			// Scrolling back stops at frame 0, the first line.
			if (sprite.frame>0 && (_state.timer==0 || _state.timer>=128))
			{
				_state.timer++;
				sprite.frame--;
			}
		}

		//------------------------------------------------------------
		// move the selection
		if ((action&0x000C)!=0)
		{
			index = (byte)((action&0x0004)==0x0004 ? 1 : -1);
		}

		//------------------------------------------------------------
		// change the frame
		if ((action&0x0030)!=0 && (sprite.flags &0x0002)==0)
		{
			dir= (byte)((action&0x0010)==0x0010 ? 1 : -1);
		}

		//------------------------------------------------------------
		if ((action&0x0001)==0x0001 && (sprite.attrs&0x0801)==0x0801 && (sprite.flags&0x0002)==0)
		{
			// With attrs 0x0801 the activate key cycles the frame instead of leaving the scene.
			dir=1;
		}

		//------------------------------------------------------------
		else if ((action&0x0003)!=0 && (sprite.flags &0x0002)==0)
		{
			if ((sprite.attrs&0x0080)==0x0080)
			{
				_state.hitIndex=spriteIdx;
			}

			if ((sprite.hooks &0x0004)==0x0004)
			{
				midletHandle.onSceneEvent(midletHandle, _state, spriteIdx, 0x0004);
			}

			if (sprite.action<0)// -1 returns to the stored scene
			{
				// Other negative actions pass through unchanged; a negative nextScene makes
				// endScene return false, so the engine goes idle after the slide-out.
				setPlayState((sprite.action==-1) ? _returnScenes[ _state.sceneId ] : sprite.action);
			}    
			else if (sprite.action>0)
			{
				// Recording the return first lets the target scene's -1 action come back here;
				// actions must be below 81 to fit _returnScenes.
				_returnScenes[ sprite.action ]=_state.sceneId;
				setPlayState(sprite.action);
			}
		}

		//------------------------------------------------------------
		if (index!=0)
		{
			moveSelection(index);
		}

		if (dir!=0)
		{
			sprite.frame+=dir;

			// Wraps both ways: with frameCount 3, stepping back from 0 gives 2 and forward from 2
			// gives 0.
			if (sprite.frame<0)
			{
				sprite.frame+=sprite.frameCount;
			}
			else if (sprite.frame>=sprite.frameCount)
			{
				sprite.frame=0;
			}

			//------------------------------------------------------------
			if ((sprite.attrs &0x0080 )==0x0080)
			{
				// The new frame is stored immediately, not at scene end.
				midletHandle.gameVars[ sprite.varSlot ]= sprite .frame;

				if (midletHandle.gameVars[GameMIDlet.SLOT_EXIT]==1)
				{
					renderer.state=0;
				}
			}

			//------------------------------------------------------------
			if ((sprite.hooks &0x0004)==0x0004)
			{
				midletHandle.onSceneEvent(midletHandle, _state,  spriteIdx, 0x0004);
			}

			//------------------------------------------------------------
			if ((sprite.attrs &0x0400)==0x0400)
			{
				//-----------------------------------------------------------
				_state.mode=1;

				// With mode back at 1 and each timer stepped once, the next tick runs the slide-in
				// again.
				for (int ct=0;ct<_state.spriteCount; ct++)
				{
					advanceTimer(ct);
				}
			}
		}
	}

	//------------------------------------------------------------------------
	void updateSprites( )
	{
		// Runs once per tick. It reads the keys, then for each sprite that is not skipped it runs
		// the per-pass hook, shows type 4 cursors only while active with a selection, keeps
		// soft-key labels in step, lets non-scroller sprites with attrs act and advances timers.
		// Keys act only in mode 4 with a key held, except that sprites with attrs 0x300 are called
		// in any mode. The selected row, the only scroller allowed to act, comes last, unless an
		// action has already started the slide-out.
		State  _state=this._state;

		Sprite sprite = null; 
		boolean inputReceived=(_state.mode==4 && GameView.keysHeld!=0);

		int actionList=64;

		int arrows=computeInputFlags();

		// Reset so advanceTimer counts only the sprites moving in this pass.
		_state.changeCount=0;

		for (byte loop=0;loop < _state.spriteCount; loop++)
		{
			sprite =_state.sprites[ loop ];

			//------------------------------------------------------------
			if ((sprite.flags &0x0006 )!=0x0006)
			{
				//------------------------------------------------------------
				if ((sprite.hooks &0x0001)==0x0001)
				{                                            
					midletHandle.onSceneEvent( midletHandle,_state,  loop, 0x0001);
				}

				//------------------------------------------------------------
				if (sprite.type==4)
				{
					if (_state.mode==4 && _state.selected!=-1)
					{
						sprite.flags &=~(1<<2);
					}
					else 
					{
						sprite.flags |=4;
					}
				}

				//------------------------------------------------
				if (sprite.type==7 || sprite.type==8)
				{
					// Without stateFlags bit 4 the label is handed to setSoftKeyLabel. runFlags
					// bit 4 records what was last sent, so each change is sent once.
					if ((_state.stateFlags & 4)==0)
					{
						//-------------------------------------------------------
						if ((sprite.flags&4)==4)
						{
							if ((sprite.runFlags&4)==0)
							{
								midlet.setSoftKeyLabel(sprite.type,-1);
								sprite.runFlags |=4;
							}
						}
						else if ((sprite.runFlags&4)==4)
						{
							midlet.setSoftKeyLabel(sprite.type,sprite.id);
							sprite.runFlags &= ~4;
						}
					}
				}

				//------------------------------------------------------------
				if ((sprite.flags &4)!=4)
				{
					// Scroller rows are left out here so that only the selected one reacts, in the
					// call after the loop.
					if ((inputReceived || (sprite.attrs &0x0300)!=0) && sprite.attrs!=0 && sprite.type!=10)
					{
						applyAction(loop,arrows,0);
					}

					advanceTimer(loop);
				}
			}
		}

		//-------------------------------------------------------
		if (inputReceived && _state.selected!=-1 && _state.mode!=8)
		{
			if (  _state.sprites[ _state.selected ].attrs!=0)
			{
				applyAction(_state.selected,arrows,0);
			}
		}
	}

	//------------------------------------------------------------------------
	int getDrawColor(Sprite sprite)
	{
		// Same priority as updateFrame: focus colour, then selected colour, then the sprite's own.
		State  _state=this._state;

		if ((sprite.flags & 0x0002)==0x0002)
		{
			return _state.focusColor;
		}
		else if ((sprite.runFlags & 0x0002)==0x0002)
		{
			return _state.selectedColor;
		}

		return sprite.defaultColor;
	}

	//------------------------------------------------------------------------
	void advanceTimer(int loop)
	{
		// Advances one sprite's timer by frameStep when its modeMask has the current mode and it
		// is neither hidden nor clipped out. While sliding, it counts the sprite in changeCount
		// until the sprite is at its end point and its delay plus duration have passed; with
		// startTimeIn 10 and tweenDuration 20 that lasts until timer 30. In mode 4 a timed sprite
		// ends the scene once timer reaches tweenDuration, marking itself as the hit first if
		// attrs has 0x80.
		State  _state=this._state;

		Sprite aSprite=_state.sprites[loop];

		// only sprites that take part in the current mode are timed
		if ((aSprite.modeMask & _state.mode)==0 || (aSprite.runFlags & 0x0001)==0x0001)
		{
			return;
		}

		//------------------------------------------------------------
		if ((aSprite.flags &4)==4) 
		{
			return;
		}

		//------------------------------------------------------------
		if (_state.mode==2)//animating in
		{
			int elapsed = aSprite.timer-aSprite.startTimeIn;

			if (aSprite.curX!=aSprite.x || aSprite.curY!=aSprite.y || elapsed<aSprite.tweenDuration)
			{
				_state.changeCount++;
			}
		}
		else if (_state.mode==8)//animating out
		{
			int elapsed = aSprite.timer-aSprite.startTimeOut;

			if (aSprite.curX!=aSprite.fromX || aSprite.curY!=aSprite.fromY || elapsed<aSprite.tweenDuration)
			{
				_state.changeCount++;
			}
		}
		else if (_state.mode==4)//active
		{
			if (aSprite.timer>=aSprite.tweenDuration)
			{
				if ((aSprite.attrs&0x0080)==0x0080)
				{
					_state.hitIndex= (byte)loop;
				}

				setPlayState(_state.nextScene);
			}
		}

		aSprite.timer+=_state.frameStep;
	}

	//------------------------------------------------------------------------
	void updateTween(int loop) // computes the sprite's current position for the running mode
	{
		State  _state=this._state;

		Sprite sprite=_state.sprites[loop];
		short duration=sprite.tweenDuration;

		// elements stacked below the previous one follow it
		if ((sprite.visFlags & 0x0030)!=0)
		{
			// With 0x10 the offset also takes in the previous sprite's height and dy, so rows form
			// a column; with only 0x20 the sprite takes the previous y plus its own dy. fromY
			// follows, so these sprites never slide vertically on their own, and index 0 must
			// never carry these bits.
			int dy=sprite.dy;

			if ((sprite.visFlags & 0x0010)==0x0010)
			{
				dy+=_state.sprites[loop-1].height+_state.sprites[loop-1].dy;
			}

			sprite.y=(short)(_state.sprites[loop-1].y+dy);
			sprite.fromY=sprite.y;
		}

		// Outside its modes a sprite rests at x, y, except in mode 1, where a sprite due to slide
		// in waits at its start point.
		if ((sprite.modeMask & _state.mode)==0)
		{
			if (_state.mode==1 && (sprite.modeMask & 2)==2)
			{
				sprite.curX=sprite.fromX;
				sprite.curY=sprite.fromY;
			}
			else
			{
				sprite.curX=sprite.x;
				sprite.curY=sprite.y;

				if ((sprite.runFlags & 2)==2)
				{
					sprite.curX+=_state.cursorOffset-_state.pendingCount;
				}
			}
		}
		else if (_state.mode==2)
		{
			int elapsed=sprite.timer-sprite.startTimeIn;

			if (elapsed<0)
			{
				sprite.curX=sprite.fromX;
				sprite.curY=sprite.fromY;
			}
			else if (elapsed<duration)
			{
				// Linear: fromX -40, x 20, duration 20 and elapsed 5 give -40 + 60*5/20 = -25.
				sprite.curX=(short)(sprite.fromX+(sprite.x-sprite.fromX)*elapsed/duration);
				sprite.curY=(short)(sprite.fromY+(sprite.y-sprite.fromY)*elapsed/duration);
			}
			else
			{
				sprite.curX=sprite.x;
				sprite.curY=sprite.y;
			}
		}
		else if (_state.mode==8)
		{
			int elapsed=sprite.timer-sprite.startTimeOut;

			if (elapsed<0)
			{
				sprite.curX=sprite.x;
				sprite.curY=sprite.y;
			}
			else if (elapsed<duration)
			{
				// The slide-in in reverse, from x, y back to the start point.
				sprite.curX=(short)(sprite.x+(sprite.fromX-sprite.x)*elapsed/duration);
				sprite.curY=(short)(sprite.y+(sprite.fromY-sprite.y)*elapsed/duration);
			}
			else
			{
				sprite.curX=sprite.fromX;
				sprite.curY=sprite.fromY;
			}
		}

		// hide scroller elements outside the visible area
		if (sprite.type==10)
		{
			// A row shows only when it lies fully between topEdge and bottomEdge. Any row but the
			// last that reaches limitY is hidden and pulls bottomEdge up to limitY, so the arrows
			// keep their room once scrolling is needed. Rows are visited in order, so scrollMax
			// ends on the last visible row.
			if (sprite.curY>=_state.topEdge && sprite.curY+sprite.height<_state.bottomEdge)
			{
				if (sprite.curY+sprite.height>=_state.limitY && loop!=_state.lastIndex)
				{
					sprite.runFlags|=1;
					_state.bottomEdge=_state.limitY;
				}
				else
				{
					sprite.runFlags&=~1;
					_state.scrollMax=(byte)loop;
				}
			}
			else
			{
				sprite.runFlags|=1;
			}

			// After the last row, flags bits 1 and 2 tell renderFrame whether to show the up and
			// down arrows (types 5 and 6); they are set only while active.
			if (loop==_state.lastIndex)
			{
				_state.flags=0;

				if (_state.mode==4)
				{
					if (_state.scrollMin!=_state.firstIndex)
					{
						_state.flags|=1;
					}

					if (_state.scrollMax!=_state.lastIndex)
					{
						_state.flags|=2;
					}
				}
			}
		}
	}

	//------------------------------------------------------------------------
	// puts the next line of ws from origWordOfs that fits maxWidth into strings[cap],
	// returns the offset of the following line or 0 when the text is done
	int wrapText(String ws,int origWordOfs,int cap,int maxWidth)
	{
		int nextOfs = origWordOfs;
		int end = 0;
		int pos = 0;

		String buf;

		int wordCount;
		int lastSpace;
		boolean newline=false;

		String rest = (ws.substring(origWordOfs));

		//-------------------------------------------------------
		if (renderer.getTextWidth(rest)<maxWidth && rest.indexOf('\n')==-1)
		{
			strings[cap]=rest;
			return 0;
		}

		//-------------------------------------------------------
		buf=new String();

		// Words are added while the line fits. With "aa bb cc" and room for "aa bb": "aa" fits
		// (next offset 3), "aa bb" fits (next offset 6) and "aa bb cc" does not, so the line is
		// cut at the last space to "aa bb" and 6 is returned; the next call finds that "cc" fits
		// and returns 0.
		wordCount=0;//number of words on the line
		pos = 0;
		end=rest.length();
		lastSpace=0;

		char c;

		while (pos<end)
		{
			int wordStart = pos;

			while(pos<end && ((c=rest.charAt(pos))!=' '))
			{
				// origWordOfs counts from the start of ws, not of rest, so the returned offset can
				// be passed straight back in.
				origWordOfs++;
				pos++;

				if (c=='\n')
				{
					// pos steps back onto the newline, but origWordOfs has already passed it, so
					// the next line starts after it.
					pos--;
					newline=true;
					break;
				}
				else if ((c=='.' || c==',') && (pos==end || rest.charAt(pos)==' '))
				{
					// terminate token at punctuation.
					break;
				}
			}

			if (pos>wordStart)
			{
				buf=buf.concat(rest.substring(wordStart,pos));
			}

			wordCount++;

			// The space after a word is counted, so the next line starts on the following word.
			if (pos<end && rest.charAt(pos)==' ')
			{
				origWordOfs++;
			}

			if (renderer.getTextWidth(buf)<=maxWidth)
			{
				if (pos==end)
				{
					nextOfs=0;
					break;
				}
				else
				{
					lastSpace=pos;
					nextOfs=origWordOfs;

					// A line break ends the line at the newline, and a newline as the last
					// character ends the text as well.
					if (newline)
					{
						buf=rest.substring(0,lastSpace);

						if (pos+1==end)
						{
							nextOfs=0;
						}

						break;
					}

					if (rest.charAt(pos)==' ')
					{
						buf=buf.concat(" ");
						pos++;
					}

					continue;
				}
			}

			//-----------------------------------------------------
			// a single word too wide for the line is cut
			if (wordCount==1)
			{
				// Finds the first prefix wider than maxWidth and keeps one character less; nextOfs
				// moves past the kept characters.
				for (end=0;end<=pos;end++)
				{
					String part=rest.substring(0,end);
					if (renderer.getTextWidth(part)>maxWidth)
					{
						buf=rest.substring(0,--end);
						nextOfs+=end;
						break;
					}
				}

				strings[cap]=buf;
				return nextOfs;
			}

			// Drops the word that overflowed and keeps the text up to the last space that fit;
			// nextOfs already points past that space.
			buf=rest.substring(0,lastSpace);
			break;
		}
	
		strings[cap]=buf;
		return nextOfs;
	}

	//------------------------------------------------------------------------
	void drawSpriteText(Sprite sprite,int index)
	{
		// Draws strings[index] at drawX, drawY with anchor 9 in drawColor. Font bit 0x800 first
		// draws the eight one-pixel neighbours in colour 0 as an outline, and bit 0x400 draws a
		// colour 0 copy one pixel down and right as a shadow, so the main text always lands on
		// top.
		State  _state=this._state;

		if ((sprite.font & 0x800)==0x800) // outline
		{
			//---------------------------------------------------
			int tv,ti;

			for (tv=-1;tv<=1;tv++)
			{
				for (ti=-1;ti<=1;ti++)
				{
					if (tv!=0 || ti!=0)
					{
						renderer.drawText((getString(index)),_state.drawX + ti,_state.drawY + tv,9,0);
					}
				}
			}
		}

		if ((sprite.font & 0x400)==0x400) // shadow
		{
			renderer.drawText((getString(index)),_state.drawX+1,_state.drawY+1,9, 0);
		}

		renderer.drawText((getString(index)),_state.drawX,_state.drawY,9, _state.drawColor);
	}

	//------------------------------------------------------------------------
	void renderFrame()
	{
		// Draws the current layout once after each tick, in list order, so later sprites cover
		// earlier ones. For each sprite it advances frame animation, decides whether arrows and
		// the cursor show, then draws an outline rectangle, an image (looping or a tweened strip
		// frame) or text (number text built from gameVars, a wrapped text box or a single string),
		// followed by the sprite's 0x08 hook. The 0x80 hook runs after all sprites. An exit value
		// of 1 in gameVars stops drawing at once and sets renderer.state to 0.
		State  _state=this._state;

		if (!engineRedraw)
		{
			return;
		}

		boolean bWasClipped = false;
		Sprite    sprite;

		// The clip is set to this value at the start and again after any sprite drawn through its
		// own clip.
		renderer.clipToRect(0, 0, 0, 0);

		int len = 0;

		if ((_state.stateFlags & 0x0002) == 0x0002)
		{       
			renderer.fillScreen(_state.bgColor);
		}

		if (midletHandle.gameVars[GameMIDlet.SLOT_EXIT]==1)
		{
			renderer.state=0;
			engineRedraw=false;
			return;
		}

		for (int loop=0;loop<_state.spriteCount; loop++)
		{
			sprite =_state.sprites[ loop ];

			if (bWasClipped)
			{
				renderer.clipToRect(0,0, 0, 0);
			}
			bWasClipped = false;

			// update animating elements
			if ((sprite.visFlags & 4)==4)
			{

				sprite.animTimer+=_state.frameStep;

				// Frames advance every 25 units: with frameStep 10, the third pass reaches 30,
				// steps the frame and keeps 5.
				if (sprite.animTimer>25)
				{
					sprite.animTimer -= 25;

					sprite.frame++;

					if (sprite.frame >= sprite.frameCount)
					{
						sprite.frame = 0;
					}
				}
			}

			//------------------------------------------------
			if ((sprite.flags & 0x28)!=8)
			{
				//------------------------------------------------
				boolean placeAgain=false;

				// Sprites reach here unless they have 0x08 set and 0x20 clear. loadScene gives
				// 0x08 sprites the 0x20 bit and this clears it, so such sprites are handled on one
				// pass only.
				if ((sprite.flags & (1<<5)) >>5 !=0)
				{
					placeAgain=true;
					sprite.flags&=~(1<<5);
				}

				// The generated arrows show only while the scroll flags report content above (type
				// 5) or below (type 6).
				if (sprite.type==5)
				{
					sprite.flags|=4;

					if ((_state.flags & 1)==1)
					{
						sprite.flags&=~4;
					}
				}
				else if (sprite.type==6)
				{
					sprite.flags|=4;

					if ((_state.flags & 2)==2)
					{
						sprite.flags&=~4;
					}
				}

				//------------------------------------------------
				if (sprite.type==4)
				{
					if (_state.selected!=-1)
					{
						alignToTarget(sprite);
					}
					else
					{
						// Without a selection a cursor sprite is skipped.
						continue;
					}
				}

				//------------------------------------------------
				if ((sprite.flags & 4)!=0x0004)
				{
					if ((sprite.flags & (1<<0))==0x0001)
					{
						renderer.drawRectOutline (sprite.x,sprite.y,sprite.fromX,sprite.fromY,sprite.defaultColor);
					}
					else if (sprite.id>=0 && sprite.id<23)//this 'asset id' is an image
					{
						// Holds for types 11 and 15. scrollPos rises by one each drawn frame and
						// returns to 0 at the image height; once the band of screenHeight - 30
						// runs past the image's end, a second draw fills the rest from the image's
						// start.
						if ((sprite.type & 11)==11) // image scrolling upwards in a loop
						{
							Image image = renderer.getImage(sprite.id);
							renderer. drawImageClipped(image, renderer.screenWidth - renderer.getImageWidth(sprite.id) - 10 , 0, 0, sprite. scrollPos, renderer.screenHeight - 30, renderer.getImageWidth(sprite.id));
							sprite . scrollPos++;
							
							if ( sprite . scrollPos + renderer.screenHeight - 30 >= renderer.getImageHeight(sprite.id))
							{
								renderer.drawImageClipped(renderer.getImage(sprite.id), renderer.screenWidth - renderer.getImageWidth(sprite.id) - 10 , renderer.getImageHeight(sprite.id) - sprite .scrollPos, 0, 0, sprite . scrollPos+ renderer.screenHeight - 30 - renderer.getImageHeight(sprite.id), renderer.getImageWidth(sprite.id));
							} 
							
							if (sprite.scrollPos >= renderer.getImageHeight(sprite.id))
							{
								sprite .scrollPos = 0; 
							}
							
							bWasClipped=true;
							
						}
						else
						{
							// For images only a place-again request re-measures; a font change
							// does not matter here.
							if (placeAgain)
							{
								finishPlacement(sprite);
							}

							updateTween(loop);

							// Hidden by updateTween as outside the view or under the arrows.
							if ((sprite.runFlags&0x0001)==0x0001)
							{
								continue;
							}

							if ((sprite.runFlags &8)==8) // clip to one frame of the strip
							{
								// A strip frame is shown by clipping to the sprite and shifting
								// the whole strip left by frame widths: width 16 and frame 2 draw
								// it 32 to the left. If clipToRect returns false the sprite is
								// skipped.
								if (!renderer.clipToRect(sprite.curX,sprite.curY,sprite.width,sprite.height))
								{
									continue;
								}
								else
								{
									bWasClipped = true;
								}
							}

							_state.index=sprite.id;

							_state.drawX=(short)(sprite.curX-sprite.frame*sprite.width);
							_state.drawY=sprite.curY;

							renderer.drawImageById(_state.index, _state.drawX,_state.drawY,9);

							if ((sprite.visFlags & 8)==8)
							{
								if ((sprite.runFlags &2)==2)
								{
									renderer.drawRectOutline(sprite.curX,sprite.curY,sprite.curX+sprite.width-1,sprite.curY+sprite.height-1,_state.selectedColor);
									renderer.drawRectOutline(sprite.curX+1,sprite.curY+1,sprite.curX+sprite.width-2,sprite.curY+sprite.height-2,_state.selectedColor);
								}
							}

							// One-shot images are drawn once, then unloaded and hidden.
							if ((sprite.visFlags & 1)==1)
							{
								renderer.unloadImage( sprite.id );

								sprite.flags|=0x4;
							}
						}
					}
					else if (sprite.id>=28 && sprite.id<540)//this 'asset id' is a string
					{
						if ((sprite.type==7 || sprite.type==8))
						{
							// Soft-key texts are drawn here only when the engine owns them
							// (stateFlags 4) and runFlags bit 4 is set, which loadScene does for
							// these types.
							if (((_state.stateFlags&4)==0 || (sprite.runFlags&4)==0))
							{
								continue;
							}
						}

						//-------------------------------------------
						if ((sprite.flags&0x0010)==0x0010) //is numbers
						{
							int cap = 0;
							int place = 0;
							int orig = 0;
							int value = 0;

							StringBuffer tempStr; 

							// insertLists holds one list per frame from extraIndex. A text box
							// uses the first list only, while other sprites use the list of their
							// current frame.
							if (sprite.type==9)
							{
								cap=0;
							}
							else
							{
								cap=sprite.frame;
							}

							orig=cap;
							tempStr = new StringBuffer(getString(sprite.id+cap));

							//-------------------------------------------
							// skip the insert lists of the earlier frames
							place = sprite.extraIndex;
							// From extraIndex, insertLists holds one list per frame: a count byte,
							// then count pairs of (insert position, gameVars index). Lists of
							// earlier frames are skipped; with counts 2 and then 1, frame 1's
							// pairs start 6 bytes in.
							byte pairs = insertLists[place++];

							while(orig >0)
							{
								place+=pairs * 2;
								pairs = insertLists[place++];
								orig--;
							}

							// insert the variable values at the listed positions
							while (pairs>0)
							{
								cap = insertLists[place];
								value =midletHandle.gameVars[insertLists[place+1]];
								// Positions refer to the text as already lengthened by the earlier
								// inserts in the same list.
								tempStr.insert(cap,value);
								place+=2;
								pairs--;
							}

							cap = sprite.id;
							// Only the last value inserted decides whether trimNumberText acts.
							trimNumberText(tempStr,cap,value);
							strings[42]=tempStr.toString();  
					
						}

						//-------------------------------------------
						if (placeAgain | updateFrame(sprite)==1)
						{
							// The non-short-circuit | makes updateFrame run on every pass, so the
							// renderer font is set before any measuring or drawing even when
							// placeAgain is already true.
							finishPlacement(sprite);
						}

						updateTween(loop);

						if ((sprite.runFlags&0x0001)==0x0001)
						{
							continue;
						}

						if (sprite.type==9)
						{
							//----------------------------------------------------------
							int origWordOfs=0;
							int lineCount=0;

							//----------------------------------------------------------
							// split the texts into lines once
							if ((sprite.visFlags &0x80)==0x80)
							{
								// Wrapping runs once per layout. Each text of the box (frameCount
								// strings from id, or strings[42] for number boxes) is split into
								// lines no wider than the box, and each line's source, offset and
								// length go into slots. All texts together must fit the 256 slots.
								_state.index=0;

								while(_state.index<sprite.frameCount)
								{
									short textId=(short)(sprite.id + _state.index);
									if ((sprite.flags & 0x0010)==0x0010) textId = 42;

									String text = strings[textId];

									slots[lineCount].textId=textId;
									slots[lineCount].offset=(short)origWordOfs;
									origWordOfs=(short)wrapText(text,origWordOfs,43,sprite.width);
									slots[lineCount].length=(byte)strings[43 ].length();
									
									lineCount++;

									//---------------------------------------
									// text complete, go to the next one
									if (origWordOfs==0)
									{
										_state.index++;
									}
								}

								_textCount =(short)lineCount;
								
								sprite.visFlags&=~0x80;
							}

							
							_state.flags=0;

							if (sprite.frame>0)/// not starting at the top
							{
								_state.flags|=0x01;
							}

							// frame is the first line shown, stepped by the 0x100 and 0x200
							// actions.
							_state.index=sprite.frame;
							_state.drawX=sprite.x;
							_state.drawY=sprite.y;

							_state.drawColor=getDrawColor(sprite);

							// Line pitch is the font height plus dy.
							short yInterval = (short)(renderer.getFontHeight()+sprite.dy);

							//---------------------------------------
							if (_state.limitY<_state.bottomEdge)
							{
								// The box stops above the arrows whenever limitY is higher than
								// bottomEdge.
								_state.bottomEdge=_state.limitY;
							}

							//---------------------------------------
							do
							{
								// Stops when the text runs out; the bottom check comes only after
								// a line is drawn, so at least one line is tried.
								if (_state.index>=_textCount)
								{
									break;
								}

								short ofs=slots[_state.index].offset;
								strings[43] = strings[slots[_state.index].textId].substring(ofs, (ofs+slots[_state.index].length));

								//---------------------------------------
								//setup writing alignment
								if ((sprite.align &0x30)!=0x00)
								{
									// For right alignment sprite.x is the right end of each line,
									// and for 0x10 its centre.
									len = renderer.getTextWidth ((getString(43)));

									if ((sprite.align & 0x0020)==0x0020)//right justify
									{
										_state.drawX = (short)(sprite.x - len);
									}
									else
									{
										_state.drawX = (short)(sprite.x - (len>>1));	// centered
									}
								}

								//---------------------------------------                    
								drawSpriteText(sprite,43 );

								//---------------------------------------
								_state.index++;

								_state.drawY+=yInterval;

							}while (_state.drawY+yInterval<_state.bottomEdge);

							//---------------------------------------
							//more lines below
							if (_state.index<_textCount)
							{
								// Together with bit 1 above, this drives the arrows and permits
								// the down-scroll action.
								_state.flags |=0x02;
							}								
						}
						else
						{
							// Ordinary texts, and soft keys without a cursor image, may clear
							// their box with bgColor when visFlags has 0x40.
							if ((sprite.type!=7 && sprite.type!=8) || _state.cursorImage==-1)
							{
								if ((sprite.visFlags & 0x0040)==0x0040)
								{
									renderer.fillRect (sprite.curX,sprite.curY,sprite.width,sprite.height,_state.bgColor);
								}
							}
							else
							{
								// cursor image centred behind the text
								int imgX=sprite.curX-((renderer.getImageWidth(_state.cursorImage) - sprite.width)>>1);
								int imgY=sprite.curY-((renderer.getImageHeight(_state.cursorImage) - sprite.height)>>1);

								renderer.drawImageById(_state.cursorImage,imgX,imgY,9);
							}

							if ((sprite.flags & 0x0010)==0x0010)
							{
								_state.index = 42;
							}
							else
							{
								// The current frame picks one of frameCount consecutive strings.
								_state.index=(short)(sprite.id+sprite.frame);
							}

							_state.drawX=sprite.curX;
							_state.drawY=sprite.curY;

							_state.drawColor=getDrawColor(sprite);

							drawSpriteText(sprite,_state.index);
						}
					}

					//----------------------------------------------------------
					if ((sprite.hooks & (1<<3))==(1<<3))
					{
						midletHandle.onSceneEvent(midletHandle,_state, loop,(1<<3));
					}
				}
			}
		}

		//-------------------------------------------------------
		if ((_state.stateFlags & 0x0080)==0x0080)
		{
			midletHandle.onSceneEvent(midletHandle, _state, 0, 0x0080);
		}

		if (_state.pendingCount>0) 
		{
			_state.pendingCount=0;
		}
		
		engineRedraw=false;
	}

	//------------------------------------------------------------------------
	void drawSprite(int x, int y, int index, int sprite)
	{
		// Lets other code draw strings[index] at x, y with the colour and the shadow or outline of
		// sprite number sprite. setFontFlags is not called, so the renderer uses whatever font was
		// set last.
		State  _state=this._state;

		Sprite theSprite = _state.sprites[sprite];
		_state.drawX = (short)x;
		_state.drawY = (short)y;
		_state.drawColor=getDrawColor(theSprite);

		drawSpriteText(theSprite, index);
	}

	//------------------------------------------------------------------------
	boolean tick(int frameStepI)
	{
		//-------------------------------------------------------
		State  _state=this._state;

		// Advances the engine by frameStepI time units and returns false while idle. The first
		// tick after loading moves from mode 1 to 2 with frameStep 0, so timers start from zero.
		// When no sprite moved in a pass, a finished slide-in either goes straight to the
		// slide-out (stateFlags 0x01) or becomes active with an initial selection, and a finished
		// slide-out ends the scene and loads the next.
		if (_state.mode==0)//inactive
		{
			return false;
		}

		//-------------------------------------------------------
		_state.frameStep=frameStepI;

		if (_state.mode==1)//just started
		{
			_state.timer=_state.frameStep=0;
			_state.mode=2;
		}

		//-------------------------------------------------------
		if (_state.timer>0 && _state.timer<128)
		{
			// The repeat delay counts only after a first step has set timer to 1; adding stops at
			// 128, and from then on applyAction steps on every pass.
			_state.timer+=_state.frameStep;
		}

		updateSprites();

		// Lets the next renderFrame draw.
		engineRedraw=true;
 
		//-------------------------------------------------------
		if ((_state.stateFlags & 0x0020)==0x0020 && _state.mode==4)
		{
			midletHandle.onSceneEvent(midletHandle,_state, 0, 0x0020);
		}

		//-------------------------------------------------------
		if (_state.changeCount>0)
		{
			return true;
		}

		//-------------------------------------------------------
		//all sprites finished moving
		if (_state.mode==2)//scene just came into view
		{
			if ((_state.stateFlags&0x0001)==0x0001)//go on to the next scene at once
			{
				setPlayState(_state.nextScene);
			}
			else
			{
				_state.mode=4;
				moveSelection(0);
			}
		}
		else if (_state.mode==8)
		{
			if (!endScene())
			{
				// No next scene: the engine is idle, so a later startPlay loads at once.
				_state.mode=0;
				return false;
			}

			// Scene ids double as layout indices, which is also why loadScene compares sceneId
			// with idx.
			runPlay(_state.nextScene );
		}

		return true;
	}

	//------------------------------------------------------------------------
	void setMidlet( GameMIDlet g)
	{
		// Supplies the MIDlet whose gameVars and onSceneEvent hooks the engine uses.
		midletHandle=g;
	}

	//-------------------------------------------------------------------------
	void startPlay(int theScene)
	{
		// Entry point for scene changes from outside; -1 means the scene that opened the current
		// one. When idle, the layout loads now and starts sliding in on the next tick; otherwise
		// the current layout slides out first and tick loads theScene afterwards.
		State  _state=this._state;

		if (theScene==-1)
		{
			theScene=_returnScenes[ _state.sceneId ];
		}

		if (_state.mode==0)
		{
			runPlay(theScene);
		}
		else
		{
			setPlayState(theScene);
		}
	}
}
