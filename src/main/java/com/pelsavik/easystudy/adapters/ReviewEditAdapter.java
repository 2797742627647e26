/*
 * Shows the review sessions in a list, each with its subject color, name and study time. The user
 * can change that time with a 24-hour TimePicker that a tap on the row shows or hides. A time
 * change writes the hours and minutes, as seconds, back into the session at that row and posts a
 * full rebind on the RecyclerView captured in onAttachedToRecyclerView. The sessions are the same
 * RealmList the caller passed in, and getSessions returns it with the edits.
 */
package com.pelsavik.easystudy.adapters;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsavik.easystudy.R;
import com.pelsavik.easystudy.auxiliary.util.DateUtils;
import com.pelsavik.easystudy.models.realm.StudySessionModel;

import io.realm.RealmList;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class ReviewEditAdapter extends RecyclerView.Adapter<ReviewEditAdapter.EditViewHolder> {
    private Context context;

    private RecyclerView recyclerView;

    private RealmList<StudySessionModel> sessions;

    public ReviewEditAdapter(Context context, RealmList<StudySessionModel> sessions) {
        this.context = context;
        this.sessions = sessions;
    }

    public RealmList<StudySessionModel> getSessions() {
        return sessions;
    }

    @Override
    public void onBindViewHolder(@NonNull EditViewHolder holder, int position) {
        StudySessionModel session = sessions.get(position);

        // A session without a subject keeps whatever color and name the recycled row showed
        // before.
        if (session.getSubject() != null) {
            holder.colorView.setColorFilter(
                    Color.parseColor(session.getSubject().getColor().getColorHex()));
            holder.nameView.setText(session.getSubject().getName());
        }

        String formattedTime = DateUtils.formatDurationColon(session.getStudyTime());

        holder.timeView.setText(formattedTime);

        // Relies on the formatted duration having hours before the first colon and minutes after
        // it, so the picker opens at the stored time.
        String[] hm = formattedTime.split(":");
        int hours = Integer.parseInt(hm[0]);
        int minutes = Integer.parseInt(hm[1]);

        // setHour and setMinute exist from API 23; older versions use the deprecated setters.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            holder.timePicker.setHour(hours);
            holder.timePicker.setMinute(minutes);
        } else {
            holder.timePicker.setCurrentHour(hours);
            holder.timePicker.setCurrentMinute(minutes);
        }

        holder.rootView.setOnClickListener(v -> {
            int visibility = holder.timePicker.getVisibility();

            if (visibility == View.VISIBLE) {
                holder.timePicker.setVisibility(View.GONE);
            } else {
                holder.timePicker.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public EditViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.recycler_view_review_edit_item,
                parent, false);

        return new EditViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return sessions != null ? sessions.size() : 0 ;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    class EditViewHolder extends RecyclerView.ViewHolder {
        private View rootView;
        private ImageView colorView;
        private TextView nameView;
        private TextView timeView;
        private TimePicker timePicker;

        EditViewHolder(View rootView) {
            super(rootView);
            this.rootView = rootView;

            colorView = rootView.findViewById(R.id.review_edit_color);
            nameView = rootView.findViewById(R.id.review_edit_name);
            timeView = rootView.findViewById(R.id.review_edit_time);
            timePicker = rootView.findViewById(R.id.review_edit_time_picker);
            timePicker.setIs24HourView(true);
            timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
                // Shows the time zero-padded by parsing and reformatting it: hour 1 and minute 5
                // give "1:5", which is shown as "01:05". The session then stores the hours and
                // minutes as seconds, 3600 + 300 = 3900 in this case.
                private void updateTime(int hour, int minute) {
                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());

                    String time = hour + ":" + minute;

                    try {
                        timeView.setText(sdf.format(sdf.parse(time)));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    sessions.get(getAdapterPosition()).setStudyTime(TimeUnit.HOURS.toSeconds(hour) +
                            TimeUnit.MINUTES.toSeconds(minute));

                    // The rebind is posted rather than run inside the picker's callback.
                    // recyclerView is set only once the adapter is attached, so edits need an
                    // attached list.
                    recyclerView.post(ReviewEditAdapter.this::notifyDataSetChanged);
                }

                @Override
                public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                    updateTime(hourOfDay, minute);
                }
            });
            // Pickers stay hidden until the row is tapped.
            timePicker.setVisibility(View.GONE);
        }
    }
}
