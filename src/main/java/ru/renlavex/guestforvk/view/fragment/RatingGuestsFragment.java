/*
 * Runs two analytic managers in turn for the stored VK id, collects each reported liker with the
 * items they are linked to, and lists those likers' VK profiles while a percent label and a bar
 * show progress. updateList starts FindLikesOtherPhotoManager and, only when it succeeds,
 * FindLikesOtherPostManager. Each reported like is added to likedUsers and calls tsb.run, whose
 * callback starts loadProfiles. loadProfiles walks likedUsers on a worker thread, sends users.get
 * batches for keys not yet requested, appends the profiles to users and gives the adapter the like
 * map. Creating the view first broadcasts a stop request to other instances and then registers for
 * such requests; onDestroy stops the running manager.
 */
package ru.renlavex.guestforvk.view.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

import ru.renlavex.guestforvk.R;
import ru.renlavex.guestforvk.analytic.FindLikesOtherPhotoManager;
import ru.renlavex.guestforvk.analytic.FindLikesOtherPostManager;
import ru.renlavex.guestforvk.analytic.IAnalyticManager;
import ru.renlavex.guestforvk.analytic.OnAnalyticListener;
import ru.renlavex.guestforvk.loging.L;
import ru.renlavex.guestforvk.preferences.AppPreferences;
import ru.renlavex.guestforvk.utils.ConverterUtil;
import ru.renlavex.guestforvk.utils.JsonUtils;
import ru.renlavex.guestforvk.utils.TimerSearchBreaker;
import ru.renlavex.guestforvk.view.activity.MainActivity;
import ru.renlavex.guestforvk.view.adapter.GuestsRaitingAdapter;

public class RatingGuestsFragment extends BaseListFragment {
    private Toolbar toolbar;
    private View rootView;
    private TextView statePercentTV;
    private LinearLayout progressBar;
    /**
     * Empty until initAnalytic reads the stored VK id. onCreateView calls it before updateList, so
     * both managers and every "userId_itemId" entry get the real id.
     */
    private String userId = "";

    /**
     * Created by the first users.get response, so it stays null until one batch of profiles
     * arrives; onResume only reattaches it once it is set.
     */
    private GuestsRaitingAdapter usersAdapter;
    /**
     * Keyed by liker id as text. Each list holds "userId_itemId" strings. Both the search
     * callbacks and the loading thread lock this map while using it.
     */
    private Map<String, ArrayList<String>> likedUsers = new HashMap<>();
    /**
     * Holds whichever manager is running; it is replaced by the post manager once the photo
     * manager succeeds, so setStop always reaches the active one.
     */
    private IAnalyticManager am;
    /**
     * Every profile received so far, in arrival order. Each response appends to it, and the
     * adapter is given this same list.
     */
    private List<Map<String, Object>> users = new ArrayList<>();
    /**
     * Liker keys already put into a request, wrapped in commas, e.g. ",12,34,". The commas let
     * contains(",12,") avoid matching inside ",112,".
     */
    private String haveDataUsers = "";

