import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main menu and its sub-screens, kept entirely in static state on a fixed 176 by 220 screen. The
 * constructor loads images and strings, and release frees them.
 */
public final class MenuScreen {
	private static final int MENU_COUNT = 8;
	public static Main main;
	public static Graphics g;
	public static FrameTimer timer;
	public static BitmapFont font2;
	public static BitmapFont font;
	public static Image back, logo, title, cur;
	public static int logoX, logoY, logoH, logoVel, titleX, titleY;
	public static int curW, curH;
	public static int[][] item;
	public static int[] itemX, itemY, itemSpeed, itemW;
	public static int[] exitLabel;
	public static boolean[] active;
	public static int[] helpText, multi, bluetooth;
	public static int[][] siteText;
	public static int[] soundLabel, handOrderLabel, speedLabel;
	public static int[] soundTitle, quitTitle, overwriteTitle;
	public static int[][] soundValues, handOrders, speeds, yesNo, soundChoices;
	public static int[] back_bt;
	public static int[] entry_bt;
	public static int[] score_bt;
	public static int[] scoreBack_bt;
	public static int[] getReady;
	public static int[][] gameTypes, playerCounts;
	public static int[] nameLabel, gameTypeLabel, playersLabel;
	public static int[][] score;
	public static int[] wonLabel, lostLabel;
	public static int[][] item2;
	public static int[] alpha;
	public static int[] nameTitle;
	public static int startY, menuH;
	public static int menu;
	public static boolean saveGame;
	public static String url;
	public static boolean introduction = false;
	public static int lastLevel = 0;
	
	public MenuScreen() {
		main = PD.main;
		g = main.graphics;
		back = Main.menuBack;

		// check for a saved game
		saveGame = Storage.exists("PD.SAVEGAME");
		
		// get site URL from the application properties
		url = PD.midlet.getAppProperty("SiteURL");
		// set start item for first game
		if (saveGame) menu = 0; else menu = 1;
		
		// load logo images
		logo = BaseCanvas.loadImage("/menucardlogo.png");
		logoH = logo.getHeight();
		// Menu items fill the area below the logo, with a 12-pixel bottom margin. Example: a
		// 60-pixel logo gives menuH 148.
		startY = 0 + logoH;
		title = BaseCanvas.loadImage("/menutextlogo.png");
		titleX = (176 - title.getWidth()) / 2;
		titleY = (logo.getHeight() - title.getHeight()) / 2;
		menuH = 220 - startY - 12;
		// load menu cursor button images
		cur = BaseCanvas.loadImage("/menubullet.png");
		curW = cur.getWidth();
		curH = cur.getHeight();
		// get shared font and create menu font
		font = Main.font;
		font2 = new BitmapFont("mfont");
		
		timer = new FrameTimer(20);
		itemX = new int[MENU_COUNT];
		itemY = new int[MENU_COUNT];
		itemSpeed = new int[MENU_COUNT];
		itemW = new int[MENU_COUNT];
		active = new boolean[MENU_COUNT];
		item = new int[MENU_COUNT][];
		// load sub-menu item strings
		TextResource dat = new TextResource("game", null);
		helpText = dat.get(201);
		multi = dat.get(200);
		bluetooth = dat.get(202);
		siteText = font.wrap(dat.get(110), 176);
		item2 = new int[2][];
		item2[0] = font.remap(dat.get(190));
		item2[1] = font.remap(dat.get(191));
		// load waiting message
		getReady = font.remap(dat.get(193));
		// load game options labels
		soundLabel = font.remap(dat.get(60));
		handOrderLabel = font.remap(dat.get(63));
		speedLabel = font.remap(dat.get(66));
		// load sound prompt and quit prompt headings
		soundTitle = dat.get(120);
		quitTitle = dat.get(150);
		// load yes/no choices
		yesNo = new int[2][];
		yesNo[0] = font.remap(dat.get(131));
		yesNo[1] = font.remap(dat.get(132));
		soundChoices = new int[2][];
		soundChoices[0] = font.remap(dat.get(121));
		soundChoices[1] = font.remap(dat.get(122));
		// load soft key labels
		back_bt = font.remap(dat.get(11));
		entry_bt = font.remap(dat.get(56));
		score_bt = font.remap(dat.get(57));
		scoreBack_bt = font.remap(dat.get(58));
		// load the main menu's exit label
		exitLabel = font.remap(dat.get(108));
		// load saved game prompt heading
		overwriteTitle = dat.get(140);
		// load game type options
		gameTypes = new int[3][];
		gameTypes[0] = font.remap(dat.get(161));
		gameTypes[1] = font.remap(dat.get(162));
		gameTypes[2] = font.remap(dat.get(163));
		// load player setup labels
		nameLabel = font.remap(dat.get(169));
		gameTypeLabel = font.remap(dat.get(164));
		playersLabel = font.remap(dat.get(165));
		// load player count options
		playerCounts = new int[3][];
		for (int i = 0; i < 3; i++)
			playerCounts[i] = font.remap(dat.get(166 + i));
		// load option values
		soundValues = new int[2][];
		soundValues[0] = font.remap(dat.get(61));
		soundValues[1] = font.remap(dat.get(62));
		handOrders = new int[2][];
		handOrders[0] = font.remap(dat.get(64));
		handOrders[1] = font.remap(dat.get(65));
		speeds = new int[3][];
		speeds[0] = font.remap(dat.get(67));
		speeds[1] = font.remap(dat.get(68));
		speeds[2] = font.remap(dat.get(69));
		// load score table data
		score = new int[20][];
		score[0] = font.remap(dat.get(70));
		score[10] = font.remap(dat.get(71));
		// Rows 6 and 16 share the same heading array.
		score[16] = score[6] = font.remap(dat.get(74));
		wonLabel = font.remap(dat.get(72));
		lostLabel = font.remap(dat.get(73));
		score[19] = score[15] = score[11] = score[9] = score[5] = score[1] = font.encode(" ");
		// load alphabet name entry information
		alpha = font.remap(dat.get(300));
		
		if (PD.noSettings) {
			// store default player name
			int[] sn = font.remap(dat.get(48));
			// The default name goes into cfg[5] onward, cut to the 10 characters that
			// getPlayerName and runNameEntry read.
			int rms = 5, max = sn.length;
			if (max > 10) max = 10;
			for (int i = 0; i < max; i++) PD.cfg[rms + i] = (byte)sn[i];
			Storage.save("PD.CONFIG", PD.cfg);
			PD.noSettings = false;
		}
		
		dat.close();
		// load strings drawn with the menu font
		dat = new TextResource("game", font2);
		nameTitle = dat.get(109);
		// load menu item strings and preprocess menu layout
		for(int i = 0; i < MENU_COUNT; i++) {
			// get menu item
			item[i] = dat.get(100 + i);
			// calculate centred x co-ordinate of item
			itemW[i] = font2.stringWidth(item[i]);
			itemX[i] = (176 - itemW[i]) / 2;
			active[i] = true;
		}
		dat.close();
		System.gc();
	}
	
