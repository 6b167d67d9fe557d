package com.brabetix.billing.midp;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 *
 * An example MIDlet that runs as a trial limited by its number of launches
 *
 */
public class ExampleMidlet extends MIDlet 
{
    protected void startApp() {
        // The form is shown only while launches remain; when the trial is over,
        // expirationOnLaunches has already put up its own screen.
        if (!TrialOnLaunches.expirationOnLaunches(this)) {
            Form screen = new Form("Example");
            screen.append("The trial is running.");
            TrialOnLaunches.setCurrent(Display.getDisplay(this), screen);
            // Releases any screen that setCurrent held back while the launch check was still open.
            TrialOnLaunches.setIsCheckedExpiration();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
