/*
 * Plays a timed logo sequence on a full-screen canvas, then loads the game's text tables and
 * images on a background thread while drawing a progress bar, and finally hands control to the
 * midlet's menu. A timer task increments frame and requests repaints. paint reads frame to pick
 * each logo stage, and at the end of the fade it sets loaded, which makes the next paint start the
 * load thread. The volatile flags coordinate the timer, loader and paint threads: loaded switches
 * from logos to loading, mapLoaded reports a finished load, and paused ends both worker loops.
 * Nothing animates until startAnimation is called.
 */
package net.obranor.game.mobilepetII.screen;

import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import net.obranor.game.mobilepetII.gameMidlet;
import net.obranor.game.mobilepetII.text.TextTables;

public class SplashCanvas extends FullCanvas {
	Display display;
	gameMidlet midlet;
	Timer timer;
	Thread loadThread;
	private Image[] logoImages;
	private Image spImage = null;

	/**
	 * Set by paint when the fade ends; read by the timer task and by paint to switch from logo
	 * frames to the loading screen.
	 */
	public volatile boolean loaded;

	/**
	 * Ends the timer task's loop and the load thread's loop when true. showNotify clears it but
	 * does not restart either loop.
	 */
	volatile boolean paused;

	/**
	 * Written by the load thread, read by the timer task and paint; it is true only after
	 * loadMapImages has created every image.
	 */
	volatile boolean mapLoaded;

	int frame; // 动画帧计数
	int fadeCount;  //fade in循环, 直到fadeCount大于一个定值, 才算fade完成
	int progress;   //进度, 最大值为barWidth - 5
	/**
	 * Horizontal position of the sliding stage, reset while the second logo stage shows.
	 */
	int slideX;

	int width;
	int height;

	private final int barMargin = 5;
	private final int barMaxWidth = 50;
	String loadingText = "正在加载游戏数据";
	String defaultLoadingText = "正在加载游戏数据";

	/**
	 * Progress bar outline width in pixels; progress stops growing at barWidth - barMargin = 75.
	 */
	static int barWidth = 80;

	/**
	 * Static, so a completed load is not repeated by another SplashCanvas instance.
	 */
	static boolean needsLoad = true;
	/**
	 * 加载资源时显示的文字
	 */
	private static String statusText = null;

	public SplashCanvas(Display display, gameMidlet midlet) {
		super();
		this.midlet = midlet;
		this.display = display;
		frame = 0;
		loaded = false;
		paused = false;
		// Screen size is cached once here, and all layout below uses these values.
		width = getWidth();
		height = getHeight();
		loadLogos();
	}

	private void loadLogos() {
		// Five slots, but index 3 is never loaded and stays null; paint never draws it. A missing
		// file also leaves its slot null without any message.
		logoImages = new Image[5];
		for (int i = 0; i < 5; i++) {
			if (i != 3) {
				try {
					logoImages[i] = Image.createImage("/logo" + String.valueOf(i) + ".png");
				} catch (IOException e) {
				}
			}
		}
		try {
			spImage = Image.createImage("/logo_sp.png");
		} catch (IOException e) {

		}
	}