	/**
	 * Drops all screen data; the constructor must run again before any run method. font2 was
	 * created here and is released; font belongs to Main, so only the reference is dropped.
	 */
	public static final void release() {
		itemX = itemY = itemSpeed = itemW = null;
		active = null;
		item = null;
		// release sub-menu item strings
		helpText = multi = bluetooth = null;
		siteText = null;
		quitTitle = null;
		exitLabel = null;
		item2 = null;
		getReady = null;
		yesNo = null;
		back_bt = entry_bt = score_bt = scoreBack_bt = null;
		overwriteTitle = null;
		gameTypes = null;
		playersLabel = null;
		playerCounts = null;
		nameLabel = gameTypeLabel = null;
		soundLabel = handOrderLabel = speedLabel = null;
		soundValues = handOrders = speeds = null;
		soundTitle = null;
		soundChoices = null;
		score = null;
		wonLabel = lostLabel = null;
		// release alphabet letters
		alpha = nameTitle = null;
		timer = null;
		font2.release();
		font2 = null;
		font = null;
		back = null;
		logo = title = cur = null;
		g = null;
		main = null;
	}
	
	// menu TOOLS
	public static final int runSelectMenu(Image background, int[] t, int[][] item, int sel) {
		boolean disp = false;
		int count = 0;
		// An out-of-range preset falls back to the first choice; a negative one is kept as passed.
		if (sel > item.length - 1) sel = 0;
		FrameTimer my = new FrameTimer(20);
		
		main = PD.main;
		g = main.graphics;
		main.clearKeys(false);
		
		// split heading into lines and centre each line
		int[][] title = Main.font.wrap(t, 176);
		int[] titleX = new int[title.length];
		for (int i = 0; i < title.length; i++)
			titleX[i] = (176 - Main.font.stringWidth(title[i])) / 2;
		int[] itemX = new int[item.length];
		for (int i = 0; i < item.length; i++)
			itemX[i] = (176 - Main.font.stringWidth(item[i])) / 2;
		// Centres the block vertically: title lines, one blank line, then two rows per choice.
		// Example: 2 title lines, 3 choices and font height 10 give (220 - 90) / 2 = 65.
		int startY = (220 - (((1 + title.length) + (item.length * 2)) * Main.font.height)) / 2;
		boolean done = false;
		int keyPrev = 0;
		my.reset();
		do {
			my.startFrame();
			// poll key manager
			int key = main.getKeyStates();
			// check for change of state
			if (key != keyPrev) {
				// 0x02 and 0x40 are the GameCanvas UP_PRESSED and DOWN_PRESSED bits. The 0x2100
				// mask accepts either FIRE_PRESSED or the 0x2000 key.
				if ((key & 0x02) != 0 && sel > 0) sel--;
				if ((key & 0x40) != 0 && sel < item.length - 1) sel++;
				if ((key & 0x2100) != 0) done = true;
				keyPrev = key;
			}
			// count runs 0 to 9. (count / 5) % 2 shows the highlight for 5 frames and hides it for
			// 5, so the selected choice blinks.
			count = (count + 1) % 10;
			// draw background, heading and choices
			if (my.shouldDraw()) {
				g.setClip(0, 0, 176, 220);
				g.drawImage(background, 0, 0, 0);
				int y = startY;
				for (int i = 0; i < title.length; i++) {
					Main.font.drawString(g, titleX[i], y, 0, title[i]);
					y += Main.font.height;
				}
				y += Main.font.height;
				int by = y + Main.font.height;
				for (int i = 0; i < item.length; i++) {
					disp = false;
					if ((sel == i) && (((count / 5) % 2) == 0)) disp = true;
					Main.font.drawString(g, itemX[i], by, disp ? 1 : 0, item[i]);
					by += Main.font.height * 2;
				}
				main.flushGraphics();
			}
			my.endFrame();
		} while (!done);
		System.gc();
		main.clearKeys(false);
		return sel;
	}
	
	// draw menu background image, logo and items
	private static void drawMenu() {
		g.setClip(0, 0, 176, 220);
		g.drawImage(back, 0, 0, 0);
		// draw title text logo
		g.drawImage(logo, logoX, logoY, 0);
		g.drawImage(title, titleX, logoY + titleY, 0);
		
		// draw individual menu strings
		for (int i = 0; i < MENU_COUNT; i++) {
			if (active[i]) {
				if (i == menu) {
					// reset clip
					g.setClip(0, 0, 176, 220);
					// draw cursors on both sides of the item
					int y = itemY[i] + (font2.height - curH) / 2;
					// The left cursor sits one cursor width clear of the item, and the right one
					// starts one cursor width after its end. Example: itemW 80 and curW 8 put the
					// item at 48, the left cursor at 32 and the right at 136.
					int x = (176 - itemW[i]) / 2 - curW * 2;
					g.drawImage(cur, x, y, 0);
					g.drawImage(cur, x + curW * 3 + itemW[i], y, 0);
				}
				// draw menu string
				font2.drawString(g, itemX[i], itemY[i], i == menu ? 1 : 0, item[i]);
			}
		}
		
		// menu is -1 only during transitions.
		if (menu > -1) {
			// post menu instruction text
			main.drawLabel(back_bt, true, 0);
			main.drawLabel(exitLabel, false, 0);
		}
		// push drawn components to display
		main.flushGraphics();
	}
	
