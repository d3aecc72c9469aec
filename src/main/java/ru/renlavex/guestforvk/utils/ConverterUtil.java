package ru.renlavex.guestforvk.utils;

import java.math.BigDecimal;

/**
 * Числа приходят строками в разных видах: "12345", "150.0" или "1.23456789E8" (так Gson
 * записывает числа в Map). Дробная часть отбрасывается.
 */
public class ConverterUtil {

    public static int getIntFromStringDouble(String value) {
        return new BigDecimal(value.trim()).intValue();
    }

    public static long getLongFromString(String value) {
        return new BigDecimal(value.trim()).longValue();
    }
}
