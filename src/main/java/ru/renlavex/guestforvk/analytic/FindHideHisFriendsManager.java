/*
 * Reports the friends of a user who do not list that user among their own friends. run loads the
 * user's friend ids through ServiceManager.getFriends, and stepFriends then visits them one by
 * one. For each friend it fetches that friend's list; if the list is non-empty but lacks the
 * user's id, the friend is passed to onStep. Each step starts the next one from a new worker
 * thread, and the listener hears of progress, finds and completion on the main looper.
 */
package ru.renlavex.guestforvk.analytic;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

import ru.renlavex.guestforvk.loging.L;
import ru.renlavex.guestforvk.restutils.ServiceManager;
import ru.renlavex.guestforvk.utils.ConverterUtil;

public class FindHideHisFriendsManager implements IAnalyticManager{
    /**
     * Checked when the first list arrives and again at the start of each friend's result handling;
     * a stopped walk never reaches onSuccess.
     */
    private boolean isStop = false;

    @Override
    public void run(final OnAnalyticListener onServerResult, final String id) {
        ServiceManager.getFriends(new ServiceManager.IOnGetFriends() {
            @Override
            public void successQuery(final List<Object> friends, Integer count, Response response) {
                if (isStop()) return;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        stepFriends(onServerResult, id, friends, 0);
                    }
                }).start();
            }

            @Override
            public void failureQuery(RetrofitError error) {
                // If the user's own list cannot be read, the analysis ends without any steps.
                onServerResult.onError();
            }
        }, id);
    }

    /**
     * Handles the friend at indexFriend and then recurses with indexFriend+1. Friends are read by
     * position, and each id is parsed from the element's string form.
     */
    private void stepFriends(final OnAnalyticListener onServerResult, final String id, final List<Object> friends, final int indexFriend) {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Progress is posted before this friend's request, so n friends give (0, n)
                // through (n-1, n).
                onServerResult.onProgress(indexFriend, friends.size());
            }
        });
        // An empty list has no friend to index, so it finishes straight away with onSuccess.
        if (friends.isEmpty()){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onServerResult.onSuccess();
                }
            });
            return;
        }


        // The parsed id is both the one reported and, as a string, the one whose friends are
        // requested.
        final Long friendId = ConverterUtil.getLongFromString(friends.get(indexFriend).toString());
        ServiceManager.getFriends(new ServiceManager.IOnGetFriends() {
            @Override
            public void successQuery(final List<Object> users, Integer count, Response response) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (isStop()) return;
                        // The 350 ms pause spaces consecutive friend-list requests.
                        try {Thread.sleep(350);} catch (InterruptedException e) {e.printStackTrace();}

                        boolean isFind = false;

                        // A linear search comparing parsed longs; for an id of "15", an element
                        // that parses to 15 marks the friend as listing the user.
                        for (int i =0;i<users.size();i++){
                            Object f = users.get(i);
                            if (Long.valueOf(ConverterUtil.getLongFromString(f.toString())).equals(ConverterUtil.getLongFromString(id))) {
                                isFind = true;
                                break;
                            }
                        }

                        if (!isFind) {
                            if (users != null) {
                                // An empty list, including the one substituted on failure, never
                                // gets the friend reported; only a non-empty list without the user
                                // does.
                                if (users.size() != 0) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The inner post queues the report one more pass of
                                            // the main loop later.
                                            handler.post( new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            L.d("enemyFriend = " + String.valueOf(friendId));
                                                                            onServerResult.onStep(String.valueOf(friendId));
                                                                        }
                                                                    });
                                        }
                                    });
                                }
                            }
                        }
                        // The last index is size-1; with 3 friends, index 2 ends the walk with
                        // onSuccess.
                        if (indexFriend>=friends.size()-1){
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    onServerResult.onSuccess();
                                }
                            });
                        } else {
                            stepFriends(onServerResult, id, friends, indexFriend+1);
                        }

                    }
                }).start();

            }

            @Override
            public void failureQuery(RetrofitError error) {
                // This friend's list could not be read: he counts as not hiding, and the scan goes on.
                successQuery(new ArrayList<Object>(), 0, null);
            }
        }, "" + friendId );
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
