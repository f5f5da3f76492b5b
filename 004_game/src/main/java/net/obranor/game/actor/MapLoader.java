/*
 * Reads a map's actors, humans, triggers, image index and map array from DataInputStreams into
 * static tables shared by every caller, then hands out the stored objects by id. Triggers are
 * Margins keyed by their right value; buildLayer and buildHuman copy the left and top values of
 * the trigger whose right value equals the id onto the object. Triggers must therefore be loaded
 * before those build calls. loadImages reads an index of resource files and offsets, then decodes
 * each image into the parallel images and imageIds arrays. loadMapArray reads a flat int array
 * into the single shared MapArray.
 */
package net.obranor.game.actor;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * MapLoader
 * loads Actors, Humans, Triggers, images and the map array from data streams
 */
public class MapLoader {

    /*
     * layers include all the Actor
     * key is Integer id value is Actor
     */
    private static Hashtable layers = new Hashtable();

    /*
     * humans include all the Human in map
     * key is Integer id value is Human
     */
    private static Hashtable humans = new Hashtable();

    /*
     * triggers include all the Margins in map
     * key is Integer id value is Margins
     */
    private static Hashtable triggers = new Hashtable();

    /**
     * Parallel to images: imageIds[i] is the id of images[i]; getImage dereferences it, so
     * loadImages must run first.
     */
    private static int[] imageIds;

    /**
     * Filled in the order loadImageFiles visits files and entries, not in stream order.
     */
    private static Image[] images;

    /**
     * Reset to 0 by loadMapArray, then raised once per int read there and once per image decoded
     * in loadImageFiles.
     */
    public static int loadedImages = 0;

    /**
     * Set to the image count by loadImages and to the int count plus one by loadMapArray;
     * whichever runs last decides the value.
     */
    public static int imageCount = 1;

    /**
     * One instance for the whole program; each loadMapArray call reloads it in place.
     */
    private static MapArray mapArray = new MapArray();

    /**
     * get a Image from datas beginning with offset
     * 
     * @param datas
     *            byte[]
     * @param offset
     *            int
     * @return Image
     */
    private static Image readImage(byte[] datas, int offset) {
        Image image = null;
        long n4 = -1L;
        // Big-endian 4-byte length prefix: bytes 0,0,1,0 give 256, so the image data is the 256
        // bytes starting at offset + 4.
        long n5 = (datas[offset] & 0xFF) << 24 | (datas[offset + 1] & 0xFF) << 16 | (datas[offset + 2] & 0xFF) << 8
                | (datas[offset + 3] & 0xFF) << 0;
        byte[] arrayImage = new byte[(int) n5];
        // A length running past the end of datas throws here; loadImageFiles catches it.
        for (int i = 0; i < n5; ++i) {
            arrayImage[i] = datas[offset + i + 4];
        }
        // Decodes the copied bytes with the MIDP Image factory.
        image = Image.createImage(arrayImage, 0, arrayImage.length);
        return image;
    }

    /**
     * build a Actor in layers by Id
     * 
     * @param id
     *            int
     * @return Actor
     */
    public static Actor buildLayer(int id) {
        // Returns the stored Actor itself, so the size changes below persist for later lookups of
        // the same id.
        Actor html = ((Actor) layers.get(new Integer(id)));
        // Triggers are keyed by their right value, so at most one trigger can match the id.
        Enumeration enu = triggers.elements();
        while (enu.hasMoreElements()) {
            Margins trigger = (Margins) enu.nextElement();
            if (trigger.getRight() == id) {
                // The trigger's top becomes the height and its left becomes the width.
                html.setHeight(trigger.getTop());
                html.setWidth(trigger.getLeft());
            }
        }
        return html;
    }

    /**
     * get value from a Actor
     * 
     * @param id
     *            int
     * @return int value
     */
    public static int getLayerValue(int id) {
        Actor actor = ((Actor) layers.get(new Integer(id)));
        // Reads the offset of frame 1 in the animation whose label matches the actor's own name.
        return actor.findAnimation(actor.getName()).getFrame(1).getOffset();
    }

    /**
     * build a Human in humans by id
     * 
     * @param id
     *            int
     * @return Human
     */
    public static Human buildHuman(int id) {
        Human human = ((Human) humans.get(new Integer(id)));
        Enumeration enu = triggers.elements();
        while (enu.hasMoreElements()) {
            Margins trigger = (Margins) enu.nextElement();
            // Same match as buildLayer, but the sizes are set in tiles on the Human.
            if (trigger.getRight() == id) {
                human.setHeightTiles(trigger.getTop());
                human.setWidthTiles(trigger.getLeft());
            }
        }
        return human;
    }

    /**
     * get value from a Human
     * 
     * @param id
     *            int
     * @return int value
     */
    public static int getHumanValue(int id) {
        Human human = ((Human) humans.get(new Integer(id)));
        // Looks up the animation named after the human within the layer selected by its current
        // level.
        return human.getLayer(human.getLevel()).findAnimation(human.getName()).getFrame(1).getOffset();
    }

