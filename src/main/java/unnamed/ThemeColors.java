package unnamed;

import android.graphics.Color;

/**
 * One colour set of the theme grid. The id is its position in the grid; theme type 1 is a dark
 * set, drawn with light text.
 */
public class ThemeColors {
    static final ThemeColors[] THEMES = {
            new ThemeColors(0, "#D32F2F", "#9A0007", "#FFC107", 0),
            new ThemeColors(1, "#C2185B", "#8C0032", "#00BCD4", 0),
            new ThemeColors(2, "#7B1FA2", "#4A0072", "#FFEB3B", 0),
            new ThemeColors(3, "#303F9F", "#001970", "#FF4081", 0),
            new ThemeColors(4, "#1976D2", "#004BA0", "#FF9800", 0),
            new ThemeColors(5, "#00796B", "#004C40", "#FFC107", 0),
            new ThemeColors(6, "#388E3C", "#00600F", "#FF5722", 0),
            new ThemeColors(7, "#212121", "#000000", "#FF5252", 1),
    };
    /** No set stored yet: a primary color of 0, which the launch screen replaces by the default. */
    static final ThemeColors UNSET = new ThemeColors(-1, "#00000000", "#00000000", "#00000000", 0);

    private final int id;
    private final int primaryColor;
    private final int primaryDarkColor;
    private final int accentColor;
    private final int themeType;

    private ThemeColors(int id, String primary, String primaryDark, String accent, int themeType) {
        this.id = id;
        this.primaryColor = Color.parseColor(primary);
        this.primaryDarkColor = Color.parseColor(primaryDark);
        this.accentColor = Color.parseColor(accent);
        this.themeType = themeType;
    }

    /**
     * The set at that grid position; an unknown id gives the first set.
     */
    public static ThemeColors getById(int id) {
        return id >= 0 && id < THEMES.length ? THEMES[id] : THEMES[0];
    }

    public int getId() {
        return id;
    }

    public int getPrimaryColor() {
        return primaryColor;
    }

    public int getPrimaryDarkColor() {
        return primaryDarkColor;
    }

    public int getAccentColor() {
        return accentColor;
    }

    public int getThemeType() {
        return themeType;
    }
}
