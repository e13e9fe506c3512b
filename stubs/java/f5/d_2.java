package f5;

/**
 * Stand-in for the Giphy SDK's content type (GPHContentType, obfuscated f5.d_2); the local
 * picker (m5.l_2) has files for gif and sticker only.
 */
public enum d_2 {
    recents, emoji, sticker, text, gif
}
