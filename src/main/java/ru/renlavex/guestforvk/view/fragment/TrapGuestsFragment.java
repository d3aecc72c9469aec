/*
 * Shows the guest list that RestService returns for a paid user, or a setup panel when the version
 * is not paid or there are no guests. updateListPaid shows the spinner and calls addGuest; for
 * paid users this fetches guests, and setGuests splits each "id&date" entry, fetches the matching
 * profiles with users.get and hands rows and profiles to a GuestsAdapter. Loading is started by
 * the application's register callback, the activity's migrate callback, a local
 * REGISTER_IN_BACKLESS_EVENT broadcast, or a delayed reload in onResume when a VK session exists.
 * The broadcast receiver is registered in onResume and removed in onPause.
 */
package ru.renlavex.guestforvk.view.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.renlavex.guestforvk.R;
import ru.renlavex.guestforvk.UILApplication;
import ru.renlavex.guestforvk.api.RestService;
import ru.renlavex.guestforvk.loging.L;
import ru.renlavex.guestforvk.preferences.AppPreferences;
import ru.renlavex.guestforvk.utils.ConverterUtil;
import ru.renlavex.guestforvk.utils.JsonUtils;
import ru.renlavex.guestforvk.view.activity.HelpTrapActivity;
import ru.renlavex.guestforvk.view.activity.MainActivity;
import ru.renlavex.guestforvk.view.activity.base.BaseActivity;
import ru.renlavex.guestforvk.view.adapter.GuestsAdapter;

