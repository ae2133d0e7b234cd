package utilities;

/**
 * The window size the pages are laid out for.
 */
public class WindowProperties {

    private final int windowWidth;
    private final int windowHeight;

    /**
     * The size is fixed once here; pages only read it afterwards.
     */
    public WindowProperties(int width, int height) {
        this.windowWidth = width;
        this.windowHeight = height;
    }

    public int getWindowWidth() {
        return windowWidth;
    }

    public int getWindowHeight() {
        return windowHeight;
    }
}
