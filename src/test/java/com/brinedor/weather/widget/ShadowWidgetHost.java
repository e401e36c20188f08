/*
 * Robolectric shadow of AppWidgetManager that fans provider-wide updates out to each widget and
 * layers partial updates onto its current view.
 */
package com.brinedor.weather.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The system's side of widget updates, which Robolectric's widget manager leaves out: an update
 * sent to a whole provider reaches every placed widget of it, and a partial update is applied over
 * what the widget holds. Phone has full updates replace it, as they replace what the system keeps.
 */
@Implements(AppWidgetManager.class)
public class ShadowWidgetHost extends ShadowAppWidgetManager {

    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        // Each widget created on the shadow for this provider gets the full per-id update.
        updateAppWidget(getAppWidgetIds(provider), views);
    }

    @Implementation
    protected void partiallyUpdateAppWidget(int[] appWidgetIds, RemoteViews views) {
        for (int id : appWidgetIds) {
            // reapply runs the actions on the hosted view without inflating a new one, so views
            // the partial update leaves alone keep their state.
            views.reapply(RuntimeEnvironment.getApplication(), getViewFor(id));
        }
    }
}
