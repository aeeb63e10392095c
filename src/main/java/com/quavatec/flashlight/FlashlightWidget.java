/*
 * Binds the button of every widget instance to a PendingIntent that opens the Flashlight activity
 * with the isFlashOn extra set to true, so one tap opens the app with the light on.
 */
package com.quavatec.flashlight;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

/**
 * Home-screen widget whose tap starts Flashlight with isFlashOn=true, so the light starts on.
 */
public class FlashlightWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Intent intent = new Intent(context, Flashlight.class);
        intent.putExtra("isFlashOn", true);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every update reuse one PendingIntent and
        // overwrite its extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
        views.setOnClickPendingIntent(R.id.widget_button, pendingIntent);
        appWidgetManager.updateAppWidget(appWidgetIds, views);
    }
}
