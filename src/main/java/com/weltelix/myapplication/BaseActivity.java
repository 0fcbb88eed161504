/*
 * A superclass that adds no members to AppCompatActivity; SettingActivity extends it.
 */
package com.weltelix.myapplication;

import android.support.v7.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {
}
