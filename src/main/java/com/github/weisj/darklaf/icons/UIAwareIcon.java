/*
 * An icon that can return its dual icon.
 */
package com.github.weisj.darklaf.icons;

import javax.swing.Icon;

public interface UIAwareIcon extends Icon {
    UIAwareIcon getDual();
}
