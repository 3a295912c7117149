/*
 * Supplies the widget's RemoteViewsFactory by passing the application context and the incoming
 * intent to a new TrafficListProvider on each request.
 */
package eldelia.com.suedtirolverkehr.service.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

import eldelia.com.suedtirolverkehr.TrafficListProvider;

public class Traffic_WidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new TrafficListProvider(this.getApplicationContext(), intent);
    }
}
