/*
 * Lists the two icon styles, dark and light.
 */
package com.github.weisj.darklaf.icons;

public enum AwareIconStyle {
    DARK, LIGHT
}
