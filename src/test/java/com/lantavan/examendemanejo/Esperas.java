package com.lantavan.examendemanejo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Runs the main looper while answers arrive from the network and Picasso's 200 ms batches. */
public class Esperas {

    /** Runs the main looper, its clock creeping on, until listo holds or ms have passed. */
    public static boolean esperar(long ms, BooleanSupplier listo) throws InterruptedException {
        long fin = System.currentTimeMillis() + ms;
        while (!listo.getAsBoolean() && System.currentTimeMillis() < fin) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        return listo.getAsBoolean();
    }

    public static void reloj(Duration avance) {
        shadowOf(Looper.getMainLooper()).idleFor(avance);
    }
}
