/*
 * Lists friends, either of the current account or of a user named in the host activity's intent,
 * or that user's followers when the intent also sets IS_FOLLOWERS. The extras are read in
 * onCreateView. On each resume the VK method is chosen from them, the response's items become
 * userList, and batch loading starts through updateList.
 */
package ru.renlavex.guestforvk.view.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ru.renlavex.guestforvk.loging.L;
import ru.renlavex.guestforvk.utils.JsonUtils;

/**
 * Фрагмент с данными друзей текущего пользователя.
 */
public class FriendsUsersFragment extends BaseUsersFragment {

    /**
     * Intent extra with the VK id as a string; when it is absent the current account's friends are
     * listed.
     */
    public static final String USER_ID = "USER_ID";
    /**
     * Intent extra read as a boolean, defaulting to false; it is checked only when USER_ID is
     * present.
     */
    public static final String IS_FOLLOWERS = "IS_FOLLOWERS";

    private VKRequest request;

    /**
     * null selects the current account's friends in getFriends.
     */
    private String userId = null;
    private boolean isFollowers = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        emptyTV.setText("У вас пока нет ни одного друга «Вконтакте».");

        // Read once per view creation; missing extras leave userId null and isFollowers false.
        if (getActivity().getIntent() != null) {
            userId = getActivity().getIntent().getStringExtra(USER_ID);
            isFollowers = getActivity().getIntent().getBooleanExtra(IS_FOLLOWERS, false);
        }

        return rootView;
    }


    @Override
    public void onResume() {
        super.onResume();
        getFriends();
    }

    /** Получаем список друзей или подписчиков */
    private void getFriends() {

        if(userId == null) {
            // Own friends through the SDK's friends().get, with an empty fields value.
            request = VKApi.friends().get(VKParameters.from("fields", ""));
        } else {
            if(isFollowers){
                // The activity title changes only in followers mode.
                getActivity().setTitle("Подписчики");
                request = new VKRequest("users.getFollowers", VKParameters.from("user_id", userId));

            } else {
                request = new VKRequest("friends.get", VKParameters.from("user_id", userId));
            }
        }

        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                L.d("response.json = " + response.json);

                try {
                    JSONObject jo = response.json.getJSONObject("response");
                    Map<String, Object> map = JsonUtils.jsonToMap(jo);
                    // response.items is taken as userList directly, without per-element
                    // conversion.
                    userList = (ArrayList) map.get("items");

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