	/**
	 * Computes resting positions for the menu items. With transition set it also runs the
	 * slide-out ahead of time, so runMenuTransition(true) starts from the fully offscreen state
	 * and plays it backwards.
	 */
	private static void layoutMenu(boolean transition) {
		// set initial main logo co-ordinates
		logoX = (176 - logo.getWidth()) / 2;
		logoY = 0;
		logoVel = 0;
		// check for page transition
		if (transition) {
			// slide logo offscreen
			do {
				// The logo moves up 2 pixels faster each step until it is above the screen.
				// logoVel keeps the final speed so the reverse pass can retrace it. Example: steps
				// of 2, 4, 6 and 8 move it up 20 pixels.
				logoVel += 2;
				logoY -= logoVel;
			} while (logoY > -logo.getHeight());
		}
		// calculate menu items positions and speeds
		int actualCount = MENU_COUNT;
		// Item 0 shows only with a saved game, item 7 only with a SiteURL property, and item 2
		// only when PD.bluetooth is set.
		active[0] = saveGame; active[7] = url != null;
		active[2] = PD.bluetooth;
		
		for (int i = 0; i < active.length; i++) {
			// skip inactive items
			if (!active[i]) --actualCount;
		}
		// scaled spacing
		int spacer = (menuH - font2.height) / (actualCount);
		int start = startY + ((menuH - ((actualCount - 1) * spacer) - font2.height) / 2);
		// actual y levels
		int y = start;
		for(int i = 0; i < MENU_COUNT; i++) {
			itemY[i] = y;
			// initial menu y speeds
			itemSpeed[i] = -(MENU_COUNT - i) * 2;
			// Inactive items share the y of the next active slot and are never drawn.
			if (active[i]) y += spacer;
		}
		// check for page transition
		if (transition) {
			// Item 0 starts last, so once it passes the bottom edge at 220 every item is off
			// screen.
			do {
				for(int i = 0; i < MENU_COUNT; i++) {
					// adjust y co-ordinate for initial menu display
					if (itemSpeed[i] > 0) itemY[i] += itemSpeed[i];
					// set offscreen speeds for bounce effect
					itemSpeed[i] += 2;
				}
			} while (itemY[0] < 220);
		}
	}
	// UPDATE GRAPHICS
	private static void runMenuTransition(boolean rev) {
		// evaluate menu layout
		layoutMenu(rev);
		int prevMenu = menu;
		// -1 hides the highlight, cursors and soft keys in drawMenu while items move. The
		// selection is restored afterwards.
		menu = -1;
		boolean loop = true;
		// reset frame/turn counter
		timer.reset();
		int count = 0;
		do {
			// update frame timers
			timer.startFrame();
			if (rev) {
				// reverse menu transition with bounce effect
				if (logoVel > 0) {
					logoY += logoVel;
					logoVel -= 2;
				}
				// Each reverse step undoes one forward step: speed drops by 2 before the move,
				// where the forward step moved before adding 2. Items and logo therefore land
				// exactly on their laid-out positions.
				for(int i = 0; i < MENU_COUNT; i++) {
					// check for menu transition
					itemSpeed[i] -= 2;
					if (itemSpeed[i] > 0) {
						itemY[i] -= itemSpeed[i];
					}
				}
				// Item 7 has the largest speed, so once it is back to 0 every other item has
				// stopped moving too.
				loop = (itemSpeed[7] != 0) || (logoVel != 0);
			} else {
				// normal menu transition
				if ((itemSpeed[0] > 0) && (logoY > -logoH)) {
					logoVel += 2;
					logoY -= logoVel;
				}
				for(int i = 0; i < MENU_COUNT; i++) {
					// check for menu transition
					if (itemY[i] < 220) {
						// adjust speed for next item
						if (itemSpeed[i] > 0) itemY[i] += itemSpeed[i];
						// update item speed
						itemSpeed[i] += 2;
					}
				}
				// The forward transition runs until item 0 and the logo are both off screen.
				loop = (itemY[0] < 220) || (logoY > -logoH);
			}
			if (timer.shouldDraw()) {
				// draw menu graphics
				drawMenu();
			}
			// cap the frame rate
			timer.endFrame();
		} while (loop);
		menu = prevMenu;
		// reset timer
		timer.reset();
	}
	
	// more TOOLS
	
	private static void showList(int[] title, int[] list) {
		int[][] lines;
		// check if invite bluetooth is required
		if ((list == multi) && (PD.bluetooth)) {
			// wrap both texts
			int[][] list0 = font.wrap(list, 164);
			int[][] list2 = font.wrap(bluetooth, 164);
			// assign merged array from both texts
			lines = new int[list0.length + list2.length][];
			// add each items to list
			for(int i = 0; i < list0.length; i++)
				lines[i] = list0[i];
			for(int i = 0; i < list2.length; i++)
				lines[list0.length + i] = list2[i];
		} else {
			// evaluate items for scroll box
			lines = font.wrap(list, 164);
		}
		
		// show main information screen
		runListScreen(title, lines);
		System.gc();
	}
	
