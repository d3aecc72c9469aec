package ru.renlavex.guestforvk;

import android.app.Application;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.vk.sdk.VKSdk;

import org.json.JSONObject;

import ru.renlavex.guestforvk.api.RestService;
import ru.renlavex.guestforvk.loging.L;
import ru.renlavex.guestforvk.preferences.AppPreferences;
import ru.renlavex.guestforvk.restutils.ServiceManager;
import ru.renlavex.guestforvk.utils.GCMHelper;
import ru.renlavex.guestforvk.view.fragment.TrapGuestsFragment;

public class UILApplication extends Application {

    private OnRegisterListener onRegisterListener;

    @Override
    public void onCreate() {
        super.onCreate();
        ServiceManager.init(this);
        VKSdk.initialize(this);
    }

    public void setOnRegisterListener(OnRegisterListener onRegisterListener) {
        this.onRegisterListener = onRegisterListener;
    }

    /**
     * Один раз регистрирует вошедшего пользователя на сервере гостей, с ключом GCM, если есть
     * Google Play Services. После регистрации сообщает слушателю и рассылает
     * TrapGuestsFragment.REGISTER_IN_BACKLESS_EVENT.
     */
    public void registerUser() {
        if (AppPreferences.isBackLessRegUser(this)) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                String regId = "";
                try {
                    regId = new GCMHelper(UILApplication.this).GCMRegister(getString(R.string.gcm_sender_id));
                } catch (Exception e) {
                    L.d("GCM: " + e.getMessage());
                }
                RestService.register(regId, new RestService.OnServerListener() {
                    @Override
                    public void success(JSONObject object) {
                        AppPreferences.setBackLessRegUser(UILApplication.this);
                        if (onRegisterListener != null) {
                            onRegisterListener.onRegisterComplete();
                        }
                        LocalBroadcastManager.getInstance(UILApplication.this)
                                .sendBroadcast(new Intent(TrapGuestsFragment.REGISTER_IN_BACKLESS_EVENT));
                    }

                    @Override
                    public void failure() {
                        L.d("register failure");
                    }
                });
            }
        }).start();
    }

    public interface OnRegisterListener {
        void onRegisterComplete();
    }
}
