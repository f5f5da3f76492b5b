/*
 * Acts as the MIDlet entry point: on the first startApp it loads the images and the map tables,
 * then creates MobilePetCanvas, shows it and starts the game. loadImages cuts three tile strips
 * into 16 by 16 tiles and loads the other single images into public fields. It then calls
 * loadMapData, which parses one binary resource into the static grids on GameData. Load failures
 * are printed rather than thrown, so fields filled before a failure keep their values and the rest
 * stay null. quit ends the MIDlet.
 */
package net.obranor.game.mobilepetII;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class gameMidlet extends MIDlet
{

    private Display display;
    public MobilePetCanvas canvas;
    public Image map02Tiles[];
    public Image map03Tiles[];
    public Image map04Tiles[];
    public Image dialogImage;
    public Image gotoImage;
    public Image icon;
    public Image idImage;
    public Image logo2;
    public Image logo3;
    public Image levelImages[];
    public Image playerImage;
    public Image npcImage;
    public Image peterImage;
    public Image fatherImage;
    public Image l1Image;
    public Image tryImage;
    public Image effectImage;
    public Image handImage;
    public Image catchImage;
    public Image bookImage;

    /**
     * Every field starts as null, and startApp tests display to tell a first start from a resume.
     */
    public gameMidlet()
    {
        display = null;
        map02Tiles = null;
        map03Tiles = null;
        map04Tiles = null;
        dialogImage = null;
        gotoImage = null;
        icon = null;
        idImage = null;
        logo2 = null;
        logo3 = null;
        levelImages = null;
        playerImage = null;
        npcImage = null;
        peterImage = null;
        fatherImage = null;
        l1Image = null;
        tryImage = null;
        effectImage = null;
        handImage = null;
        catchImage = null;
        bookImage = null;
    }

    /**
     * MIDP calls startApp on first launch and again after each resume. Only the first call, when
     * display is still null, builds the game; later calls go to canvas.stopGame.
     */
    protected void startApp()
    {
        if(display == null)
            initGame();
        else
        if(canvas != null)
            canvas.stopGame();
    }

    private void initGame()
    {
        // The image fields and map grids are filled before the canvas is created and started.
        loadImages();
        display = Display.getDisplay(this);
        canvas = new MobilePetCanvas(display, this);
        display.setCurrent(canvas);
        canvas.startGame();
    }

    private void loadImages()
    {
        try
        {
            logo2 = Image.createImage("/logo2.png");
            // The level images come from /1.png through /7.png.
            levelImages = new Image[7];
            for(int i = 0; i < 7; i++)
                levelImages[i] = Image.createImage("/" + (i + 1) + ".png");

            Image gameMapImage2 = Image.createImage("/map02.png");
            Image gameMapImage3 = Image.createImage("/map03.png");
            Image gameMapImage4 = Image.createImage("/map04.png");
            map02Tiles = new Image[6];
            map03Tiles = new Image[5];
            map04Tiles = new Image[8];
            for(int i = 0; i < 6; i++)
            {
                // Each tile is a blank 16 by 16 mutable image with the strip drawn at x = -16 * i
                // and anchored top-left (LEFT | TOP), so only strip pixels 16*i to 16*i+15 land
                // inside. For example, tile 2 takes pixels 32 to 47. The strips must therefore be
                // at least 6, 5 and 8 tiles wide.
                map02Tiles[i] = Image.createImage(16, 16);
                map02Tiles[i].getGraphics().drawImage(gameMapImage2, -16 * i, 0, 4 | 0x10);
            }

            for(int i = 0; i < 5; i++)
            {
                map03Tiles[i] = Image.createImage(16, 16);
                map03Tiles[i].getGraphics().drawImage(gameMapImage3, -16 * i, 0, 4 | 0x10);
            }

            for(int i = 0; i < 8; i++)
            {
                map04Tiles[i] = Image.createImage(16, 16);
                map04Tiles[i].getGraphics().drawImage(gameMapImage4, -16 * i, 0, 4 | 0x10);
            }

            // Dropping the strip references before System.gc lets the full strips be collected
            // once their tiles are cut, before the remaining images load.
            gameMapImage2 = null;
            gameMapImage3 = null;
            gameMapImage4 = null;
            System.gc();
            Thread.yield();
            logo3 = Image.createImage("/logo3.png");
            icon = Image.createImage("/ic.png");
            bookImage = Image.createImage("/book.png");
            catchImage = Image.createImage("/catch1.png");
            effectImage = Image.createImage("/effect.png");
            fatherImage = Image.createImage("/father.png");
            handImage = Image.createImage("/hand.png");
            idImage = Image.createImage("/id.png");
            dialogImage = Image.createImage("/im.png");
            l1Image = Image.createImage("/l1.png");
            playerImage = Image.createImage("/me.png");
            npcImage = Image.createImage("/npc1.png");
            peterImage = Image.createImage("/peter.png");
            // The map tables are read after the images, and an exception from any image load skips
            // this call.
            loadMapData("/map/tcg.info");
            System.gc();
            try
            {
                Thread.sleep(50L);
            }
            catch(InterruptedException interruptedexception) { }
        }
        catch(Exception e)
        {
            System.out.println("load image wrong");
            e.printStackTrace();
        }
    }

    private void loadMapData(String path)
    {
        InputStream is = getClass().getResourceAsStream(path);
        // The whole file must fit in 700 bytes, because bytes past that point are never read.
        byte mapBytes[] = new byte[700];
        try
        {
            // read may return fewer bytes than requested, so the loop keeps going until the buffer
            // is full or the stream ends.
            int off = 0, n;
            while(off < mapBytes.length && (n = is.read(mapBytes, off, mapBytes.length - off)) > 0) off += n;
            int tag = 0;
            byte rows = mapBytes[tag++];
            byte columns = mapBytes[tag++];
            // Grid G receives a copy of each grid A value, and H of each B value, so each pair
            // starts equal but they are separate arrays. For example, a header of 6 and 48 makes
            // grid A take the 288 bytes after it.
            GameData.zoneGridA = new byte[rows][columns];
            GameData.zoneGridG = new byte[rows][columns];
            byte rows1 = 0;
            byte columns1 = 0;
            for(int i = 0; i < rows; i++)
            {
                for(int j = 0; j < columns; j++)
                {
                    GameData.zoneGridA[i][j] = mapBytes[tag++];
                    GameData.zoneGridG[i][j] = GameData.zoneGridA[i][j];
                }

            }

            rows1 = mapBytes[tag++];
            columns1 = mapBytes[tag++];
            GameData.zoneGridB = new byte[rows1][columns1];
            GameData.zoneGridH = new byte[rows1][columns1];
            for(int i = 0; i < rows1; i++)
            {
                for(int j = 0; j < columns1; j++)
                {
                    GameData.zoneGridB[i][j] = mapBytes[tag++];
                    GameData.zoneGridH[i][j] = GameData.zoneGridB[i][j];
                }

            }

            byte rows2 = 0;
            byte columns2 = 0;
            // This block stores its column count first; the next three grids share it
            columns2 = mapBytes[tag++];
            rows2 = mapBytes[tag++];
            GameData.zoneGridE = new byte[rows2][columns2];
            for(int i = 0; i < rows2; i++)
            {
                for(int j = 0; j < columns2; j++)
                    GameData.zoneGridE[i][j] = mapBytes[tag++];

            }

            byte rows3 = 0;
            rows3 = mapBytes[tag++];
            GameData.zoneGridC = new byte[rows3][columns2];
            for(int i = 0; i < rows3; i++)
            {
                for(int j = 0; j < columns2; j++)
                    GameData.zoneGridC[i][j] = mapBytes[tag++];

            }

            byte rows4 = 0;
            rows4 = mapBytes[tag++];
            GameData.zoneGridD = new byte[rows4][columns2];
            for(int i = 0; i < rows4; i++)
            {
                for(int j = 0; j < columns2; j++)
                    GameData.zoneGridD[i][j] = mapBytes[tag++];

            }

            byte rows5 = 0;
            rows5 = mapBytes[tag++];
            GameData.zoneGridF = new byte[rows5][columns2];
            for(int i = 0; i < rows5; i++)
            {
                for(int j = 0; j < columns2; j++)
                    GameData.zoneGridF[i][j] = mapBytes[tag++];

            }

            byte rows6 = 0;
            byte columns6 = 0;
            rows6 = mapBytes[tag++];
            columns6 = mapBytes[tag++];
            GameData.zoneGridI = new byte[rows6][columns6];
            for(int i = 0; i < rows6; i++)
            {
                for(int j = 0; j < columns6; j++)
                    GameData.zoneGridI[i][j] = mapBytes[tag++];

            }

            byte rows7 = 0;
            byte columns7 = 0;
            rows7 = mapBytes[tag++];
            columns7 = mapBytes[tag++];
            GameData.zoneGridJ = new byte[rows7][columns7];
            for(int i = 0; i < rows7; i++)
            {
                for(int j = 0; j < columns7; j++)
                    GameData.zoneGridJ[i][j] = mapBytes[tag++];

            }

        }
        catch(IOException e)
        {
            System.out.println("read to data wrong");
            e.printStackTrace();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            try
            {
                // The stream is closed and the buffer dropped whether or not parsing succeeded.
                is.close();
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
            is = null;
            mapBytes = null;
            System.gc();
            Thread.yield();
        }
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
    }

    public void update()
    {
    }

    /**
     * destroyApp is called by hand here because MIDP does not call it after notifyDestroyed.
     */
    public void quit()
    {
        destroyApp(true);
        notifyDestroyed();
    }
}
