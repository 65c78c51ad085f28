package unnamed;

/** One query completion in the search bar's suggestion list. */
public class SuggestionItem {

    private final String text;

    public SuggestionItem(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
