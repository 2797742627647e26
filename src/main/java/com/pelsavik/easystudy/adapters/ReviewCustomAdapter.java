/*
 * Keeps an editable list of review intervals, as day counts, in a RecyclerView where each row
 * shows a label, its day count and a hidden NumberPicker. The values list holds the numbers. A
 * parallel list of detached NumberPicker objects holds each row's allowed range and current value,
 * and onBindViewHolder copies that state into the row's on-screen picker. When a row's picker
 * changes or a row is erased, refreshPickers narrows the ranges of the rows before and after it so
 * the days keep rising, then tells the DataChangeListener. The views list records bound rows so
 * that only one picker is expanded at a time.
 */
package com.pelsavik.easystudy.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsavik.easystudy.R;
import com.pelsavik.easystudy.auxiliary.AppUtils;
import com.pelsavik.easystudy.helpers.DataChangeListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ReviewCustomAdapter extends RecyclerView.Adapter<ReviewCustomAdapter.CustomViewHolder> {
    private Context context;
    /**
     * The caller's own list, kept by reference, so every edit made here is seen by whoever passed
     * it in and through getValues.
     */
    private List<Integer> values;
    /**
     * Index-aligned with values. These pickers are never shown; they only keep the min, max and
     * value for the row at that index.
     */
    private List<NumberPicker> pickers;
    /**
     * Row views indexed by adapter position, as filled by registerView; hideOtherPickers walks
     * this list to collapse rows.
     */
    private List<View> views;
    private DataChangeListener listener;

    public ReviewCustomAdapter(Context context, List<Integer> values, DataChangeListener listener) {
        this.values = values;
        this.context = context;
        this.pickers = new ArrayList<>();
        this.views = new ArrayList<>();
        this.listener = listener;

        // Each picker may go from one day past the previous entry up to 60 days past it, and the
        // first always spans 1 to 60. For values [1, 7, 30] the second picker spans 2 to 61 and
        // the third spans 8 to 67.
        for (int i = 0; i < this.values.size(); i++) {
            int value = this.values.get(i);

            NumberPicker picker = new NumberPicker(context);

            if (i != 0) {
                picker.setMinValue(this.values.get(i - 1) + 1);
                picker.setMaxValue(this.values.get(i - 1) + 60);
            } else {
                picker.setMinValue(1);
                picker.setMaxValue(60);
            }

            picker.setValue(value);
            picker.setWrapSelectorWheel(true);

            pickers.add(picker);
        }
    }

    /**
     * Collapses the picker of every registered row except the given one and turns its arrow back
     * to pointing down; rows that are already collapsed are left untouched.
     */
    private void hideOtherPickers(View view) {
        for (int i = 0; i < views.size(); i++) {
            if (views.get(i) != view) {
                NumberPicker numberPicker = views.get(i).findViewById(R.id.review_custom_number_picker);
                TextView days = views.get(i).findViewById(R.id.review_custom_days);

                if (numberPicker.getVisibility() == View.VISIBLE) {
                    numberPicker.setVisibility(View.GONE);
                    days.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_down_24dp,
                            0);
                }
            }
        }
    }

    /**
     * Walks from the changed row back to the first, capping each earlier picker at one less than
     * the picker after it. For values [5, 10] with the second picker set to 4, the first picker's
     * max becomes 3, and since 5 is at least 4, values[0] becomes 3.
     */
    private void adjustPreviousPickers(int position) {
        for (int i = position; i > 0; i--) {
            int currentNumber = pickers.get(i).getValue();
            NumberPicker previousNumberPicker = pickers.get(i - 1);

            previousNumberPicker.setMaxValue(currentNumber - 1);

            // When the current value is 1, the earlier value is left alone, since there is no day
            // below 1 to lower it to.
            if (values.get(i - 1) >= currentNumber && currentNumber > 1) {
                values.set(i - 1, currentNumber - 1);
            }

            pickers.set(i - 1, previousNumberPicker);
        }

        // When the first row itself changed, the second row is pushed up instead. With [10, 12]
        // and the first set to 12, the second picker's min and values[1] both become 13. The
        // first picker's max never drops below its own value, so that value is kept.
        if (position == 0 && pickers.size() > 1) {
            int secondNumber = pickers.get(1).getValue();
            NumberPicker firstNumber = pickers.get(0);

            firstNumber.setMaxValue(Math.max(secondNumber, values.get(0)));

            if (values.get(0) >= secondNumber && secondNumber >= 1) {
                pickers.get(1).setMinValue(values.get(0) + 1);
                values.set(1, values.get(0) + 1);
            }

            pickers.set(0, firstNumber);
        }

        // The second argument is a count, so this rebinds the rows before position; with position
        // 0, nothing is rebound here.
        notifyItemRangeChanged(0, position);
    }

    /**
     * Walks forward from the changed row, giving each following picker a window of 1 to 60 days
     * past its predecessor and moving its value into that window, as the picker does. For [3, 5]
     * with the first set to 6, the second picker spans 7 to 66 and values[1] becomes 7.
     */
    private void adjustNextPickers(int position) {
        for (int i = position; i < pickers.size(); i++) {
            if (i != pickers.size() - 1) {
                int currentNumber = pickers.get(i).getValue();
                NumberPicker nextNumberPicker = pickers.get(i + 1);

                nextNumberPicker.setMinValue(currentNumber + 1);
                nextNumberPicker.setMaxValue(currentNumber + 60);

                if (values.get(i + 1) <= currentNumber) {
                    values.set(i + 1, currentNumber + 1);
                } else if (values.get(i + 1) > currentNumber + 60) {
                    values.set(i + 1, currentNumber + 60);
                }

                pickers.set(i + 1, nextNumberPicker);
            } else if (i > 0){
                int currentNumber = pickers.get(i - 1).getValue();
                NumberPicker lastNumberPicker = pickers.get(i);

                lastNumberPicker.setMinValue(currentNumber + 1);
                lastNumberPicker.setMaxValue(currentNumber + 60);

                if (values.get(i) <= currentNumber) {
                    values.set(i, currentNumber + 1);
                }
            }
        }

        // Rebinds the rows after position so their labels and pickers show the adjusted state.
        notifyItemRangeChanged(position + 1, getItemCount());
    }

    /**
     * Stores the bound row's view at its position, replacing what was there, or appends it when
     * the position is beyond the end of the list.
     */
    private void registerView(@NonNull CustomViewHolder holder, int position) {
        int size = views.size();

        if (!views.isEmpty()) {
            if (position < size) {
                views.set(position, holder.itemView);
            } else {
                views.add(holder.itemView);
            }
        } else {
            views.add(0, holder.itemView);
        }
    }

    @Override
    public int getItemCount() {
        return values != null ? values.size() : 0;
    }

    /**
     * Appends a row one day past the last picker's value, with the usual 60-day window: after a
     * last value of 30, the new row is 31 and spans 31 to 90. An empty list starts at 1, within 1
     * to 60.
     */
    public void addPicker() {
        NumberPicker picker = new NumberPicker(context);

        int value;

        if (!pickers.isEmpty()) {
            NumberPicker last = pickers.get(pickers.size() - 1);

            picker.setMinValue(last.getValue() + 1);
            picker.setMaxValue(last.getValue() + 60);
            picker.setValue(last.getValue() + 1);

            value = last.getValue() + 1;
        } else {
            picker.setMinValue(1);
            picker.setMaxValue(60);
            picker.setValue(1);

            value = 1;
        }

        values.add(value);
        pickers.add(picker);

        notifyItemInserted(getItemCount());
        notifyItemRangeChanged(getItemCount() - 1, getItemCount());
        listener.onDataChanged();
    }

    public List<Integer> getValues() {
        return values;
    }

    /**
     * The row label is the one-based position, an ordinal suffix and the review word. Brazilian
     * Portuguese always uses one fixed feminine suffix; other languages get the suffix from
     * AppUtils.getOrdinal for the one-based position.
     */
    @Override
    public void onBindViewHolder(@NonNull CustomViewHolder holder, int position) {
        Integer value = values.get(position);
        String ordinal;
        String review = context.getString(R.string.review);

        if (AppUtils.isBrazilianPortuguese()) {
            ordinal = String.valueOf(position + 1) + context.getString(R.string.br_ordinal_fem) + " " + review;
        } else {
            ordinal = (position + 1) + AppUtils.getOrdinal(context, position + 1) + " " + review;
        }

        holder.nameView.setText(ordinal);

        String days = value + " " + context.getString(R.string.days);

        holder.daysView.setText(days);

        NumberPicker numberPicker = pickers.get(position);

        // Min and max are copied before the value, so the value lands inside the range just set
        // for this row.
        holder.numberPicker.setMinValue(numberPicker.getMinValue());
        holder.numberPicker.setMaxValue(numberPicker.getMaxValue());
        holder.numberPicker.setValue(numberPicker.getValue());
        holder.numberPicker.setWrapSelectorWheel(true);

        registerView(holder,position);
    }

    @Override
    public CustomViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.recycler_view_review_custom_item,
                parent, false);

        return new CustomViewHolder(view);
    }

    /**
     * Order matters: earlier rows are capped before later rows are raised, both passes read the
     * stored pickers, and the listener is told only after both passes.
     */
    public void refreshPickers(int position) {
        if (position < views.size()) {
            hideOtherPickers(views.get(position));
        }

        adjustPreviousPickers(position);
        adjustNextPickers(position);

        listener.onDataChanged();
    }

    /**
     * Sorts the shared values list in place, in ascending order; getValues hands out that same
     * list.
     */
    public void sortValues() {
        Collections.sort(values);
    }

    /**
     * The row's own picker starts hidden and is toggled by tapping the days text.
     */
    class CustomViewHolder extends RecyclerView.ViewHolder {
        private View itemView;

        private ImageView eraseButton;
        private TextView nameView;
        private TextView daysView;
        private NumberPicker numberPicker;

        CustomViewHolder(View itemView) {
            super(itemView);

            this.itemView = itemView;

            eraseButton = itemView.findViewById(R.id.review_custom_erase);
            nameView = itemView.findViewById(R.id.review_custom_name);
            daysView = itemView.findViewById(R.id.review_custom_days);
            numberPicker = itemView.findViewById(R.id.review_custom_number_picker);

            daysView.setOnClickListener(clickListener);

            daysView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_down_24dp, 0);

            numberPicker.setOnValueChangedListener(valueListener);
            numberPicker.setVisibility(View.GONE);

            // Removes the row's entry from all three parallel lists so their indexes stay aligned.
            // If a row remains before it, refreshing from that row re-derives the range of the row
            // that moved up into this place; erasing the first row rebinds everything.
            eraseButton.setOnClickListener(v -> {
                int position = getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) return;

                values.remove(position);
                pickers.remove(position);

                if (views.get(position) != null) {
                    views.remove(position);
                }

                if (position != 0) {
                    refreshPickers(position - 1);
                } else {
                    notifyDataSetChanged();
                }

                listener.onDataChanged();
            });
        }

        /**
         * Writes the new day count into values and into the stored picker before refreshing,
         * because refreshPickers and the later rebinds read those rather than the on-screen
         * picker.
         */
        NumberPicker.OnValueChangeListener valueListener = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                int position = getAdapterPosition();
                String days = newVal + " " + context.getString(R.string.days);

                values.set(position, newVal);

                daysView.setText(days);

                pickers.get(position).setValue(newVal);

                refreshPickers(position);
            }
        };

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Expanding a row collapses all others, so only one picker is open at a time;
                // collapsing just flips the arrow back down.
                if (numberPicker.getVisibility() == View.GONE) {
                    numberPicker.setVisibility(View.VISIBLE);
                    daysView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_up_24dp, 0);
                    hideOtherPickers(itemView);
                } else {
                    numberPicker.setVisibility(View.GONE);
                    daysView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_down_24dp, 0);
                }
            }
        };
    }
}
