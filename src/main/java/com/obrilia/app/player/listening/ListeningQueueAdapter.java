/*
 * Shows the listening queue as numbered rows that mark the current item, with checkboxes and drag
 * handles in edit mode. submit() replaces the rows from outside but is ignored during a drag. The
 * selection is a set of string item ids that a submit, select-all or leaving edit mode clears of
 * the current item, and each change is reported to the listener as positive integer video ids.
 * Reordering runs as beginDrag(), one or more moveItem() calls that reorder locally, then
 * endDragAndCommit(), which reports only the final move and makes the next submit rebind even when
 * its list is unchanged.
 */
package com.obrilia.app.player.listening;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obrilia.app.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** 收听队列列表，支持编辑模式下的多选与拖拽排序。 */
public final class ListeningQueueAdapter extends RecyclerView.Adapter<ListeningQueueAdapter.Holder> {
    public interface Listener {
        void onItemSelected(int videoId);
        void onItemMoved(int videoId, int targetIndex);
        void onSelectionChanged(Set<Integer> selectedVideoIds);
    }

    /**
     * Rows in display order; moveItem changes this order locally before the listener has acted on
     * the move.
     */
    private final List<PlaybackContract.Item> items = new ArrayList<>();
    /**
     * Selected item ids as strings; ids that do not parse to a positive integer are kept here but
     * left out of the reported video ids.
     */
    private final Set<String> selectedIds = new HashSet<>();
    private final Listener listener;
    private String currentItemId;
    private boolean editMode;
    private boolean dragging;
    /**
     * Row height derived from the viewport; 0 means rows keep the height they were created with.
     */
    private int rowHeight;
    /**
     * Move recorded during the current drag; 0 and NO_POSITION mean no move is waiting to be
     * committed.
     */
    private int pendingMovedVideoId;
    private int pendingTargetIndex = RecyclerView.NO_POSITION;
    private boolean awaitingMoveAcknowledgement;

    public ListeningQueueAdapter(Listener listener) {
        this.listener = listener;
    }

    public void submit(List<PlaybackContract.Item> nextItems, String nextCurrentItemId) {
        // Updates that arrive during a drag are dropped, so the rows under the finger do not jump;
        // the caller must submit again to apply them.
        if (dragging) {
            return;
        }
        boolean sameList = hasSameItems(nextItems);
        boolean sameCurrent = TextUtils.equals(currentItemId, nextCurrentItemId);
        boolean moveAcknowledged = awaitingMoveAcknowledgement;
        if (awaitingMoveAcknowledgement) {
            awaitingMoveAcknowledgement = false;
        }
        // Same content and same current item means no rebind and no selection callback, except in
        // the submit that confirms a drag: the moved rows were not rebound and show old numbers.
        if (sameList && sameCurrent && !moveAcknowledged) {
            return;
        }
        items.clear();
        if (nextItems != null) {
            items.addAll(nextItems);
        }
        currentItemId = nextCurrentItemId;
        // The current item is left out of the valid ids, so a selected item that has just become
        // current is unselected.
        Set<String> validIds = new HashSet<>();
        for (PlaybackContract.Item item : items) {
            if (!item.getId().equals(currentItemId)) {
                validIds.add(item.getId());
            }
        }
        selectedIds.retainAll(validIds);
        notifyDataSetChanged();
        notifySelectionChanged();
    }

    public void setEditMode(boolean editMode) {
        if (this.editMode == editMode) {
            return;
        }
        this.editMode = editMode;
        if (!editMode) {
            selectedIds.clear();
        }
        notifyDataSetChanged();
        notifySelectionChanged();
    }

    public boolean isEditMode() {
        return editMode;
    }

    public void setViewportHeight(int viewportHeight) {
        // About seven rows fill the viewport, for example 1400 px gives 200 px rows; results of
        // zero and unchanged heights are ignored.
        int nextHeight = viewportHeight / 7;
        if (nextHeight <= 0 || nextHeight == rowHeight) {
            return;
        }
        rowHeight = nextHeight;
        notifyDataSetChanged();
    }

