/*
 * Frame layout base for custom views that, when created with a BaseActivity context, keeps that
 * activity and calls its onViewAttached hook; otherwise getBaseActivity returns null.
 */
package com.valmelin.live.weather.forecast.widget.base;

import android.content.Context;
import android.widget.FrameLayout;

public abstract class BaseCustomView extends FrameLayout implements WidgetView {
    private BaseActivity baseActivity;

    public BaseCustomView(Context context) {
        super(context);
        attachActivity(context);
    }

    private void attachActivity(Context context) {
        if (context instanceof BaseActivity) {
            this.baseActivity = (BaseActivity) context;
            this.baseActivity.onViewAttached();
        }
    }

    public BaseActivity getBaseActivity() {
        return this.baseActivity;
    }
}
