/*
 * Scroll listener for an AbsListView that runs a study session query when the list nears its end.
 * A loading flag, set at first, blocks queries until the item count grows. Each growth clears the
 * flag and each query sets it again, so at most one query runs per growth in item count.
 */
package com.pelsavik.easystudy.helpers;

import android.widget.AbsListView;

import com.pelsavik.easystudy.auxiliary.util.DateUtils;
import com.pelsavik.easystudy.models.realm.StudySessionModel;

import io.realm.Realm;

public class OnScrollHelper implements AbsListView.OnScrollListener {

    private int pageCount = 0;
    private int lastTotalItems = 0;
    private boolean isLoading = true;
    private String subjectId;

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemsCount) {

        if (isLoading) {
            if (totalItemsCount > lastTotalItems) {
                isLoading = false;
                lastTotalItems = totalItemsCount;
                pageCount++;
            }
        }

        // Fires when the items outside the visible window are no more than first plus visible:
        // with 20 items and 5 visible, it fires from first index 10 onward.
        if (!isLoading && (totalItemsCount - visibleItemCount) <= (firstVisibleItem + visibleItemCount)) {
            // Queries sessions dated after yesterday, which is today onward. The query is async
            // and its results are not kept here, so the instance is closed right after.
            Realm realm = Realm.getDefaultInstance();
            realm.where(StudySessionModel.class)
                    .equalTo("subjectId", subjectId)
                    .greaterThan("date", DateUtils.addDays(DateUtils.getToday(), -1))
                    .findAllAsync();
            realm.close();
            isLoading = true;
        }
    }
}
