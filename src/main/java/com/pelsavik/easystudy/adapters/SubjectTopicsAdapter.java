/*
 * Lists a subject's topics as editable name fields and tracks which topics the user removes. With
 * a non-empty subject id it works on the copy returned by StudyRealmQueries.getSubjectTopicsCopy;
 * with an empty id it starts from an empty list. In EDIT_MODE each row shows a clear button, typed
 * text is written to the topic's name, and pressing Done either saves the trimmed name or removes
 * a blank topic. Removed topics go to a separate list, so callers can read both lists when they
 * save. Adding or removing a topic reports to the EmptyStateListener whether the list is now
 * empty. setMode switches modes and rebinds every row.
 */
package com.pelsavik.easystudy.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsavik.easystudy.R;
import com.pelsavik.easystudy.auxiliary.AppUtils;
import com.pelsavik.easystudy.auxiliary.util.StudyRealmQueries;
import com.pelsavik.easystudy.enums.EditMode;
import com.pelsavik.easystudy.helpers.EmptyStateListener;
import com.pelsavik.easystudy.models.realm.SubjectTopicModel;

import io.realm.RealmList;

public class SubjectTopicsAdapter extends RecyclerView.Adapter<SubjectTopicsAdapter.TopicViewHolder> {

    private EmptyStateListener listener;
    private Context context;
    private RealmList<SubjectTopicModel> topics;
    /**
     * Collects topics taken out by removeTopic, in removal order, for the caller to handle.
     */
    private RealmList<SubjectTopicModel> removedTopics;

    private EditMode mode;

    /**
     * Set by addTopic and cleared by the next bind that runs, which then focuses that row's field
     * and opens the keyboard.
     */
    boolean focusNewTopic;

    public SubjectTopicsAdapter(Context mContext, String mSubjectId, EditMode mMode, EmptyStateListener mListener) {
        context = mContext;
        mode = mMode;

        removedTopics = new RealmList<>();

        // mSubjectId must not be null, because isEmpty is called on it.
        topics = mSubjectId.isEmpty() ? new RealmList<SubjectTopicModel>() : StudyRealmQueries.getSubjectTopicsCopy(mSubjectId);

        listener = mListener;

        focusNewTopic = false;
    }

    /**
     * Appends the topic, reports that the list is non-empty, animates the new last row and asks
     * the next bind to focus it.
     */
    public void addTopic(SubjectTopicModel newTopic) {
        topics.add(newTopic);

        updateEmptyState();

        notifyItemInserted(topics.size() - 1);

        focusNewTopic = true;
    }

    public RealmList<SubjectTopicModel> getTopics() {
        return topics;
    }

    public RealmList<SubjectTopicModel> getRemovedTopics() {
        return removedTopics;
    }

    public boolean isEditMode() {
        return mode == EditMode.EDIT_MODE;
    }

    @Override
    public int getItemCount() {
        return topics != null ? topics.size() : 0;
    }

