/*
 * Shows a paged list of VK users whose ids a subclass puts into userList, fetching their profiles
 * through users.get in batches of 20 as the list nears its end. onResume resets the paging state
 * and shows the progress view. The subclass then fills userList and calls updateList. Each batch
 * is appended to usersAll, and the adapter is created once and afterwards handed the grown list.
 * The processing flag allows one batch request at a time, and canScroll stops scroll-triggered
 * loads while the fragment is paused.
 */
package ru.renlavex.guestforvk.view.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

import ru.renlavex.guestforvk.R;
import ru.renlavex.guestforvk.loging.L;
import ru.renlavex.guestforvk.utils.JsonUtils;
import ru.renlavex.guestforvk.view.activity.OtherActivity;
import ru.renlavex.guestforvk.view.adapter.UsersSimpleAdapter;

/**
 * Общий класс для работы с списком пользоватлей.
 */
public abstract class BaseUsersFragment extends Fragment {

    /** Максимум пользователей на один запрос */
    private final int limit = 20;

    /** Список загруженных пользователей. */
    protected List<Map<String, Object>> usersAll = new ArrayList<>();

    /**
     * Inflated in onCreateView; subclasses return this same view from their own onCreateView.
     */
    protected View rootView;

    /**
     * This and contentLL are toggled together by contentLoaded and contentProgress, so only one of
     * them is visible.
     */
    private RelativeLayout progressBarRL;
    private LinearLayout contentLL;

    /** Всего id (друзья, фолловеры и т.д.) пользователей для реуеста*/
    protected ArrayList<Integer> userList;

    /**
     * Created by the first successful batch and kept across resumes; later batches pass it the
     * list through setUsers.
     */
    protected UsersSimpleAdapter usersAdapter;

    /** Текущее смещение */
    protected int offset = 0;

    protected ListView usersLV;

    /** Заголовока для пустого списка */
    protected TextView emptyTV;
    /** Флаг, поисходить ли сейчас обработка данных */
    private boolean processing = false;
    /** Флаг, что в данный момент видимость этого фрагмента, нужна для правильной работы скролла */
    private boolean canScroll = true;

    /**
     * Subclasses call this first and only then set emptyTV's text, because emptyTV is assigned
     * here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_users, container, false);

        initProgressBar();
        usersLV = rootView.findViewById(R.id.usersLV);
        usersLV.setEmptyView(rootView.findViewById(R.id.emptyLL));
        usersLV.setDivider(null);
        usersLV.setDividerHeight(0);
        usersLV.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) { }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Asks for the next batch once few rows are left below the visible ones, e.g.
                // first 4, visible 10, total 28: 5+10+15=30 > 28, so updateList runs. The null
                // check means no paging happens before the first batch has created the adapter.
                if((firstVisibleItem+1)+visibleItemCount+15>totalItemCount && usersAdapter != null) {
                    if(canScroll)
                        updateList();
                }
            }
        });
        usersLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), OtherActivity.class);
                // Id and name are read from the adapter at the tapped position, so they match the
                // row shown.
                intent.putExtra(OtherActivity.USER_ID, usersAdapter.getVkId(position));
                intent.putExtra(OtherActivity.USER_NAME, usersAdapter.getUserName(position));
                startActivity(intent);
            }
        });
        emptyTV = rootView.findViewById(R.id.emptyTV);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        L.d("onResume()");


        // Обновленяем данные
        offset = 0;
        // A fresh list; the old adapter stays on the list view until the next batch calls setUsers
        // with this list.
        usersAll = new ArrayList<>();
        // Cleared so the reload can start even if a request from before the pause never finished.
        processing = false;

        if(usersAdapter != null) {
            usersLV.setAdapter(usersAdapter);
        }

        // Отображаем прогрессбарр
        contentProgress();
        canScroll = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Scroll events while paused no longer start loads; onResume turns this back on.
        canScroll = false;
    }

    /** Инициируем прогрессбар */
    protected void initProgressBar(){
        progressBarRL = rootView.findViewById(R.id.progressBarRL);
        contentLL = rootView.findViewById(R.id.contentLL);
    }

    /** Показываем контент */
    protected void contentLoaded(){
        progressBarRL.setVisibility(View.GONE);
        contentLL.setVisibility(View.VISIBLE);
    }

    /** Показываем погрессбар */
    protected void contentProgress(){
        progressBarRL.setVisibility(View.VISIBLE);
        contentLL.setVisibility(View.GONE);
    }

    /**
     * Requires userList to be set. For example, with 45 ids and offset 40 it sends ids 40 to 44,
     * each followed by a comma, and sets offset to 60. The next call then builds an empty string
     * and only shows the content.
     */
    protected void updateList(){
        L.d("processing = " + processing);
        // A second call while a batch is in flight returns here, so overlapping scroll events do
        // not request the same range twice.
        if(processing)
            return;
        processing = true;
        String ids = ""; // Список id пользователей для запроса
        int j = offset + limit;

        for (int i = offset; i < j; i++) {
            // Stops at the end of userList, so the last batch may hold fewer than limit ids.
            if (i >= userList.size())
                break;
            ids += String.valueOf(userList.get(i)) + ",";
        }

        // An empty string means every id in userList has already been requested, or there are none:
        // the progress gives way to the list or its empty text.
        if(ids.isEmpty()) {
            processing = false;
            contentLoaded();
            return;
        }

        // Advanced before the response arrives, so the next call moves on to the following ids
        // whether or not this batch succeeds.
        offset += limit;

        // The id list keeps its trailing comma; the fields add the small photo, online status and
        // birth date to each user.
        VKRequest request = new VKRequest("users.get", VKParameters.from("user_ids", ids, "fields", "photo_50,online,bdate"));
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                L.d("response.json = " + response.json);

                JSONArray jsonArray  = null;
                List<Object> ar  = null;

                try {
                    jsonArray = response.json.getJSONArray("response");
                    ar = JsonUtils.toList(jsonArray);

                    // Каст Map типов
                    List<Map<String, Object>> items = new ArrayList<>();
                    // The unchecked cast treats every parsed element as a map without checking it.
                    for (Map<String, Object> properties : (List<Map<String, Object>>)(List) ar) {
                        items.add(properties);
                    }

                    // usersAll gathers every batch since the last resume, in request order.
                    usersAll.addAll(items);

                    // Создание адаптера.
                    if(usersAdapter == null) {
                        usersAdapter = new UsersSimpleAdapter(getActivity(), usersAll);
                        usersLV.setAdapter(usersAdapter);
                    } else {
                        usersAdapter.setUsers(usersAll);
                    }
                    contentLoaded();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Reached after a JSON error as well, so the next scroll can start another batch.
                processing = false;

            }
            @Override
            public void onError(VKError error) {
                processing = false;
                contentLoaded();
                L.d("onError = " + error);
            }
            @Override
            public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
                // Only the flag is cleared here, so the visibility of the progress view does not
                // change.
                processing = false;
                L.d("attemptFailed");
            }
        });
    }
}
