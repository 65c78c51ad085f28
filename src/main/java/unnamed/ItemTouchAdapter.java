package unnamed;

/**
 * A list whose rows can be swiped away or dragged to another place. SwipeDeleteCallback hands
 * both gestures to it.
 */
public interface ItemTouchAdapter {

    void onItemDismiss(int position);

    boolean onItemMove(int fromPosition, int toPosition);
}
