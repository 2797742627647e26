/*
 * Shows review topics in one of two row styles chosen by the EditMode given at construction.
 * SHOW_MODE rows have a checkbox that marks a topic done and a revision label. Any other mode
 * gives an editable name that is saved on the keyboard's Done action and a clear button that
 * removes the topic. The list starts either empty and unmanaged or as
 * ReviewUtils.getReviewTopics(session). addTopic and removeTopic change it, using a Realm
 * transaction when the list is managed, and each write opens and closes the default Realm.
 */
package com.pelsavik.easystudy.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsavik.easystudy.R;
import com.pelsavik.easystudy.auxiliary.AppUtils;
import com.pelsavik.easystudy.auxiliary.analytics.AnalyticsHelper;
import com.pelsavik.easystudy.auxiliary.util.ReviewUtils;
import com.pelsavik.easystudy.enums.EditMode;
import com.pelsavik.easystudy.models.realm.ReviewTopicModel;
import com.pelsavik.easystudy.models.realm.StudySessionModel;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmQuery;

public class ReviewTopicsAdapter extends RecyclerView.Adapter<ReviewTopicsAdapter.ReviewTopicsViewHolder> {

    private Context context;
    /**
     * getTopics hands this same list to callers.
     */
    private RealmList<ReviewTopicModel> topics;
    private EditMode mode;
    /**
     * Set by each view holder's constructor through setEditMode, so it follows the mode once a
     * holder exists and is false before that.
     */
    private boolean editable;

    class ReviewTopicsViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout root;
        private CheckBox checkBox;
        private EditText nameEdit;
        private TextView revisionText;
        private ImageView clearButton;

