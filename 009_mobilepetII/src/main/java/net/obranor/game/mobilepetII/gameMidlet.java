/*
 * Serves as the MIDlet entry point. On first start it loads a shared set of images into public
 * fields, shows a splash canvas and starts its animation; showMenu later creates the menu screen
 * on demand. Both screens receive this midlet, so the public image fields are the handles they can
 * reach. On resume, startApp forwards to the menu screen's onIdle instead of initialising again,
 * using the display field as the already-started marker.
 */
package net.obranor.game.mobilepetII;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import net.obranor.game.mobilepetII.screen.GameScreen;
import net.obranor.game.mobilepetII.screen.SplashCanvas;

public class gameMidlet extends MIDlet {
    /**
     * Stays null until initGame has loaded the images, so startApp uses it to tell a first start
     * from a resume.
     */
    private Display display = null;
    SplashCanvas gameScreen;
    /**
     * Set by showMenu and replaced on each call. startApp skips the resume callback while it is
     * null, which covers a resume during the splash screen.
     */
    public GameScreen menuScreen;
    
    /**
     * Tiles cut from the three map sheets in loadImages: 25, 23 and 39 images of 16x16 pixels.
     */
    public Image[] mapTilesA = null;
    public Image[] mapTilesB = null;
    public Image[] mapTilesC = null;
    /**
     * Only some of the image fields from here on are assigned in this class, in loadImages. The
     * rest start null and stay so unless other code sets them.
     */
    public Image spareImageA = null;
    public Image spareImageB = null;
    public Image spareImageC = null;
    public Image spareImageD = null;
    public Image spareImageE = null;
    public Image spareImageF = null;
    public Image spareImageG = null;
    public Image spareImageH = null;
    public Image spareImageI = null;
    public Image spareImageJ = null;
    public Image keyImageA = null;
    public Image keyImageB = null;
    public Image keyImageC = null;
    public Image keeperImage = null;
    public Image keeperImageB = null;
    public Image hudImageB = null;
    public Image hudImageC = null;
    public Image hudImageA = null;
    public Image hudImageD= null;
    public Image hudImageE = null;
    public Image charImage = null;
    public Image spareImageK = null;
    public Image spareImageL = null;
    public Image spareImageM = null;
    public Image spareImageN = null;
    public Image spareImageO = null;
    public Image spareImageP = null;
    public Image spareImageQ = null;
    public Image spareImageR = null;
    public Image spareImageS = null;
    public Image spareImageT = null;
    public Image spareImageU = null;
    public Image spareImageV = null;
    public Image spareImageW = null;
    public Image spareImageX = null;
    public Image spareImageY = null;
    public Image spareImageZ = null;
    public Image spareImageAA = null;
    public Image spareImageAB = null;
    public Image spareImageAC = null;
    public Image spareImageAD = null;
    public Image spareImageAE = null;
    public Image spareImageAF = null;
    public Image spareImageAG = null;
    public Image spareImageAH = null;
    public Image spareImageAI = null;
    public Image spareImageAJ = null;
    public Image spareImageAK = null;
    public Image spareImageAL = null;
    public Image spareImageAM = null;
    public Image spareImageAN = null;
    public Image spareImageAO = null;
    public Image spareImageAP = null;
    public Image spareImageAQ = null;
    public Image spareImageAR = null;
    public Image spareImageAS = null;
    public Image spareImageAT = null;
    public Image spareImageAU = null;
    public Image spareImageAV = null;
    public Image spareImageAW = null;
    public Image spareImageAX = null;
    public Image itemImageA = null;
    public Image[] spareImageArrayA = null;
    public Image[] spareImageArrayB = null;
    public Image spareImageJ2 = null;
    public Image guideImage = null;
    public Image tileImageA = null;
    public Image spareImageAY = null;
    public Image[] petImagesC = null;
    public Image[] petImagesD = null;
    public Image[] numberImages = null;
    public Image[] petImagesA = null;
    public Image[] petImagesB = null;
    public Image stageImageA = null;
    public Image menuBackground = null;
    public Image tileImageB = null;
    public Image iconZero = null;
    public Image iconNine = null;
    public Image[] npcImages = null;
    public Image[] npcFaceImages = null;
    public Image[] lImages = null;
    public Image[] eImages = null;
    public Image[] effectImages = null;
    public Image iaImage = null;
    public Image handImage = null;
    public Image ibImage = null;
    public Image catch1Image = null;
    public Image icImage = null;
    public Image coinImage = null;
    public Image kuang1Image = null;
    public Image idImage = null;
    public Image catch2Image = null;
    public Image[] islandImages = null;
    public Image xueImage = null;
    public Image ieImage = null;
    public Image ifImage = null;
    public Image igImage = null;
    public Image ihImage = null;
    public Image iiImage = null;
    public Image ijImage = null;
    public Image shuijingImage = null;
    public Image upBorderImage = null;
    public Image downBorderImage = null;
    public Image barBorder3Image = null;
    public Image upBorder1Image = null;
    public Image curPosImage = null;
    public Image myPicImage = null;
    public Image leftBorderImage = null;
    public Image meImage = null;
    public Image fImage = null;
    public Image manualImage = null;
    public Image bookImage = null;
    public Image curPointImage = null;
    public Image bg1Image = null;
    public Image levImage = null;
    public Image fatherImage = null;
    public Image vImage = null;
    public Image salerImage = null;
    public Image k1Image = null;
    public Image taskIconImage = null;
    public Image surpriseImage = null;
    public Image failImage = null;
    public Image barBorder1Image = null;
    public Image barBorder2Image = null;
    public Image moreImage = null;
    public Image bagIconImage = null;
    public Image proImage = null;
    public Image starImage = null;
    public Image npc1Image = null;
    public Image gongjiImage = null;
    public Image mapIconImage = null;
    public Image peterImage = null;
    public Image fangyuImage = null;
    public Image vsImage = null;
    public Image kuangImage = null;

