/*
 * Runs a MIDlet inside MicroEmulator for JUnit tests and drives it from the test thread. The
 * emulator context hands back this object's headless screen, and `getResourceAsStream` reads
 * resources through the current MIDlet's class. Key presses go straight to the current display
 * access. `waitUntil` checks its condition every 50 ms and fails the test through JUnit once the
 * timeout has passed. `field` and `setField` read or write a field by name, searching the target's
 * class and then each superclass. When the target is a `Class`, they read or write that class's
 * static field.
 */
package stubs.emulator;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.junit.Assert;
import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts a module's MIDlet on MicroEmulator's headless device, as its Headless launcher does
 * (memory record stores, the SMS stand-in registered with --impl), presses keys through the
 * display and hands the test what was drawn. One start per JVM: surefire forks one per test class.
 */
public final class Emulator {

    private final NoUiDisplayComponent screen = new NoUiDisplayComponent();

    private Emulator() {
    }

    /** @param device the module's device description on the classpath, e.g. "/device/001_obranor.xml" */
    public static Emulator start(String midletClass, String device) {
        final Emulator emu = new Emulator();
        EmulatorContext context = new EmulatorContext() {
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay display = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return emu.screen;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return display;
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        Common common = new Common(context);
        List<String> args = new ArrayList<String>(Arrays.asList("--rms", "memory", "--usesystemclassloader",
                "--device", device.startsWith("/") ? device.substring(1) : device,
                "--impl", "stubs.sms.SmsGateway", midletClass));
        common.initParams(args, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        common.initMIDlet(true);
        emu.waitUntil("the MIDlet shows a screen", 20000, () -> emu.current() != null);
        return emu;
    }

    public MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    private DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public Displayable current() {
        return MIDletBridge.getMIDletAccess() == null || display() == null ? null : display().getCurrent();
    }

    /** Presses and releases a key as the device does, then gives the game 100 ms. */
    public Emulator press(int keyCode) {
        return hold(keyCode, 50).sleep(100);
    }

    public Emulator hold(int keyCode, long ms) {
        display().keyPressed(keyCode);
        sleep(ms);
        display().keyReleased(keyCode);
        return this;
    }

    public Emulator sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return this;
    }

    public Emulator waitUntil(String what, long timeoutMs, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                Assert.fail("timed out waiting until " + what);
            }
            sleep(50);
        }
        return this;
    }

    /** A copy of the last frame the device painted. */
    public BufferedImage screen() {
        J2SEMutableImage frame = (J2SEMutableImage) screen.getDisplayImage();
        BufferedImage copy = new BufferedImage(frame.getWidth(), frame.getHeight(), BufferedImage.TYPE_INT_RGB);
        copy.getGraphics().drawImage(frame.getImage(), 0, 0, null);
        return copy;
    }

    public void saveScreen(String file) throws IOException {
        ImageIO.write(screen(), "png", new File(file));
    }

    public static Object field(Object target, String name) {
        try {
            return find(target, name).get(target instanceof Class ? null : target);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    public static void setField(Object target, String name, Object value) {
        try {
            find(target, name).set(target instanceof Class ? null : target, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static Field find(Object target, String name) {
        for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new AssertionError("no field " + name + " in " + target);
    }

    public void close() {
        try {
            MIDletBridge.getMIDletAccess().destroyApp(true);
        } catch (Exception e) {
            // the MIDlet refused or had gone already
        }
    }
}
