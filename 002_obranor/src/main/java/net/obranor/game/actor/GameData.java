/*
 * Static tables of scenes, characters, images, trigger overrides and the map. Each load method
 * reads one binary stream in a fixed field order, then closes it. Scenes and characters are built
 * with nested Action and Part records and stored by type id. Whenever getSequence or getMotion
 * fetches one, triggers overwrite its size fields. loadMap resets loadedImageCount and feeds its
 * ints to the shared MapArray, and loadImages skips the first loadedImageCount image entries, so
 * the order of these calls changes which images get created.
 */
package net.obranor.game.actor;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Process-wide registries filled from data streams. Sequences and motions are keyed by the loaded
 * object's getTypeId(), and triggers by their right value.
 */
public class GameData {
    private static Hashtable sequences = new Hashtable();
    private static Hashtable motions = new Hashtable();
    private static Hashtable triggers = new Hashtable();
    private static int[] imageIds;
    private static Image[] images;
    /**
     * Number of leading entries loadImages skips. loadImages adds one for each image it creates,
     * and loadMap sets it to the number of map ints it reads.
     */
    public static int loadedImageCount = 0;
    public static int imageCount = 1;
    private static MapArray mapArray = new MapArray();

    public GameData() {
    }

    public static void clearSequences() {
        sequences.clear();
    }

    public static void clearMotions() {
        motions.clear();
    }

    public static void clearTriggers() {
        triggers.clear();
    }

    /**
     * Returns the stored scene itself, after writing the top and left of the trigger keyed by id
     * into its cell size and width tiles. Triggers are keyed by their right value, so at most one
     * matches. An unknown id gives null, and a matching trigger then throws NullPointerException.
     */
    public static Scene getSequence(int id) {
        Scene scene = (Scene) sequences.get(new Integer(id));
        Enumeration enumeration = triggers.elements();
        while (enumeration.hasMoreElements()) {

            Margins margins = (Margins) enumeration.nextElement();
            if (margins.getRight() == id) {

                scene.setCellSize(margins.getTop());
                scene.setWidthTiles(margins.getLeft());
            }
        }
        return scene;
    }

    /**
     * Follows the scene's own name to its sprite and returns the id of that sprite's item with
     * index 1. A missing scene, sprite or item throws.
     */
    public static int getSequenceFrame(int scene) {
        Scene scene_ = (Scene) sequences.get(new Integer(scene));
        return scene_.findSprite(scene_.getName()).getItem(1).getId();
    }

    /**
     * Same overlay as getSequence, writing trigger top into height and left into width of the
     * shared character object.
     */
    public static Human getMotion(int id) {
        Human unit = (Human) motions.get(new Integer(id));

        Enumeration enumeration = triggers.elements();
        while (enumeration.hasMoreElements()) {

            Margins margins = (Margins) enumeration.nextElement();
            if (margins.getRight() == id) {
                unit.setHeight(margins.getTop());
                unit.setWidth(margins.getLeft());
            }
        }
        return unit;
    }

    /**
     * Takes the skill at the character's kind, then the action in it named by the character's
     * name, and returns the id of its item 1.
     */
    public static int getMotionFrame(int anmo) {
        Human human = (Human) motions.get(new Integer(anmo));
        return human.getSkill(human.getKind()).getAction(human.getName()).getItem(1).getId();
    }

    /**
     * Linear search over loaded ids. It throws NullPointerException before the first loadImages
     * call.
     */
    public static Image getImage(int id) {
        for (int i = 0; i < imageIds.length; i++) {
            if (imageIds[i] == id) {
                return images[i];
            }
        }
        return null;
    }

    public static Margins getTrigger(int id) {
        return (Margins) triggers.get(new Integer(id));
    }

    public static MapArray getMapArray() {
        return mapArray;
    }

    /**
     * Layout: a scene count, then per scene a label, an action code, a name and a sprite count.
     * Each sprite has text, enabled, start index, duration, state and selected, then priority,
     * rank and flags only when selected. Then comes kind, a label only for MODE_TEXT, and an item
     * count followed by items (index, id, type, two attributes, a long value). If a read throws,
     * scenes already stored stay and the stream is not closed.
     */
    public static void loadSequences(DataInputStream in) throws IOException {
        int sequencesSize = in.readInt();
        for (int i = 0; i < sequencesSize; i++) {
            Scene scene = new Scene();
            scene.setLabel(in.readUTF());
            scene.setActionCode(in.readInt());
            scene.setName(in.readUTF());
            int spritsSize = in.readInt();
            for (int j = 0; j < spritsSize; j++) {
                Action sprite = new Action();
                sprite.setText(in.readUTF());
                sprite.setEnabled(in.readBoolean());
                sprite.setStartIndex(in.readInt());
                sprite.setDuration(in.readInt());
                sprite.setState(in.readInt());
                sprite.setSelected(in.readBoolean());
                if(sprite.isSelected()) {
                    sprite.setPriority(in.readInt());
                    sprite.setRank(in.readInt());
                    sprite.setFlags(in.readInt());
                }
                sprite.setKind(in.readInt());
                if (sprite.getKind() == Action.MODE_TEXT) {
                    sprite.setLabel(in.readUTF());
                }
                int itemsSize = in.readInt();
                sprite.setItemCount(itemsSize);
                for (int k = 0; k < itemsSize; k++) {
                    Part item = new Part();
                    int index = in.readInt();
                    item.setIndex(index);
                    item.setId(in.readInt());
                    item.setType(in.readInt());
                    item.setAttrA(in.readInt());
                    item.setAttrB(in.readInt());
                    item.setValue(in.readLong());
                    sprite.putItem(item);
                }
                scene.addSprite(sprite);
            }
            // A later scene with the same getTypeId() key replaces the earlier one.
            sequences.put(new Integer(scene.getTypeId()), scene);
        }
        in.close();
        in = null;
    }

