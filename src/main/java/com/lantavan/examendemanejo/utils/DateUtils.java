package com.lantavan.examendemanejo.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    /**
     * Today as dd/MM/yyyy, the pattern HomeFragment parses it with.
     */
    public static String obtenerFechaActual() {
        return new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).format(new Date());
    }
}
