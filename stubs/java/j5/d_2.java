package j5;

/**
 * Stand-in for the Giphy SDK's picker theme (GPHTheme, obfuscated j5.d_2).
 */
public enum d_2 {
    Dark
}
