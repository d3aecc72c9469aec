package ru.renlavex.guestforvk.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Откладывает обновление, пока вызовы run идут часто: searchUpdate вызывается в главном потоке
 * один раз, когда после последнего run прошло DELAY мс.
 */
public class TimerSearchBreaker {

    public static final long DELAY = 700;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ISearchTask searchTask;
    private String title;

    private final Runnable update = new Runnable() {
        @Override
        public void run() {
            searchTask.searchUpdate(title);
        }
    };

    public TimerSearchBreaker(Context context, ISearchTask searchTask) {
        this.searchTask = searchTask;
    }

    public void run(String title) {
        this.title = title;
        handler.removeCallbacks(update);
        handler.postDelayed(update, DELAY);
    }

    public interface ISearchTask {
        void searchUpdate(String title);
    }
}
