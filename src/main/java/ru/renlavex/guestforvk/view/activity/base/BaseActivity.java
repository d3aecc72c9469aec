package ru.renlavex.guestforvk.view.activity.base;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.github.instagram4j.instagram4j.IGClient;

import ru.renlavex.guestforvk.R;

/**
 * Общая основа экранов: тулбар со стрелкой назад и общий клиент Instagram.
 */
public class BaseActivity extends AppCompatActivity {

    /** Клиент Instagram, общий для всех экранов; null, пока вход не выполнен. */
    public static IGClient client;

    protected OnMigrateListener onMigrateListener;

    /** Делает тулбар из разметки (id toolbar) панелью действий со стрелкой назад. */
    protected void initToolBar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public Activity getActivity() {
        return this;
    }

    public void setOnMigrateListener(OnMigrateListener onMigrateListener) {
        this.onMigrateListener = onMigrateListener;
    }

    public static float convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return dp * (metrics.densityDpi / 160f);
    }

    /** Вызывается, когда изменилась версия приложения (бесплатная или полная). */
    public interface OnMigrateListener {
        void onMigrateComplete();
    }
}
