package ru.renlavex.guestforvk.view.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.vk.sdk.api.VKApiConst;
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
import ru.renlavex.guestforvk.analytic.OnAnalyticListener;
import ru.renlavex.guestforvk.loging.L;
import ru.renlavex.guestforvk.utils.ConverterUtil;
import ru.renlavex.guestforvk.utils.JsonUtils;
import ru.renlavex.guestforvk.utils.TimerSearchBreaker;
import ru.renlavex.guestforvk.view.activity.base.BaseActivity;
import ru.renlavex.guestforvk.view.activity.base.BaseAnalyticActivity;
import ru.renlavex.guestforvk.view.adapter.GuestsRaitingAdapter;

/**
 * Shows the users who liked the photos, and then the posts, of the user passed in USER_ID. The
 * photo search and the post search run one after the other, never at once.
 */
public class OtherActivity extends BaseAnalyticActivity {

    private Toolbar toolbar;
    public static final String USER_ID = "USER_ID";
    public static final String USER_NAME = "USER_NAME";
    private String userId = "";
    private String userName;
    private ListView usersLikedLV;
    private GuestsRaitingAdapter usersAdapter;
    private TextView statePercentTV;
    private LinearLayout progressBar;
    /**
     * Key is the liker id as a string; value is a list of "userId_itemId" entries. Every read
     * and write synchronizes on this map, because the search callbacks and updateList's background
     * thread both touch it.
     */
    private Map<String, ArrayList<String>> likedUsers = new HashMap<>();
    private List<Map<String, Object>> users = new ArrayList<>();