    /**
     * get a image from images
     * 
     * @param id
     *            int
     * @return Image
     */
    public static Image getImage(int id) {
        // Linear search in which the first matching id wins; returns null when no image has the
        // id.
        for (int i = 0; i < imageIds.length; i++) {
            if (imageIds[i] == id)
                return images[i];
        }
        return null;
    }

    public static Margins getTrigger(int id) {
        // The key is the trigger's right value, the same value buildLayer and buildHuman compare
        // with.
        return (Margins) triggers.get(new Integer(id));
    }

    public static MapArray getMapArray() {
        return mapArray;
    }

    /**
     * Method loadLayers
     * 
     * @param str
     *            DataInputStream
     */
    public static void loadLayers(DataInputStream str) throws IOException {
        // Stream order: actor count, then for each actor a label, unit type, name and animation
        // count. Reads must match the writer exactly, because a single skipped field shifts every
        // later value.
        int num = str.readInt();

        for (int i = 0; i < num; i++) {
            Actor actor = new Actor();
            actor.setLabel(str.readUTF());
            actor.setUnitType(str.readInt());
            actor.setName(str.readUTF());
            int animcount = str.readInt();

            for (int j = 0; j < animcount; j++) {
                Animation animation = new Animation();
                animation.setLabelText(str.readUTF());
                animation.setLooping(str.readBoolean());
                animation.setEndFrame(str.readInt());
                animation.setStartX(str.readInt());
                animation.setStartFrame(str.readInt());
                animation.setReversed(str.readBoolean());
                // Speed, delay and repeat are present in the stream only when the reversed flag is
                // true.
                if (animation.isReversed()) {
                    animation.setSpeed(str.readInt());
                    animation.setDelay(str.readInt());
                    animation.setRepeat(str.readInt());
                }
                animation.setMode(str.readInt());
                // A tag string follows only for mode 3.
                if (animation.getMode() == 3) {
                    animation.setTag(str.readUTF());
                }

                // read in all frames
                int numframes = str.readInt();
                // The frame count is set before the frames are added one by one through setFrame.
                animation.setFrameCount(numframes);
                for (int k = 0; k < numframes; k++) {
                    Frame frame = new Frame();
                    frame.setIndex(str.readInt());
                    frame.setX(str.readInt());
                    frame.setY(str.readInt());
                    frame.setWidth(str.readInt());
                    frame.setHeight(str.readInt());
                    // The timestamp is a long and takes 8 bytes, unlike the int fields around it.
                    frame.setTimestamp(str.readLong());
                    animation.setFrame(frame);
                }
                actor.addAnimation(animation);// add loaded animation to object
            }
            // An actor whose id is already present replaces the earlier one.
            layers.put(new Integer(actor.getId()), actor);
        }
    }

    /**
     * Method loadHumans
     * 
     * @param str
     *            DataInputStream
     */
    public static void loadHumans(DataInputStream str) throws IOException {
        int num = str.readInt();
        for (int i = 0; i < num; i++) {
            Human actor = new Human();
            actor.setText(str.readUTF());
            actor.setKind(str.readInt());
            actor.setLevel(str.readInt());
            actor.setName(str.readUTF());
            actor.setControlled(str.readBoolean());
            actor.setLingerTime(str.readInt());
            actor.setMaxHp(str.readInt());
            actor.setMaxMana(str.readInt());
            actor.setMoveSpeed(str.readInt());
            actor.setShowName(str.readBoolean());
            actor.setDisplayName(str.readUTF());
            actor.setSightRange(str.readInt());
            // This local int shadows the static layers Hashtable for the rest of the method.
            int layers = str.readInt();
            actor.initLayers(layers);
            int[] layerids = new int[layers]; // layerids
            int[] laydata = new int[layers]; // layer data
            int setlayers = 0;
            for (int j = 0; j < layers; j++) {

                Layer layer = new Layer();
                layer.setId(str.readInt());

                // A negative value means the layer's animations follow inline. A non-negative
                // value means the layer is shared by id and handled after the loop.
                int layerdata = str.readInt();
                if (layerdata < 0) {

                    // load the animation for the layer
                    int animcount = str.readInt();
                    for (int k = 0; k < animcount; k++) {
                        // read in 1 animation
                        Animation animation = new Animation();
                        animation.setLabelText(str.readUTF());
                        boolean loop = str.readBoolean();
                        animation.setLooping(loop);
                        animation.setEndFrame(str.readInt());
                        animation.setStartX(str.readInt());
                        animation.setStartFrame(str.readInt());
                        animation.setReversed(str.readBoolean());
                        if (animation.isReversed()) {
                            animation.setSpeed(str.readInt());
                            animation.setDelay(str.readInt());
                            animation.setRepeat(str.readInt());
                        }
                        animation.setMode(str.readInt());
                        if (animation.getMode() == 3) {
                            animation.setTag(str.readUTF());
                        }
                        // Human layer animations carry a priority field that the loadLayers format
                        // lacks.
                        animation.setPriority(str.readInt());
                        // read in all frames
                        int numframes = str.readInt();
                        animation.setFrameCount(numframes);
                        for (int f = 0; f < numframes; f++) {
                            Frame frame = new Frame();
                            frame.setIndex(str.readInt());
                            frame.setX(str.readInt());
                            frame.setY(str.readInt());
                            frame.setWidth(str.readInt());
                            frame.setHeight(str.readInt());
                            frame.setTimestamp(str.readLong());
                            animation.setFrame(frame);
                        }

                        layer.addAnimation(animation);// add loaded animation
                                                        // to object
                    }
                    actor.setLayer(layer);// add the finished layer

                } else {
                    // For shared layers, only the id and data value are kept; the Layer object
                    // built above is dropped.
                    layerids[setlayers] = layer.getId();
                    laydata[setlayers++] = layerdata;
                }
            }
            // Shared layers are applied only after every inline layer of this human has been set.
            for (int setter = 0; setter < setlayers; setter++) {
                actor.shareLayer(layerids[setter], laydata[setter]);
            }

            humans.put(new Integer(actor.getId()), actor);

        }
    }