	private static void runListScreen(int[] title, int[][] list) {
		int[] lineX = new int[list.length];
		// center each line
		for(int i = 0; i < list.length; i++) {
			// bypass null list elements
			if (list[i] != null) {
				// offset x co-ordinate for centre display
				lineX[i] = (176 - font.stringWidth(list[i])) / 2;
			}
		}
		
		// Text starts one font line below the heading. size is how many lines fit above a 14-pixel
		// bottom margin. Example: font2.height 16 and font.height 10 give startY 40 and size 16.
		int val = 0, startY = 14 + font2.height + font.height;
		int size = (220 - startY - 14) / font.height;
		// get number of overflowing text rows
		int height = list.length - size;
		int px = (176 - font2.stringWidth(title)) / 2;
		// Lists shorter than a screen are centred vertically and never scroll.
		if (list.length < size) {
			// offset help text display
			startY += (220 - startY - (list.length * font.height)) / 2;
		}
		int scroll = 0;
		// reset game keys
		main.clearKeys(false);
		val = 0;
		timer.reset();
		do {
			// update frame timer
			timer.startFrame();
			// poll key manager
			int key = main.getKeyStates();
			// These checks are not edge-triggered, so a held key scrolls one line per frame.
			if ((key & 0x02) != 0) {
				// adjust scroll position
				if (scroll > 0) scroll--;
			}
			if ((key & 0x40) != 0) {
				// adjust scroll position
				if ((scroll + size) < list.length) scroll++;
			}
			if ((key & 0x2100) != 0) {
				// terminate loop
				val = 1;
			}
			if (timer.shouldDraw()) {
				// draw background
				g.setClip(0, 0, 176, 220);
				g.drawImage(back, 0, 0, 0);
				font2.drawString(g, px, 14, 0, title);
				int y = startY;
				int ss = list.length < size ? list.length : size;
				for(int i = 0; i < ss; i++) {
					// draw available text items
					if (list[i + scroll] != null) font.drawString(g, lineX[i + scroll], y + (i * font.height), 0, list[i + scroll]);
				}
				// draw scroll bar
				if (list.length > size) {
					// set clip area and draw scroll box
					g.setClip(0, 0, 176, 220);
					g.setColor(0xE29F1C);
					g.fillRect(163, 29, 3, 162);
					// The thumb moves in proportion to scroll over height, the overflow line
					// count. height is at least 1 here, since the bar is only drawn for
					// overflowing lists. Example: curH 8, 20 lines and size 16 give 29 + 154 *
					// scroll / 4.
					g.drawImage(cur, ((163) + ((3 - curW) / 2)),
							29 + ((162 - curH) * (scroll) / (height)), 0);
				}
				main.drawLabel(back_bt, true, 0);
				// flip image buffer to display
				main.flushGraphics();
			}
			// cap the frame rate
			timer.endFrame();
		} while (val == 0);

		System.gc();
		main.clearKeys(false);
		// reset timer
		timer.reset();
	}
	
	private static void openSiteUrl() {
		int px;
		boolean hi = false;
		try {
			// MIDP returns true when the suite must exit before handling the request. The address
			// is drawn on screen only when the call returns false or throws.
			hi = PD.midlet.platformRequest(url);
		} catch(Throwable ex) {
			hi = false;
		}
		if (!hi) {
			// reset game keys
			main.clearKeys(false);
			Font smallPlainFont = Font.getDefaultFont();
			// draw background
			g.setClip(0, 0, 176, 220);
			g.drawImage(back, 0, 0, 0);
			// draw centred message
			int y = (220 - (((1 + siteText.length) * font.height) + smallPlainFont.getHeight())) / 2;
			for (int i = 0; i < siteText.length; i++) {
				px = (176 - font.stringWidth(siteText[i])) / 2;
				font.drawString(g, px, y, 0, siteText[i]);
				y += font.height;
			}
			// draw website address
			y += font.height;
			g.setClip(0, 0, 176, 220);
			g.setColor(0xffffff);
			g.setFont(smallPlainFont);
			px = (176 - smallPlainFont.stringWidth(url)) / 2;
			g.drawString(url, px, y, 0);
			// push all drawn image data to display
			main.flushGraphics();
			// keep message shown
			main.clearKeys(true);

			// reset game keys
			main.clearKeys(false);
		}
	}
	
	/**
	 * Edits three settings. cfg[0] and cfg[1] toggle between 0 and 1, and the third cycles 0 to 2.
	 * Returns true if select was pressed at all, even if a value was toggled back.
	 */
	private static boolean runOptionsScreen() {		
		// reset key variables
		boolean hi = false;

		// reset game keys
		main.clearKeys(false);

		int[] title = item[4];
		int px = (176 - font2.stringWidth(title)) / 2;

		int count = 0, total = 3;

		// option labels, current values and value strings
		int[] rs = new int[total];
		int[][] game = new int[total][];
		int[][][] settings = new int[total][][];
		game[0] = soundLabel;
		rs[0] = PD.cfg[0];
		settings[0] = soundValues;
		game[1] = handOrderLabel;
		rs[1] = PD.cfg[1];
		settings[1] = handOrders;
		game[2] = speedLabel;
		// The third option lives in cfg[3]; cfg[2] holds the game type edited in runPlayerSetup.
		rs[2] = PD.cfg[3];
		settings[2] = speeds;

		int qu = font.height / 2;
		// Reserves 12 font lines: each of the 3 options takes a label, a value and spacing.
		int size = 3 * font.height * 4;
		// calculate available space for menu items
		int startY = 14 + font2.height + (206 - font2.height - size) / 2;
		int spacer = 0;
		int keyPrev = 0, upDown = 0;
		boolean disp;
		// reset frame timer
		timer.reset();
		do {
			// update frame timer
			timer.startFrame();
			// poll key manager
			int key = main.getKeyStates();
			// check for change of state
			if (key != keyPrev) {
				if ((key & 0x02) != 0 && count > 0) count--;
				if ((key & 0x40) != 0 && count < (total - 1)) count++;
				// a key has been pressed
				if ((key & 0x0100) != 0) {
					if (count == 2) {
						// cycle through three values
						rs[count] += 1;
						if (rs[count] > 2) {
							rs[count] = 0;
						}
					} else {
						rs[count] = 1 - rs[count];
						// The sound setting is written and played immediately, so the change is
						// heard before leaving the screen.
						if (count == 0) {
							PD.cfg[0] = (byte)rs[count];
							Main.worker.play(0, 1, PD.cfg[0]);
						}
					}
					hi = true;
				}
				// terminate loop
				if ((key & 0x2000) != 0) upDown = 1;
				keyPrev = key;
			}
			spacer = (spacer + 1) % 10;
			if (timer.shouldDraw()) {
				// draw background
				g.setClip(0, 0, 176, 220);
				g.drawImage(back, 0, 0, 0);
				// draw heading
				font2.drawString(g, px, 14, 0, title);
				int y = startY;
				for (int i = 0; i < total; i++) {
					// display option label
					int x = (176 - font.stringWidth(game[i])) / 2;
					disp = false;
					if ((i == count) && (((spacer / 5) % 2) == 0)) disp = true;
					font.drawString(g, x, y, disp ? 1 : 0, game[i]);
					// draw selected value below the label
					x = (176 - font.stringWidth(settings[i][rs[i]])) / 2;
					font.drawString(g, x, y + (font.height + qu), disp ? 1 : 0, settings[i][rs[i]]);
					y += font.height + qu + qu + font.height * 2;
				}
				// draw list sub-menu instruction text
				main.drawLabel(back_bt, true, 0);
				// push drawn components to display
				main.flushGraphics();
			}
			// cap the frame rate
			timer.endFrame();
		} while (upDown == 0);
		// store selected values
		PD.cfg[0] = (byte)rs[0];
		PD.cfg[1] = (byte)rs[1];
		PD.cfg[3] = (byte)rs[2];
		// reset game keys and timer
		main.clearKeys(false);
		timer.reset();
		// return if configuration has changed
		return hi;
	}
	
