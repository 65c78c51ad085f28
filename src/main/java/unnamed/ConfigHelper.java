/*
 * Returns the theme colours registered under id 0 as the defaults.
 */
package unnamed;

public class ConfigHelper {

    public static ThemeColors getDefaultThemeColors() {
        return ThemeColors.getById(0);
    }
}
