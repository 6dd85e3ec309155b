package com.lantavan.examendemanejo.examendemanejosv;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.lantavan.examendemanejo.fragments.HomeFragment;

/**
 * Launcher activity: hosts the home menu. HomeFragment closes it after opening login or profile.
 */
public class MainActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new HomeFragment())
                    .commit();
        }
    }
}
