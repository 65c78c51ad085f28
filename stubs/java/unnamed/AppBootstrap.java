/*
 * Stand-in for the start-up hook that MyApplication installs first of all, right after MultiDex
 * has loaded the secondary dex files. Its code is not part of this project's source and nothing
 * in the app uses anything it would set up, so install does nothing.
 */
package unnamed;

import android.app.Application;

public class AppBootstrap {

    public static void install(Application application) {
    }
}
