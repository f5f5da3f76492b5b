package net.obranor.game.mobilepetII.screen;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

import net.obranor.game.mobilepetII.GameData;
import net.obranor.game.mobilepetII.gameMidlet;
import net.obranor.game.mobilepetII.entity.sprite.Sprite;
import net.obranor.game.mobilepetII.map.TileMap;
import net.obranor.game.mobilepetII.text.TextTables;
import net.obranor.game.mobilepetII.entity.storage.GameSaver;

public class GameScreen extends FullCanvas implements Runnable {
	gameMidlet midlet;
	public DirectGraphics directGraphics = null;
	private RecordStore recordStore;
	boolean running;
	public int state;
	TileMap map;
	private static byte currentLevel = 0;
	Sprite enemyPet;
	public Sprite player;
	Sprite itemSlotB;
	private static boolean exitFlag = false;
	private byte menuIndex;
	private static boolean inBracket = false;
	private int selectedIndex;
	private int charsPerLine;
	private int petAge;
	private int charIndex;
	private int lineStartIndex;
	private static boolean dialogFinished = false;
	private static boolean flag = false;
	private long delayMs;
	public int scrollY;
	public int stage;
	public int money;
	public int itemCount;
	public byte[] digits;
	private int[] petDigits;
	public Sprite[] battlers;
	private static boolean drawGrid = false;
	private static boolean debugMode = false;
	private static boolean animating = false;
	private static boolean helpRequested = false;
	private static final String crystalLabel = "水晶";

	public void drawFrame(Graphics graphics, int x, int y, boolean filled,
			int width, int height, int edgeX) {
		graphics.setClip(0, 0, 176, 208);
		if (filled == true) {
			graphics.setColor(0x905028);
			graphics.fillRect(x, y, width, height);
		}
		graphics.drawImage(midlet.frameBorderImage, x + edgeX, y, 20);
		graphics.drawImage(midlet.frameBorderImage, x + edgeX, y + height - 4, 20);
		graphics.drawImage(midlet.frameSideImage, (x - 1), y, 0x14);
		// DirectGraphics is fetched for each Graphics passed in, since it wraps that object.
		directGraphics = DirectUtils.getDirectGraphics(graphics);
		// The side image is mirrored to close the right edge; anchor 0x14 is TOP|LEFT, the same as
		// 20.
		directGraphics.drawImage(midlet.frameSideImage, (x + width) - 2, y, 0x14,
				DirectGraphics.FLIP_HORIZONTAL);
	}

	private void drawBackground(Graphics graphics) {
		graphics.setClip(0, 0, 176, 208);
		if ((animating) && (selectedIndex == 0)) {
			graphics.setColor(0xf8f0d0);
		} else {
			graphics.setColor(0x583020);
		}
		graphics.fillRect(0, 3, 176, 208);
		graphics.drawImage(midlet.sideBarImage, 0, 20 + 3, 20);
		graphics.drawImage(midlet.sideBarImage, 0 + 168 + 4, 20 + 3, 20);
		// draw top bar
		graphics.drawImage(midlet.topBarImage, 0, 0, 20);
		directGraphics = DirectUtils.getDirectGraphics(graphics);
		// Each bar image covers half the 176 px width and is mirrored at x 88 for the right half.
		directGraphics.drawImage(midlet.topBarImage, 88, 0, 20,
				DirectGraphics.FLIP_HORIZONTAL);
		// draw control panel
		graphics.drawImage(midlet.bottomBarImage, 0, 187, 20);
		directGraphics.drawImage(midlet.bottomBarImage, 88, 187, 20,
				DirectGraphics.FLIP_HORIZONTAL);
		graphics.setColor(0xff00);
		if (animating) {
			graphics.drawString("按9键退出", 88, 188, Graphics.TOP | Graphics.HCENTER);
		} else if (debugMode) {
			graphics.drawString("按3键退出", 88, 188, Graphics.TOP | Graphics.HCENTER);
		}
	}

