/*
 * Dialog that lists the app's available colors in a vertical RecyclerView so the user can pick a
 * subject color. The host activity must implement ResultColorInterface, which onAttach checks. The
 * current color arrives in the "color" argument and is read in onCreateDialog, which the fragment
 * runs before onCreateView builds the list. The adapter receives this dialog itself, so
 * getSelectedColor and getColorListener are within its reach.
 */
package com.pelsavik.easystudy.navigation.main.subjects.subject;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsavik.easystudy.R;
import com.pelsavik.easystudy.adapters.ColorPickerAdapter;
import com.pelsavik.easystudy.auxiliary.util.StudyPlanHelper;
import com.pelsavik.easystudy.helpers.ResultColorInterface;
import com.pelsavik.easystudy.models.realm.ColorModel;

import java.util.ArrayList;

public class ColorPickerDialog extends DialogFragment {

    /**
     * Set in onAttach and cleared in onDetach, so it is null whenever the dialog is not attached.
     */
    private ResultColorInterface colorListener;
    private RecyclerView colorRecyclerView;
    private ColorPickerAdapter colorAdapter;
    private ArrayList<ColorModel> colors;

    /**
     * Empty string when no arguments were given; otherwise whatever the "color" argument holds,
     * which is null if that key is absent.
     */
    private String selectedColor;

    //Method for loading colors
    private void loadColors(View v) {
        //Load our available colors
        colors = StudyPlanHelper.getAvailableColors(v.getContext());
    }

    public static ColorPickerDialog newInstance() {
        return new ColorPickerDialog();
    }

    public String getSelectedColor() {
        return selectedColor;
    }

    public ResultColorInterface getColorListener() {
        return colorListener;
    }

    public void setupRecycler(View v) {
        colorRecyclerView = v.findViewById(R.id.color_picker_recycler_view);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(v.getContext());
        colorRecyclerView.setLayoutManager(mLayoutManager);

        //Set an adapter to our recyclerview
        colorAdapter = new ColorPickerAdapter(v.getContext(), colors, this);

        colorRecyclerView.setAdapter(colorAdapter);
    }

    //On attach we check for our color result listener
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // A host without the interface fails here at attach time, with a message naming the
            // required interface.
            colorListener = (ResultColorInterface) context;
        } catch (ClassCastException exception) {
            throw new ClassCastException(context.toString() + " must implement ResultColorInterface");
        }
    }

    //Implementation of on create dialog
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (dialog.getWindow() != null) {
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        //Get selected color from bundle
        Bundle bundle = getArguments();
        if (bundle != null) {
            selectedColor = bundle.getString("color");
        } else {
            selectedColor = "";
        }

        return dialog;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Inflate view
        View v = inflater.inflate(R.layout.dialog_color_picker, container, false);

        // Tapping outside the dialog cancels it without any color being reported.
        getDialog().setCanceledOnTouchOutside(true);

        //Load our color picker lists
        loadColors(v);

        //Setup our recycler view
        setupRecycler(v);

        return v;
    }

    @Override
    public void onDetach() {
        colorListener = null;
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
