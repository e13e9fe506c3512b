package app.generator;

/**
 * Themes: dialog_theme is the Material alert dialogs' overlay.
 */
public final class ThemeResources {
    public static final int dialog_theme = R.style.DialogTheme;

    private ThemeResources() {
    }
}
