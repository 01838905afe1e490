package com.valmelin.live.weather.forecast.widget.adapters;

import android.os.Parcelable;
import android.util.SparseArray;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.valmelin.live.weather.forecast.widget.fragments.WeatherHomeFragment;
import com.valmelin.live.weather.forecast.widget.models.location.Address;

import java.util.ArrayList;

/**
 * Pager over addresses laid out as a ring: with more than one address an extra page sits on each
 * end, page 0 mirrors the last address and the final page mirrors the first.
 */
public class WeatherPagerAdapter extends FragmentStatePagerAdapter {
    private ArrayList<Address> addresses = new ArrayList<Address>();
    SparseArray<Fragment> fragmentCache;

    public WeatherPagerAdapter(FragmentManager fragmentManager, ArrayList<Address> addresses) {
        super(fragmentManager);
        fragmentCache = new SparseArray<Fragment>();
        this.addresses = addresses;
        if (this.addresses == null) {
            this.addresses = new ArrayList<Address>();
        }
        resetCache();
    }

    /**
     * Every page slot starts as null so fragments are built lazily in getItem. With 3 addresses the
     * slots are 0 to 4.
     */
    private void resetCache() {
        fragmentCache.clear();
        int addressCount = addresses.size();
        // A single address, or none, gets no extra end pages.
        int pageCount = (addressCount > 1) ? addressCount + 2 : addressCount;
        for (int i = 0; i < pageCount; i++) {
            fragmentCache.put(i, null);
        }
    }

    @Override
    public Fragment getItem(int i) {
        int addressListPosition = getAddressIndex(i);

        // A fragment is created once per page and reused afterwards; resetCache is the only place
        // that drops them.
        if (fragmentCache.get(i) == null) {
            fragmentCache.put(i, WeatherHomeFragment.newInstance(addresses.get(addressListPosition),
                    ((i == 1)) ? false : true, addressListPosition));
        }

        return fragmentCache.get(i);
    }

    /**
     * Maps a page to its address. With 3 addresses: page 0 gives 2, page 4 gives 0, page 2 gives
     * 1.
     */
    public int getAddressIndex(int position) {
        int addressIndex = addresses.size();
        if (position == 0) {
            addressIndex--;
        } else if (position == ++addressIndex) {
            addressIndex = 0;
        } else {
            addressIndex = position - 1;
        }
        return addressIndex;

    }

    @Override
    public int getCount() {
        int size = addresses.size();
        return (size > 1) ? size + 2 : size;
    }

    @Override
    public Parcelable saveState() {
        // Returning null means no saved state is kept for this adapter.
        return null;
    }

    /**
     * update this page with the correct address. If this is a non-viewable page (ie, part of the ring)
     * don't bother updating it, nobody will ever see it.
     **/
    public void updatePage(int adapterPosition) {
        int index = 0;
        boolean viewable = true;
        int addressCount = addresses.size();

        // get the right index
        if (adapterPosition == 0) {
            index = addressCount - 1;
            viewable = addressCount == 1; // the only page, else a clone page, not actually viewable
        } else if (adapterPosition == addressCount + 1) {
            index = 0;
            viewable = false; // clone page, not actually viewable
        } else {
            index = adapterPosition - 1;
        }

        if (fragmentCache.get(adapterPosition) != null && viewable) {
            WeatherHomeFragment f = (WeatherHomeFragment) fragmentCache.get(adapterPosition);
            f.setAddress(addresses.get(index), (index == 0) ? true : false);
            f.showAdBanners();
        }
    }

    /**
     * Like updatePage but also updates the end pages and does not show banners.
     */
    public void bindPage(int adapterPosition) {
        int index = 0;
        int addressCount = addresses.size();

        // get the right index
        if (adapterPosition == 0) {
            index = addressCount - 1;
        } else if (adapterPosition == addressCount + 1) {
            index = 0;
        } else {
            index = adapterPosition - 1;
        }

        if (fragmentCache.get(adapterPosition) != null) {
            WeatherHomeFragment f = (WeatherHomeFragment) fragmentCache.get(adapterPosition);
            f.setAddress(addresses.get(index), (index == 0) ? true : false);
        }
    }

    /**
     * Rebuilds every page from the address list, which the caller has changed in place: the cached
     * fragments are dropped and the pager is told to create its pages again.
     */
    public void refreshAll() {
        resetCache();
        notifyDataSetChanged();
    }

    /**
     * A page keeps its position while its fragment is still cached; a dropped one is rebuilt.
     */
    @Override
    public int getItemPosition(Object object) {
        int index = fragmentCache.indexOfValue((Fragment) object);
        return (index >= 0) ? fragmentCache.keyAt(index) : POSITION_NONE;
    }

    /**
     * The fragment built for a page, or null while the pager has not built it.
     */
    public Fragment getFragment(int adapterPosition) {
        return fragmentCache.get(adapterPosition);
    }

    /**
     * Brings a page back after a detail screen closed over it: its banners and its background.
     */
    public void resumePage(int adapterPosition) {
        refreshPage(adapterPosition);
        Fragment fragment = fragmentCache.get(adapterPosition);
        if (fragment instanceof WeatherHomeFragment && fragment.isAdded()) {
            ((WeatherHomeFragment) fragment).updateBackground();
        }
    }

    public int getAddressCount() {
        if (addresses == null) {
            return 0;
        } else return addresses.size();
    }

    /**
     * Only refreshes banners on real pages, never on the two end pages.
     */
    public void refreshPage(int adapterPosition) {
        boolean viewable = true;
        int addressCount = addresses.size();

        if (adapterPosition == 0) {
            viewable = addressCount == 1; // the only page, else a clone page, not actually viewable
        } else if (adapterPosition == addressCount + 1) {
            viewable = false; // clone page, not actually viewable
        }

        if (fragmentCache.get(adapterPosition) != null && viewable) {
            WeatherHomeFragment f = (WeatherHomeFragment) fragmentCache.get(adapterPosition);
            f.showAdBanners();
        }
    }
}