    // Stops this fragment's long processing when another instance asks for it.
    private BroadcastReceiver stopLongProcessingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            stopLongProcessing();
            L.d("Got message: " + intent.getStringExtra(STOP_LONG_PROCESSING_MESSAGE));
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.activity_other_guest, container, false);

        initAnalytic();


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setVisibility(View.GONE);

        // usersLV comes from BaseListFragment; the empty view shows while the list has no rows.
        usersLV = (ListView) findViewById(R.id.usersLikedLV);
        usersLV.setEmptyView(findViewById(R.id.emptyLL));
        statePercentTV = (TextView) findViewById(R.id.statePercentTV);
        progressBar = (LinearLayout) findViewById(R.id.progressBar);

        usersLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int pos = position;
                // A header row shifts list positions by one, so with a header, position 1 maps to
                // adapter row 0.
                if(usersLV.getHeaderViewsCount()>0) pos = position-1;
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://vk.com/id" + usersAdapter.getVkId(pos)));
                startActivity(intent);
            }
        });

        updateList();

        return rootView;
    }

    public void updateList(){
        // Every recorded like calls tsb.run(""), and its searchUpdate callback is what starts
        // loadProfiles, so profile requests follow the stream of likes.
        TimerSearchBreaker tsb = new TimerSearchBreaker(getActivity(), new TimerSearchBreaker.ISearchTask() {
            @Override
            public void searchUpdate(String title) {
                loadProfiles();
            }
        });

        // Screen width in pixels, read once; the bar width is scaled against it for the whole
        // search.
        final Display display = getActivity().getWindowManager().getDefaultDisplay();
        final int width = display.getWidth();

        // The post manager starts only from this manager's onSuccess, so an error here ends the
        // chain and hides the progress views.
        am = new FindLikesOtherPhotoManager();
        am.run(new OnAnalyticListener() {
            @Override
            public void onSuccess() {
                // Reassigning am lets stopLongProcessing reach the post manager from now on.
                am = new FindLikesOtherPostManager();
                am.run(new OnAnalyticListener() {
                    @Override
                    public void onSuccess() {
                        // A detached fragment has no activity, so the manager is told to stop and
                        // the views are left untouched.
                        if(getActivity()==null){
                            am.setStop(true);
                            return;
                        }
                        statePercentTV.setVisibility(View.GONE);
                        progressBar.setVisibility(View.GONE);
                        L.d("founded liked photo completed");
                    }

                    @Override
                    public void onError() {
                        statePercentTV.setVisibility(View.GONE);
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(rootView.getContext(), R.string.error, Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onStep(Map<String, Object> item, Integer likerId) {
                        // Locking the map keeps this update out while loadProfiles iterates it on
                        // its worker thread. Entries are appended with no duplicate check, so a
                        // repeated report adds a second copy.
                        synchronized(likedUsers) {
                            ArrayList<String> list = likedUsers.get("" + likerId);
                            if (list == null) list = new ArrayList<>();
                            list.add(userId + "_" + ConverterUtil.getIntFromStringDouble(item.get("id").toString()));
                            likedUsers.put("" + likerId, list);
                            tsb.run("");
                        }
                    }

                    @Override
                    public void onStep(String url) {

                    }

                    @Override
                    public void onStep(Map<String, Object> users) {

                    }

                    @Override
                    public void onProgress(Integer count, Integer all) {
                        if(getActivity()==null){
                            am.setStop(true);
                            return;
                        }
                        double val1 = count.doubleValue();
                        double val2 = all.doubleValue();
                        // With count 3 of 12 this gives round(0.25 × 100) = 25, shown as "25%".
                        int res = (int) Math.round((val1 / val2) * 100d);
                        statePercentTV.setText(res+"%");

                        // The multiply runs before the division, so 100% spans the whole width.
                        // With width 1080 at 25%, 1080×25/100 = 270 px.
                        int mWidth = Math.round(width * res / 100);

                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                mWidth,
                                Math.round(convertDpToPixel(4,getActivity())));
                        progressBar.setLayoutParams(params);
                    }
                }, userId);
            }

            @Override
            public void onError() {
                statePercentTV.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                Toast.makeText(rootView.getContext(), R.string.error, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onStep(Map<String, Object> item, Integer likerId) {
                // Same recording as the post branch: liker 77 on item id 5 with userId 10 adds
                // "10_5" under key "77".
                synchronized(likedUsers) {
                    ArrayList<String> list = likedUsers.get("" + likerId);
                    if (list == null) list = new ArrayList<>();
                    list.add(userId + "_" + ConverterUtil.getIntFromStringDouble(item.get("id").toString()));
                    likedUsers.put("" + likerId, list);
                    tsb.run("");
                }
            }

            @Override
            public void onStep(String url) {

            }

            @Override
            public void onStep(Map<String, Object> users) {

            }

            @Override
            public void onProgress(Integer count, Integer all) {
                if(getActivity()==null){
                    am.setStop(true);
                    return;
                }
                double val1 = count.doubleValue();
                double val2 = all.doubleValue();
                int res = (int) Math.round((val1 / val2) * 100d);
                statePercentTV.setText(res+"%");

                // Same width as the post branch: 270 px at 25% when width is 1080.
                int mWidth = Math.round(width * res / 100);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        mWidth,
                        Math.round(convertDpToPixel(4,getActivity())));
                progressBar.setLayoutParams(params);
            }
        }, userId);
    }

    private void initAnalytic(){
        // The stop request goes out before this instance registers its own receiver.
        // LocalBroadcastManager picks its receivers when a broadcast is sent, so this fragment
        // does not stop itself.
        stopOtherLongProcessing();
        // Register to receive stop requests from other instances.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(stopLongProcessingReceiver,
                new IntentFilter(STOP_LONG_PROCESSING_EVENT));

        // Read here because updateList, called later in onCreateView, passes it to both managers.
        userId = AppPreferences.getVkId(getActivity());
    }

    // Requests profiles of newly found users in batches.
    private void loadProfiles() {
        // Runs off the calling thread. The whole pass holds the likedUsers lock, so new likes wait
        // until every batch request in the pass has been issued.
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized(likedUsers){
                    String ids = "";
                    int i = 0;
                    // Starts at 50 and grows by the number of ids each request carries. Requests
                    // stop at 500, so none goes out once 450 ids have been asked for.
                    int page = 50;
                    // Entries not yet looked at in this pass; the last one sends what is collected.
                    int left = likedUsers.size();
                    for (Map.Entry<String, ArrayList<String>> entry : likedUsers.entrySet()) {
                        String key = entry.getKey();
                        left--;
                        // Keys already in haveDataUsers are skipped, so repeated calls request
                        // only new keys. Past the cap a key is not recorded, so a later call still
                        // asks for it.
                        if(!haveDataUsers.contains(","+key+",") && page < 500) {
                            i++;
                            if(haveDataUsers.isEmpty()) haveDataUsers = ","+key+",";
                            else haveDataUsers += key+",";

                            ids = ids + key + ",";
                        }
                        // A batch is sent when 50 new keys are collected, at the last entry, or as
                        // soon as page is at least the map size. With 30 keys, each new key goes
                        // out alone.
                        if ((i < 50 && page < likedUsers.size() && left > 0) || ids.isEmpty() || page >= 500) continue;

                        // page grows by the ids in this batch, e.g. 50 + 50 = 100 after a first
                        // full batch.
                        page = page + i;

                        // Asks for each id's small photo, online state and birth date.
                        VKRequest request = new VKRequest("users.get",
                                VKParameters.from("user_ids", ids, "fields", "photo_50,online,bdate"));
                        request.executeWithListener(new VKRequest.VKRequestListener() {
                            @Override
                            public void onComplete(VKResponse response) {
                                L.d("response.json = " + response.json);
                                try {
                                    List<Object> itemAll = JsonUtils.toList(response.json.getJSONArray("response"));
                                    List<Map<String, Object>> newUsers = new ArrayList<Map<String, Object>>();
                                    for (Map<String, Object> m : (List<Map<String, Object>>) (List<?>) itemAll) {
                                        newUsers.add(m);
                                    }
                                    // The first response creates the adapter over users; later
                                    // ones append and pass the same list again. Either way the
                                    // adapter then gets the current like map.
                                    if (usersAdapter == null) {
                                        users.addAll(newUsers);
                                        usersAdapter = new GuestsRaitingAdapter(getActivity(), users);
                                        usersLV.setAdapter(usersAdapter);

                                    } else {
                                        users.addAll(newUsers);
                                        usersAdapter.setUsers(users);
                                    }
                                    usersAdapter.setLikedList(likedUsers);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onError(VKError error) {
                                L.d("onError = " + error);
                            }

                            @Override
                            public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
                                L.d("attemptFailed");
                            }
                        });
                        // Clearing the counters starts the next batch from empty.
                        i = 0;
                        ids = "";
                    }
                }
            }
        }).start();
    }

    /**
     * The host activity must be a MainActivity, or the cast throws.
     */
    private void showPurchaseDialog(){
        ((MainActivity) getActivity()).showPurchaseDialog();
    }

    private void showInstaForm(){
        ((MainActivity) getActivity()).showInstaForm();
    }

    private View findViewById(int id){
        return rootView.findViewById(id);
    }

    @Override
    public void onResume() {
        super.onResume();
        // When profiles already exist, the progress views are hidden and the existing adapter is
        // set again.
        if(usersLV!=null && usersAdapter!=null) {
            statePercentTV.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            usersLV.setAdapter(usersAdapter);
        }

        initPubNativeBanner();
    }

    public static float convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // densityDpi over 160 is the dp scale: at 480 dpi, 4 dp becomes 4 × 3 = 12 px.
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }

    /**
     * Extra key and broadcast action shared by every instance for stop requests.
     */
    public static final String STOP_LONG_PROCESSING_MESSAGE = "STOP_LONG_PROCESSING_MESSAGE";

    public static final String STOP_LONG_PROCESSING_EVENT = "STOP_LONG_PROCESSING_EVENT";
    protected void stopLongProcessing(){
        // Does nothing before updateList has created a manager.
        if(am!=null) am.setStop(true);
    }

    @Override
    public void onDestroy() {
        // Unregister since the fragment is about to be destroyed.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(stopLongProcessingReceiver);
        super.onDestroy();

        // Called after the super call, it still reaches the manager, so a running search stops
        // with the fragment.
        stopLongProcessing();
    }

    private void stopOtherLongProcessing() {
        // Ask other running instances to stop their long processing.
        Intent intent = new Intent(STOP_LONG_PROCESSING_EVENT);
        intent.putExtra(STOP_LONG_PROCESSING_MESSAGE, "This is my message!");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }
}
