package ru.renlavex.guestforvk;

/**
 * Общие константы приложения.
 */
public class Define {

    /** Сколько вызовов API помещается в один запрос execute (ограничение ВКонтакте - 25). */
    public static final int EXECUTE_QUERY_COUNT = 25;

    /** Имена полей пользователя ВКонтакте. */
    public static class VkUser {
        public static final String first_name = "first_name";
        public static final String last_name = "last_name";
        public static final String domain = "domain";
    }
}