	/**
	 * Edits the name stored in cfg[5] to cfg[14], at most 10 characters, picked from a grid of
	 * alpha letters 6 per row.
	 */
	private static void runNameEntry() {
		main.clearKeys(false);
		// calculate drawing positions
		int[] alphaX = new int[alpha.length];
		int[] alphaY = new int[alpha.length];
		int[] text = new int[10];
		for (int i = 0; i < 10; i++)
			text[i] = PD.cfg[5 + i];
		
		// calculate name entry y co-ordinate and alphabet boxes offset
		int px = (176 - font2.stringWidth(nameTitle)) / 2;
		// spacer is the number of alphabet rows, rounded up. offset shares the free height among
		// spacer + 2 gaps. Example: 30 letters, font.height 10 and font2.height 16 give 5 rows and
		// offset (220 - 60 - 28 - 16) / 7 = 16.
		int spacer = alpha.length / 6;
		if ((alpha.length % 6) > 0) spacer++;
		int offset = (220 - ((spacer + 1) * font.height) - 28 - font2.height) / (spacer + 2);
		int start = 14 + font2.height + offset;
		int y = start + font.height + offset;
		int tx, xx, yy;
		for (int i = 0; i < alpha.length; i++) {
			// Columns are 27 pixels wide starting at x 6, so 6 columns end at 168.
			xx = (i % 6) * 27;
			// calculate centred x co-ordinate for current letter offset
			tx = 6 + xx + ((27 - font.charWidths[alpha[i]]) / 2);
			// store x co-ordinate in array
			alphaX[i] = tx;
			// row of the alphabet box
			xx = offset + font.height;
			yy = i / 6;
			tx = y + (xx * yy);
			// store y co-ordinate in array
			alphaY[i] = tx;
		}
		int key = 0, keyPrev = 0, index = 0, current = 0;
		// reset frame/turn counter
		int spacer2 = 0;
		timer.reset();
		// find length of the stored name
		int cur = 10 - 1;
		for (; (cur > 0) && (text[cur] == 0); cur--);
		if (text[cur] != 0)
			cur++;
		boolean hi = false, redraw = true;
		int sign;
		do {
			// update frame timer
			timer.startFrame();
			// poll key manager
			key = main.getKeyStates();
			// check for change of state
			if (key != keyPrev) {
				if ((key & 0x4000) != 0 && cur > 0) {
					text[--cur] = 0;
					redraw = true;
				}
				// Confirm ends the entry only while the buffer holds a positive value.
				if ((key & 0x2000) != 0) {
					// check for valid letter has been entered
					for (int i = 0; i < 10; i++) {
						if (text[i] > 0) {
							hi = true;
							break;
						}
					}
				}
				if ((key & 0x0100) != 0 && cur < 10) {
					text[cur++] = (byte)alpha[index];
					redraw = true;
				}
				// Right and left (GameCanvas 0x20 and 0x04) move one letter; up and down move a
				// whole row of 6. Neither leaves the grid.
				if ((key & 0x20) != 0 && index < (alpha.length - 1)) {
					index++;
					redraw = true;
				}
				if ((key & 0x04) != 0 && index > 0) {
					index--;
					redraw = true;
				}
				if ((key & 0x02) != 0 && (index - 6) > -1) {
					index = index - 6;
					redraw = true;
				}
				if ((key & 0x40) != 0 && (index + 6) < alpha.length) {
					index = index + 6;
					redraw = true;
				}
				keyPrev = key;
			}
			spacer2 = (spacer2 + 1) % 10;
			sign = (spacer2 / 5) % 2;
			// A blink phase change forces a redraw, since otherwise drawing happens only after
			// input.
			if (current != sign) {
				current = sign;
				redraw = true;
			}
			// draw only when flag is set
			if (timer.shouldDraw() && redraw && !hi) {
				// draw background
				g.setClip(0, 0, 176, 220);
				g.drawImage(back, 0, 0, 0);
				// draw heading
				font2.drawString(g, px, 14, 0, nameTitle);
				// calculate width of current string and align to centre of screen
				yy = 0;
				for (int i = 0; i < cur; i++) yy += font.charWidths[text[i]];
				tx = (176 - yy) / 2;
				// draw current string
				if (cur > 0) {
					for (int i = 0; i < cur; i++) {
						font.drawChar(g, tx, start, 0, text[i]);
						tx += font.charWidths[text[i]];
					}
				}
				if (sign == 0 && cur < 10) {
					// display text cursor
					g.setClip(0, 0, 176, 220);
					g.setColor(0xE29F1C);
					g.fillRect(tx, start, font.charWidths[0], font.height);
				}
				if (cur < 10) {
					// draw alphabet selection box
					int bx = alphaX[index];
					int by = alphaY[index];
					yy = font.charWidths[alpha[index]];
					g.setClip(0, 0, 176, 220);
					g.setColor(0xE29F1C);
					g.drawLine(bx - 1, by - 2, bx + yy, by - 2);
					g.drawLine(bx - 1, by + 1 + font.height, bx + yy,
							by + 1 + font.height);
					g.drawLine(bx - 2, by - 1, bx - 2, by + font.height);
					g.drawLine(bx + 1 + yy, by - 1, bx + 1 + yy, (by + font.height));
				}
				// draw alphabet letters
				for (int i = 0; i < alpha.length; i++) {
					font.drawChar(g, alphaX[i], alphaY[i], sign == 0 && index == i && (cur < 10) ? 1 : 0, alpha[i]);
				}
				// draw menu instruction text
				main.drawLabel(back_bt, true, 0);
				main.drawLabel(entry_bt, false, 0);
				// push drawn components to display
				main.flushGraphics();
				// reset variable
				redraw = false;
			}
			// cap the frame rate
			timer.endFrame();
		} while (!hi);
		// store string to rms record
		for(int i = 0; i < 10; i++) {
			// Only the first cur characters are kept and the remaining bytes are cleared, so
			// getPlayerName sees the new length.
			PD.cfg[5 + i] = (i < cur) ? (byte)text[i] : (byte)0;
		}
		// reset game keys and timer
		main.clearKeys(false);
		timer.reset();
	}
	
