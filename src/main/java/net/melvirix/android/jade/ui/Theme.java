/*
 * Holds one shared instance of the app's colour values, reached through getInstance.
 */
package net.melvirix.android.jade.ui;

/** The app's colours. */
public class Theme {
    private static final Theme INSTANCE = new Theme();

    public int colorPrimary = 0xFF00695C;

    public static Theme getInstance() {
        return INSTANCE;
    }
}