    /**
     * Passing false clears the whole selection; passing true selects every row except the current
     * one.
     */
    public void selectAllExceptCurrent(boolean selected) {
        selectedIds.clear();
        if (selected) {
            for (PlaybackContract.Item item : items) {
                if (!item.getId().equals(currentItemId)) {
                    selectedIds.add(item.getId());
                }
            }
        }
        notifyDataSetChanged();
        notifySelectionChanged();
    }

    public Set<Integer> getSelectedVideoIds() {
        Set<Integer> videoIds = new HashSet<>();
        for (String selectedId : selectedIds) {
            int videoId = parseVideoId(selectedId);
            if (videoId > 0) {
                videoIds.add(videoId);
            }
        }
        return videoIds;
    }

    /**
     * False when nothing is removable, for example an empty queue or one that holds only the
     * current item.
     */
    public boolean areAllRemovableItemsSelected() {
        int removableCount = 0;
        for (PlaybackContract.Item item : items) {
            if (!item.getId().equals(currentItemId)) {
                removableCount++;
            }
        }
        return removableCount > 0 && selectedIds.size() == removableCount;
    }

    /**
     * Any row can be dragged in edit mode, the current item included.
     */
    public boolean canDrag(int position) {
        return editMode && position >= 0 && position < items.size();
    }

    public boolean moveItem(int fromPosition, int toPosition) {
        if (!canDrag(fromPosition) || !canDrag(toPosition) || fromPosition == toPosition) {
            return false;
        }
        // Remove then add at the target index moves the row and shifts the rows between. Several
        // moves in one drag overwrite the pending values, so dragging a row from 2 to 5 in three
        // steps commits only target 5.
        PlaybackContract.Item item = items.remove(fromPosition);
        items.add(toPosition, item);
        notifyItemMoved(fromPosition, toPosition);
        // 记录待提交的移动，拖拽结束时再通知监听者。
        pendingMovedVideoId = parseVideoId(item.getId());
        pendingTargetIndex = toPosition;
        return true;
    }

    public void beginDrag() {
        dragging = true;
        // Clears moves left from an earlier drag that never reached endDragAndCommit.
        pendingMovedVideoId = 0;
        pendingTargetIndex = RecyclerView.NO_POSITION;
    }

    public void endDragAndCommit() {
        dragging = false;
        // A drag that moved nothing, or moved a row whose id is not a positive integer, ends
        // without a callback and without waiting for acknowledgement.
        if (pendingMovedVideoId > 0 && pendingTargetIndex != RecyclerView.NO_POSITION && listener != null) {
            awaitingMoveAcknowledgement = true;
            int videoId = pendingMovedVideoId;
            int targetIndex = pendingTargetIndex;
            pendingMovedVideoId = 0;
            pendingTargetIndex = RecyclerView.NO_POSITION;
            listener.onItemMoved(videoId, targetIndex);
        }
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_listening_queue, parent, false);
        int defaultRowHeight = Math.round(parent.getResources().getDisplayMetrics().density * 36f);
        // The parent may not be laid out yet, so 36 dp is the minimum height; onBindViewHolder
        // overrides it once the viewport height is known.
        itemView.getLayoutParams().height = Math.max(defaultRowHeight, parent.getHeight() / 7);
        return new Holder(itemView);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        if (rowHeight > 0) {
            holder.row.getLayoutParams().height = rowHeight;
        }
        PlaybackContract.Item item = items.get(position);
        boolean current = item.getId().equals(currentItemId);
        // Resource 0 removes the current-item background; the transparent color then covers
        // recycled rows that were current before.
        holder.row.setBackgroundResource(current ? R.drawable.bg_listening_current : 0);
        if (!current) {
            holder.row.setBackgroundColor(Color.TRANSPARENT);
        }
        holder.currentMark.setVisibility(current ? View.VISIBLE : View.GONE);
        holder.number.setVisibility(current ? View.GONE : View.VISIBLE);
        holder.title.setTextColor(Color.parseColor(current ? "#24252D" : "#424348"));
        holder.duration.setVisibility(editMode ? View.GONE : View.VISIBLE);
        // Numbers come from the position, for example position 0 shows "01", so moved rows show
        // stale numbers until they are rebound.
        holder.number.setText(String.format(Locale.US, "%02d", position + 1));
        holder.title.setText(item.getTitle());
        holder.duration.setText(formatDuration(item.getKnownDurationSeconds()));
        holder.drag.setVisibility(editMode ? View.VISIBLE : View.GONE);