	protected void paint(Graphics g) {

		if (!loaded) {
			//画logo
			g.setColor(0xffffff);
			g.setClip(0, 0, width, height);
			g.fillRect(0, 0, width, height);
			// The timer adds one frame about every 50 ms, so logos 0 and 1 show for about 1 s (20
			// frames) and the second stage for about 2 s (40 frames).
			if (frame < 20) {
				g.drawImage(logoImages[0], width / 2, height / 2 - 15, Graphics.VCENTER | Graphics.HCENTER);
				g.drawImage(logoImages[1], width / 2, height / 2 - 15 + logoImages[0].getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
			} else if (frame >= 20 && frame < 60) {
				g.setColor(0xFF0000);
				g.drawImage(spImage, width / 2, height / 2 + 25, Graphics.VCENTER | Graphics.HCENTER);
				g.drawImage(logoImages[2], width / 2, height / 2 + 10 - 70 - 10, Graphics.VCENTER | Graphics.HCENTER);
				// Re-set on every paint of this stage, so the slide always starts with image 4
				// just off the left edge.
				slideX = -logoImages[4].getWidth();
			} else if (frame >= 60 && slideX < (width / 2 - logoImages[4].getWidth() / 2)) {
				spImage = null;
				g.setColor(0x000000);
				g.fillRect(0, 0, width, height);
				slideX += 10;
				g.drawImage(logoImages[4], width / 2 - logoImages[4].getWidth() / 2, 0, Graphics.LEFT | Graphics.TOP);
			} else if (slideX >= (width / 2 - logoImages[4].getWidth() / 2)) {
				fadeCount++;
				g.setColor(0x000000);
				g.fillRect(0, 0, width, height);
				g.drawImage(logoImages[4], 0, 0, Graphics.LEFT | Graphics.TOP);
				// fadeCount 26 gives 260, clamped to 255, so this stage lasts 26 paints before
				// loading begins.
				int blackValue = fadeCount * 10;
				if (blackValue > 255) {
					blackValue = 255;
				}
				if (blackValue == 255) {
					//淡入结束，进入资源加载阶段
					frame = 0;
					loaded = true;
					g.setColor(0x000000);
					g.setClip(0, 0, width, height);
					g.fillRect(0, 0, width, height);
					int i;
					// Dropping every logo reference before System.gc frees the splash images ahead
					// of the large image load that follows.
					for (i = 0; i < logoImages.length; i++) {
						logoImages[i] = null;
					}
					logoImages = null;
					//强行回收内存
					System.gc();
					Thread.yield();
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
					}
				}
			} else if (frame == 100) {
			}
		} else {
			//在这里创建加载线程
			if (loadThread == null) {
				// Created only on the first paint after loaded is set. needsLoad is cleared only
				// when loadMapImages returns normally, so a failed load is retried on the loop's
				// next pass.
				loadThread = new Thread() {
					public void run() {
						while (!paused) {
							try {
								if (needsLoad) {
									loadMapImages();
									needsLoad = false;
								}
							} catch (Exception e) {
								e.printStackTrace();
								System.out.println("loadRes worong");
							}
						}
					}
				};
				loadThread.start();
			}
			g.setColor(0xFFFFFF);
			// With barWidth 80 on a 176-pixel screen, the outline spans x 48 to 128, and the fill
			// starts at x 49 and grows to at most 75 pixels.
			g.drawRect(width / 2 - barWidth / 2, height - 15, barWidth, 4);
			g.setColor(0xFFFFFF);
			g.fillRect(width / 2 - barWidth / 2 + 1, height - 14, progress, 3);
			//画中央的提示文字
			if (mapLoaded) {
				g.setColor(0x000000);
				// Blacks out the text band first so the new message does not draw over the
				// previous one.
				g.fillRect(0, height / 2 + 34 - 1, width, 45);
				g.setColor(0xFFFFFF);
				if (statusText != null) {
					g.drawString(statusText, width / 2, height / 2 + 34, Graphics.HCENTER | Graphics.TOP);
				} else {
					g.drawString(defaultLoadingText, width / 2, height / 2 + 34, Graphics.HCENTER | Graphics.TOP);
				}
			} else {
				g.setColor(0xFFFFFF);
				g.drawString(loadingText, width / 2, height / 2 + 34, Graphics.HCENTER | Graphics.TOP);
			}
		}
	}

	//动画执行线程
	public void startAnimation() {
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer();
		// The single run call loops until paused, so its sleeps set the pace rather than the 300
		// ms period.
		timer.schedule(new TimerTask() {
			public void run() {
				while (!paused) {
					if (!loaded) {
						frame++;
						try {
							Thread.sleep(50L);
						} catch (InterruptedException e) {
						}
						repaint();
					} else {
						frame++;
						if (mapLoaded) {
							// 75 is barWidth - barMargin, so the bar shows as full on screen
							// before enterGame leaves the splash.
							progress = 75;
							repaint();
							serviceRepaints();
							enterGame();
						}

						if (progress < (barWidth - barMargin)) {
							// One pixel every third frame; with the 100 ms sleep, the bar grows
							// about one pixel per 300 ms while loading runs.
							if (frame % 3 == 0)
								progress++;
							try {
								Thread.sleep(100L);
							} catch (InterruptedException e) {
							}
						}
						// Redraws only the bar. Its outline of 80 by 4 covers 81 by 5 pixels,
						// hence barWidth + 1 and 5.
						repaint(width / 2 - barWidth / 2, height - 15, barWidth + 1, 5);
					}
				}
			}
		}, 0, 300L);
	}