	/**
	 * itemCount holds the last money value split into digits, so the split runs only when money
	 * has changed since the last draw.
	 */
	public void drawMoney(Graphics graphics, int x, int y) {
		if ((itemCount) != (money)) {
			itemCount = money;
			int count = 0;
			if(digits == null) {
				digits = new byte[6];
			}
			for (int i = 0; i < 6; i++) {
				digits[i] = 0;
			}
			// split the money into decimal digits, lowest first
			while ((money) > 9) {
				digits[count] = (byte) ((money) % 10);
				money /= 10;
				count++;
			}
			digits[count] = (byte) (money);

			money = (itemCount);
		}
		graphics.drawImage(midlet.moneyIcon, x, y, 20);
		// Drawn from the highest slot down, so 1234 shows as 001234: each digit is 8 px wide and
		// starts 12 px right of the icon.
		for (int signIndex = 5; signIndex >= 0; signIndex--) {
			graphics.drawImage(midlet.numberImages[digits[signIndex]], 12 + x
					+ (5 - signIndex) * 8, y, Graphics.TOP | Graphics.LEFT);
		}
	}


	private void drawHint(Graphics graphics) {

		if (drawGrid == false) {
			return;
		}
		graphics.setClip(0, 0, 176, 40);
		// The map name is hidden only while the player is in the top-right corner: within 66 px of
		// the map's right edge and at y 31 or less.
		if (((player.posX < ((map.mapCols * (map.tileWidth)) - 66)) || (player.posY > 31))) {
			drawButton(graphics, directGraphics, 143, 0);
			graphics.setColor(0xffffff);
			if ((TileMap.levelId) == 1) {
				graphics.drawString(GameData.mapNames[0], 144, 7, Graphics.TOP
						| Graphics.HCENTER);
			} else if ((TileMap.levelId) >= 2) {
				graphics.drawString(GameData.mapNames[1], 144, 7, Graphics.TOP | Graphics.HCENTER);
			}
		}
		graphics.setClip(0,0,176,208);
	}

	public void drawPetLevel(Graphics graphics,Sprite p){
		if(helpRequested == false)
			return;
		int x,y;
		x=p.posX-p.frameWidth/2-map.cameraX;
		y=p.posY-p.frameHeight-15-map.cameraY;	
		
			graphics.setClip(x, y, 40, 20);
			graphics.setColor(0x0000ff);
			graphics.drawImage(midlet.levelLabelImage, x, y, 20);
			// Only rates 0..20 get digits, 7 px apart; above 20 only the label is drawn.
			if(p.rate <=9){
					graphics.drawImage(midlet.numberImages[p.rate],
							x + 7 + 8, y + 4,
							Graphics.LEFT | Graphics.TOP);
			}else if(p.rate>9 && p.rate<=20){
				int n1=p.rate/10;
				int n2=p.rate%10;
				graphics.drawImage(midlet.numberImages[n1],
						x + 7 + 8, y + 4,
						Graphics.LEFT | Graphics.TOP);
				graphics.drawImage(midlet.numberImages[n2],
						x + 7 + 8+7, y +4,
						Graphics.LEFT | Graphics.TOP);
			}
			graphics.setClip(0,0,176,208);
	}

	private void drawHealthBar(Graphics graphics, Sprite sp) {
		// Scaled by 1000 to keep precision in integer math; maxPriority must be non-zero. Example:
		// priority 250 of 1000 gives 34*250/1000 = 8, so the width is 26. Full priority gives 0
		// and zero priority gives 34.
		int hpNow = 34 - ((34 * ((sp.priority * 1000) / sp.maxPriority)) / 1000);
		graphics.setColor(0xff0000);
		// Type 22 grows rightward from x 41; other sprites grow leftward from x 135.
		if ((sp.type) == 22) {
			graphics.fillRect(41, 5, hpNow, 4);
		} else {
			graphics.fillRect(135 - hpNow, 5, hpNow, 4);
		}
	}

	private void drawEnergyBar(Graphics graphics, Sprite sp) {
		// weight 0 gives the full 33 px and weight 33 gives none.
		int mpNow = 33 - sp.weight;
		graphics.setColor(0xff);
		if ((sp.type) == 22) {
			graphics.fillRect(35 + 6, 8 + 5, mpNow, 3);
		} else {
			graphics.fillRect(135 - mpNow, 8 + 5, mpNow, 3);
		}
	}

