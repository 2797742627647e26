/*
 * Lists the colors a picker dialog offers, each row showing the color swatch, its name and a check
 * mark on the current choice. The adapter reads the current choice from the dialog. On a tap it
 * reports the chosen hex and name through the dialog's color listener and closes the dialog, so
 * that listener must be set before any row is tapped.
 */
package com.pelsavik.easystudy.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsavik.easystudy.R;
import com.pelsavik.easystudy.models.realm.ColorModel;
import com.pelsavik.easystudy.navigation.main.subjects.subject.ColorPickerDialog;

import java.util.List;

public class ColorPickerAdapter extends RecyclerView.Adapter<ColorPickerAdapter.ColorViewHolder> {
    private Context context;
    private List<ColorModel> colors;

    private ColorPickerDialog picker;

    public ColorPickerAdapter(Context context, List<ColorModel> colors, ColorPickerDialog picker) {
        this.context = context;
        this.colors = colors;
        this.picker = picker;
    }

    class ColorViewHolder extends RecyclerView.ViewHolder {
        private ImageView colorView;
        private ImageView checkedIcon;
        private TextView nameText;

        ColorViewHolder(@NonNull View itemView) {
            super(itemView);

            colorView = itemView.findViewById(R.id.setup_add_color);
            checkedIcon = itemView.findViewById(R.id.setup_add_checked);
            nameText = itemView.findViewById(R.id.setup_add_name);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ColorViewHolder holder, int position) {
        ColorModel currentColor = colors.get(position);

        holder.nameText.setText(currentColor.getName());
        // setColorFilter tints the swatch image with the parsed color, and Color.parseColor throws
        // on a hex string it cannot parse.
        holder.colorView.setColorFilter(Color.parseColor(currentColor.getColorHex()));

        // Matching is exact string equality on the hex, so "#FFFFFF" and "#ffffff" count as
        // different colors.
        if (currentColor.getColorHex().equals(picker.getSelectedColor())) {
            holder.checkedIcon.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the icon's space in the layout on rows that are not
            // checked.
            holder.checkedIcon.setVisibility(View.INVISIBLE);
        }

        // Only the name text takes the tap, not the swatch or the rest of the row; the listener is
        // replaced on each bind, so it reports the color last bound to this row.
        holder.nameText.setOnClickListener(view -> {
            picker.getColorListener().onColorResult(currentColor.getColorHex(), currentColor.getName());
            picker.dismiss();
        });
    }

    @NonNull
    @Override
    public ColorViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_color_picker_item, parent, false);

        return new ColorViewHolder(view);
    }

    @Override
    public int getItemCount() {
        // A null list shows as empty.
        return colors != null ? colors.size() : 0;
    }
}
