package temp;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: reads the preferences, loads the texts of the chosen language, then shows the game
 * canvas and starts its frame loop.
 */
public class EXLSolitaire8x1 extends MIDlet {
    public static EXLSolitaire8x1 instance;

    public ImageFont font;
    public TemplatePrefClass pref;
    public Game canvas;

    public EXLSolitaire8x1() {
        // The frame loop reaches the MIDlet and its canvas through this static instance, as do
        // Card.draw and quitApp.
        instance = this;
    }

    protected void startApp() {
        // startApp runs again after a pause, but the canvas is built and its loop thread started
        // only the first time; a thread can be started only once.
        if (canvas == null) {
            pref = new TemplatePrefClass();
            font = new ImageFont();
            // The preferences must be loaded first, because language is filled in by their load.
            font.loadLanguage(TemplatePrefClass.language);
            canvas = new Game(this);
            Display.getDisplay(this).setCurrent(canvas);
            canvas.loopThread.start();
        } else {
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    protected void pauseApp() {
        pref.save();
    }

    protected void destroyApp(boolean unconditional) {
        pref.save();
        canvas.running = false;
    }

    /** Ends the game from its exit screen. */
    public static void quitApp() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }
}
