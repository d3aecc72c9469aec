package ru.renlavex.guestforvk.analytic;

/**
 * Долгий поиск по данным ВКонтакте, который можно остановить.
 */
public interface IAnalyticManager {

    /** Запускает поиск для пользователя id, о ходе поиска сообщает onServerResult. */
    void run(OnAnalyticListener onServerResult, String id);

    boolean isStop();

    void setStop(boolean isStop);
}
