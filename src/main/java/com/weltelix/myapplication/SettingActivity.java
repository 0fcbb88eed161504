/*
 * Shows the settings layout and closes the screen when its return button is clicked.
 */
package com.weltelix.myapplication;

import android.os.Bundle;
import android.view.View;

public class SettingActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        findViewById(R.id.returnBtn).setOnClickListener(this);
    }

    /**
     * Only returnBtn registers this listener, so every click here closes the screen.
     */
    @Override
    public void onClick(View v) {
        this.finish();
    }
}