	private void drawPetPortraits(Graphics graphics) {
		if (battlers == null) {
			return;
		}
		graphics.setClip(0, 0, 176, 32);
		graphics.drawImage(midlet.portraitFrameImage, 0, 0, Graphics.LEFT | Graphics.TOP);
		graphics.drawImage(midlet.portraitFrameImage, 176 - 26, 0, Graphics.LEFT | Graphics.TOP);
		// sizeIndex is 1-based. Exactly two battlers are drawn: left and right.
		graphics.drawImage(midlet.petPortraits[battlers[0].sizeIndex - 1], 3, 3,
				Graphics.LEFT | Graphics.TOP);
		graphics.drawImage(midlet.petPortraits[battlers[1].sizeIndex - 1], 176 - 23,
				3, Graphics.LEFT | Graphics.TOP);

		graphics.drawImage(midlet.levelLabelImage, 27, 30, Graphics.BOTTOM | Graphics.LEFT);
		// The higher slot is drawn first so tens come before ones.
		graphics.drawImage(midlet.numberImages[petDigits[1]], 43, 30, Graphics.BOTTOM
				| Graphics.LEFT);
		graphics.drawImage(midlet.numberImages[petDigits[0]], 51, 30, Graphics.BOTTOM
				| Graphics.LEFT);
		graphics.drawImage(midlet.levelLabelImage, 176 - 27, 30, Graphics.BOTTOM | Graphics.RIGHT);
		graphics.drawImage(midlet.numberImages[petDigits[3]],
				125, 30, Graphics.BOTTOM | Graphics.RIGHT);
		graphics.drawImage(midlet.numberImages[petDigits[2]],
				133, 30, Graphics.BOTTOM | Graphics.RIGHT);
		graphics.setClip(0, 0, 176, 208);
	}

	private void drawBattleTitle(Graphics graphics) {
		if (battlers == null) {
			return;
		}
		graphics.setClip(0, 0, 176, 32);
		graphics.drawImage(midlet.battleTitleImage, 88, 4, Graphics.TOP
				| Graphics.HCENTER);
		graphics.setClip(0, 0, 176, 208);
	}

	// two digit slots per battler, lowest digit first
	private void updateDigits() {
		if(petDigits== null){
			petDigits = new int[4];
		}
		int k = 0;
		for (int i = 0; i < (petDigits.length); i++) {
			petDigits[i] = 0;
		}
		for (int i = 0; i < (battlers.length); i++) {
			int v = battlers[i].rate;
			k = i * 2;
			while (v > 9) {
				petDigits[k] = v % 10;
				v /= 10;
				k++;
			}
			petDigits[k] = v;
		}
	}

	private void handleMenuSelect(int menu) {
		switch (menu) {
			case 0:
				TradeScreen.screenState = 1;

				TradeScreen.slotX = ((176) / 2);
				TradeScreen.slotY = (0x29);
				System.out.println("buy item");
				return;

			case 1:

				TradeScreen.screenState = 2;
				TradeScreen.slotX = ((176) / 2);
				TradeScreen.slotY = (0x29);
				System.out.println("sell pet");
				return;

			case 2:

				TradeScreen.screenState = 3;
				TradeScreen.slotX = (0x4b);
				TradeScreen.slotY = (0x29);
				System.out.println("bound pet");
				return;
			case 3:

				state = 101;
				System.out.println("exit to playing");
				return;
			default:
				break;
		}
	}

	private void handleCommand(int command) {// 处理游戏内状态
		switch (command) {
			case 0:
				// Both tables are reset from their defaults before a new game is entered.
				for (int ic = 0; ic < TextTables.primaryDefaults.length; ic++) {
					for (int jc = 0; jc < TextTables.primaryDefaults[0].length; jc++) {
						TextTables.primaryTable[ic][jc] = TextTables.primaryDefaults[ic][jc];
					}
				}
				for (int ic = 0; ic < TextTables.secondaryDefaults.length; ic++) {
					for (int jc = 0; jc < TextTables.secondaryDefaults[0].length; jc++) {
						TextTables.secondaryTable[ic][jc] = TextTables.secondaryDefaults[ic][jc];
					}
				}

				enterState((byte) 106);
				break;

			case 1:// 在这里载入储存的游戏数据
				// Loading runs only when menuIndex is 1.
				if( menuIndex == 1 ) {
					currentLevel = 1;
					stage = 1;
					// The level is loaded before the save is read. After that the player is placed
					// at (50,130) on row 1.
					map.loadLevel( currentLevel );
					GameSaver.loadGame(this.recordStore,this);
					enterState((byte) 101);
					player.setPosition(50, 130, false);
					player.row = 1;
					player.faceDirection(GameData.actionCodes);
					player.setOffsetAndSpeed(1, 1, 1, 5);
				}
				break;

			case 2:
				enterState((byte) 104);
				break;

			case 3:
				enterState((byte) 105);
				break;

			case 4:
				// running is cleared before exitGame so the run loop stops.
				running = false;
				midlet.exitGame();
				break;
			default:
				break;
		}
	}

