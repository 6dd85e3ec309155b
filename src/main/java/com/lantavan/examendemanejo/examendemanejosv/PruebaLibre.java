package com.lantavan.examendemanejo.examendemanejosv;

import android.app.Activity;

/**
 * Screen opened from the home menu; its label is set in the manifest.
 */
public class PruebaLibre extends Activity {
}
