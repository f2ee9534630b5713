/*
 * Runs the MIDlet in MicroEmulator's headless phone with a JAD written into a per-test temporary
 * folder, and checks which URLs it asks the device to open and what it shows. A single listener,
 * registered once for the class, copies each requested URL into a static queue. Before each test,
 * user.home is pointed at the fresh folder and the queue is emptied, so visit counts and URLs
 * never carry over between tests. Each test writes the JAD, starts the phone, then reads URLs from
 * the queue or presses commands on the current screen.
 */
package net.velvafen.j2me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;
import org.microemu.device.ui.CommandUI;

/**
 * Starts the MIDlet in MicroEmulator's Headless phone, as the JAD does, with the settings each test sets.
 */
public class ChangeRingtoneTest {

    /**
     * Requested URLs reach the listener as message text starting with this prefix, followed by the
     * URL.
     */
    private static final String REQUEST = "MIDlet requests that the device handle the following URL: ";
    /**
     * JAD attributes shared by the disclaimer tests: an X-Disclaimer text plus the store URL.
     */
    private static final String DISCLAIMED = "X-Disclaimer: Opens the store.\nX-URL: http://store.example/?visit=\n";
    private static final BlockingQueue<String> opened = new LinkedBlockingQueue<String>();

    @Rule
    public TemporaryFolder phone = new TemporaryFolder();

    @BeforeClass
    public static void listen() {
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                // Other messages are ignored, and only the URL after the prefix is queued.
                if (text.startsWith(REQUEST))
                    opened.add(text.substring(REQUEST.length()));
            }
        });
    }

    @Before
    public void newPhone() {
        // the file record store lives under user.home
        System.setProperty("user.home", phone.getRoot().getPath());
        // Without this, a URL queued late by a previous test would be read as this test's result.
        opened.clear();
    }

    private static void start(File jad) {
        // The JAD path is given so its attributes, not just the class name, configure the MIDlet,
        // and records go to files under user.home.
        Headless.main(new String[] { "--appclassloader", "system", "--rms", "file",
                "--propertiesjad", jad.getPath(), "com.melnolin.ChangeRingtone_upoc" });
    }

    private File jad(String settings) throws IOException {
        // Each test calls this once, since TemporaryFolder.newFile fails on a name that already
        // exists.
        File jad = phone.newFile("ChangeRingtone.jad");
        // Every setting passed in must end with a newline so each attribute stays on its own line.
        Files.write(jad.toPath(), ("MIDlet-Name: ChangeRingtone\n" + settings).getBytes());
        return jad;
    }

    private static String nextOpened() throws InterruptedException {
        // Returns null if no URL is requested within ten seconds, which fails the equality checks.
        return opened.poll(10, TimeUnit.SECONDS);
    }

    private static DisplayAccess shown() throws InterruptedException {
        // Polls every 100 ms for up to about ten seconds until the MIDlet has a current screen.
        for (int i = 0; i < 100; i++) {
            DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
            if (display != null && display.getCurrent() != null)
                return display;
            Thread.sleep(100);
        }
        throw new AssertionError("nothing shown");
    }

    private static void choose(String label) throws InterruptedException {
        DisplayAccess display = shown();
        for (Object command : display.getCurrentUI().getCommandsUI()) {
            Command chosen = ((CommandUI) command).getCommand();
            if (chosen.getLabel().equals(label)) {
                // Calls the screen's command handler directly, as if the user had pressed the soft
                // key.
                display.commandAction(chosen, display.getCurrent());
                return;
            }
        }
        throw new AssertionError("no " + label);
    }

    @Test
    public void opensWelcomeUrlOnFirstVisitThenUrlWithVisitNumber() throws Exception {
        File jad = jad("X-Welcome-URL: http://welcome.example/\nX-URL: http://store.example/?visit=\n");
        start(jad);
        assertEquals("http://welcome.example/", nextOpened());
        // The MIDlet is no longer the current one once the welcome URL has been requested.
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof ChangeRingtone);
        // The second start reuses the same folder, so the stored visit count makes this the second
        // visit.
        start(jad);
        assertEquals("http://store.example/?visit=2", nextOpened());
    }

    @Test
    public void opensBuiltInStoreUrlWithoutSuffixWhenNothingIsSet() throws Exception {
        String store = "http://mobile-store.example/?am_src_prv=store_icon&am_src_cmp=j2me&am_src_adv=app";
        File jad = jad("");
        start(jad);
        assertEquals(store, nextOpened());
        // Even on a later visit no visit number is appended when the JAD sets nothing.
        start(jad);
        assertEquals(store, nextOpened());
    }

    @Test
    public void showsDisclaimerUntilAcceptThenOpensStore() throws Exception {
        start(jad(DISCLAIMED));
        Alert alert = (Alert) shown().getCurrent();
        assertEquals("Disclaimer", alert.getTitle());
        assertEquals("Opens the store.", alert.getString());
        assertNotNull(alert.getImage());
        assertEquals(Alert.FOREVER, alert.getTimeout());
        // Nothing may be opened while the disclaimer is still waiting for an answer.
        assertNull(opened.poll(1, TimeUnit.SECONDS));
        choose("Accept");
        assertEquals("http://store.example/?visit=", nextOpened());
        // exited once: the phone is back at its launcher
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
    }

    @Test
    public void declineExitsAndOpensNothing() throws Exception {
        start(jad(DISCLAIMED));
        // Declining must end the MIDlet without requesting any URL.
        choose("Decline");
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
        assertNull(opened.poll(1, TimeUnit.SECONDS));
    }
}
