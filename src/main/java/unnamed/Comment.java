package unnamed;

/** One top-level comment of a video, as the comment lists show it. */
public class Comment {

    private final String authorName;
    private final String avatarUrl;
    private final String text;

    public Comment(String authorName, String avatarUrl, String text) {
        this.authorName = authorName;
        this.avatarUrl = avatarUrl;
        this.text = text;
    }

    public String getAuthorName() {
        return authorName;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getText() {
        return text;
    }
}
