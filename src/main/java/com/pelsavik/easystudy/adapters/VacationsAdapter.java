/*
 * Shows a list of vacation date ranges, each with a delete button. Additions and deletions change
 * the list in place, deleted entries are gathered in removedVacations for the caller to read, and
 * the listener is told after every change.
 */
package com.pelsavik.easystudy.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsavik.easystudy.R;
import com.pelsavik.easystudy.helpers.DataChangeListener;
import com.pelsavik.easystudy.models.realm.VacationsModel;

import io.realm.RealmList;

public class VacationsAdapter extends RecyclerView.Adapter<VacationsAdapter.VacationViewHolder> {

    private Context context;
    /**
     * Held by reference, so additions and removals change the list the caller passed in; null
     * shows nothing.
     */
    private RealmList<VacationsModel> vacations;
    /**
     * Vacations taken out by the delete button, kept for the caller through getRemovedVacations.
     */
    private RealmList<VacationsModel> removedVacations;

    private final DataChangeListener listener;

    public VacationsAdapter(Context context, RealmList<VacationsModel> vacations, DataChangeListener listener) {
        this.context = context;
        this.vacations = vacations;
        this.removedVacations = new RealmList<>();
        this.listener = listener;
    }

    /**
     * Appends at the end, so the inserted position is the last index.
     */
    public void addVacation(VacationsModel vacation) {
        this.vacations.add(vacation);
        this.notifyItemInserted(getItemCount() - 1);

        listener.onDataChanged();
    }

    public RealmList<VacationsModel> getVacations() {
        return vacations;
    }

    public RealmList<VacationsModel> getRemovedVacations() {
        return removedVacations;
    }

    class VacationViewHolder extends RecyclerView.ViewHolder {

        private TextView dates;
        private AppCompatImageView deleteButton;

        VacationViewHolder(View v) {
            super(v);
            dates = v.findViewById(R.id.vacations_recyclerview_item_dates);
            deleteButton = v.findViewById(R.id.vacations_recyclerview_item_delete);
        }
    }

    @NonNull
    @Override
    public VacationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.recycler_view_vacations_item, parent, false);
        return new VacationViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull VacationViewHolder holder, int position) {
        VacationsModel vacation = vacations.get(position);

        String dates = vacation.getInitialDateText() + " - " + vacation.getFinalDateText();
        holder.dates.setText(dates);

        // getAdapterPosition is read at click time because earlier removals shift later rows; both
        // calls see the same value, since it only changes once the removal is notified.
        holder.deleteButton.setOnClickListener(v -> {
            removedVacations.add(vacation);
            vacations.remove(holder.getAdapterPosition());
            notifyItemRemoved(holder.getAdapterPosition());

            listener.onDataChanged();
        });
    }

    @Override
    public int getItemCount() {
        return vacations != null ? vacations.size() : 0;
    }

    /**
     * Replaces the list wholesale; removedVacations is left as it was.
     */
    public void setVacations(RealmList<VacationsModel> vacations) {
        this.vacations = vacations;
        notifyDataSetChanged();
    }
}