    protected void startApp() {
        // The MIDP runtime calls startApp on first launch and again after each pause, so this
        // check keeps the images and splash from being built twice.
        if (this.display == null) {
            this.initGame();
        } else if(this.menuScreen!=null){
          this.menuScreen.onIdle();
       }
    }

    private void initGame() {
        // Images load before the display is fetched, so display stays null for the whole load and
        // the splash canvas is built after loading has finished.
        this.loadImages();
        this.display = Display.getDisplay(this);
        this.gameScreen = new SplashCanvas(this.display, this);

        this.display.setCurrent(this.gameScreen);
        this.gameScreen.startAnimation();
    }

    private void loadImages() {
        try {
            // 读取地图图片
            Image mapSheet02 = Image.createImage("/map02.png");
            Image mapSheet03 = Image.createImage("/map03.png");
            Image mapSheet04 = Image.createImage("/map04.png");
            // Each tile is a new 16x16 mutable image, which the runtime fills with white before
            // the sheet is drawn onto it.
            this.mapTilesA = new Image[25];
            this.mapTilesB = new Image[23];
            this.mapTilesC = new Image[39];

            int i;
            for (i = 0; i < 25; ++i) {
                this.mapTilesA[i] = Image.createImage(16, 16);
                // Drawing the sheet at x = -16*i shifts tile i into view: for i = 3 the sheet
                // lands at -48, so sheet pixels 48 to 63 of the top row show. Only the top 16 rows
                // of each sheet are used, and a sheet narrower than 16 times the tile count leaves
                // the later tiles white.
                this.mapTilesA[i].getGraphics().drawImage(mapSheet02, -16 * i, 0, Graphics.LEFT | Graphics.TOP);
            }

            for (i = 0; i < 23; ++i) {
                this.mapTilesB[i] = Image.createImage(16, 16);
                this.mapTilesB[i].getGraphics().drawImage(mapSheet03, -16 * i, 0, Graphics.LEFT | Graphics.TOP);
            }

            for (i = 0; i < 39; ++i) {
                this.mapTilesC[i] = Image.createImage(16, 16);
                this.mapTilesC[i].getGraphics().drawImage(mapSheet04, -16 * i, 0, Graphics.LEFT | Graphics.TOP);
            }

            Object firstRef = null;
            Object secondRef = null;
            Object thirdRef = null;
            Object fourthRef = null;

            // Files 0.png to 9.png under /other/num/ load in order, so numberImages[d] holds the
            // image whose file name is d.
            this.numberImages = new Image[10];
            for (i = 0; i < 10; ++i) {
                this.numberImages[i] = Image.createImage("/other/num/" + i + ".png");
            }

            // Requests a collection and yields the thread before the second batch of loads; the
            // runtime may treat both as hints.
            System.gc();
            Thread.yield();
            // 读取菜单背景
            this.menuBackground = Image.createImage("/other/menubg.png");
            this.charImage = Image.createImage("/other/cha.png");
            this.keyImageA = Image.createImage("/ik.png");
            this.keyImageB = Image.createImage("/il.png");
            this.keyImageC = Image.createImage("/im.png");
            System.out.println(".asdee");
            this.keeperImage = Image.createImage("/in.png");
            this.keeperImageB = Image.createImage("/me/keeper1.png");
            this.hudImageA = Image.createImage("/io.png");
            this.hudImageB = Image.createImage("/ip.png");
            this.hudImageC = Image.createImage("/iq.png");
            this.hudImageD = Image.createImage("/ir.png");
            this.tileImageA = Image.createImage("/other/t1.png");
            this.tileImageB = Image.createImage("/other/t2.png");
            this.hudImageE = Image.createImage("/is.png");
            this.itemImageA = Image.createImage("/it.png");
            this.spareImageAY = Image.createImage("/gezi.png");
          
            System.out.println("...sada");
            this.iconZero = Image.createImage("/other/0icon.png");
            this.iconNine = Image.createImage("/other/9icon.png");
            this.guideImage = Image.createImage("/other/guiderPai.png");
            System.out.println("...sasadsda");
        } catch (Exception e) {
            // Any Exception, such as a missing resource, stops the loading at that point. Fields
            // set before it keep their images, the rest stay null, and startup goes on. An
            // OutOfMemoryError is an Error, so it is not caught here.
            System.out.println("load image wrong");
            e.printStackTrace();
        }

    }

    /**
     * Nothing is released on pause; resume is handled in startApp.
     */
    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public void showMenu() {
        // A fresh GameScreen is built on every call, replacing any earlier reference. startGame
        // runs only after the screen is the current displayable.
        System.gc();
        Thread.yield();
        this.menuScreen = new GameScreen(this.display, this);
        this.display.setCurrent(this.menuScreen);
        
        this.menuScreen.startGame();
    }

    public void onIdle() {}

    public void exitGame() {
        // destroyApp does nothing here. notifyDestroyed is what tells the runtime the MIDlet has
        // ended, and the runtime does not call destroyApp after it.
        this.destroyApp(true);
        this.notifyDestroyed();
    }

}
