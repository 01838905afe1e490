package com.valmelin.live.weather.forecast.widget.weather.customview;

import androidx.viewpager.widget.ViewPager;

import com.valmelin.live.weather.forecast.widget.MainActivity;
import com.valmelin.live.weather.forecast.widget.R;
import com.valmelin.live.weather.forecast.widget.adapters.WeatherPagerAdapter;
import com.valmelin.live.weather.forecast.widget.models.location.Address;

import java.util.ArrayList;

/**
 * Page events of the main weather pager. A selected page gets its place (its title in the
 * toolbar, its weather through the adapter); once a swipe settles on one of the two ring pages at
 * the ends, the pager jumps to the real page that it mirrors, so the places go round.
 */
public class PageChangeListener implements ViewPager.OnPageChangeListener {

    private final ViewPager viewPager;
    private final WeatherPagerAdapter adapter;
    private final ArrayList<Address> addresses;

    public PageChangeListener(ViewPager viewPager, WeatherPagerAdapter adapter, ArrayList<Address> addresses) {
        this.viewPager = viewPager;
        this.adapter = adapter;
        this.addresses = addresses;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // The adapter maps a page to a place index because the ring pages shift positions. An
        // index outside the list leaves the title as it is.
        int index = adapter.getAddressIndex(position);
        MainActivity mainActivity = MainActivity.instance;
        if (mainActivity != null && addresses != null && index >= 0 && index < addresses.size()) {
            Address address = addresses.get(index);
            String title = address.getFormatted_address();
            // Only the current place falls back to the generic current-location text. Other places
            // keep an empty or null title.
            if ((title == null || title.isEmpty()) && address.isCurrentAddress) {
                title = mainActivity.getString(R.string.txt_current_location);
            }
            mainActivity.setTitleText(title);
        }
        // A failure while updating the page is printed and swallowed, so page selection goes on.
        try {
            adapter.updatePage(position);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Jumps wait until the scroll is idle, so a swipe in progress is not cut short.
        if (state != ViewPager.SCROLL_STATE_IDLE) {
            return;
        }
        int pageCount = adapter.getCount();
        // The ring pages exist only with more than one place: page 0 mirrors the last place and
        // the final page the first one.
        if (adapter.getAddressCount() > 1) {
            int current = viewPager.getCurrentItem();
            if (current == 0) {
                // With places A, B, C the pages are C A B C A (five). Settling on page 0 jumps
                // without animation to page 3, the real C.
                viewPager.setCurrentItem(pageCount - 2, false);
            } else if (current == pageCount - 1) {
                // The last page mirrors the first place, which sits at page 1.
                viewPager.setCurrentItem(1, false);
            }
        }
    }
}
