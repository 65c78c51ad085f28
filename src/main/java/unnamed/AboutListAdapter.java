package unnamed;

import android.app.Activity;

import com.zenletra.musical.R;

/**
 * The drawer's about rows, shown as the settings rows are: 0 rate, 1 share, 2 feedback,
 * 3 developer page, 4 about.
 */
public class AboutListAdapter extends SettingsListAdapter {

    public AboutListAdapter(Activity activity) {
        super(activity, R.array.drawer_about);
    }
}
