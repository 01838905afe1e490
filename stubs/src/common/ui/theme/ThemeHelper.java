package common.ui.theme;

import android.app.Activity;
import android.content.pm.PackageManager;

/**
 * Stand-in for the maker's unpublished theme library {@code common.ui.theme.ThemeHelper}. The app
 * offers no theme choice, so applying the theme sets the one the manifest declares for the activity
 * (or the application's); it is called before setContentView.
 */
public class ThemeHelper {

    public static void apply(Activity activity) {
        int theme;
        try {
            theme = activity.getPackageManager()
                    .getActivityInfo(activity.getComponentName(), 0).getThemeResource();
        } catch (PackageManager.NameNotFoundException e) {
            theme = activity.getApplicationInfo().theme;
        }
        if (theme != 0) {
            activity.setTheme(theme);
        }
    }
}
