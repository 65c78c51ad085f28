package unnamed;

/** Where a track search goes on: the address of its next page, or null after the last one. */
public class PagingState {

    String nextUrl;

    public boolean hasNextPage() {
        return nextUrl != null;
    }
}
