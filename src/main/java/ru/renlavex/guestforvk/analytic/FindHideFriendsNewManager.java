/*
 * Looks for friends of a VK user who are missing from that user's visible friend list. run fetches
 * the user's friends with friends.get and then walks them one at a time on worker threads. For
 * each friend, an execute script loads that friend's friends and asks friends.getMutual which
 * friends each of them shares with the friend. findHideUsers then reports every id whose common
 * friends include the user but who is absent from the visible list. Progress, finds and completion
 * are posted to the listener on the main looper. idMain and onServerResult are set by run and read
 * by every later step.
 */
package ru.renlavex.guestforvk.analytic;

import android.os.Handler;
import android.os.Looper;

import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

import ru.renlavex.guestforvk.loging.L;
import ru.renlavex.guestforvk.utils.ConverterUtil;
import ru.renlavex.guestforvk.utils.JsonUtils;

public class FindHideFriendsNewManager implements IAnalyticManager {

    /**
     * Id of the user being analysed, stored by run so findHideUsers can look for it in each
     * common_friends list.
     */
    private String idMain;
    /**
     * Saved by run so that steps started later from other threads can still report to the same
     * listener.
     */
    private OnAnalyticListener onServerResult;
    /**
     * Set through setStop. run checks it once the friend list arrives, and each step checks it
     * before handling its result, so a stop takes effect at the next step boundary and no
     * onSuccess follows.
     */
    private boolean isStop = false;