public class TrapGuestsFragment extends BaseListFragment {
    private RelativeLayout addTrapLL;
    private LinearLayout trapLL;
    private Button addTrapBTN;
    private RelativeLayout progressBarRL;
    private LinearLayout contentLL;
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.fragment_trap_guests, container, false);

        ((UILApplication)getActivity().getApplication()).setOnRegisterListener(new UILApplication.OnRegisterListener() {
            @Override
            public void onRegisterComplete() {
                updateListPaid();
            }
        });

        // mBroadcaster must be set here, before onResume registers the receiver with it.
        mBroadcaster = LocalBroadcastManager.getInstance(getActivity());

        addTrapLL = (RelativeLayout) findViewById(R.id.addTrapLL);
        trapLL = (LinearLayout) findViewById(R.id.trapLL);

        addTrapBTN = (Button) findViewById(R.id.addTrapBTN);

        // The guest list area starts visible; addGuest or the reply from RestService may swap it
        // for the setup panel.
        addTrapLL.setVisibility(View.GONE);
        trapLL.setVisibility(View.VISIBLE);

        ((BaseActivity)getActivity()).setOnMigrateListener(new BaseActivity.OnMigrateListener() {
            @Override
            public void onMigrateComplete() {
                updateListPaid();
            }
        });

        addTrapBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), HelpTrapActivity.class);
                startActivity(intent);
            }
        });
        usersLV = (ListView) findViewById(R.id.usersLV);
        usersLV.setEmptyView(findViewById(R.id.emptyLL));
        usersLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows are maps with an "id" entry; no header adjustment is made, so position is
                // used as given.
                Map<String,String> user = (Map<String, String>) usersLV.getAdapter().getItem(position);
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://vk.com/id"+user.get("id")));
                startActivity(intent);
            }
        });

        // Starts with the spinner shown; nothing loads here, and the first load comes from
        // onResume or one of the callbacks.
        initProgressBar();

        return rootView;
    }

    protected void initProgressBar(){
        progressBarRL = rootView.findViewById(R.id.progressBarRL);
        contentLL = rootView.findViewById(R.id.contentLL);
        contentProgress();
    }

    protected void contentLoaded(){
        L.d("contentLoaded()");
        progressBarRL.setVisibility(View.GONE);
        contentLL.setVisibility(View.VISIBLE);
        appearView(contentLL);
    }
    protected void contentProgress(){
        L.d("contentProgress()");
        progressBarRL.setVisibility(View.VISIBLE);
        contentLL.setVisibility(View.GONE);
        appearView(progressBarRL);
    }

    public void updateListPaid() {
        // Shows the spinner first. contentLoaded hides it once the guests, the setup panel or an
        // error shows.
        contentProgress();

        addGuest();
    }

    private void addGuest() {
        // Only the paid version asks for guests; otherwise the setup panel shows straight away.
        if(AppPreferences.isPaidVersion(getActivity())){
            getGuests();
        } else {
            addTrapLL.setVisibility(View.VISIBLE);
            trapLL.setVisibility(View.GONE);
            contentLoaded();
        }
    }

    private void getGuests(){
        RestService.postGetGuests(new RestService.OnServerListener() {
            @Override
            public void success(JSONObject object) {
                try {
                    // A reply without "guests", or with an empty array, shows the setup panel
                    // instead of the list. Any exception here is printed and leaves the spinner
                    // up.
                    if(!object.has("guests")){
                        addTrapLL.setVisibility(View.VISIBLE);
                        trapLL.setVisibility(View.GONE);
                        contentLoaded();
                        return;
                    }
                    JSONArray arr = object.getJSONArray("guests");
                    if(arr.length()>0){
                        setGuests(object.getJSONArray("guests"));
                    } else {
                        addTrapLL.setVisibility(View.VISIBLE);
                        trapLL.setVisibility(View.GONE);
                        contentLoaded();
                    }
                } catch (Exception e){e.printStackTrace();}
            }

            @Override
            public void failure() {
                L.d("failure");
                Toast.makeText(rootView.getContext(), R.string.error, Toast.LENGTH_LONG).show();
                // The spinner is hidden even on failure, leaving whichever panel was last shown.
                contentLoaded();
            }
        });
    }

    private void setGuests(JSONArray array){
        List<Map<String,String>> newItems = new ArrayList<>();
        Map<String,String> m;
        String ids = "";
        for(int i = 0; i < array.length(); i++) {
            String guest = null;
            try {
                guest = array.getString(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Each entry must read "id&date". Blank entries are skipped, and an entry with no "&"
            // has no sp[1] and throws.
            if(guest.isEmpty()) continue;
            L.d("guest = " + guest);
            String[] sp = guest.split("&");
            m = new HashMap<>();
            // ids collects guest ids, each followed by a comma, e.g. "5,9,", for one users.get
            // call, while every entry still gets its own row.
            if (!ids.contains("," + sp[0] + ",")) {
                ids += sp[0] + ",";
            }
            m.put("id", sp[0]);
            m.put("date",sp[1]);
            newItems.add(m);
        }
        // Reverses the order RestService gave, so entries [a, b, c] show as c, b, a.
        Collections.reverse(newItems);
        VKRequest request = new VKRequest("users.get", VKParameters.from("user_ids",ids,"fields","photo_50,online"));
        request.setRequestListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                L.d("response = "+response.json);
                try {
                    List<Object> itemAll = JsonUtils.toList(response.json.getJSONArray("response"));
                    Map<String, Object> profiles = new HashMap<>();
                    for(Map<String,Object> profile : (List<Map<String,Object>>)(List<?>) itemAll){
                        // Each profile is keyed by its id, converted to a long and back to text.
                        profiles.put(""+ConverterUtil.getLongFromString(profile.get("id").toString()),profile);
                    }

                    // The last flag is true for the free version; newItems keeps one row per guest
                    // entry.
                    GuestsAdapter ga = new GuestsAdapter(getActivity(),newItems,profiles,!AppPreferences.isPaidVersion(getActivity()));
                    L.d("newItems size = "+newItems.size());
                    usersLV.setAdapter(ga);

                    addTrapLL.setVisibility(View.GONE);
                    trapLL.setVisibility(View.VISIBLE);

                    contentLoaded();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VKError error) {
                Toast.makeText(rootView.getContext(), R.string.error, Toast.LENGTH_LONG).show();
                contentLoaded();
                L.d("error.apiError errorCode = "+error.errorCode+" errorMessage = "+error.errorMessage+" errorReason = "+ error.errorReason);
            }
        });
        request.start();
    }

    private void showPurchaseDialog(){
        // Leads to the same form as showInstaForm; the host must be a MainActivity.
        showInstaForm();
    }

    private void showInstaForm(){
        ((MainActivity) getActivity()).showInstaForm();
    }

    private View findViewById(int id){
        return rootView.findViewById(id);
    }

    /**
     * Action string for the local broadcast that triggers a reload.
     */
    public static final String REGISTER_IN_BACKLESS_EVENT = "registerblessevent";
    private LocalBroadcastManager mBroadcaster;


    @Override
    public void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter(REGISTER_IN_BACKLESS_EVENT);
        mBroadcaster.registerReceiver(registerInBacklessReceiver, intentFilter);

        initPubNativeBanner();

        // A reload is queued 1.5 s after each resume, and only while a VK session is logged in.
        if(VKSdk.isLoggedIn()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateListPaid();
                }
            }, 1500);
        }
    }

    private BroadcastReceiver registerInBacklessReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String intentAction = intent.getAction();
            // Only this action triggers a reload, matching the filter set in onResume.
            if (intentAction.equals(REGISTER_IN_BACKLESS_EVENT)) {

                updateListPaid();

            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so broadcasts reload the list only while the
        // fragment is resumed.
        mBroadcaster.unregisterReceiver(registerInBacklessReceiver);
    }
}
