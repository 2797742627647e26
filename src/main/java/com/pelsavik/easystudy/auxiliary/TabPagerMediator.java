package com.pelsavik.easystudy.auxiliary;

import androidx.annotation.NonNull;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

/**
 * Links a TabLayout to a ViewPager2, called exactly as Material's TabLayoutMediator. That class is
 * final, so this one hands every call on to it.
 */
public class TabPagerMediator {

    private final TabLayoutMediator mediator;

    public TabPagerMediator(@NonNull TabLayout tabLayout, @NonNull ViewPager2 viewPager,
                            @NonNull TabLayoutMediator.TabConfigurationStrategy tabConfigurationStrategy) {
        mediator = new TabLayoutMediator(tabLayout, viewPager, tabConfigurationStrategy);
    }

    public void attach() {
        mediator.attach();
    }
}
