package com.pelsavik.easystudy.navigation.main.statistics;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsavik.easystudy.R;
import com.pelsavik.easystudy.auxiliary.util.DateUtils;
import com.pelsavik.easystudy.models.realm.StudySessionModel;

import io.realm.RealmList;

import java.util.Date;

/**
 * The pages of the statistics pager, drawn with plain views: page 0 holds the period's totals
 * (study time, sessions studied, subjects studied), page 1 each subject's share of the study time
 * as a percentage with a bar. updateData hands in the figures of the period shown.
 */
public class StatisticsPagerAdapter extends RecyclerView.Adapter<StatisticsPagerAdapter.PageViewHolder> {

    private static final int PAGE_TOTALS = 0;
    private static final int PAGE_SHARES = 1;

    private final Context context;
    private final StatisticsFragment.PercentFormatter percentFormatter = new StatisticsFragment.PercentFormatter();

    private long totalSeconds;
    private RealmList<StudySessionModel> sessions = new RealmList<>();
    private RealmList<StudySessionModel> perSubject = new RealmList<>();
    private int screenHeight;

    static class PageViewHolder extends RecyclerView.ViewHolder {
        PageViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    public StatisticsPagerAdapter(Context context) {
        this.context = context;
    }

    /**
     * sessions are all the sessions of the period and perSubject holds one entry per subject with
     * that subject's summed time. The period itself (start, end and periodicity) is shown by the
     * fragment above the pager. screenHeight, in pixels, sets the thickness of the share bars.
     */
    public void updateData(Date start, Date end, int periodicity, long totalSeconds,
                           RealmList<StudySessionModel> sessions, RealmList<StudySessionModel> perSubject,
                           int screenHeight) {
        this.totalSeconds = totalSeconds;
        this.sessions = sessions;
        this.perSubject = perSubject;
        this.screenHeight = screenHeight;

        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return 2;
    }

    @NonNull
    @Override
    public PageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layout = viewType == PAGE_TOTALS ? R.layout.pager_statistics_totals : R.layout.pager_statistics_shares;
        return new PageViewHolder(LayoutInflater.from(context).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull PageViewHolder holder, int position) {
        if (position == PAGE_TOTALS) {
            bindTotals(holder.itemView);
        } else {
            bindShares(holder.itemView);
        }
    }

    private void bindTotals(View page) {
        int studied = 0;
        for (StudySessionModel session : sessions) {
            if (session.getStudyTime() > 0) {
                studied++;
            }
        }
        int subjectsStudied = 0;
        for (StudySessionModel subjectSession : perSubject) {
            if (subjectSession.getStudyTime() > 0) {
                subjectsStudied++;
            }
        }

        ((TextView) page.findViewById(R.id.statistics_page_total_time)).setText(DateUtils.formatDurationHm(totalSeconds));
        ((TextView) page.findViewById(R.id.statistics_page_sessions)).setText(studied + "/" + sessions.size());
        ((TextView) page.findViewById(R.id.statistics_page_subjects)).setText(String.valueOf(subjectsStudied));
    }

    /**
     * One row per subject: its colour, name, share of the period's time and a bar of that length.
     * With no time studied every share is 0 and its label empty.
     */
    private void bindShares(View page) {
        LinearLayout list = page.findViewById(R.id.statistics_page_shares_list);
        list.removeAllViews();

        for (StudySessionModel subjectSession : perSubject) {
            float percent = totalSeconds > 0 ? subjectSession.getStudyTime() * 100f / totalSeconds : 0;

            int color = Color.parseColor(subjectSession.getSubject().getColor().getColorHex());

            View row = LayoutInflater.from(context).inflate(R.layout.pager_statistics_share_item, list, false);
            ((ImageView) row.findViewById(R.id.statistics_share_color)).setColorFilter(color);
            ((TextView) row.findViewById(R.id.statistics_share_name)).setText(subjectSession.getName());
            ((TextView) row.findViewById(R.id.statistics_share_percent)).setText(percentFormatter.getFormattedValue(percent));

            View bar = row.findViewById(R.id.statistics_share_bar);
            View rest = row.findViewById(R.id.statistics_share_rest);
            bar.setBackgroundColor(color);
            LinearLayout.LayoutParams barParams = (LinearLayout.LayoutParams) bar.getLayoutParams();
            barParams.weight = percent;
            barParams.height = Math.max(screenHeight / 80, 1);
            ((LinearLayout.LayoutParams) rest.getLayoutParams()).weight = 100 - percent;

            list.addView(row);
        }
    }
}
