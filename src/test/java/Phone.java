/*
 * Runs one MIDlet at a time in MicroEmulator without a window. start builds an emulator context
 * whose platformRequest records each URL in requests, loads the MIDlet named with the given JAD
 * and keeps its class loader. Every other call reaches the game through that loader: cls loads a
 * class by name, and get, set and call use reflection on a class's statics or on an object,
 * opening private members. key and until poll with sleeps, so that tests read the game's fields
 * only after the game thread has moved on.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Display;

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

/**
 * Starts the MIDlet in MicroEmulator, headless, as org.microemu.app.Headless does, keeps the URLs
 * it asks the phone to open and reaches its classes through the MIDlet class loader.
 */
public final class Phone {
    /**
     * A synchronized Vector, since platformRequest adds to it from the MIDlet's side while the
     * test thread reads it.
     */
    public static final List<String> requests = new Vector<String>();
    /**
     * Set by each start; cls, running, and get or set on a class name all depend on it.
     */
    public static ClassLoader loader;

    public static void start(String jad) throws Exception {
        requests.clear();
        EmulatorContext context = new EmulatorContext() {
            // The no-UI display component keeps the run headless.
            DisplayComponent component = new NoUiDisplayComponent();
            InputMethod inputMethod = new J2SEInputMethod();
            DeviceDisplay display = new J2SEDeviceDisplay(this);
            FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return component; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fontManager; }
            // Resources come from the MIDlet's own class, so paths such as /2 resolve on the
            // game's classpath.
            public java.io.InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            public boolean platformRequest(String url) {
                requests.add(url);
                // Returning false tells the MIDlet it need not exit for the request to be served;
                // the URL is only recorded.
                return false;
            }
        };
        Common emulator = new Common(context);
        // Record stores are kept in memory, the given JAD supplies the MIDlet's properties, and
        // GloftDRVR is the class started.
        emulator.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--propertiesjad", jad, "GloftDRVR")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        emulator.initMIDlet(true);
        // Kept so that running() can compare against it and cls loads the classes the game itself
        // uses.
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }

    /** Starts the MIDlet and waits until its menu shows. */
    public static void menu(String jad) throws Exception {
        start(jad);
        until(() -> Integer.valueOf(1).equals(get("UrlMenuScreen", "state")));
    }

    public static boolean running() {
        // False once the current MIDlet is no longer one loaded by this run's loader, which is how
        // the tests tell that the game has ended.
        return MIDletBridge.getCurrentMIDlet().getClass().getClassLoader() == loader;
    }

    /** Presses a key and waits until the canvas has it, has taken it and has drawn a frame. */
    public static void key(int code) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        // Runs after the key event, which the same queue hands to the canvas first.
        CountDownLatch delivered = new CountDownLatch(1);
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(delivered::countDown);
        delivered.await();
        Object canvas = get("GloftDRVR", "canvas");
        // GameCanvas.run sets pressedKey back to 0 when it takes the key, so 0 means taken; an
        // ended MIDlet never takes it, hence the running() check.
        until(() -> !running() || Integer.valueOf(0).equals(get(canvas, "pressedKey")));
        // Gives the handleKey call and the repaint that follow the taking of the key time to
        // finish: longer than two of the loop's 50 ms sleeps.
        Thread.sleep(120);
    }

    public static void keys(int... codes) throws Exception {
        for (int code : codes) {
            key(code);
        }
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static void until(Condition condition) throws Exception {
        // Up to 200 polls 25 ms apart, about five seconds, then one last check, so a condition
        // that becomes true at the end still passes.
        for (int i = 0; i < 200 && !condition.holds(); i++) {
            Thread.sleep(25);
        }
        if (!condition.holds()) {
            throw new AssertionError("timed out");
        }
    }

    public static Class<?> cls(String name) throws Exception {
        // Initialises the class in the MIDlet's loader, so the statics read are those the running
        // game uses, not a copy from the test classpath.
        return Class.forName(name, true, loader);
    }

    /** A target is a class's name (its static members) or an object of the MIDlet's classes. */
    static Class<?> classOf(Object target) throws Exception {
        return target instanceof String ? cls((String) target) : target.getClass();
    }

    static Object instance(Object target) {
        // A null instance makes Field and Method reach the static member.
        return target instanceof String ? null : target;
    }

    static Field field(Object target, String name) throws Exception {
        // getDeclaredField finds only fields declared on that class itself, not inherited ones.
        Field f = classOf(target).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    public static Object get(Object target, String name) throws Exception {
        return field(target, name).get(instance(target));
    }

    public static void set(Object target, String name, Object value) throws Exception {
        field(target, name).set(instance(target), value);
    }

    public static Object call(Object target, String name, Object... args) throws Exception {
        for (Method m : classOf(target).getDeclaredMethods()) {
            // Matched by name and argument count alone, and the first match wins; invoke unboxes
            // Integer arguments for int parameters.
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(instance(target), args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
