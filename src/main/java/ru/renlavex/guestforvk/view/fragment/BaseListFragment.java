package ru.renlavex.guestforvk.view.fragment;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import ads.AdBanner;
import ru.renlavex.guestforvk.preferences.AppPreferences;

/**
 * Основа фрагментов со списком: плавное появление и рекламный баннер над списком для бесплатной
 * версии.
 */
public class BaseListFragment extends Fragment {

    protected ListView usersLV;

    private AdBanner banner;

    /** Баннер показывается не чаще раза в 35 с и никогда в полной версии (AppPreferences.isShowAd). */
    protected void initPubNativeBanner() {
        if (usersLV == null || !AppPreferences.isShowAd(getActivity())) {
            return;
        }
        if (banner != null) {
            usersLV.removeHeaderView(banner);
        }
        banner = new AdBanner(getActivity());
        usersLV.addHeaderView(banner, null, false);
    }

    protected void appearView(View view) {
        AlphaAnimation animation = new AlphaAnimation(0f, 1f);
        animation.setDuration(300);
        view.startAnimation(animation);
    }
}
