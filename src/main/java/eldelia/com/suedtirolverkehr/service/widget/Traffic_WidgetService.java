package eldelia.com.suedtirolverkehr.service.widget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.RemoteViewsService;

import eldelia.com.suedtirolverkehr.TrafficListProvider;

public class Traffic_WidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);

        // Uses the application context so the returned factory does not keep this service alive.
        return new TrafficListProvider(this.getApplicationContext(), intent);
    }
}
