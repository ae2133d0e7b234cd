package com.github.weisj.darklaf.decorations;

import java.awt.Insets;

import javax.swing.JComponent;

public abstract class CustomTitlePane extends JComponent {

    /**
     * Removes any UI that was installed by this {@code CustomTitlePane}.
     * Must mirror {@code install}.
     */
    public abstract void uninstall();

    /**
     * Initialize and add any hierarchies etc.
     */
    protected abstract void install();

    /**
     * Get window insets that should be used to adjust the window size
     * @return Modifications to the window insets.
     */
    public abstract Insets getWindowSizeAdjustment();

    /**
     * Install runs every time the pane gets a native peer, and only after the superclass has
     * finished its own setup.
     */
    @Override
    public void addNotify() {
        super.addNotify();
        install();
    }

}
