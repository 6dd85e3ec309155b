package com.lantavan.examendemanejo.preferences;

import android.app.Activity;

/**
 * Options screen opened from the home menu; its label is set in the manifest.
 */
public class Opciones extends Activity {
}
