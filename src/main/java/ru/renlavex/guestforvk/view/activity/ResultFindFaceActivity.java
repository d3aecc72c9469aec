/*
 * Shows the users found by a face search, with the chosen face as a list header. In Instagram mode
 * the list comes straight from SelectFaceActivity.uIdsInsta and shows at once. Otherwise the VK
 * ids in SelectFaceActivity.uIds are fetched with one users.get request, then handed to
 * SearchNearHeap, whose filter results replace the adapter's list. The loading layout is shown
 * from onCreate until a list is in place.
 */
package ru.renlavex.guestforvk.view.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;

import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKApiConst;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.List;
import java.util.Map;

import org.json.JSONException;

import ru.renlavex.guestforvk.R;
import ru.renlavex.guestforvk.loging.L;
import ru.renlavex.guestforvk.preferences.SearchNearHeap;
import ru.renlavex.guestforvk.utils.JsonUtils;
import ru.renlavex.guestforvk.view.activity.base.BaseActivity;
import ru.renlavex.guestforvk.view.adapter.UsersAdapter;
import ru.renlavex.guestforvk.view.adapter.UsersJsonAdapter;

/**
 * результат поиска лиц
 */
public class ResultFindFaceActivity extends BaseActivity {

    private Toolbar toolbar;
    /**
     * layout индикатора загрузки
     */
    private RelativeLayout progressBarRL;
    /**
     * layout основного контента
     */
    private LinearLayout contentLL;
    private ListView usersLV;
    private UsersAdapter usersAdapter;
    private UsersJsonAdapter usersJsonAdapter;
    /**
     * Read only in onCreate; when it is not null it is shown in the header view, otherwise header
     * stays null.
     */
    public static Bitmap selectedFace;
    private View header;
    /**
     * Its filter listener writes to usersAdapter, so it is only useful once updateListFree has
     * built that adapter.
     */
    private SearchNearHeap searchNearHeap;

    /**
     * инициализирование элементов для индикатора прогресса
     */
    protected void initProgressBar(){
        progressBarRL = findViewById(R.id.progressBarRL);
        contentLL = findViewById(R.id.contentLL);

        // The screen starts in the loading state; contentLoaded is what reveals the list.
        contentProgress();
    }

    /**
     * вызыать если контент подгрузился
     */
    protected void contentLoaded()
    {
        L.d("contentLoaded()");
        progressBarRL.setVisibility(View.GONE);
        contentLL.setVisibility(View.VISIBLE);
    }

    /**
     * вызывать если контент загружается
     */
    protected void contentProgress()
    {
        L.d("contentProgress()");
        progressBarRL.setVisibility(View.VISIBLE);
        contentLL.setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result_find_face);

        usersLV = findViewById(R.id.usersLV);

        if (selectedFace != null){
            // The header is inflated without a parent, so it is only attached when addHeaderView
            // is called below.
            header = getLayoutInflater().inflate(R.layout.header_find_face_result, null);
            ((ImageView)header.findViewById(R.id.faceIV)).setImageBitmap(selectedFace);
        }

        // The listener is dropped again in onDestroy.
        searchNearHeap = SearchNearHeap.getInstance(getActivity(), new SearchNearHeap.OnFilterListener() {
            @Override
            public void onFilterComplete(List<Map<String, Object>> users) {
                //обновляем наш адаптер
                usersAdapter.setUsers(users);
            }
        });

        // Needs the layout set above, because it looks up both layouts by id.
        initProgressBar();

        initToolBar();

        if (MainActivity.isInstagramSearch)
        {
            //если это поиск инстаграм то используем другой адаптер
            L.d("SelectFaceActivity.uIdsInsta = " + SelectFaceActivity.uIdsInsta.length());

            //отображаем не тех юзеров что из вк взяли, а тех что из инсты получили
            usersJsonAdapter = new UsersJsonAdapter(getActivity(), SelectFaceActivity.uIdsInsta);
            usersLV.setAdapter(usersJsonAdapter);
            // The header takes list position 0, so adapter rows start at position 1.
            usersLV.addHeaderView(header);

            usersLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // Stays null when the JSON lookup throws, so nothing is started.
                    Intent intent = null;
                    try {
                        // Position i maps to JSON index i - 1 because of the header: position 1
                        // opens the first entry's username page.
                        intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://www.instagram.com/" + (SelectFaceActivity.uIdsInsta.getJSONObject(i - 1)).getString("username")));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The header row, or an entry without a username, has no page to open.
                    if (intent != null) startActivity(intent);
                }
            });

            //контент загружен
            contentLoaded();
        } else {
            //свободен режим поиска, тогда нужно подгрузить всех юзеров из ВК
            updateListFree();
        }
    }

    private void updateListFree(){
        // Without a VK session no request is made and the loading layout stays shown.
        if (VKSdk.isLoggedIn()){
            String user_ids = "";

            for (String vkFriendId:
                    SelectFaceActivity.uIds
                    ) {
                // Every id gets a trailing comma, so ids 12 and 34 give "12,34,".
                user_ids = user_ids + vkFriendId + ",";
            }

            VKRequest request = new VKRequest("users.get", VKParameters.from(
                    VKApiConst.USER_IDS,user_ids, VKApiConst.FIELDS,"photo_50,sex,bdate,city,relation,can_write_private_message"));
            request.setRequestListener(new VKRequest.VKRequestListener() {
                @Override
                public void onComplete(VKResponse response) {
                    super.onComplete(response);
                    try {
                        // The "response" value of the parsed JSON is cast straight to a list of
                        // user maps.
                        final List<Map<String, Object>> usersAll = (List<Map<String, Object>>)
                                JsonUtils.toMap(response.json).get("response");

                        // The adapter is only created here, after the response arrives, so filter
                        // results cannot reach it before then.
                        usersAdapter = new UsersAdapter(getActivity(), usersAll);
                        usersLV.setAdapter(usersAdapter);
                        // Added after setAdapter, so list positions are again shifted by one for
                        // the header.
                        usersLV.addHeaderView(header);

                        usersLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                // The header row is the face, not a user.
                                if (i < usersLV.getHeaderViewsCount()) return;
                                Intent intent = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("https://vk.com/id" + usersAdapter.getVkId(i - 1)));
                                startActivity(intent);
                            }
                        });

                        // Gives the filter the full unfiltered list it later narrows for
                        // onFilterComplete.
                        searchNearHeap.setSourceUserList(usersAll);

                        //контент загружен
                        contentLoaded();
                    } catch (JSONException e) {
                        // On a parse failure contentLoaded is not called, so the loading layout
                        // stays shown.
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(VKError error) {
                    // The loading state gives way to the (empty) list.
                    contentLoaded();
                    L.d("error.apiError = " + error);
                }
            });
            request.start();
        }
    }

    @Override
    protected void onDestroy() {
        // Detaches this activity's filter listener so later filter results do not reach its
        // adapter.
        searchNearHeap.clearListeners();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only VK results carry the fields that the filter reads.
        if (!MainActivity.isInstagramSearch) getMenuInflater().inflate(R.menu.activity_result_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            case R.id.filter:
                // Filter settings are edited in SettingsNearActivity; the results come back
                // through the SearchNearHeap listener.
                startActivity(new Intent(getActivity(), SettingsNearActivity.class));
                return true;
            default: return super.onOptionsItemSelected(item);
        }
    }
}
