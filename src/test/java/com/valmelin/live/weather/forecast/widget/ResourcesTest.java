package com.valmelin.live.weather.forecast.widget;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import com.valmelin.live.weather.forecast.widget.models.WindSpeed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.List;

/**
 * The build's pipeline: the app's own resources, compiled by aapt, are read through a Robolectric
 * context by the app's code.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void unitLabelsComeFromTheAppsStrings() {
        Context context = ApplicationProvider.getApplicationContext();
        List<String> labels = WindSpeed.getList(context);
        // The labels are indexed by ordinal, so Kmh's label must sit at Kmh.ordinal() and equal
        // the app's own string.
        assertEquals(context.getString(R.string.distance_km), labels.get(WindSpeed.Kmh.ordinal()));
        // Two equal labels would collapse in the set, so this proves each unit has its own label.
        assertEquals(WindSpeed.values().length, new HashSet<>(labels).size());
    }
}