        // The old listener is removed before setChecked, so a recycled row does not report the
        // previous item's checkbox change.
        holder.check.setOnCheckedChangeListener(null);
        holder.check.setVisibility(editMode && !current ? View.VISIBLE : View.GONE);
        holder.check.setChecked(selectedIds.contains(item.getId()));
        holder.check.setOnCheckedChangeListener((buttonView, checked) -> {
            if (checked) {
                selectedIds.add(item.getId());
            } else {
                selectedIds.remove(item.getId());
            }
            notifySelectionChanged();
        });
        // In edit mode a click on a non-current row toggles its checkbox, whose listener updates
        // the selection; the current row does nothing in edit mode.
        holder.row.setOnClickListener(view -> {
            if (editMode && !current) {
                holder.check.setChecked(!holder.check.isChecked());
                return;
            }
            int videoId = parseVideoId(item.getId());
            if (!editMode && videoId > 0 && listener != null) {
                listener.onItemSelected(videoId);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private void notifySelectionChanged() {
        if (listener != null) {
            // The listener gets a read-only view of a freshly built set, so it cannot change the
            // adapter's selection through it.
            listener.onSelectionChanged(Collections.unmodifiableSet(getSelectedVideoIds()));
        }
    }

    /**
     * Compares each field shown or played per position; a null list never matches, so submit(null)
     * always rebuilds, even when the queue is already empty.
     */
    private boolean hasSameItems(List<PlaybackContract.Item> nextItems) {
        if (nextItems == null || nextItems.size() != items.size()) {
            return false;
        }
        for (int index = 0; index < items.size(); index++) {
            PlaybackContract.Item current = items.get(index);
            PlaybackContract.Item next = nextItems.get(index);
            if (next == null
                    || !TextUtils.equals(current.getId(), next.getId())
                    || !TextUtils.equals(current.getTitle(), next.getTitle())
                    || !TextUtils.equals(current.getCoverUrl(), next.getCoverUrl())
                    || !TextUtils.equals(current.getPlaybackUrl(), next.getPlaybackUrl())
                    || current.getKnownDurationSeconds() != next.getKnownDurationSeconds()
                    || current.isVip() != next.isVip()) {
                return false;
            }
        }
        return true;
    }

    private static int parseVideoId(String videoId) {
        try {
            return Integer.parseInt(videoId);
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Hours are always shown, for example 3725 seconds gives 01:02:05; zero or negative durations
     * show "--:--".
     */
    private static String formatDuration(long totalSeconds) {
        if (totalSeconds <= 0L) {
            return "--:--";
        }
        long hours = totalSeconds / 3600L;
        long minutes = (totalSeconds % 3600L) / 60L;
        long seconds = totalSeconds % 60L;
        return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
    }

    /**
     * Caches the row's child views so binding does not look them up again.
     */
    static final class Holder extends RecyclerView.ViewHolder {
        final View row;
        final View currentMark;
        final CheckBox check;
        final TextView number;
        final TextView title;
        final TextView duration;
        final TextView drag;

        Holder(View itemView) {
            super(itemView);
            row = itemView.findViewById(R.id.listening_queue_row);
            currentMark = itemView.findViewById(R.id.listening_current_mark);
            check = itemView.findViewById(R.id.listening_item_check);
            number = itemView.findViewById(R.id.listening_item_number);
            title = itemView.findViewById(R.id.listening_item_title);
            duration = itemView.findViewById(R.id.listening_item_duration);
            drag = itemView.findViewById(R.id.listening_item_drag);
        }
    }
}