	/**
	 * 从tcg.info中读取数据填充入TextTables
	 */
	private void loadMapData(String fileName) {
		// Layout: for each table, its dimension bytes, then its values row by row. With dimensions
		// 3 and 4, twelve bytes follow and pos moves from 2 to 14. Reads repeat until the stream
		// ends or the 800-byte buffer is full.
		InputStream is = getClass().getResourceAsStream(fileName);
		// The whole file must fit in 800 bytes. Any bytes the stream does not supply stay 0 and
		// read as empty dimensions.
		byte data[] = new byte[800];
		try {
			int off = 0, n;
			// A single read may return fewer bytes than asked for, so reading continues until the
			// stream ends or the buffer is full.
			while (off < data.length && (n = is.read(data, off, data.length - off)) > 0)
				off += n;
			int pos = 0;
			{
				byte ai = data[pos++];
				byte aj = data[pos++];
				TextTables.firstByteTable = new byte[ai][aj];
				TextTables.ninthByteTable = new byte[ai][aj]; // Initialize both
				for (int i = 0; i < ai; i++)
					for (int j = 0; j < aj; j++) {
						TextTables.firstByteTable[i][j] = data[pos++];
						TextTables.ninthByteTable[i][j] = TextTables.firstByteTable[i][j]; // Sync
					}
			}

			{
				byte bi = data[pos++];
				byte bj = data[pos++];
				TextTables.secondByteTable = new byte[bi][bj];
				// Same layout as the first table, copied into a second table as well.
				TextTables.tenthByteTable = new byte[bi][bj];
				for (int i = 0; i < bi; i++)
					for (int j = 0; j < bj; j++) {
						TextTables.secondByteTable[i][j] = data[pos++];
						TextTables.tenthByteTable[i][j] = TextTables.secondByteTable[i][j];
					}
			}

			// the next four tables share the same row length
			byte rowLength;
			{
				// The third table's header is the shared row length, then its row count. The
				// arrays are built as [rows][rowLength], the reverse of the header order.
				rowLength = data[pos++];
				byte cj = data[pos++];
				TextTables.thirdByteTable = new byte[cj][rowLength];
				for (int i = 0; i < cj; i++)
					for (int j = 0; j < rowLength; j++)
						TextTables.thirdByteTable[i][j] = data[pos++];
			}

			{
				// Tables four to six carry only a row count and reuse rowLength.
				byte cj = data[pos++];
				TextTables.fourthByteTable = new byte[cj][rowLength];
				for (int i = 0; i < cj; i++)
					for (int j = 0; j < rowLength; j++)
						TextTables.fourthByteTable[i][j] = data[pos++];
			}

			{
				byte cj = data[pos++];
				TextTables.fifthByteTable = new byte[cj][rowLength];
				for (int i = 0; i < cj; i++)
					for (int j = 0; j < rowLength; j++)
						TextTables.fifthByteTable[i][j] = data[pos++];
			}

			{
				byte cj = data[pos++];
				TextTables.sixthByteTable = new byte[cj][rowLength];
				for (int i = 0; i < cj; i++)
					for (int j = 0; j < rowLength; j++)
						TextTables.sixthByteTable[i][j] = data[pos++];
			}

			{
				// The last two tables each have their own pair of dimensions again.
				byte ck = data[pos++];
				byte ci = data[pos++];
				TextTables.seventhByteTable = new byte[ck][ci];
				for (int i = 0; i < ck; i++)
					for (int j = 0; j < ci; j++)
						TextTables.seventhByteTable[i][j] = data[pos++];
			}

			{
				byte ck = data[pos++];
				byte ci = data[pos++];
				TextTables.eighthByteTable = new byte[ck][ci];
				for (int i = 0; i < ck; i++)
					for (int j = 0; j < ci; j++)
						TextTables.eighthByteTable[i][j] = data[pos++];
			}
		} catch (IOException e) {
			System.out.println("read to data wrong");
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			is = null;
			data = null;
			// Releases the 800-byte buffer before the image loading that follows.
			System.gc();
			Thread.yield();
		}
	}

	/**
	 * 加载游戏中图片资源
	 *
	 * @throws IOException
	 */