    /**
     * Method loadImages
     * 
     * @param str
     *            DataInputStream
     * @param cls
     *            Class
     */
    public static void loadImages(DataInputStream str, Class cls) {
        // Maps each file name to a Vector of {id, offset} pairs, one pair per image in that file.
        Hashtable inputMap = new Hashtable();
        try {
            // The first int sizes the image arrays; the second is the number of files listed.
            int num = str.readInt();

            imageCount = num;
            images = new Image[num];
            imageIds = new int[num];
            int imgcount = str.readInt();
            for (int i = 0; i < imgcount; i++) {
                String file = str.readUTF();
                int imgnums = str.readInt();
                Vector imgvect = new Vector();
                for (int si = 0; si < imgnums; si++) {
                    int id = str.readInt();
                    int offset = str.readInt();
                    int[] id_offset = new int[2];
                    id_offset[0] = id;
                    id_offset[1] = offset;
                    imgvect.addElement(id_offset);
                }
                inputMap.put(file, imgvect);
            }
        } catch (IOException e) {

            // A read failure is printed, and the entries read so far are still loaded.
            e.printStackTrace();
        }
        loadImageFiles(inputMap, cls);
    }

    /**
     * load the triggers from the given DataInputStream
     * 
     * @param str
     *            DataInputStream
     */
    public static void loadTriggers(DataInputStream str) throws IOException {
        int num = str.readInt();
        for (int i = 0; i < num; i++) {
            Margins trigger = new Margins();
            // Each trigger is read as left, top, then right; a later trigger with the same right
            // value replaces an earlier one.
            trigger.setLeft(str.readInt());
            trigger.setTop(str.readInt());
            trigger.setRight(str.readInt());
            triggers.put(new Integer(trigger.getRight()), trigger);
        }
    }

    /**
     * load the map array from the given DataInputStream
     * 
     * @param str
     *            DataInputStream
     */
    public static boolean loadMapArray(DataInputStream str) {
        try {
            int num = str.readInt();
            int[] datas = new int[num];
            // loadedImages counts each int read, so the two counters show how far the map array
            // has been read.
            imageCount = num + 1;
            loadedImages = 0;
            for (int i = 0; i < num; i++) {

                datas[i] = str.readInt();
                loadedImages++;
            }
            // MapArray.load decodes the header and the cell and occupant entries from this flat
            // array.
            mapArray.load(datas);
            return true;
        } catch (IOException e) {

            e.printStackTrace();
            // On a read error the shared MapArray is left as it was.
            return false;
        }
    }

    /**
     * load the image files into the images array
     * 
     * @param inputMap
     *            Hashtable
     * @param cls
     *            Class
     */
    private static void loadImageFiles(Hashtable inputMap, Class cls) {
        // Runs across all files, so images from different files fill consecutive slots of the
        // arrays.
        int baseoff = 0;
        // Hashtable key order is unspecified, so the slot order does not follow the stream;
        // getImage searches by id, so it still finds each image.
        Enumeration emu = inputMap.keys();
        while (emu.hasMoreElements()) {
            String key = (String) emu.nextElement();
            InputStream inputStream = cls.getResourceAsStream(new StringBuffer().append("/img/map/").append(key)
                    .append(".clv").toString());
            byte[] bits = null;
            try {
                // Only the first 18485 bytes of a file are read; any unread part of the buffer
                // stays zero.
                bits = new byte[18485];
                int amt = 0;
                for (int i = 0; i < bits.length; i += amt) {
                    // Keeps reading until the buffer is full or the stream reports its end with
                    // -1.
                    if ((amt = inputStream.read(bits, i, bits.length - i)) < 0) {
                        break;
                    }
                }
                Vector v = (Vector) inputMap.get(key);
                for (int i = 0; i < v.size(); i++) {
                    int[] id_offset = (int[]) v.elementAt(i);
                    int id = id_offset[0];
                    int offset = id_offset[1];
                    // Each offset is a position in this file's buffer where a length-prefixed
                    // image starts.
                    images[baseoff] = readImage(bits, offset);

                    imageIds[baseoff++] = id;
                    loadedImages++;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The null check covers a missing resource, which has no stream to close.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

        }
    }

}
