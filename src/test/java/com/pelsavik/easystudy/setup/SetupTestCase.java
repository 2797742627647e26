package com.pelsavik.easystudy.setup;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelsavik.easystudy.AppTestCase;
import com.pelsavik.easystudy.R;

import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** What the setup, main-screen and statistics tests share: the user's taps on lists, dialogs and menus. */
abstract class SetupTestCase extends AppTestCase {

    /** Types into the wizard's course field and taps the first name the drop-down offers. */
    static void pickTemplate(Activity wizard, String typed) {
        AutoCompleteTextView name = wizard.findViewById(R.id.setup_plan_name);
        name.setText(typed);
        idle();
        name.showDropDown();
        idle();
        ListPopupWindow popup = ReflectionHelpers.getField(name, "mPopup");
        shadowOf(popup.getListView()).performItemClick(0);
        idle();
    }

    /** The texts of the views with textId in the rows the list shows. */
    static List<String> texts(RecyclerView list, int textId) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View view = list.getChildAt(i).findViewById(textId);
            if (view != null) {
                texts.add(((TextView) view).getText().toString());
            }
        }
        return texts;
    }
}
