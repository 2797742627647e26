/*
 * Callbacks around a RecyclerView item drag: one when it starts and one when it ends, where the
 * holder may be null.
 */
package com.pelsavik.easystudy.helpers;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

public interface HelperOnStartDragListener {

    void onStartDrag(RecyclerView.ViewHolder viewHolder);

    void onDragEnded(@Nullable RecyclerView.ViewHolder viewHolder);
}
