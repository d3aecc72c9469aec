/*
 * Lists the VK users the current account has bookmarked. After the base class resets its paging on
 * each resume, it calls fave.getUsers, collects the id of every returned item into userList and
 * starts the first batch through updateList.
 */
package ru.renlavex.guestforvk.view.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ru.renlavex.guestforvk.loging.L;
import ru.renlavex.guestforvk.utils.JsonUtils;

/**
 * Фрагмент со списком закладок пользоватлей.
 */
public class BookmarksUsersFragment extends BaseUsersFragment {

    /**
     * The request most recently started, replaced on each resume.
     */
    private VKRequest request;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Shown through the list's empty view when no user is loaded.
        emptyTV.setText("У вас пока никого нет в закладках «Вконтакте».");

        return rootView;
    }

    @Override
    public void onResume() {
        // super runs first, so offset and the loaded users are reset before the new ids arrive.
        super.onResume();
        getBookmarks();
    }

    /** Получаем список пользователей из закладок */
    private void getBookmarks() {
        request = new VKRequest("fave.getUsers");
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                L.d("response.json = " + response.json);

                try {
                    // Expects response.items to be an array of user objects, each with an integer
                    // id; JsonUtils turns them into maps and lists.
                    JSONObject jo = response.json.getJSONObject("response");
                    Map<String, Object> map = JsonUtils.jsonToMap(jo);
                    ArrayList<Map<String, Object>> ar = (ArrayList<Map<String, Object>>) map.get("items");
                    // A new list on each response, so ids from an earlier resume do not pile up.
                    userList = new ArrayList();
                    for(Map<String, Object> m : ar){
                        userList.add((Integer) m.get("id"));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();

                }
                // Runs after a parse error too, so the batch is built from whatever userList
                // already holds.
                updateList();
            }

            @Override
            public void onError(VKError error) {
                L.d("onError = " + error);
                // The progress gives way to the list or its empty text.
                contentLoaded();
            }

            @Override
            public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
                L.d("attemptFailed");
                contentLoaded();
            }
        });
    }
}
