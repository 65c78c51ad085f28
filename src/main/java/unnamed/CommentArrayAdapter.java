/*
 * Backs a ListView-style list of comments with its own List instead of ArrayAdapter's internal
 * storage, so getCount and getItemId are answered from that list. Rows are inflated once and their
 * child views cached in a CommentRowHolder kept as the view's tag, then reused for later
 * positions. Each row shows text, author name and an avatar from Picasso or the default avatar.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.zenletra.musical.R;

import java.util.List;

public class CommentArrayAdapter extends ArrayAdapter<Comment> {
    private Context context;
    private List<Comment> comments;

    class CommentRowHolder {
        TextView contentText;
        ImageView thumbnail;
        TextView nameText;
    }

    @Override
    public int getCount() {
        // Throws NullPointerException if the list is null.
        return getComments().size();
    }

    public CommentArrayAdapter(Context context, List<Comment> comments) {
        // No items go to the superclass, so its own list stays empty and the row count comes only
        // from getCount.
        super(context, R.layout.row_comment);
        this.context = context;
        this.comments = comments;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        CommentRowHolder holder;

        // A null convertView means nothing to recycle: inflate and cache the lookups; otherwise
        // the tag holds them already.
        if (convertView == null) {
            holder = new CommentRowHolder();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.row_comment, null);
            holder.thumbnail = (ImageView) convertView.findViewById(R.id.img_icon);
            holder.contentText = (TextView) convertView.findViewById(R.id.txt_comment);
            holder.nameText = (TextView) convertView.findViewById(R.id.txt_name);
            convertView.setTag(holder);
        } else {
            holder = (CommentRowHolder) convertView.getTag();
        }

        Comment comment = getComments().get(position);

        ImageView image = holder.thumbnail;
        try {
            if (!TextUtils.isEmpty(comment.getAvatarUrl())) {
                Picasso.with(context).load(comment.getAvatarUrl())
                        .placeholder(R.drawable.default_user_avatar)
                        .error(R.drawable.default_user_avatar)
                        .into(image);
            } else {
                // Without a URL the default avatar is set directly, replacing the image a recycled
                // row showed.
                image.setImageResource(R.drawable.default_user_avatar);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        holder.contentText.setText(comment.getText());
        holder.nameText.setText(comment.getAuthorName());

        return convertView;
    }

    @Override
    public long getItemId(int position) {
        // The position itself serves as the id.
        return position;
    }

    public List<Comment> getComments() {
        return comments;
    }

    public void setComments(List<Comment> comments) {
        this.comments = comments;
        notifyDataSetChanged();
    }

    /**
     * Adds into the current list one at a time; that list must be non-null.
     */
    public void addComments(List<Comment> comments){
        for (Comment comment : comments) {
            this.comments.add(comment);
        }
        notifyDataSetChanged();
    }
}
