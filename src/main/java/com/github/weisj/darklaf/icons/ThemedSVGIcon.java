/*
 * Repatches the SVG icon's colors just before painting, whenever IconLoader reports a different
 * theme status object than at the last patch.
 */
package com.github.weisj.darklaf.icons;

import java.awt.Component;
import java.awt.Graphics;
import java.net.URI;

public class ThemedSVGIcon extends DarkSVGIcon {

    /**
     * A fresh object that equals no theme status, so the first paint always patches.
     */
    private Object currentTheme = new Object();


    public ThemedSVGIcon( final URI svg, final int displayWidth, final int displayHeight) {
        super(svg, displayWidth, displayHeight);
    }

    @Override
    public void paintIcon(final Component c, final Graphics g, final int x, final int y) {
        ensureTheme();
        super.paintIcon(c, g, x, y);
    }

    private void ensureTheme() {
        Object theme = IconLoader.getThemeStatus();
        if(currentTheme != theme) {
            IconColorMapper.patchColors(getSVGIcon());
            currentTheme = theme;
        }
    }
}
