package com.pelsavik.easystudy.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsavik.easystudy.R;
import com.pelsavik.easystudy.auxiliary.util.DateUtils;
import com.pelsavik.easystudy.models.realm.UserSettings;

import io.realm.Realm;

import java.util.Date;
import java.util.List;

/**
 * Shows review dates as offsets in days from startDate. Offsets are pushed forward on bind so each
 * one lands on an active weekday.
 */
public class ReviewAdapter extends RecyclerView.Adapter<ReviewAdapter.ReviewViewHolder> {
    private Context context;
    private List<Integer> reviewDays;
    private Date startDate;
    private int[] subjectsPerDay;

    /**
     * Constructor. Defines the reference to the initial review date, the validated list of review
     * dates and gets the user configured list of days that the user has activites in the week
     * @param context Reference to the application
     * @param reviewDays Custom reviews validated
     * @param startDate Reference to the initial review date
     */
    public ReviewAdapter(Context context, List<Integer> reviewDays, Date startDate) {
        this.context = context;
        this.startDate = startDate;
        this.reviewDays = reviewDays;

        // Reads the first UserSettings row. The constructor fails if none exists.
        Realm realm = Realm.getDefaultInstance();
        UserSettings userSettings = realm.where(UserSettings.class).findFirst();
        // Indexed by day of week minus one, so it is expected to hold seven entries; 0 means no
        // activities that day.
        this.subjectsPerDay = userSettings.getSubjectsPerDay().toArray();
    }

    /**
     * Getter for the review days list
     * @return the list of validated and delayed (if needed) review dates
     */
    public List<Integer> getReviewDays() {
        return reviewDays;
    }

    /**
     * Binds the items in the list and validates them. If one of the items needs to be delayed
     * because it doesn't fall into a day of the week the user has activities, it will be delayed
     * and all reviews that depend on that review will be delayed as well.
     * @param holder The view holder for this level of delay
     * @param position Index of this list item in the review list
     */
    @Override
    public void onBindViewHolder(@NonNull ReviewViewHolder holder, int position) {
        Integer days = reviewDays.get(position);
        Date date = DateUtils.addDays(startDate, days);

        // Each review must fall strictly after the one before. For example, offsets [1, 1] become
        // [1, 2], or later if day 2 is inactive.
        if (position > 0) {
            Integer previousDays = reviewDays.get(position - 1);
            Date previousDate = DateUtils.addDays(startDate, previousDays);

            // If subjectsPerDay has no nonzero entry, this loop never ends.
            while (subjectsPerDay[DateUtils.getDayOfWeekFromDate(date) - 1] == 0 ||
                    date.compareTo(previousDate) <= 0) {
                days++;
                date = DateUtils.addDays(startDate, days);
            }
        } else {
            while (subjectsPerDay[DateUtils.getDayOfWeekFromDate(date) - 1] == 0) {
                days++;
                date = DateUtils.addDays(startDate, days);
            }
        }
        // Writes the adjusted offset back, so later positions and getReviewDays see the delayed
        // value. This depends on binding running in order, since position n reads the already
        // adjusted n-1.
        reviewDays.set(position, days);

        // Example: position 0 gives "1" + review_ordinal + " - " + the formatted date.
        String listItem = String.valueOf(position + 1) +
                context.getString(R.string.review_ordinal) +
                " - " +
                DateUtils.formatDate(date);
        holder.nameView.setText(listItem);
    }

    @NonNull
    @Override
    public ReviewViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_view_review_add_custom_item, parent, false);
        return new ReviewViewHolder(view);
    }

    /**
     * Updates the list of days of review
     * @param startDate Initial date of review
     * @param schedule List of review date delays
     */
    public void updateSchedule(Date startDate, List<Integer> schedule) {
        this.startDate = startDate;
        // The list passed in is kept and changed in place during binding.
        this.reviewDays = schedule;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return reviewDays.isEmpty() ? 0 : reviewDays.size();
    }

    /**
     * A recycler view holder that contains the review day information
     */
    class ReviewViewHolder extends RecyclerView.ViewHolder {
        protected TextView nameView;

        ReviewViewHolder(View view) {
            super(view);
            nameView = view.findViewById(R.id.review_custom_name);
        }
    }
}
