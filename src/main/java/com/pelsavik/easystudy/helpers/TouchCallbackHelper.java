/*
 * An ItemTouchHelper callback that starts a drag on long press and reports each move to a
 * TouchCallbackHelperAdapter. View holders that implement TouchCallbackHelperViewHolder are told
 * when a drag selects them and again when the interaction is cleared. Holders of other types still
 * move, but get neither notification.
 */
package com.pelsavik.easystudy.helpers;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class TouchCallbackHelper extends ItemTouchHelper.Callback {

    private boolean dragEnabled;
    private final TouchCallbackHelperAdapter adapter;

    public TouchCallbackHelper(TouchCallbackHelperAdapter adapter) {
        this.adapter = adapter;
        dragEnabled = false;
    }

    @Override
    public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);

        if (viewHolder instanceof TouchCallbackHelperViewHolder) {
            TouchCallbackHelperViewHolder itemViewHolder = (TouchCallbackHelperViewHolder) viewHolder;
            itemViewHolder.onItemClear();
        }
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {

        if (dragEnabled) {
            return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0);
        }

        // Drag runs vertically. Swipe directions are declared, but isItemViewSwipeEnabled returns
        // false, so a touch never starts a swipe.
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.START | ItemTouchHelper.END);
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Positions are read from the holders at the moment of the move. Returning true tells
        // ItemTouchHelper the holder was moved, whatever the adapter returns.
        adapter.onItemMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // The idle state, sent when a drag ends, may come with a null holder and runs no selection
        // hook; the matching clear happens in clearView.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            if (viewHolder instanceof TouchCallbackHelperViewHolder) {
                TouchCallbackHelperViewHolder itemViewHolder = (TouchCallbackHelperViewHolder) viewHolder;
                itemViewHolder.onItemSelected();
            }
        }

        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
    }
}
