package ru.renlavex.guestforvk.view.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

import ru.renlavex.guestforvk.R;
import ru.renlavex.guestforvk.analytic.FindHideFriendsNewManager;
import ru.renlavex.guestforvk.analytic.FindHideHisFriendsManager;
import ru.renlavex.guestforvk.analytic.OnAnalyticListener;
import ru.renlavex.guestforvk.loging.L;
import ru.renlavex.guestforvk.preferences.AppPreferences;
import ru.renlavex.guestforvk.utils.JsonUtils;
import ru.renlavex.guestforvk.view.activity.base.BaseAnalyticActivity;
import ru.renlavex.guestforvk.view.adapter.HideFriendsAdapter;

/**
 * Скрытые друзья текущего пользователя (FindHideFriendsNewManager) или, с HIS_FRIENDS, друзья,
 * которые скрыли его у себя (FindHideHisFriendsManager).
 */
public class HideFriendsActivity extends BaseAnalyticActivity {

    public static final String HIS_FRIENDS = "HIS_FRIENDS";

    private final List<Map<String, Object>> users = new ArrayList<>();
    private final List<String> foundIds = new ArrayList<>();
    private HideFriendsAdapter usersAdapter;
    private TextView statePercentTV;
    private LinearLayout progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other_guest);
        initToolBar();

        boolean hisFriends = getIntent().getBooleanExtra(HIS_FRIENDS, false);
        setTitle(hisFriends ? R.string.menu_hide_his_friends : R.string.menu_hide_friends);

        ListView usersLV = findViewById(R.id.usersLikedLV);
        usersLV.setEmptyView(findViewById(R.id.emptyLL));
        statePercentTV = findViewById(R.id.statePercentTV);
        progressBar = findViewById(R.id.progressBar);
        usersAdapter = new HideFriendsAdapter(this, users);
        usersLV.setAdapter(usersAdapter);
        usersLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://vk.com/id" + usersAdapter.getVkId(i))));
            }
        });

        final int widthDisplay = getWindowManager().getDefaultDisplay().getWidth();
        am = hisFriends ? new FindHideHisFriendsManager() : new FindHideFriendsNewManager();
        am.run(new OnAnalyticListener() {
            @Override
            public void onStep(String id) {
                addUser(id);
            }

            @Override
            public void onProgress(Integer current, Integer all) {
                int percent = (int) Math.round(((double) current / (double) all) * 100);
                statePercentTV.setText(percent + "%");
                progressBar.setLayoutParams(new LinearLayout.LayoutParams(Math.round(widthDisplay * percent / 100),
                        Math.round(convertDpToPixel(4, getApplicationContext()))));
            }

            @Override
            public void onSuccess() {
                statePercentTV.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onStep(Map<String, Object> item, Integer likerId) {}

            @Override
            public void onStep(Map<String, Object> objectMap) {}

            @Override
            public void onError() {
                onSuccess();
                Toast.makeText(HideFriendsActivity.this, R.string.error, Toast.LENGTH_LONG).show();
            }
        }, AppPreferences.getVkId(this));
    }

    /** Загружает профиль найденного пользователя и добавляет его в список, если его там нет. */
    private void addUser(String id) {
        if (foundIds.contains(id)) {
            return;
        }
        foundIds.add(id);
        new VKRequest("users.get", VKParameters.from("user_ids", id, "fields", "photo_50,online,bdate,city"))
                .executeWithListener(new VKRequest.VKRequestListener() {
                    @Override
                    public void onComplete(VKResponse response) {
                        try {
                            for (Object user : JsonUtils.toList(response.json.getJSONArray("response"))) {
                                users.add((Map<String, Object>) user);
                            }
                            usersAdapter.notifyDataSetChanged();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(VKError error) {
                        L.d("onError = " + error);
                    }
                });
    }
}
