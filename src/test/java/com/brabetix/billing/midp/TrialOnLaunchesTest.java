/*
 * Tests the launch-limited trial by running ExampleMidlet headless in MicroEmulator and watching
 * what it puts on the display. Each test begins with a fresh launch, which clears the checked flag
 * and lowers the launch limit to 2 before startup. The tests then drive TrialOnLaunches directly
 * and poll the display for the screen it switches to. The limit lives in a static field shared by
 * all tests, so every test resets it afterwards.
 */
package com.brabetix.billing.midp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Runs the example MIDlet on a new MicroEmulator device for each test
 */
public class TrialOnLaunchesTest
{
    private static final String TRIAL_OVER =
        "本应用目前仍是试用版，已经超出了允许使用的次数，请您登录百宝箱平台重新下载，谢谢！";

    private MIDlet midlet;

    @Before
    public void launch() {
        TrialOnLaunches.clearIsCheckedExpiration();
        // Set before Headless starts the MIDlet, so the startApp check of this launch already
        // counts against a limit of 2.
        MasUrl.MAS_EXPIRATION_LAUNCHES = 2;
        Headless.main(new String[] {"--appclassloader", "system", ExampleMidlet.class.getName()});
        midlet = MIDletBridge.getCurrentMIDlet();
    }

    @After
    public void restore() {
        // Puts the shared static limit back to 1, so no later test inherits the value of 2.
        MasUrl.MAS_EXPIRATION_LAUNCHES = 1;
    }

    /** Waits up to two seconds for the screen to leave the given one */
    private Displayable shownAfter(Displayable previous) throws InterruptedException {
        Displayable current = Display.getDisplay(midlet).getCurrent();
        // Polls 40 times at 50 ms each, which gives the two seconds. If the screen never changes
        // it returns the unchanged one, so callers can assert that nothing moved.
        for (int i = 0; i < 40 && current == previous; i++) {
            Thread.sleep(50);
            current = Display.getDisplay(midlet).getCurrent();
        }
        return current;
    }

    private static String text(Displayable form) {
        // Only works on a Form whose first item is a StringItem. Any other screen throws
        // ClassCastException.
        return ((StringItem) ((Form) form).get(0)).getText();
    }

    private DisplayAccess displayAccess() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    private Command onlyCommand() {
        assertEquals(1, displayAccess().getCurrentUI().getCommandsUI().size());
        return ((CommandUI) displayAccess().getCurrentUI().getCommandsUI().elementAt(0)).getCommand();
    }

    @Test
    public void trialEndsAfterTheAllowedLaunches() throws Exception {
        Displayable screen = shownAfter(null);
        assertEquals("Example", screen.getTitle());

        // The startup launch counted once, so one more check stays within the limit of 2. The
        // check after it is over the limit, and every check from then on reports expired.
        assertFalse(TrialOnLaunches.expirationOnLaunches(midlet));
        assertTrue(TrialOnLaunches.expirationOnLaunches(midlet));
        Displayable expired = shownAfter(screen);
        assertEquals(TRIAL_OVER, text(expired));
        assertEquals("好的", onlyCommand().getLabel());
        assertTrue(TrialOnLaunches.expirationOnLaunches(midlet));
    }

    @Test
    public void unreadableCounterShowsTheErrorAndEnds() throws Exception {
        Displayable screen = shownAfter(null);
        RecordStore store = RecordStore.openRecordStore("MASAPPEXP", false);
        // Overwrites the newest record, taken to be the counter, with just two bytes. Reading the
        // count then runs past the end of the data.
        store.setRecord(store.getNextRecordID() - 1, new byte[2], 0, 2);
        store.closeRecordStore();

        assertTrue(TrialOnLaunches.expirationOnLaunches(midlet));
        // The error screen shows the exception's text in place of the trial message.
        assertEquals("java.io.EOFException", text(shownAfter(screen)));
    }

    @Test
    public void firstScreenIsHeldUntilTheCheckIsOver() throws Exception {
        Displayable screen = shownAfter(null);
        Display display = Display.getDisplay(midlet);
        Form held = new Form("held");
        Alert alert = new Alert("alert");
        alert.setTimeout(200);

        TrialOnLaunches.clearIsCheckedExpiration();
        TrialOnLaunches.setCurrent(display, alert, held);
        // The flag was cleared, so this call only holds the alert and the next screen. The display
        // stays on the current screen for the whole wait.
        assertSame(screen, shownAfter(screen));
        TrialOnLaunches.setIsCheckedExpiration();
        // Setting the flag shows the held alert at once, with no wait. The 200 ms alert timeout
        // then moves on to the held form.
        assertSame(alert, display.getCurrent());
        assertSame(held, shownAfter(alert));

        Form direct = new Form("direct");
        TrialOnLaunches.setCurrent(display, direct);
        assertSame(direct, shownAfter(held));
    }

    @Test
    public void okOnAMessageClosesTheMidlet() throws Exception {
        Displayable screen = shownAfter(null);
        TrialOnLaunches.displayMessage("text");
        Displayable message = shownAfter(screen);
        assertEquals("text", text(message));

        TrialOnLaunches.displayExpiredMessage();
        Displayable expired = shownAfter(message);
        assertEquals(MasUrl.DISPLAY_MESSAGE, text(expired));
        displayAccess().commandAction(onlyCommand(), expired);
        // The only command on the expired message destroys the MIDlet, so the emulator no longer
        // has a context for it.
        assertNull(MIDletBridge.getMIDletContext(midlet));
    }
}
