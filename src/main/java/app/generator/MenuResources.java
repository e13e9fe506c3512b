package app.generator;

/**
 * Menus of the export screen.
 */
public final class MenuResources {
    public static final int menu_generator = R.menu.menu_generator;

    private MenuResources() {
    }
}