	final void loadMapImages() throws IOException {
		// Keeps the loading screen on loadingText until every image below is created.
		mapLoaded = false;
		loadMapData("/map/tcg.info");
		// NPC and face files are numbered 1 to 11, which is why i + 1 is used. Any missing image
		// throws IOException out of this method and ends this attempt.
		midlet.npcImages = new Image[11];
		midlet.npcFaceImages = new Image[11];
		midlet.lImages = new Image[3];
		midlet.eImages = new Image[3];

		for (int i = 0; i < 11; i++) {
			midlet.npcImages[i] = Image.createImage("/npc/" + (i + 1) + ".png");
			midlet.npcFaceImages[i] = Image.createImage("/npcfaces/" + (i + 1) + ".png");
		}
		midlet.effectImages = new Image[2];
		midlet.effectImages[0] = Image.createImage("/other/effect/1.png");
		midlet.effectImages[1] = Image.createImage("/other/effect/2.png");
		midlet.iaImage = Image.createImage("/ia.png");
		midlet.handImage = Image.createImage("/other/hand.png");
		midlet.ibImage = Image.createImage("/ib.png");
		midlet.catch1Image = Image.createImage("/other/catch1.png");
		midlet.icImage = Image.createImage("/ic.png");
		midlet.coinImage = Image.createImage("/other/coin.png");
		midlet.kuang1Image = Image.createImage("/other/kuang1.png");
		midlet.idImage = Image.createImage("/id.png");
		midlet.catch2Image = Image.createImage("/other/catch2.png");
		midlet.islandImages = new Image[5];
		// Island files are numbered 0 to 4, unlike the NPC files.
		for (int i = 0; i < 5; i++) {
			midlet.islandImages[i] = Image.createImage("/other/island/" + i + ".png");
		}
		midlet.xueImage = Image.createImage("/other/xue.png");
		midlet.ieImage = Image.createImage("/ie.png");
		midlet.ifImage = Image.createImage("/if.png");
		midlet.igImage = Image.createImage("/ig.png");
		midlet.ihImage = Image.createImage("/ih.png");
		midlet.iiImage = Image.createImage("/ii.png");
		midlet.ijImage = Image.createImage("/ij.png");
		midlet.shuijingImage = Image.createImage("/other/shuijing.png");
		midlet.upBorderImage = Image.createImage("/other/upborder.png");
		midlet.downBorderImage = Image.createImage("/other/downborder.png");
		midlet.barBorder3Image = Image.createImage("/other/barborder3.png");
		midlet.upBorder1Image = Image.createImage("/other/upborder1.png");
		midlet.curPosImage = Image.createImage("/other/curpos.png");
		midlet.myPicImage = Image.createImage("/other/myPic.png");
		midlet.leftBorderImage = Image.createImage("/other/leftborder.png");
		midlet.meImage = Image.createImage("/me/me.png");
		midlet.fImage = Image.createImage("/other/f.png");
		midlet.manualImage = Image.createImage("/other/manual.png");
		midlet.bookImage = Image.createImage("/other/book.png");
		midlet.curPointImage = Image.createImage("/other/curpoint.png");
		midlet.bg1Image = Image.createImage("/other/bg1.png");
		midlet.levImage = Image.createImage("/other/lev.png");
		midlet.eImages[0] = Image.createImage("/other/e0.png");
		midlet.eImages[1] = Image.createImage("/other/e1.png");
		midlet.eImages[2] = Image.createImage("/other/e2.png");
		midlet.fatherImage = Image.createImage("/me/father.png");
		midlet.vImage = Image.createImage("/other/v.png");
		midlet.salerImage = Image.createImage("/me/saler.png");
		midlet.lImages[1] = Image.createImage("/other/l2.png");
		midlet.k1Image = Image.createImage("/other/k1.png");
		midlet.taskIconImage = Image.createImage("/other/taskicon.png");
		midlet.stageImageA = Image.createImage("/other/fightmenu.png");
		midlet.surpriseImage = Image.createImage("/other/surprise.png");
		midlet.failImage = Image.createImage("/other/s.png");
		midlet.barBorder1Image = Image.createImage("/other/barborder1.png");
		midlet.barBorder2Image = Image.createImage("/other/barborder2.png");
		midlet.moreImage = Image.createImage("/other/more.png");
		midlet.bagIconImage = Image.createImage("/other/bagicon.png");
		midlet.lImages[0] = Image.createImage("/other/l1.png");
		midlet.proImage = Image.createImage("/other/pro.png");
		midlet.starImage = Image.createImage("/other/star.png");
		midlet.npc1Image = Image.createImage("/me/npc1.png");
		midlet.gongjiImage = Image.createImage("/other/gongji.png");
		midlet.mapIconImage = Image.createImage("/other/mapicon.png");
		midlet.peterImage = Image.createImage("/me/peter.png");
		midlet.fangyuImage = Image.createImage("/other/fangyu.png");
		midlet.vsImage = Image.createImage("/other/vs.png");
		midlet.kuangImage = Image.createImage("/other/kuang.png");
		midlet.lImages[2] = Image.createImage("/other/l3.png");
		// Reached only when no createImage call above threw.
		mapLoaded = true;
	}

	/**
	 * Called on the timer thread. After it returns, that thread's loop sees paused and ends.
	 */
	final void enterGame() {
		try {
			Thread.sleep(100);
		} catch (InterruptedException localInterruptedException) {
		}
		//手工加速手机进入释放调用当前类所需内存
		loadThread = null;
		loadingText = null;
		// Also stops the load thread's loop, which otherwise keeps cycling after needsLoad turns
		// false.
		paused = true;
		timer.cancel();
		timer = null;
		//强行回收内存
		System.gc();
		try {
			Thread.sleep(100);
		} catch (InterruptedException localInterruptedException1) {
		}
		// Runs after the timer is cancelled, so no further splash repaints are requested once the
		// menu is shown.
		midlet.showMenu();
	}

	public void hideNotify() {
		// Stops both worker loops while the canvas is hidden.
		paused = true;
	}

	public void showNotify() {
		// Only clears the flag; startAnimation must run again for the timer loop to continue.
		paused = false;
	}
}