	/**
	 * Shows /logo1.png, /logo2.png and so on for 3 seconds each until one fails to load. It then
	 * asks about sound and shows /splash.png on black for 3 seconds; a missing splash is skipped.
	 */
	private static void showSplash() {
		boolean hi = false;
		// display each numbered logo image until none is left
		int count = 1;
		do {
			try {
				// clean memory
				System.gc();
				// load splash screen logo
				Image logo = Image.createImage("/logo" + count + ".png");
				// display splash screen
				g.setClip(0, 0, 176, 220);
				g.drawImage(back, 0, 0, 0);
				// position logo centre screen
				g.drawImage(logo, ((176 - logo.getWidth()) / 2),
						((220 - logo.getHeight()) / 2), 0);
				// push image data to display
				main.flushGraphics();
				
				count++;
				try { Thread.sleep(3000); } catch(Exception ex) {}
				// reset boolean
				hi = false;
			} catch(Exception ex) {
				// update boolean
				hi = true;
			}
		} while (!hi);
		
		// ask whether sound is enabled
		PD.cfg[0] = (byte)runSelectMenu(back, soundTitle, soundChoices, PD.cfg[0]);
		// Plays with the choice just made, so the first menu music honours it.
		Main.worker.play(0, -1, PD.cfg[0]);
		// display game splash screen
		try {
			// clean memory
			System.gc();
			// load image
			Image logo = Image.createImage("/splash.png");
			// display image
			g.setClip(0, 0, 176, 220);
			// reset display buffer
			g.setColor(0x000000);
			g.fillRect(0, 0, 176, 220);
			// position logo centre screen
			g.drawImage(logo, ((176 - logo.getWidth()) / 2),
					((220 - logo.getHeight()) / 2), 0);
			// push image data to display
			main.flushGraphics();
			try { Thread.sleep(3000); } catch(Exception ex) {}
		} catch(Exception ex) {}
		System.gc();
	}
	
	private static void playMainMusic() {
		Main.worker.stop();
		do {
			BaseCanvas.pause();
		} while (main.hidden);
		// load main menu music
		Main.worker.load("/menumain." + "mid");
		Main.worker.play(0, 1, PD.cfg[0]);
	}
	
	/**
	 * The name is cfg[5] to cfg[14]. Trailing zeros are trimmed, zeros inside the name are kept,
	 * and an all-zero name gives null.
	 */
	public static final int[] getPlayerName() {
		// find end of string from name entry
		int rms = 10;
		rms--;
		while ((rms > -1) && (PD.cfg[5 + rms] == 0)) rms--;

		// return null if empty
		if (rms < 0) return null;
		
		// retrieve user name from rms from array
		rms++;
		int[] text = new int[rms];
		for (int i = 0; i < rms; i++)
			text[i] = PD.cfg[5 + i];

		return text;
	}
	
	/**
	 * Rows are rebuilt only while Main.scoresChanged is set. Clearing it lets later visits reuse
	 * them.
	 */
	private static void updateHighScores() {
		if (Main.scoresChanged) {
			// A null name leaves rows 2 and 12 null; runListScreen skips null rows when measuring
			// widths.
			score[2] = getPlayerName();
			score[12] = score[2];
			
			score[3] = BitmapFont.concat(wonLabel, font.encode(" " + PD.wins[0]));
			score[4] = BitmapFont.concat(lostLabel, font.encode(" " + PD.wins[1]));
			score[7] = BitmapFont.concat(wonLabel, font.encode(" " + PD.wins[2]));
			score[8] = BitmapFont.concat(lostLabel, font.encode(" " + PD.wins[3]));
			score[13] = BitmapFont.concat(wonLabel, font.encode(" " + PD.wins[4]));
			score[14] = BitmapFont.concat(lostLabel, font.encode(" " + PD.wins[5]));
			score[17] = BitmapFont.concat(wonLabel, font.encode(" " + PD.wins[6]));
			score[18] = BitmapFont.concat(lostLabel, font.encode(" " + PD.wins[7]));
			
			Main.scoresChanged = false;
		}
		// show high score table
		runListScreen(item[3], score);
	}
	
