/*
 * A debug screen with three buttons: one posts a fixed test notification, one clears the app's
 * notifications, and one counts feed rows through the content provider and shows the counts in a
 * toast. The section number goes into the arguments bundle in newInstance, and onAttach reads it
 * back to report to the host MainActivity. For that reason, instances must come from newInstance
 * and be attached to a MainActivity.
 */
package eldelia.com.suedtirolverkehr;

import android.app.Activity;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import eldelia.com.suedtirolverkehr.provider.FeedContract;

public class DeveloperFragment extends Fragment {
    private String TAG = "Development";

    /**
     * The fragment argument representing the section number for a
     * fragment.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * Column list given to both count queries. Only the cursor's row count is read from the
     * results.
     */
    private static final String[] PROJECTION = new String[]{
            "_id",
            "guid",
            "read",
            "offline",
            "old",
            "category",
            "description",
            "pubdate",
            "title",
            "url",

    };


    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static DeveloperFragment newInstance(int sectionNumber) {
        // The section number travels in the arguments bundle and not in a field, because onAttach
        // calls getArguments().getInt and so needs this bundle to be set.
        DeveloperFragment fragment = new DeveloperFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The empty public constructor is what the framework uses when it recreates the fragment. All
     * state comes back through the arguments bundle.
     */
    public DeveloperFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_developer, container, false);

        Button btn_notification = (Button) rootView.findViewById(R.id.btn_sendNotification);
        btn_notification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendNotification("ST Verkehr", "Text Text Text");
            }
        });

        Button btn_cancelnotification = (Button) rootView.findViewById(R.id.btn_cancelNotification);
        btn_cancelnotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelNotification();
            }
        });

        Button btn_dbcount = (Button) rootView.findViewById(R.id.btn_dbcount);
        btn_dbcount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContentResolver contentResolver = getActivity().getContentResolver();
                int CountArticle, CountArticleCurrent;
                // With no selection, this query counts every entry. The second query keeps only
                // rows with old=0. The toast shows "current/total", so 3 rows with old=0 out of 10
                // gives "Searching DB: 3/10".
                Cursor c = contentResolver.query(FeedContract.Entry.CONTENT_URI, PROJECTION, null, null, null);
                assert c != null;
                CountArticle = c.getCount();
                c.close();
                c = contentResolver.query(FeedContract.Entry.CONTENT_URI, PROJECTION, "old=0", null, null);
                assert c != null;
                CountArticleCurrent = c.getCount();
                c.close();
                Toast.makeText(getActivity(), "Searching DB: " + CountArticleCurrent + "/" + CountArticle, Toast.LENGTH_LONG).show();
            }
        });

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        // The cast needs the host to be a MainActivity, or a ClassCastException is thrown before
        // the section number is reported.
        super.onAttach(activity);
        ((MainActivity) activity).onSectionAttached(getArguments().getInt(ARG_SECTION_NUMBER));
    }

    private void sendNotification(String title, String text) {
        // A constant id makes each new send replace the earlier notification instead of adding
        // another one.
        int notifyID = 2014;
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        Intent intent = new Intent(getActivity(), MainActivity.class);
        // The pending intent opens MainActivity, with request code 0 and no flags.
        PendingIntent pIntent = PendingIntent.getActivity(getActivity(), 0, intent, 0);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(getActivity())
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setAutoCancel(true)
                        .setLights(Color.BLUE, 500, 500)
                        .setSound(soundUri)
                        .setVibrate(new long[]{0, 100, 200, 300})
                        .setContentIntent(pIntent);

        Notification note = mBuilder.build();
        // These flags are OR'd onto the built notification. They add the system default vibration
        // and sound to the explicit pattern and sound set on the builder.
        note.defaults |= Notification.DEFAULT_VIBRATE;
        note.defaults |= Notification.DEFAULT_SOUND;

        NotificationManager mNotificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(notifyID, note);
    }

    private void cancelNotification() {
        NotificationManager mNotificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        // cancelAll removes every notification this app has posted, not only the one with the id
        // used in sendNotification.
        mNotificationManager.cancelAll();

    }
}