    @Override
    public void onBindViewHolder(@NonNull TopicViewHolder holder, int position) {
        // The name is set before the listeners below are added.
        SubjectTopicModel topicModel = topics.get(position);
        holder.nameField.setText(topicModel.getName());

        // Reads getAdapterPosition at click time, not the bound position, because earlier removals
        // shift the rows. That call returns NO_POSITION (-1) while a layout is pending, and such a
        // tap is ignored.
        holder.clearButton.setOnClickListener(v -> {
            int finalPosition = holder.getAdapterPosition();
            if (finalPosition != RecyclerView.NO_POSITION) removeTopic(finalPosition);
        });

        if (isEditMode()) {
            holder.clearButton.setVisibility(View.VISIBLE);
        } else {
            holder.clearButton.setVisibility(View.GONE);
        }

        // In EDIT_MODE the field starts non-focusable with no cursor; a tap turns focus and the
        // cursor back on.
        if (mode == EditMode.EDIT_MODE) {
            holder.clearButton.setVisibility(View.VISIBLE);

            holder.nameField.setFocusable(false);
            holder.nameField.setFocusableInTouchMode(false);
            holder.nameField.setCursorVisible(false);

            holder.nameField.setOnClickListener(v -> {
                v.setFocusable(true);
                v.setFocusableInTouchMode(true);
                ((EditText) v).setCursorVisible(true);
            });

            // The adapter position is read when the action fires, so it follows earlier removals.
            holder.nameField.setOnEditorActionListener((v, actionId, event) -> handleEditorAction(actionId, holder.nameField, holder.getAdapterPosition()));

            holder.nameField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Empty text is not written, so clearing a field leaves the previous name in
                    // the model until Done removes the topic.
                    if (s.length() != 0 && !TextUtils.isEmpty(s))
                        updateTopicName(holder.nameField, holder.getAdapterPosition());
                }
            });
        }

        // In EDIT_MODE this makes the field focusable again after the reset above; in SHOW_MODE it
        // stops the field from taking focus.
        updateFocusable(holder);

        if (focusNewTopic) {
            holder.nameField.setFocusable(true);
            holder.nameField.setFocusableInTouchMode(true);

            // Posting delays the focus request and keyboard until the view has been laid out.
            // SHOW_IMPLICIT shows the keyboard only as an implicit request.
            holder.nameField.post(() -> {
                holder.nameField.requestFocus();

                InputMethodManager imm = (InputMethodManager)
                        context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(holder.nameField, InputMethodManager.SHOW_IMPLICIT);
            });

            focusNewTopic = false;
        }
    }

    @NonNull
    @Override
    public TopicViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        View topicView = inflater.inflate(R.layout.recycler_view_subject_topics_item,
                parent, false);

        return new TopicViewHolder(topicView);
    }

    /**
     * The position must be a current index in topics; the removed object is kept rather than
     * discarded.
     */
    public void removeTopic(int position) {
        SubjectTopicModel removedTopic = topics.remove(position);

        removedTopics.add(removedTopic);

        notifyItemRemoved(position);

        // Runs after the removal, so the listener sees true when the last topic has just been
        // removed.
        updateEmptyState();
    }

    /**
     * Leaving for SHOW_MODE hides the keyboard, which needs the context to be an Activity.
     * notifyDataSetChanged rebinds every row so buttons and focus match the new mode.
     */
    public void setMode(EditMode mode) {
        this.mode = mode;

        if (mode == EditMode.SHOW_MODE)
            AppUtils.hideKeyboard((Activity) context);

        notifyDataSetChanged();
    }

    /**
     * Writes the trimmed text to the topic at the given position.
     */
    private void updateTopicName(TextView view, int position) {
        topics.get(position).setName(view.getText().toString().trim());
    }

    /**
     * Handles only IME_ACTION_DONE and returns true to consume it; other actions return false and
     * keep their default handling. On Done the keyboard is hidden and the field loses focus; blank
     * text after trimming removes the topic.
     */
    private boolean handleEditorAction(int actionId, TextView view, int position) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            AppUtils.hideKeyboard((Activity) context);

            view.clearFocus();

            view.setFocusable(false);
            view.setFocusableInTouchMode(false);

            if (!TextUtils.isEmpty(view.getText().toString().trim()))
                topics.get(position).setName(view.getText().toString().trim());
            else
                removeTopic(position);

            return true;
        }

        return false;
    }

    private void updateFocusable(TopicViewHolder holder) {
        if (mode == EditMode.EDIT_MODE) {
            holder.nameField.setFocusable(true);
            holder.nameField.setFocusableInTouchMode(true);
        } else {
            holder.nameField.setFocusable(false);
            holder.nameField.setFocusableInTouchMode(false);
        }
    }

    /**
     * Sends true when no topics remain and false otherwise.
     */
    private void updateEmptyState() {
        listener.onEmptyStateChanged(topics.isEmpty());
    }

    class TopicViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout contentLayout;

        private EditText nameField;
        private ImageView clearButton;

        TopicViewHolder(@NonNull View itemView) {
            super(itemView);

            // The row layout's root must be a LinearLayout, or this cast throws
            // ClassCastException.
            contentLayout = (LinearLayout) itemView;

            nameField = itemView.findViewById(R.id.review_topics_topic_name);
            clearButton = itemView.findViewById(R.id.review_topics_topic_clear);
        }

    }
}
