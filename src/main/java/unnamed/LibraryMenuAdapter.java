/*
 * Shows six fixed text rows in the platform's single-line list item and passes the tapped row's
 * adapter position to the listener, if one is set. The label shown and the one returned by getItem
 * come from the same rule. Only the last row changes: it reads "Sign in" instead of "Sign out"
 * while AppPreferences reports no login, checked again at every bind.
 */
package unnamed;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The Account tab's rows, in the order LibraryFragment acts on them: three YouTube lists (their
 * labels are the keywords VideoYoutubeActivity loads), the YouTube playlists, the subscriptions
 * and signing out, or in while no one is signed in.
 */
public class LibraryMenuAdapter extends RecyclerView.Adapter<LibraryMenuAdapter.MenuHolder> {
    /**
     * Order matters: clicks report positions, so moving a label here changes what each position
     * means to the listener.
     */
    private static final String[] ROWS = {"What To Watch", "Uploaded", "Liked Videos", "My Playlists", "Subscriptions", "Sign out"};
    private Activity activity;
    private AppPreferences session;
    /**
     * Null until setOnItemClickListener is called; taps before then are ignored.
     */
    OnItemClickListener listener;

    public LibraryMenuAdapter(Activity activity) {
        this.activity = activity;
        this.session = new AppPreferences(activity);
    }

    public Object getItem(int position) {
        // For example, position 5 with no one logged in gives "Sign in"; positions 0 to 4 always
        // give their ROWS label.
        return position == ROWS.length - 1 && !session.isLoggedIn() ? "Sign in" : ROWS[position];
    }

    @Override
    public int getItemCount() {
        return ROWS.length;
    }

    @Override
    public MenuHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MenuHolder(LayoutInflater.from(activity).inflate(android.R.layout.simple_list_item_1, parent, false));
    }

    @Override
    public void onBindViewHolder(MenuHolder holder, int position) {
        holder.labelText.setText(getItem(position).toString());
    }

    public class MenuHolder extends RecyclerView.ViewHolder {
        TextView labelText;

        public MenuHolder(View view) {
            super(view);
            labelText = (TextView) view.findViewById(android.R.id.text1);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        // The position is read at tap time, so it matches the row's current
                        // binding.
                        listener.onItemClick(view, getAdapterPosition());
                    }
                }
            });
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }
}
