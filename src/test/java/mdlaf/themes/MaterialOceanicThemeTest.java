/*
 * Installs the material look and feel with the oceanic theme and checks that Swing's panel
 * background becomes the theme's primary background colour.
 */
package mdlaf.themes;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.swing.UIManager;

import org.junit.jupiter.api.Test;

import mdlaf.MaterialLookAndFeel;

class MaterialOceanicThemeTest {

    @Test
    void installsIntoTheSwingLookAndFeel() throws Exception {
        MaterialOceanicTheme theme = new MaterialOceanicTheme();
        UIManager.setLookAndFeel(new MaterialLookAndFeel(theme));

        assertEquals(theme.getBackgroundPrimary(), UIManager.getColor("Panel.background"));
    }
}
