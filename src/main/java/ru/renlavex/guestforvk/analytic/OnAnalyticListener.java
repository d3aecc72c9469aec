package ru.renlavex.guestforvk.analytic;

import java.util.Map;

/**
 * Коллбеки долгого поиска. Все вызываются в главном потоке.
 */
public interface OnAnalyticListener {

    /** Найден лайк: объект (фото или пост) и id лайкнувшего. */
    void onStep(Map<String, Object> item, Integer likerId);

    /** Найден пользователь, например id скрытого друга. */
    void onStep(String message);

    void onStep(Map<String, Object> users);

    /** Обработано count из all. */
    void onProgress(Integer count, Integer all);

    void onSuccess();

    void onError();
}
