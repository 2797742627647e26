/*
 * Lets a card inside a CoordinatorLayout be swiped away from start to end. When the swiped card
 * has id swipe_dismiss_card, the "delayedSessions" preferences record that it was dismissed today,
 * along with today's date. Every dismissed view is then hidden.
 */
package com.pelsavik.easystudy.auxiliary;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.pelsavik.easystudy.R;
import com.pelsavik.easystudy.auxiliary.util.DateUtils;
import com.google.android.material.behavior.SwipeDismissBehavior;

public class CardSwipeHelper {

  public static void addSwipeDismiss(CardView card) {
    SwipeDismissBehavior swipeDismissBehavior = new SwipeDismissBehavior<>();
    swipeDismissBehavior.setSwipeDirection(SwipeDismissBehavior.SWIPE_DIRECTION_START_TO_END);
    swipeDismissBehavior.setListener(new SwipeDismissBehavior.OnDismissListener() {
      @Override
      public void onDismiss(View view) {
        // Only this card writes the flag and date; other cards are just hidden.
        if (view.getId() == R.id.swipe_dismiss_card) {
          Context context = view.getContext();
          SharedPreferences preferences = context.getSharedPreferences(
                  "delayedSessions", Context.MODE_PRIVATE);
          preferences.edit().putBoolean("dismissedToday", true).apply();
          preferences.edit().putString("date", DateUtils.getTodayString()).apply();
        }
        view.setVisibility(View.GONE);
      }

      @Override
      public void onDragStateChanged(int state) {
      }
    });

    // Now we tie the swipeDismissBehavior to our view
    CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) card.getLayoutParams();
    // The card's parent must be a CoordinatorLayout so its layout params cast; otherwise this
    // throws ClassCastException.
    layoutParams.setBehavior(swipeDismissBehavior);
  }

}
