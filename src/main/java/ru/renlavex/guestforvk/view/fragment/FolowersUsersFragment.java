/*
 * Lists the VK users that the account stored in AppPreferences is subscribed to. On each resume it
 * calls users.getSubscriptions for that id, takes the items array under response.users as userList
 * and hands the paging to updateList.
 */
package ru.renlavex.guestforvk.view.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ru.renlavex.guestforvk.loging.L;
import ru.renlavex.guestforvk.preferences.AppPreferences;
import ru.renlavex.guestforvk.utils.JsonUtils;

/**
 * Фрагмент с данными на кого пользователь подписан
 */
public class FolowersUsersFragment extends BaseUsersFragment {

    private VKRequest request;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Shown through the list's empty view when no user is loaded.
        emptyTV.setText("Вы пока ни на кого не подписаны «Вконтакте».");
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // super resets offset and the loaded users before the subscription request starts.
        getSubscriptions();
    }

    /** Получаем список подписок пользователя */
    private void getSubscriptions() {
        L.d("");
        // The user id is the VK id stored in preferences, read with the hosting activity.
        request = new VKRequest("users.getSubscriptions", VKParameters.from("user_id", AppPreferences.getVkId(getActivity())));
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                L.d("response.json = " + response.json);

                try {
                    JSONObject jo = response.json.getJSONObject("response");
                    // Only the users part of the response is read.
                    jo = jo.getJSONObject("users");
                    Map<String, Object> items = JsonUtils.jsonToMap(jo);
                    // The items list is used as JsonUtils built it, with no conversion of each
                    // element.
                    userList = (ArrayList) items.get("items");

                } catch (JSONException e) {
                    e.printStackTrace();

                }
                // Runs after a parse error too, so the batch uses whatever userList already holds.
                updateList();
            }

            @Override
            public void onError(VKError error) {
                L.d("onError = " + error);
                contentLoaded();
            }

            @Override
            public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
                L.d("attemptFailed");
                // As with onError, the progress view gives way to the content.
                contentLoaded();
            }
        });
    }
}