    /**
     * все ид и данные полученные для отображения в адаптере
     */
    private String haveDataUsers = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other_guest);

        initToolBar();

        usersLikedLV = findViewById(R.id.usersLikedLV);
        usersLikedLV.setEmptyView(findViewById(R.id.emptyLL));
        statePercentTV = findViewById(R.id.statePercentTV);
        progressBar = findViewById(R.id.progressBar);

        // Without a USER_ID extra, userId keeps its empty default and USER_NAME is not read.
        if (getIntent().getStringExtra(USER_ID) != null) {
            userId = getIntent().getStringExtra(USER_ID);
            userName = getIntent().getStringExtra(USER_NAME);
            setTitle(userName);
        }

        usersLikedLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The list has no header here, so position i maps straight to the adapter row.
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://vk.com/id" + usersAdapter.getVkId(i)));
                startActivity(intent);
            }
        });

        // Every like found calls tsb.run(""), and this callback reloads the list; the string
        // argument is ignored.
        final TimerSearchBreaker tsb = new TimerSearchBreaker(getApplicationContext(), new TimerSearchBreaker.ISearchTask() {
            @Override
            public void searchUpdate(String s) {
                updateList();
            }
        });

        // Read once and made final so both progress listeners can use it.
        final int widthDisplay = getWindowManager().getDefaultDisplay().getWidth();

        //запускаем выполнение запросов для поиска лайкнувших
        am = new FindLikesOtherPhotoManager();
        // The photo search goes first. The post search starts only from its onSuccess, so an error
        // in the photo search never starts the post search; it ends the progress.
        am.run(new OnAnalyticListener() {
            @Override
            public void onStep(final Map<String, Object> item, final Integer likerId) {
                //тут, чтобы синхронизировать определяем лайк фотке
                synchronized (likedUsers) {
                    // Get or create the list for this liker, then put it back. With userId "5" and
                    // a converted item id of 7, the entry added is "5_7".
                    ArrayList<String> uIds = likedUsers.get("" + likerId);
                    if (uIds == null) {
                        //еще не находили лайков от этого юзера
                        uIds = new ArrayList<>();
                    }
                    uIds.add(userId + "_" + ConverterUtil.getIntFromStringDouble(item.get("id").toString()));
                    likedUsers.put("" + likerId, uIds);
                    // Called while holding the lock; the list refresh it leads to takes the same
                    // lock on its own thread.
                    tsb.run("");
                }
            }

            @Override
            public void onProgress(final Integer current,final Integer all) {

                //меняем значение текста что обработано сколько то фоток
                int percent = (int) Math.round(((double)current / (double)all) * 100);

                statePercentTV.setText(percent + "%");

                // The multiply comes before the division, so 100% spans the whole width: width 1080
                // at 25% is 270 px. Height is fixed at 4dp.
                progressBar.setLayoutParams(new LinearLayout.LayoutParams(Math.round(widthDisplay * percent / 100),
                        Math.round(BaseActivity.convertDpToPixel(4, getApplicationContext()))));
            }

            @Override
            public void onStep(String message) {
            }

            @Override
            public void onSuccess() {
                //запускаем выполнение запросов для поиска лайкнувших
                am = new FindLikesOtherPostManager();
                am.run(new OnAnalyticListener() {
                    @Override
                    public void onStep(final Map<String, Object> item, Integer likerId) {
                        //тут, чтобы синхронизировать определяем лайк фотке
                        synchronized (likedUsers) {
                            ArrayList<String> uIds = likedUsers.get("" + likerId);
                            if (uIds == null) {
                                //еще не находили лайков от этого юзера
                                uIds = new ArrayList<>();
                            }
                            uIds.add(userId + "_" + ConverterUtil.getIntFromStringDouble(item.get("id").toString()));
                            likedUsers.put("" + likerId, uIds);
                            tsb.run("");
                        }
                    }

                    @Override
                    public void onStep(String message) {
                    }

                    @Override
                    public void onProgress(final Integer current,final Integer all) {

                        //меняем значение текста что обработано сколько то фоток
                        int percent = (int) Math.round(((double)current / (double)all) * 100);

                        statePercentTV.setText(percent + "%");

                        progressBar.setLayoutParams(new LinearLayout.LayoutParams(Math.round(widthDisplay * percent / 100),
                                Math.round(convertDpToPixel(4, getApplicationContext()))));
                    }

                    @Override
                    public void onSuccess() {
                        //поиск завершён, скрываем прогресс
                        statePercentTV.setVisibility(View.GONE);
                        progressBar.setVisibility(View.GONE);
                        L.d("founded liked photo completed");
                    }

                    @Override
                    public void onStep(Map<String, Object> objectMap) {}

                    @Override
                    public void onError() {
                        onSuccess();
                        Toast.makeText(OtherActivity.this, R.string.error, Toast.LENGTH_LONG).show();
                    }
                }, userId);
            }

            @Override
            public void onStep(Map<String, Object> objectMap) {}

            @Override
            public void onError() {
                statePercentTV.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                Toast.makeText(OtherActivity.this, R.string.error, Toast.LENGTH_LONG).show();
            }
        }, userId);
    }

    /**
     * метод поиска тех юзеров которых еще нет в списке и обновления списка
     */
    private void updateList() {
        // Each call starts a new thread that holds the likedUsers lock for the whole pass, so
        // onStep callbacks wait until the batches are built.
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (likedUsers) {
                    String uids = "";
                    int countUids = 0;
                    int maxCountUids = 50;
                    // Entries not yet looked at in this pass; the last one sends what is collected.
                    int left = likedUsers.size();
                    for (Map.Entry<String, ArrayList<String>> entry:
                            likedUsers.entrySet()) {
                        left--;
                        // Past the cap a key is not recorded, so a later pass still asks for it.
                        if (!haveDataUsers.contains("," + entry.getKey() + ",") && maxCountUids < 500) {
                            countUids++;

                            if (haveDataUsers.isEmpty())
                                haveDataUsers = "," + entry.getKey() + ",";
                            else haveDataUsers = haveDataUsers + entry.getKey() + ",";

                            uids = uids + entry.getKey() + ",";
                        }

                        // A batch is sent once 50 new keys are collected, at the last entry, or at
                        // once when the map is no bigger than maxCountUids.
                        if (countUids >= 50 || maxCountUids >= likedUsers.size() || left == 0) {
                            // maxCountUids starts at 50 and grows by the number of ids each
                            // request carries, and no request is sent once it reaches 500, so one
                            // pass sends none once 450 ids have been asked for.
                            if (!uids.isEmpty() && maxCountUids < 500) {

                                maxCountUids = maxCountUids + countUids;

                                VKRequest request = new VKRequest("users.get", VKParameters.from(
                                        VKApiConst.USER_IDS, uids, VKApiConst.FIELDS,"photo_50,online,bdate"));
                                request.executeWithListener(new VKRequest.VKRequestListener() {
                                    @Override
                                    public void onComplete(VKResponse response) {
                                        L.d("response.json = " +response.json);
                                        try {
                                            List<Object> itemAll = JsonUtils.toList(response.json.getJSONArray("response"));
                                            List<Map<String, Object>> newUsers = new ArrayList<>();
                                            for (Object item :
                                                    itemAll) {
                                                newUsers.add((Map<String, Object>) item);
                                            }

                                            // The first response creates the adapter over the
                                            // shared users list; later responses append to the
                                            // same list and hand it back.
                                            if (usersAdapter == null) {
                                                users.addAll(newUsers);
                                                usersAdapter = new GuestsRaitingAdapter(getApplicationContext(), users);
                                                usersLikedLV.setAdapter(usersAdapter);
                                            } else {
                                                users.addAll(newUsers);
                                                usersAdapter.setUsers(users);
                                            }

                                            // The adapter always gets the whole like map, not just
                                            // this batch.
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

                                // Start a new batch after each request is sent.
                                uids = "";
                                countUids = 0;
                            }
                        }
                    }
                }
            }
        }).start();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Returns true for every item, so none falls through to the superclass.
        return true;
    }
}