    /**
     * Same sprite layout as loadSequences, except that a level int follows the optional label.
     */
    public static void loadMotions(DataInputStream in) throws IOException {
        int motionsSize = in.readInt();
        for (int i = 0; i < motionsSize; i++) {
            Human human = new Human();
            human.setTitle(in.readUTF());
            human.setTypeId(in.readInt());
            // The int is cut to its low byte, so a stored 300 becomes 44.
            human.setKind((byte) in.readInt());
            human.setName(in.readUTF());
            human.setPlayer(in.readBoolean());
            human.setCooldownMs(in.readInt());
            human.setMaxHealth(in.readInt());
            human.setMaxMana(in.readInt());
            human.setSpeed(in.readInt());
            human.setShowLabel(in.readBoolean());
            human.setLabel(in.readUTF());
            human.setAttackRange(in.readInt());
            int skillsSize = in.readInt();
            human.allocateSkills(skillsSize);
            // Sized for the case where every skill is deferred; activeCount tells how many entries
            // are filled.
            int[] activeIndices = new int[skillsSize];
            int[] activeSkills = new int[skillsSize];
            int activeCount = 0;
            for (int j = 0; j < skillsSize; j++) {
                ActionGroup sequence = new ActionGroup();
                sequence.setCount(in.readInt());
                // A negative value means the skill's sprites follow inline. Any other value means
                // none follow; instead the pair of count and value is kept and passed to
                // swapSkills after all skills are read, so every inline skill is already added.
                // Example: skills (0, -1, sprites) and (2, 0) lead to swapSkills(2, 0).
                int skillActive = in.readInt();
                if (skillActive < 0) {
                    int spritsSize = in.readInt();
                    for (int s = 0; s < spritsSize; s++) {
                        Action sprite = new Action();
                        sprite.setText(in.readUTF());
                        sprite.setEnabled(in.readBoolean());
                        sprite.setStartIndex(in.readInt());
                        sprite.setDuration(in.readInt());
                        sprite.setState(in.readInt());
                        sprite.setSelected(in.readBoolean());
                        if(sprite.isSelected()) {
                            sprite.setPriority(in.readInt());
                            sprite.setRank(in.readInt());
                            sprite.setFlags(in.readInt());
                        }
                        sprite.setKind(in.readInt());
                        if (sprite.getKind() == Action.MODE_TEXT) {
                            sprite.setLabel(in.readUTF());
                        }
                        sprite.setLevel(in.readInt());
                        int itemsSize = in.readInt();
                        sprite.setItemCount(itemsSize);
                        for (int k = 0; k < itemsSize; k++) {
                            Part item = new Part();
                            int index = in.readInt();
                            item.setIndex(index);
                            item.setId(in.readInt());
                            item.setType(in.readInt());
                            item.setAttrA(in.readInt());
                            item.setAttrB(in.readInt());
                            item.setValue(in.readLong());
                            sprite.putItem(item);
                        }
                        sequence.add(sprite);
                    }
                    human.addSkill(sequence);
                } else {
                    activeIndices[activeCount] = sequence.getCount();
                    activeSkills[activeCount++] = skillActive;
                }
            }
            for (int a = 0; a < activeCount; a++) {
                human.swapSkills(activeIndices[a], activeSkills[a]);
            }
            motions.put(new Integer(human.getTypeId()), human);
        }
        in.close();
        in = null;
    }

    /**
     * The arrays are allocated only on the first call, so a later stream must not list more images
     * than that first one. Image.createImage loads the named resource and throws IOException if it
     * cannot.
     */
    public static void loadImages(DataInputStream in) throws IOException {
        int imCount = in.readInt();
        imageCount = imCount;
        if(images == null) {
            images = new Image[imCount];
        }
        if(imageIds == null) {
            imageIds = new int[imCount];
        }
        for (int i = 0; i < imCount; i++) {
            if(i < loadedImageCount) {
                // already loaded: skip id and name
                in.readInt();
                in.readUTF();
            } else {
                int id = in.readInt();
                String imageName = in.readUTF();
                Image image = Image.createImage(imageName);
                images[i] = image;
                imageIds[i] = id;
                // Counts this slot as loaded so that a later call skips it.
                loadedImageCount++;
            }
        }
        in.close();
        in = null;
    }

    /**
     * Each record is right, top, left. Right is both the key and the id that getSequence and
     * getMotion match, and a repeated key replaces the earlier record.
     */
    public static void loadTriggers(DataInputStream in) throws IOException {
        int triggerCount = in.readInt();
        for (int i = 0; i < triggerCount; i++) {
            Margins margins = new Margins();
            margins.setRight(in.readInt());
            margins.setTop(in.readInt());
            margins.setLeft(in.readInt());
            triggers.put(new Integer(margins.getRight()), margins);

        }
        in.close();
        in = null;
    }

    /**
     * Reads a count and that many ints and passes them to MapArray.load. It returns false only on
     * IOException, leaves the stream open, and lets runtime exceptions from load pass through.
     */
    public static boolean loadMap(DataInputStream in) {
        try {
            int tw = in.readInt();
            int[] twList = new int[tw];
            // imageCount becomes one more than the number of map ints, and loadedImageCount ends
            // equal to that number.
            imageCount = tw + 1;
            loadedImageCount = 0;
            for (int i = 0; i < tw; i++) {
                twList[i] = in.readInt();
                loadedImageCount++;
            }
            mapArray.load(twList);
            return true;
        } catch (IOException ex) {
            ex.printStackTrace();
            return false;
        }
    }

}