        ReviewTopicsViewHolder(View itemView) {
            super(itemView);

            // The item layout's root must be a LinearLayout, or this cast fails.
            root = (LinearLayout)itemView;
            // Only the views for the current mode are looked up, and the other mode's fields stay
            // null. Binding therefore branches on the same mode.
            if (mode == EditMode.SHOW_MODE) {
                nameEdit = itemView.findViewById(R.id.review_topics_topic_name);
                setEditMode(false);

                checkBox = itemView.findViewById(R.id.review_topics_checkbox);
                // Also fires when binding calls setChecked with a changed value, which then writes
                // back the done flag just read from the topic.
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        Realm realm = Realm.getDefaultInstance();
                        RealmQuery<ReviewTopicModel> query = realm.where(ReviewTopicModel.class);
                        // Mark as done
                        if (isChecked) {
                            // The topic is looked up again by id on this Realm instance, so the
                            // change is made inside that instance's transaction.
                            final ReviewTopicModel topic = query
                                    .equalTo("id", topics.get(getAdapterPosition()).getId())
                                    .findFirst();
                            realm.executeTransaction(new Realm.Transaction() {
                                @Override
                                public void execute(Realm realm) {
                                    // The done flag and the analytics event are both handled
                                    // inside the transaction.
                                    topic.setDone(true);
                                    AnalyticsHelper.logEventWithParams("review_topic_status_changed", "Reviews", "tagged review topic as done or incomplete",
                                            new String[]{"status", "done"});
                                }
                            });
                            // Done topics are drawn struck through.
                            nameEdit.setPaintFlags(nameEdit.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                        // Mark as not done
                        } else {
                            final ReviewTopicModel topic = query
                                    .equalTo("id", topics.get(getAdapterPosition()).getId())
                                    .findFirst();
                            realm.executeTransaction(new Realm.Transaction() {
                                @Override
                                public void execute(Realm realm) {
                                    topic.setDone(false);
                                    AnalyticsHelper.logEventWithParams("review_topic_status_changed", "Reviews", "tagged review topic as done or incomplete",
                                            new String[]{"status", "incomplete"});
                                }
                            });
                            // Removing strike thru
                            nameEdit.setPaintFlags(0);
                        }
                        // Closed only after the transaction has finished.
                        realm.close();
                    }
                });
                revisionText = itemView.findViewById(R.id.review_topics_topic_revision_number);

            } else {
                nameEdit = itemView.findViewById(R.id.review_topics_topic_name);
                setEditMode(true);

                nameEdit.setOnEditorActionListener((textView, actionId, keyEvent) -> {
                    // Only the Done action saves. Other actions return false so the default
                    // handling still runs.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        // Hiding keyboard
                        AppUtils.hideKeyboard((Activity)context);
                        nameEdit.clearFocus();

                        // Save
                        Realm realm = Realm.getDefaultInstance();
                        realm.beginTransaction();
                        // Stores the trimmed text on the topic at the row's current position.
                        topics.get(getAdapterPosition()).setName(nameEdit.getText().toString().trim());
                        realm.commitTransaction();
                        realm.close();

                        return true;
                    }

                    return false;
                });

                // The clear button's listener is set at bind time, because it needs that row's
                // topic.
                clearButton = itemView.findViewById(R.id.review_topics_topic_clear);
            }
        }

        /**
         * Also updates the adapter-wide editable flag that isEditable reports.
         */
        private void setEditMode(boolean isEditMode) {
            ReviewTopicsAdapter.this.editable = isEditMode;
            nameEdit.setFocusable(isEditMode);
            nameEdit.setFocusableInTouchMode(isEditMode);
        }
    }

    /**
     * Starts with an empty unmanaged list, so addTopic appends without a transaction.
     */
    public ReviewTopicsAdapter(Context context, EditMode mode) {
        this.context = context;
        this.mode = mode;
        this.topics = new RealmList<>();
    }

    public ReviewTopicsAdapter(Context context, StudySessionModel session, EditMode mode) {
        this.context = context;
        this.mode = mode;
        // A null session gives an empty unmanaged list.
        this.topics = (session == null) ? new RealmList<ReviewTopicModel>() : ReviewUtils.getReviewTopics(session);
    }

    public void addTopic(ReviewTopicModel topic) {
        // A managed RealmList can only be changed inside a write transaction.
        if (topics.isManaged()) {
            Realm realm = Realm.getDefaultInstance();
            realm.beginTransaction();
            topics.add(topic);
            realm.commitTransaction();
        } else {
            topics.add(topic);
        }
        // Redraws every row after the append.
        notifyDataSetChanged();
    }

    public RealmList<ReviewTopicModel> getTopics() {
        return topics;
    }

    @Override
    public int getItemCount() {
        return (topics != null) ? topics.size() : 0;
    }

    public boolean isEditable() {
        return editable;
    }

    @Override
    public void onBindViewHolder(@NonNull ReviewTopicsViewHolder reviewTopicsViewHolder, int pos) {
        final ReviewTopicModel topic = topics.get(pos);

        // Name is set in both modes, since nameEdit exists in both layouts.
        reviewTopicsViewHolder.nameEdit.setText(topic.getName());

        // Checked mode
        if (mode == EditMode.SHOW_MODE) {
            reviewTopicsViewHolder.checkBox.setChecked(topic.isDone());
            // The revision number is followed by the review title, for example revision 2 gives
            // "2a <title>".
            String revision = topic.getRevision() + "a " + context.getString(R.string.subject_review_title);
            reviewTopicsViewHolder.revisionText.setText(revision);
        // Edit mode
        } else {
            // Reassigned on every bind so the listener removes the topic now shown in this
            // recycled row.
            reviewTopicsViewHolder.clearButton.setOnClickListener(view -> {
                removeTopic(topic);
                AnalyticsHelper.logEvent("review_topic_deleted", "Reviews", "a topic was deleted from a review");
            });
        }
    }

    @NonNull
    @Override
    public ReviewTopicsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View rootView;
        // The layout must match the views the holder looks up for the same mode.
        if (mode == EditMode.SHOW_MODE) {
            rootView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.recycler_view_topics_item_check_mode, parent, false);
        } else {
            rootView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.recycler_view_topics_item_edit_mode, parent, false);
        }
        return new ReviewTopicsViewHolder(rootView);
    }

    /**
     * Removes the first equal element inside a transaction. For a managed list this unlinks the
     * topic without deleting the object.
     */
    public void removeTopic(final ReviewTopicModel topic) {
        Realm realm = Realm.getDefaultInstance();

        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                topics.remove(topic);
                notifyDataSetChanged();
            }
        });
        realm.close();
    }

}