	public void drawTypedText(Graphics g, int cols, int rows, String text,int color,int x,int y,int width,boolean wrap,boolean boxShadow,boolean enabled,boolean ifColor,int fontSize) {
		// charsPerLine 0 means no text is in progress; the first call latches the column count and
		// text length, and later calls keep them until charsPerLine is 0 again.
		if ((charsPerLine) == 0) {
			charIndex = 0;
			lineStartIndex = 0;
			dialogFinished = false;
			flag = false;
			charsPerLine = cols;            //每行字数
			this.petAge = text.length();  //字符串长度
			this.delayMs = 150L;      //延迟
		}

		// A full page with wrap set holds here until exitFlag is raised.
		if ((flag) && !exitFlag ) {
			return;
		}
		// Each cols*rows characters starts a new page, which clears the box.
		if ((charIndex % ((charsPerLine) * rows)) == 0) {
			lineStartIndex = charIndex;
			if (boxShadow) {
				drawBackdrop(g, x - 12, y - 9, fontSize);
			}
			if (enabled) {

				g.setColor(color);
				g.fillRect(x, y, width, rows * 15);

			}
		}
		if (ifColor) {
			// text inside [ ] is drawn in green, the brackets themselves are skipped
			while ((charIndex) < (this.petAge)) {
				if ((charIndex) < (this.petAge)) {
					int tempu = x + (charIndex % (charsPerLine)) * 13;
					// Example: cols 10, rows 3, index 34 is column 4, row 3%3 = 0, drawn at x+52,
					// y.
					int tempv = y + (charIndex / (charsPerLine)) % rows * 15;
					if (!ifColor)
						g.setColor(0xFFFFFFF);
					if( ifColor ) {
						if (( ifColor ) && (text.charAt(charIndex) == '[')) {
							g.setColor(0x33CC00);
							inBracket = true;
						} else if ((charIndex > 1) && ( ifColor ) && text.charAt(charIndex) == ']') {
							g.setColor(0xFFFFFFF);
							inBracket = true;
						} else {
							inBracket = false;
							if (g.getColor() != 0x33CC00) {
								g.setColor(0xFFFFFFF);
							}
						}
					}
					g.setClip(tempu, tempv, 13, 15);

					if( !inBracket )
						g.drawString(String.valueOf(text.charAt(charIndex)), tempu, tempv,0x14);
					charIndex++;
					if(((charIndex % ((charsPerLine) * rows)) == 0) && wrap) {
						flag = true;
					}
				} else {
					if (text != null) {
						text = null;
						collectGarbage();
					}

					pause(1000L);
					dialogFinished = true;
				}
			}
			return;
		} else if (exitFlag) {
			exitFlag = false;
		}
		if (( charIndex ) < ( petAge )) {
			// 在這裡繪製文字
			g.setColor( 0xFFFFFFF );
			if (fontSize == 2) {        // 字体的颜色跳转
				g.setColor(0x0335C5);
			}
			// One more character per call gives the typing effect; the page is redrawn from its
			// first character each time.
			for (int index = lineStartIndex; index < charIndex + 1; index++) {
				int tempu = x + (index % (charsPerLine)) * 13;
				int tempv = y + (index / (charsPerLine)) % rows * 15;
				g.setClip(tempu, tempv, 13, 15);
				g.drawString(String.valueOf(text.charAt(index)), tempu, tempv,0x14);
			}
			charIndex++;
			if (((charIndex % ((charsPerLine) * rows)) == 0) && wrap) {
				flag = true;
			}
			return;
		} else {
			if (text != null) {
				text = null;
				collectGarbage();
			}
			pause(1000L);
			// 绘制完成后暂停
			dialogFinished = true;
		}
	}
}
