/*
 * Lists as guests the people who left preview comments on the posts of the Instagram account whose
 * login is stored in the app. Its own layout is inflated with the trap section shown. Each resume
 * reloads through updateInstaGuest, which runs the Instagram requests on a worker thread with the
 * client shared by BaseActivity and posts the adapter back to the main thread. Tapping a row opens
 * that commenter's Instagram profile.
 */
package ru.renlavex.guestforvk.view.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.github.instagram4j.instagram4j.models.media.timeline.Comment;
import com.github.instagram4j.instagram4j.models.media.timeline.TimelineMedia;
import com.github.instagram4j.instagram4j.requests.feed.FeedUserRequest;
import com.github.instagram4j.instagram4j.requests.users.UsersUsernameInfoRequest;
import com.github.instagram4j.instagram4j.responses.feed.FeedUserResponse;
import com.github.instagram4j.instagram4j.responses.users.UserResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import ru.renlavex.guestforvk.R;
import ru.renlavex.guestforvk.loging.L;
import ru.renlavex.guestforvk.preferences.AppPreferences;
import ru.renlavex.guestforvk.view.activity.MainActivity;
import ru.renlavex.guestforvk.view.activity.base.BaseActivity;
import ru.renlavex.guestforvk.view.adapter.GuestsInstaAdapter;

/**
 * Фрагмент со списком гостей из инстаграма.
 */
public class InstaGuestsFragment extends BaseListFragment {

    /**
     * Hidden in onCreateView while trapLL is shown, so this fragment always shows the list
     * section.
     */
    private RelativeLayout addTrapLL;
    private LinearLayout trapLL;
    private RelativeLayout progressBarRL;
    private LinearLayout contentLL;

    /**
     * This fragment's own root; every lookup here goes through it rather than through any view the
     * base class builds.
     */
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view returned by super is discarded; rootView below is what this method returns.
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_trap_guests, container, false);

        addTrapLL = (RelativeLayout) findViewById(R.id.addTrapLL);
        trapLL = (LinearLayout) findViewById(R.id.trapLL);
        addTrapLL.setVisibility(View.GONE);
        trapLL.setVisibility(View.VISIBLE);

        // Assigned to the inherited usersLV field so that updateInstaGuest can set the adapter on
        // it later.
        usersLV = (ListView) findViewById(R.id.usersLV);
        usersLV.setEmptyView(findViewById(R.id.emptyLL));
        usersLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each row is one commenter map built in updateInstaGuest; its userName is
                // appended to the profile address.
                Map<String, String> user = (Map<String, String>) usersLV.getAdapter().getItem(position);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://instagram.com/" + user.get("userName")));
                startActivity(intent);
            }
        });

        // This call also shows the progress view, so the list stays hidden until a load ends.
        initProgressBar();
        return rootView;
    }

    private void showPurchaseDialog() {

        ((MainActivity) getActivity()).showPurchaseDialog();

    }

    /**
     * The cast works only when the host activity is a MainActivity.
     */
    private void showInstaForm() {

        ((MainActivity) getActivity()).showInstaForm();

    }

    // Функция для сокращения строки
    private View findViewById(int id) {
        // Valid only after rootView is inflated in onCreateView.
        return rootView.findViewById(id);
    }

    @Override
    public void onResume() {
        super.onResume();
        L.d("onResume");

        // Заполнение списков
        updateInstaGuest();

        initPubNativeBanner();

    }

    /** Инициируем прогрессбар */
    protected void initProgressBar(){
        // Unlike the base fragment's version, this one also switches to the progress view.
        progressBarRL = rootView.findViewById(R.id.progressBarRL);
        contentLL = rootView.findViewById(R.id.contentLL);

        contentProgress();
    }

    /** Показываем контент */
    protected void contentLoaded(){
        L.d("contentLoaded()");
        progressBarRL.setVisibility(View.GONE);
        contentLL.setVisibility(View.VISIBLE);
    }

    /** Показываем прогрессбар */
    protected void contentProgress(){
        L.d("contentProgress()");
        progressBarRL.setVisibility(View.VISIBLE);
        contentLL.setVisibility(View.GONE);
    }

    /**
     * Shows the progress bar, then works on a background thread. It looks up the stored Instagram
     * login and reads that user's feed, and the authors of each post's preview comments are listed
     * as guests. No request is made unless the shared client exists and is logged in; the progress
     * bar then stays visible, and with no login stored the Instagram login form opens.
     */
    public void updateInstaGuest() {
        // Tied to the main looper, so the worker thread can post view updates back to the UI
        // thread.
        final Handler handler = new Handler(Looper.getMainLooper());

        // Отображаем прогрессбарр
        initProgressBar();

        // The client is a static field shared through BaseActivity.
        if (BaseActivity.client != null && BaseActivity.client.isLoggedIn()) {

            // Заполнение списков
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Every "@" is removed, so a login saved as "@name" is looked up as
                        // "name".
                        String instaUserName = AppPreferences.getLoginInsta(getActivity()).replace("@", "");

                        // С логином пользователя
                        L.d("updateInstaGuest login:" + instaUserName);
                        // get() blocks the worker thread until the request completes; a failure
                        // surfaces as ExecutionException.
                        UserResponse userResponse = new UsersUsernameInfoRequest(instaUserName).execute(BaseActivity.client).get();
                        // The numeric pk is the id the feed request needs.
                        long instaUserId = userResponse.getUser().getPk();

                        // С Id пользователя
                        FeedUserResponse feedUserResponse = new FeedUserRequest(instaUserId).execute(BaseActivity.client).get();

                        // Выборка комментаторов
                        List<Map<String, String>> guests = new ArrayList<>();
                        Map<String, String> commentator;

                        // One row per preview comment, so someone commenting on several posts
                        // appears several times.
                        for (TimelineMedia tm : feedUserResponse.getItems()) {
                            for (Comment comment : tm.getPreview_comments()) {
                                commentator = new HashMap<>();
                                commentator.put("photoURL", comment.getUser().getProfile_pic_url());
                                commentator.put("userName", comment.getUser().getUsername());
                                commentator.put("fullName", comment.getUser().getFull_name());
                                // The creation time is stored as text, since every value in the
                                // row map is a string.
                                commentator.put("createDate", "" + comment.getCreated_at());
                                guests.add(commentator);
                                L.d("commentator date: " + comment.getCreated_at());
                                L.d("commentator name: " + comment.getUser().getUsername());
                            }
                        }
                        // The adapter is built on the worker thread; its last argument is true
                        // when the app is not the paid version.
                        final GuestsInstaAdapter guestsAdapter = new GuestsInstaAdapter(getActivity(), guests, !AppPreferences.isPaidVersion(getActivity()));
                        L.d("newItems size = " + guests.size());
                        // The list view is touched only from the main thread.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                usersLV.setAdapter(guestsAdapter);
                                contentLoaded();
                            }
                        });
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                        // The lookup or the feed failed: the progress ends and the user is told.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(rootView.getContext(), R.string.error, Toast.LENGTH_LONG).show();
                                contentLoaded();
                            }
                        });
                    } catch (InterruptedException e) {
                        // An interruption only prints the trace, so the progress view stays
                        // visible.
                        e.printStackTrace();
                    }
                }
            }).start();


        } else if (AppPreferences.getLoginInsta(getActivity()).isEmpty()) {
            // No login stored yet: ask for it; a successful login reloads this list.
            showInstaForm();
        }
    }
}
