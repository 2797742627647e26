package com.pelsavik.easystudy.auxiliary;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages are kept in added order, and each fragment's title shares its index.
 */
public class TabPagerAdapter extends FragmentPagerAdapter {

  private final List<Fragment> fragments = new ArrayList<>();
  private final List<String> titles = new ArrayList<>();

  public TabPagerAdapter(FragmentManager fragmentManager) {
    super(fragmentManager);
  }

  public void addPage(Fragment fragment, String title) {
    fragments.add(fragment);
    titles.add(title);
  }

  @NonNull
  @Override
  public Fragment getItem(int position) {
    return fragments.get(position);
  }

  @NonNull
  @Override
  public Object instantiateItem(@NonNull ViewGroup container, int position) {
    // After the activity is recreated the pager shows the fragments the manager restored, not the
    // ones added, so the list keeps the one shown and getItem returns it.
    Fragment fragment = (Fragment) super.instantiateItem(container, position);
    fragments.set(position, fragment);
    return fragment;
  }

  @Override
  public int getItemPosition(@NonNull Object object) {
    // Returning POSITION_NONE makes the pager rebuild every page on notifyDataSetChanged, so
    // changes to the list take effect.
    return POSITION_NONE;
  }

  @Override
  public int getCount() {
    return fragments.size();
  }

  @Nullable
  @Override
  public CharSequence getPageTitle(int position) {
    return titles.get(position);
  }

}