	/**
	 * Returns true when left with the 0x2000 key and false with 0x4000. The config is saved either
	 * way.
	 */
	private static boolean runPlayerSetup() {
		// reset game keys
		main.clearKeys(false);
		
		int value = -1;
		boolean hi = false, upDown = true;
		
		int[] title = item[1];
		int[] text = getPlayerName();
		if (text == null) text = font.encode("PLAYER");
		// preprocess menu layout style
		int px = (176 - font2.stringWidth(title)) / 2;
		// Row gap: the free height after the heading, 28 pixels of margins and 5 text lines, split
		// into 5 parts.
		int size = (220 - font2.height - 28 - (font.height * 5)) / 5;
		// variables
		int spacer = 0, sel = 0;
		// reset frame timer
		timer.reset();
		int key = 0, keyPrev = 0;
		do {
			// update frame timer
			timer.startFrame();
			// poll key manager
			key = main.getKeyStates();
			// check for change of state
			if (key != keyPrev) {
				if ((key & 0x02) != 0 && sel > 0) sel--;
				if ((key & 0x40) != 0) {
					// evaluate maximum number of menu options for game type
					value = PD.cfg[2] == 2 ? 1 : 2;
					// update index
					if (sel < value) sel++;
				}
				// a key has been pressed
				if ((key & 0x0100) != 0) {
					if (sel == 0) {
						// evaluate text input
						runNameEntry();
						// reset text reference for game set up
						text = getPlayerName();
						if (text == null) text = font.encode("PLAYER");
						Main.scoresChanged = true;
					} else if (sel == 1) {
						// change game type
						PD.cfg[2] += 1;
						// wrap around if 1 larger than available options
						if (PD.cfg[2] > 2) PD.cfg[2] = 0;
					} else if (sel == 2) {
						// change the number of players
						PD.cfg[4] += 1;
						// wrap around if 1 larger than available options
						if (PD.cfg[4] > 4) PD.cfg[4] = 2;
					}
				}
				// terminate loop
				if ((key & 0x6000) != 0) {
					hi = true;
					upDown = (key & 0x2000) != 0;
				}
				keyPrev = key;
			}
			// increment turn counter
			spacer = (spacer + 1) % 10;
			if (timer.shouldDraw() && !hi) {
				// draw background
				g.setClip(0, 0, 176, 220);
				g.drawImage(Main.menuBack, 0, 0, 0);
				// draw main menu heading title
				font2.drawString(g, px, 14, 0, title);
				int on = (spacer / 5) % 2;
				int y = 14 + font2.height + (size * 2);
				// draw name label
				font.drawString(g, (176 - font.stringWidth(nameLabel)) / 2,
							y, (sel == 0) ? on : 0, nameLabel);
				y += font.height;
				// display current name in text field
				font.drawString(g, (176 - font.stringWidth(text)) / 2,
							y, (sel == 0) ? on : 0, text);
				y += font.height + size;
				// display game type
				font.drawString(g, (176 - font.stringWidth(gameTypeLabel)) / 2,
							y, (sel == 1) ? on : 0, gameTypeLabel);
				y += font.height;
				font.drawString(g, (176 - font.stringWidth(gameTypes[PD.cfg[2]])) / 2,
						y, (sel == 1) ? on : 0, gameTypes[PD.cfg[2]]);
				if (PD.cfg[2] != 2) {
					y += font.height + size;
					value = font.stringWidth(playersLabel);
					int x = (176 - value - font.stringWidth(playerCounts[PD.cfg[4] - 2])) / 2;
					font.drawString(g, x, y, (sel == 2) ? on : 0, playersLabel);
					font.drawString(g, x + value, y, sel == 2 ? on : 0, playerCounts[PD.cfg[4] - 2]);
				}
				// display option menu string
				main.drawLabel(score_bt, true, 0);
				main.drawLabel(scoreBack_bt, false, 0);
				// flip image buffer to display
				main.flushGraphics();
			}
			timer.endFrame();
		} while (!hi);
		// store to rms player/game settings and name entry details
		Storage.save("PD.CONFIG", PD.cfg);
		// clean up memory
		System.gc();
		main.clearKeys(false);
		timer.reset();
		return upDown;
	}
	
	/**
	 * Returns 2 for the first start choice, 1 for the second, and -1 when cancelled with 0x4000.
	 * Main.bluetoothType toggles between 0 and 1.
	 */
	private static int runLevelSelect() {
		// reset game keys
		main.clearKeys(false);
		
		int ret = -1;
		boolean hi = false;

		int[] title = item[2];
		int[] text = getPlayerName();
		if (text == null) text = font.encode("PLAYER");
		// preprocess menu layout style
		int px = (176 - font2.stringWidth(title)) / 2;
		int size = (220 - font2.height - 28 - (font.height * 6)) / 6;
		// variables
		int spacer = 0, sel = 0;
		// reset frame timer
		timer.reset();
		int key, keyPrev = 0;
		do {
			// update frame timer
			timer.startFrame();
			// poll key manager
			key = main.getKeyStates();
			// check for change of state
			if (key != keyPrev) {
				if ((key & 0x02) != 0 && sel > 0) sel--;
				if ((key & 0x40) != 0 && sel < 3) sel++;
				// a key has been pressed
				if ((key & 0x0100) != 0) {
					if (sel == 0) {
						// evaluate text input
						runNameEntry();
						// reset text reference for game set up
						text = getPlayerName();
						if (text == null) text = font.encode("PLAYER");
						Main.scoresChanged = true;
					} else if (sel == 1) {
						// change game type
						Main.bluetoothType += 1;
						// wrap around if 1 larger than available options
						if (Main.bluetoothType > 1) Main.bluetoothType = 0;
					} else if ((sel == 2) || (sel == 3)) {
						ret = sel == 2 ? 2 : 1;
						// update boolean
						hi = true;
					}
				}
				// terminate loop
				if ((key & 0x4000) != 0) {
					hi = true;
					ret = -1;
				}
				keyPrev = key;
			}
			// increment turn counter
			spacer = (spacer + 1) % 10;
			if (timer.shouldDraw() && !hi) {
				// draw background
				g.setClip(0, 0, 176, 220);
				g.drawImage(Main.menuBack, 0, 0, 0);
				// draw main menu heading title
				font2.drawString(g, px, 14, 0, title);
				int on = (spacer / 5) % 2;
				int y = 14 + font2.height + (size * 2);
				// draw name label
				font.drawString(g, (176 - font.stringWidth(nameLabel)) / 2,
							y, (sel == 0) ? on : 0, nameLabel);
				y += font.height;
				// display current name in text field
				font.drawString(g, (176 - font.stringWidth(text)) / 2,
							y, (sel == 0) ? on : 0, text);
				y += font.height + size;
				// display game type
				font.drawString(g, (176 - font.stringWidth(gameTypeLabel)) / 2,
							y, (sel == 1) ? on : 0, gameTypeLabel);
				y += font.height;
				font.drawString(g, (176 - font.stringWidth(gameTypes[Main.bluetoothType])) / 2,
						y, (sel == 1) ? on : 0, gameTypes[Main.bluetoothType]);
				y += font.height * 2;
				font.drawString(g, (176 - font.stringWidth(item2[0])) / 2,
						y, (sel == 2) ? on : 0, item2[0]);
				y += font.height * 2;
				font.drawString(g, (176 - font.stringWidth(item2[1])) / 2,
						y, (sel == 3) ? on : 0, item2[1]);
				// draw back navigation icon
				main.drawLabel(scoreBack_bt, false, 0);
				// flip image buffer to display
				main.flushGraphics();
			}
			timer.endFrame();
		} while (!hi);
		// store to rms player/game settings and name entry details
		Storage.save("PD.CONFIG", PD.cfg);
		// clean up memory
		System.gc();
		main.clearKeys(false);
		timer.reset();
		return ret;
	}
	
