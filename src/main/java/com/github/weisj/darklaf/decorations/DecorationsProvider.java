/*
 * Declares what a window-decoration backend supplies: a support check, a title pane for each root
 * pane and window, popup hooks, property loading and initialization.
 */
package com.github.weisj.darklaf.decorations;

import java.awt.Window;
import java.util.Properties;

import javax.swing.JRootPane;
import javax.swing.UIDefaults;

public interface DecorationsProvider {
    boolean isCustomDecorationSupported();

    CustomTitlePane createTitlePane(JRootPane root, int style, Window window);

    default void installPopupMenu(Window window) {}

    default void uninstallPopupWindow(Window window) {}

    void loadDecorationProperties(Properties props, UIDefaults defaults);

    void initialize();
}
