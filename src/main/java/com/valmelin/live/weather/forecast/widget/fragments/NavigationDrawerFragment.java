package com.valmelin.live.weather.forecast.widget.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.valmelin.live.weather.forecast.widget.MainActivity;
import com.valmelin.live.weather.forecast.widget.R;
import com.valmelin.live.weather.forecast.widget.activities.NotificationSetting;
import com.valmelin.live.weather.forecast.widget.activities.SettingActivity;
import com.valmelin.live.weather.forecast.widget.database.ApplicationModules;
import com.valmelin.live.weather.forecast.widget.database.PreferenceHelper;
import com.valmelin.live.weather.forecast.widget.models.Event;
import com.valmelin.live.weather.forecast.widget.models.location.Address;
import com.valmelin.live.weather.forecast.widget.news.WeatherNewsSettings;
import com.valmelin.live.weather.forecast.widget.util.ShareHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.List;

/**
 * The main screen's navigation drawer, which is also the app's settings panel: "My locations" and
 * the current place (handed to the activity as positions 0 and 1), the units, the notification
 * times, the daily weather news and automatic background switches, and more apps.
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * Told which of the first two entries was chosen: 0 "My locations", 1 the current place.
     */
    public interface NavigationDrawerCallbacks {
        void onNavigationItemSelected(int position);
    }

    /** The drawer of the main screen and the view it slides in, set by setUpDrawer. */
    public static DrawerLayout drawerLayout;
    /**
     * Both are set only by setUpDrawer; closeDrawer does nothing until then.
     */
    public static View drawerView;

    private NavigationDrawerCallbacks callbacks;
    private final PreferenceHelper preferenceHelper = new PreferenceHelper();
    private TextView tvCurrentPlace;
    private Switch swWeatherNews;
    private Switch swAutoChangeBg;

    /**
     * Kept in a field so refreshWeatherNewsSwitch can detach it and attach it again.
     */
    private final CompoundButton.OnCheckedChangeListener weatherNewsListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Saving also posts WEATHER_NEWS_STATUS_CHANGED, and onEvent then sets this switch
            // from the saved value.
            WeatherNewsSettings.setWeatherNewsEnabled(getActivity(), isChecked);
            // Turning it on asks for the overlay permission that the news pop-up needs.
            if (isChecked && getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).showTodayNewsPermission(false);
            }
        }
    };

    private final CompoundButton.OnCheckedChangeListener autoChangeBgListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Saved first, so the setting is already stored when updateBackground runs.
            preferenceHelper.saveBooleanSPR("key_auto_change_bg", isChecked, getActivity());
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).updateBackground();
            }
        }
    };

    public void setCallbacks(NavigationDrawerCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered for the whole fragment life, not only while the view exists;
        // refreshWeatherNewsSwitch checks for a missing view or activity.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        tvCurrentPlace = view.findViewById(R.id.tv_nav_current_place);
        swWeatherNews = view.findViewById(R.id.sw_nav_weather_news);
        swAutoChangeBg = view.findViewById(R.id.sw_nav_auto_change_bg);

        // Positions 0 and 1 are the values NavigationDrawerCallbacks expects.
        view.findViewById(R.id.tv_nav_my_locations).setOnClickListener(v -> selectItem(0));
        tvCurrentPlace.setOnClickListener(v -> selectItem(1));
        view.findViewById(R.id.tv_nav_units).setOnClickListener(v -> {
            closeDrawer();
            Intent intent = new Intent(getActivity(), SettingActivity.class);
            intent.putExtra("key_resetting_unit", true);
            startActivity(intent);
        });
        view.findViewById(R.id.tv_nav_notification_times).setOnClickListener(v -> {
            closeDrawer();
            startActivity(new Intent(getActivity(), NotificationSetting.class));
        });
        // Tapping the row toggles the switch, which runs its listener just as a tap on the switch
        // would.
        view.findViewById(R.id.ll_nav_weather_news).setOnClickListener(v -> swWeatherNews.toggle());
        view.findViewById(R.id.ll_nav_auto_change_bg).setOnClickListener(v -> swAutoChangeBg.toggle());
        view.findViewById(R.id.tv_nav_more_apps).setOnClickListener(v -> {
            closeDrawer();
            ShareHelper.openDeveloperPage(getActivity());
        });

        // Runs after the views are found; refreshEntries returns early while tvCurrentPlace is
        // null.
        refreshEntries();
        return view;
    }

    /**
     * Keeps the drawer and the view it slides in for the activity, which opens and closes it from
     * its toolbar's navigation button.
     */
    public void setUpDrawer(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
        // Needs the fragment attached, since it looks the view up in the activity; fragmentId
        // names a view of the activity's layout.
        drawerView = getActivity().findViewById(fragmentId);
        NavigationDrawerFragment.drawerLayout = drawerLayout;
        // Refreshed on each opening, so the place name and switches follow changes made elsewhere.
        drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View view) {
                refreshEntries();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshEntries();
    }

    @Override
    public void onDestroy() {
        // Matches the register call in onCreate.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * WeatherNewsSettings.setWeatherNewsEnabled posts this wherever the feature is turned on or
     * off; the switch follows it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Event event) {
        // Other events are ignored.
        if (event == Event.WEATHER_NEWS_STATUS_CHANGED) {
            refreshWeatherNewsSwitch();
        }
    }

    /**
     * Sets the automatic background switch from the saved setting without running its listener,
     * then listens again; MainActivity calls it when its own icon changes the setting.
     */
    public void refreshAutoChangeBgListener() {
        if (swAutoChangeBg == null || getActivity() == null) {
            return;
        }
        // Detached so that setChecked does not save the setting again or call updateBackground.
        swAutoChangeBg.setOnCheckedChangeListener(null);
        // On when the setting was never saved.
        swAutoChangeBg.setChecked(preferenceHelper.getBooleanSPR("key_auto_change_bg", getActivity(), true));
        swAutoChangeBg.setOnCheckedChangeListener(autoChangeBgListener);
    }

    private void refreshWeatherNewsSwitch() {
        if (swWeatherNews == null || getActivity() == null) {
            return;
        }
        // Detached so that setChecked does not save the setting, post the event again or ask for
        // the permission.
        swWeatherNews.setOnCheckedChangeListener(null);
        swWeatherNews.setChecked(WeatherNewsSettings.isWeatherNewsEnabled(getActivity()));
        swWeatherNews.setOnCheckedChangeListener(weatherNewsListener);
    }

    private void refreshEntries() {
        Context context = getActivity();
        if (context == null || tvCurrentPlace == null) {
            return;
        }
        // Position 1 of the pager is the first place of the list: the current location when it is
        // on, else the first saved place.
        String name = null;
        // A missing or empty list, or a blank name, falls back to the generic current-location
        // text.
        List<Address> addressList = ApplicationModules.getAddressList(context);
        if (addressList != null && !addressList.isEmpty()) {
            name = addressList.get(0).getFormatted_address();
        }
        if (name == null || name.isEmpty()) {
            name = getString(R.string.txt_current_location);
        }
        tvCurrentPlace.setText(name);
        refreshWeatherNewsSwitch();
        refreshAutoChangeBgListener();
    }

    private void selectItem(int position) {
        // The drawer is closed before the activity is told, also when no callbacks are set.
        closeDrawer();
        if (callbacks != null) {
            callbacks.onNavigationItemSelected(position);
        }
    }

    private void closeDrawer() {
        if (drawerLayout != null && drawerView != null) {
            drawerLayout.closeDrawer(drawerView);
        }
    }
}