	/**
	 * Shows the waiting message, creates the game screen and polls until it is ready. Returns true
	 * with Main.connected set. Cancelling with 0x4000, or an exception, aborts the screen and
	 * leaves Main.connected false.
	 */
	private static boolean runGame(int val) {
		// reset game keys
		main.clearKeys(false);
		// display message
		g.setClip(0, 0, 176, 220);
		g.drawImage(Main.menuBack, 0, 0, 0);
		font.drawString(g, (176 - font.stringWidth(getReady)) / 2,
				(220 - font.height) / 2, 0, getReady);
		// draw back navigation icon
		main.drawLabel(scoreBack_bt, false, 0);
		// push all drawn image data to display
		main.flushGraphics();
		BaseCanvas.pause();
		
		Main.session = new GameSession(val);
		Main.connected = false;
		try {
			do {
				// poll key manager
				if ((main.getKeyStates() & 0x4000) != 0) {
					// cancel game start
					GameSession.abort();
					Main.connected = false;
					return false;
				}
				BaseCanvas.pause();
				// wait for game screen to be ready
			} while (!GameSession.isReady());
			Main.connected = true;
			// return game start
			return true;
		} catch(Exception ex) {
			Main.connected = false;
			GameSession.abort();
			return false;
		}
	}
	// MAIN MENU
	
	public static final int runMainMenu(int val) {
		// reset game keys
		main.clearKeys(false);
		
		// test if user just finished game
		if (Main.playAgain) {
			// test if retry required
			if ((val == 1) || (val == 0))
				return 1;
			else if ((val == 2) && (lastLevel != -1)) {
				// test if user cancelled game
				if (runGame(lastLevel))
					return 2;
				// reset flags
				Main.session = null;
				// A cancelled retry falls through to the full menu.
				Main.connected = false;
			}
		}
		
		// load main menu music
		Main.worker.load("/menumain." + "mid");
		// test if first time introduction and animation require
		if (!introduction) {
			// Splash screens, the sound prompt and their music run only on the first call.
			introduction = true;
			// show introduction splash screens
			showSplash();
		} else {
			// start menu music
			Main.worker.play(0, -1, PD.cfg[0]);
		}
		
		timer.reset();
		
		boolean hi = false;
		
		int keyPrev = 0;
		// display animation
		runMenuTransition(true);
		// calculate main menu layout, position and speed
		layoutMenu(false);

		do {
			// update frame timer
			timer.startFrame();
			// poll key manager
			int key = main.getKeyStates();
			// check for change of state
			if (key != keyPrev) {
				// check individual game keys
				if ((key & 0x02) != 0) {
					// The selection wraps and skips inactive items. The loop always ends because
					// items 1 and 3 to 6 are always active.
					do {
						menu--;
						if (menu < 0) menu += MENU_COUNT;
					} while (!active[menu]);
				}
				if ((key & 0x40) != 0) {
					do {
						menu++;
						if (menu >= MENU_COUNT) menu -= MENU_COUNT;
					} while (!active[menu]);
				}
				
				// check if quit has been requested
				if ((key & 0x4000) != 0) {
					runMenuTransition(false);
					// Quitting needs choice 1 of yesNo; the prompt starts on choice 0.
					if (runSelectMenu(back, quitTitle, yesNo, 0) == 1) {
						hi = true;
						menu = 8;
					} else {
						// reverse menu transition
						runMenuTransition(true);
					}
				}
				// check if a key has been pressed
				if ((key & 0x2100) != 0) {
					if (menu == 0) {
						hi = true;
					} else if (menu == 1) {
						// display player setup
						runMenuTransition(false);
						// The overwrite prompt appears only when a saved game exists.
						if (!saveGame || (runSelectMenu(back, overwriteTitle, yesNo, 0) == 1)) {
							// allow user to setup player details
							hi = runPlayerSetup();
							// hi true means setup was confirmed, which ends the menu with menu 1.
							if (!hi) runMenuTransition(true);
						} else 
							runMenuTransition(true);
					} else if (menu == 2) {
						// stop music
						Main.worker.stop();
						// display level select screen
						runMenuTransition(false);
						// -1 means the level screen was cancelled. lastLevel is also what a
						// finished game retries.
						lastLevel = runLevelSelect();
						// reverse menu transition and continue to main menu
						if (lastLevel == -1) {
							// restart music
							Main.worker.play(0, 1, PD.cfg[0]);
							runMenuTransition(true);
						} else {
							// attempt to start the game and exit menu
							if (runGame(lastLevel)) {
								// update boolean
								hi = true;
							} else {
								Main.session = null;
								Main.connected = false;
								// revert to main menu
								Main.worker.play(0, 1, PD.cfg[0]);
								runMenuTransition(true);
							}
						}
					} else if (menu == 3) {
						// display high score table
						runMenuTransition(false);
						updateHighScores();
						runMenuTransition(true);
					} else if (menu == 6) {
						// display information screen
						runMenuTransition(false);
						showList(item[menu], helpText);
						runMenuTransition(true);
					} else if (menu == 5) {
						// display multiplayer information screen
						runMenuTransition(false);
						showList(item[menu], multi);
						runMenuTransition(true);
					} else if (menu == 7) {
						// open site address
						runMenuTransition(false);
						openSiteUrl();
						// reverse menu transition and continue to main menu
						runMenuTransition(true);
					} else if (menu == 4) {
						// display options screen
						runMenuTransition(false);
						hi = runOptionsScreen();
						if (hi) {
							// store options to rms
							Storage.save("PD.CONFIG", PD.cfg);
							// Reset so a changed configuration does not end the main menu.
							hi = false;
						}
						// reverse menu transition and continue to main menu
						runMenuTransition(true);
					}
				}
				keyPrev = key;
			}

			// While hidden, playMainMusic blocks until the canvas is shown again and then restarts
			// the menu music.
			if (main.hidden) {
				playMainMusic();
			}

			// draw only when flag is set
			if (timer.shouldDraw()) {
				// draw menu
				drawMenu();
			}

			// cap the frame rate
			timer.endFrame();
		} while (!hi);
		
		// release music
		Main.worker.release();
		
		// clear any old keys press from previous screen
		main.clearKeys(false);
		// Returns the chosen item: 0 to continue, 1 after player setup, 2 once a game started, or
		// 8 (one past the last item) after a confirmed quit.
		return menu;
	}
}