    @Override
    public void run(final OnAnalyticListener onServerResult, final String id) {
        idMain = id;
        this.onServerResult = onServerResult;
        // With fields requested, each item comes back as an object, which is why the steps read a
        // friend's id with get("id").
        VKRequest getFriendsRequest = new VKRequest("friends.get", VKParameters.from("user_id", id, "fields", "domain"));
        getFriendsRequest.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                L.d("response.json = " + response.json);
                try {
                    Map<String, Object> responseMap = JsonUtils.jsonToMap(response.json.getJSONObject("response"));
                    // One map per visible friend; the same list is passed unchanged to every step
                    // and to findHideUsers.
                    final List<Map<String, Object>> users = (ArrayList<Map<String, Object>>) responseMap.get("items");
                    if (isStop()) return;
                    // The walk runs off the callback thread because each step sleeps and starts
                    // further requests.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            getMutual(users, 0);
                        }
                    }).start();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VKError error) {
                L.d("onError = " + error);
                // A failure here ends the analysis before any step runs.
                onServerResult.onError();
            }

            @Override
            public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
                L.d("attemptFailed");
            }
        });
    }

    private void getMutual(final List<Map<String, Object>> friends, final int indexFriend) {
        // The step runs on a worker thread, so every listener call is posted to the main looper
        // through this handler.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Progress is posted before the friend is handled, so a list of n friends gives
                // (0, n) through (n-1, n), and an empty list gives (0, 0).
                onServerResult.onProgress(indexFriend, friends.size());
            }
        });
        // With no friends there is no index to read, so the walk ends at once with onSuccess.
        if (friends.isEmpty()){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onServerResult.onSuccess();
                }
            });
            return;
        }
        String friendId = "" + ConverterUtil.getIntFromStringDouble(friends.get(indexFriend).get("id").toString());

        // The script reads the friend's friends and, if there are any, asks friends.getMutual for
        // the friends each of them shares with this friend; every returned entry carries an id and
        // its common_friends. A friend with no friends yields a two-element array with empty
        // common_friends, which findHideUsers passes over.
        String code = "var userId = "+friendId+";\n" +
                "var friendsCount = 0;\n" +
                "\n" +
                "var requestFriendsFromFriend = API.friends.get({\n" +
                "\"user_id\":userId,\n" +
                "});\n" +
                "\n" +
                "friendsCount = requestFriendsFromFriend.count;\n" +
                "\n" +
                "if (friendsCount>0){\n" +
                "var requestMutualFriendsFromFriend = API.friends.getMutual({\n" +
                "\"source_uid\":userId,\n" +
                "\"target_uids\":requestFriendsFromFriend.items\n" +
                "});\n" +
                "\n" +
                "return requestMutualFriendsFromFriend;\n" +
                "}\n" +
                "\n" +
                "else {\n" +
                "\n" +
                "var nulledFriends = [];\n" +
                "nulledFriends.id = userId;\n" +
                "nulledFriends.common_friends = [];\n" +
                "nulledFriends.common_count = 0;\n" +
                "\n" +
                "return [nulledFriends,nulledFriends];\n" +
                "}";
        L.d("code = " + code);
        // The whole script goes out as one execute call, so each friend costs a single request.
        VKRequest requestEx = new VKRequest("execute", VKParameters.from("code", code));
        requestEx.setRequestListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(final VKResponse response) {
                super.onComplete(response);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (isStop())return;
                        // The 350 ms pause spaces consecutive execute calls, so at most about
                        // three start per second.
                        try {Thread.sleep(350);} catch (InterruptedException e) {e.printStackTrace();}
                        List<Map<String, Object>> mutualResults = null;
                        // The response value is the array the script returned: one map per friend
                        // of the current friend.
                        try {mutualResults = (List<Map<String, Object>>) JsonUtils.jsonToMap(response.json).get("response");} catch (JSONException e) {e.printStackTrace();}
                        findHideUsers(mutualResults, friends);
                        // The walk ends when the next index reaches the list size; for example,
                        // index 4 of 5 friends finishes with onSuccess instead of recursing.
                        if(friends.size()<=indexFriend+1) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    onServerResult.onSuccess();
                                }
                            });
                        } else {
                            // The next step is started from this worker thread; getMutual returns
                            // as soon as its request is started, so the thread then ends.
                            getMutual(friends, indexFriend+1);
                        }
                    }
                }).start();
            }

            @Override
            public void onError(final VKError error) {
                L.d("error.apiError errorCode = " + error.errorCode + " errorMessage = " + error.errorMessage + " errorReason = " + error.errorReason);
                // Error codes -101 and -105 skip only this friend, after the same pause, and the
                // walk goes on from the thread delivering the error. Any other error ends the
                // whole walk, with onError called directly rather than through the handler.
                if (error.errorCode == -101 || error.errorCode == -105) {
                    try {Thread.sleep(350);} catch (InterruptedException e) {e.printStackTrace();}
                    if(friends.size()<=indexFriend+1) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                onServerResult.onSuccess();
                            }
                        });
                    } else {
                        getMutual(friends, indexFriend+1);
                    }

                } else onServerResult.onError();
            }
        });
        requestEx.start();
    }

    /**
     * A friend-of-friend counts as hidden when the analysed user appears among his common friends
     * with the current friend, yet his id is not in the visible list. Example: user 1 has visible
     * friends [2, 5]; friend 2's friend 7 comes back with common_friends [1, 9]. 1 matches and 7
     * is not in [2, 5], so 7 goes to onStep. Nothing is remembered between calls, so the same id
     * can be reported once for each friend it is checked through.
     */
    private void findHideUsers(final List<Map<String, Object>> mutualResults, List<Map<String, Object>> friends) {

        final Handler handler = new Handler(Looper.getMainLooper());
        // Visible ids are parsed to ints so that membership can be tested by value against the
        // parsed candidate id.
        List<Integer> friendIds = new ArrayList<Integer>();
        for (Map<String , Object> u : friends) {
            friendIds.add(ConverterUtil.getIntFromStringDouble(u.get("id").toString()));
        }

        for (Map<String , Object> m : mutualResults){
            List<Integer> commonFriends = (List<Integer>) m.get("common_friends");
            for (Integer cid : commonFriends){
                // idMain is parsed the same way on each comparison, so a string id and a numeric
                // list entry compare by value.
                if (cid == ConverterUtil.getIntFromStringDouble(idMain)) {
                    final Integer hideId = ConverterUtil.getIntFromStringDouble(m.get("id").toString());
                    if (!friendIds.contains(hideId)) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                onServerResult.onStep(String.valueOf(hideId));
                            }
                        });
                        L.d("hide friend = " + hideId);
                    }
                }
            }
        }
    }

    @Override
    public boolean isStop() {
        return isStop;
    }

    @Override
    public void setStop(boolean isStop) {
        this.isStop = isStop;
    }
}
