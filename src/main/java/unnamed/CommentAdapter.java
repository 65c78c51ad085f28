/*
 * Lists comments in a RecyclerView, turning each null entry into a loading row with an
 * indeterminate progress bar and every other entry into a row with text, author name and an avatar
 * loaded by Picasso. The Context given to the constructor serves both for inflation and for
 * Picasso. setComments replaces the list and addComments appends to it; until the first
 * setComments the list is null and the count is 0. Row clicks reach the registered
 * OnItemClickListener with the adapter position.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.zenletra.musical.R;

import java.util.ArrayList;

public class CommentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    OnItemClickListener listener;
    private Context context;
    private ArrayList<Comment> comments;
    /**
     * getItemViewType returns these two constants and onCreateViewHolder matches on them, so they
     * must stay distinct.
     */
    private final int itemType = 0;
    private final int loadingType = 1;

    public ArrayList<Comment> getComments() {
        return comments;
    }

    public void setComments(ArrayList<Comment> comments) {
        this.comments = comments;
        notifyDataSetChanged();
    }

    /**
     * Appends into the list from setComments, which must have run first with a non-null list.
     */
    public void addComments(ArrayList<Comment> comments) {
        this.comments.addAll(comments);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return getComments() == null ? 0 : getComments().size();
    }

    @Override
    public int getItemViewType(int position) {
        // RecyclerView asks only for positions below getItemCount, so the list is non-null here.
        return getComments().get(position) == null ? loadingType : itemType;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof CommentViewHolder) {
            CommentViewHolder commentHolder = (CommentViewHolder) holder;
            Comment comment = getComments().get(position);

            commentHolder.contentText.setText(comment.getText());
            commentHolder.nameText.setText(comment.getAuthorName());

            // Any exception thrown while starting the image load is printed and dropped, so the
            // text already set stays on the row.
            try {
                // Only a non-empty URL is requested, and the default avatar serves as both
                // placeholder and error image. Without a URL the row drops an earlier avatar.
                if (!TextUtils.isEmpty(comment.getAvatarUrl())) {
                    Picasso.with(context).load(comment.getAvatarUrl())
                            .placeholder(R.drawable.default_user_avatar)
                            .error(R.drawable.default_user_avatar)
                            .into(commentHolder.thumbnail);
                } else {
                    // Cancelling stops a load still running for the comment this recycled row
                    // showed before from landing on it later.
                    Picasso.with(context).cancelRequest(commentHolder.thumbnail);
                    commentHolder.thumbnail.setImageDrawable(null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (holder instanceof LoadingViewHolder) {
            LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
            // Set on every bind so a reused loading row keeps its spinning mode.
            loadingViewHolder.progressBar.setIndeterminate(true);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == itemType) {
            View view = LayoutInflater.from(context).inflate(R.layout.row_comment, parent, false);
            return new CommentViewHolder(view);
        } else if (viewType == loadingType) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_loading_adapter, parent, false);
            return new LoadingViewHolder(view);
        }
        // Reached only for a type other than itemType or loadingType, which getItemViewType never
        // returns.
        return null;
    }

    public class CommentViewHolder extends RecyclerView.ViewHolder {
        TextView contentText;
        ImageView thumbnail;
        TextView nameText;

        public CommentViewHolder(View itemView) {
            super(itemView);
            this.thumbnail = (ImageView) itemView.findViewById(R.id.img_icon);
            this.contentText = (TextView) itemView.findViewById(R.id.txt_comment);
            this.nameText = (TextView) itemView.findViewById(R.id.txt_name);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Can be RecyclerView.NO_POSITION (-1) while the row is being removed or not
                    // yet laid out; the listener gets it unchanged.
                    int pos = getAdapterPosition();
                    if (listener != null) {
                        listener.onItemClick(view, pos);
                    }
                }
            });
        }
    }

    public class LoadingViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public LoadingViewHolder(View itemView) {
            super(itemView);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar1);

        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Only stores the context; the list stays null until setComments.
     */
    public CommentAdapter(Context context) {
        this.context = context;
    }
}
