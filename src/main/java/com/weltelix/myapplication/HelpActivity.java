/*
 * Shows help as swipeable pages: a ViewPager filled with four HelpItemFragment pages indexed "1"
 * to "4", plus a return button that closes the screen.
 */
package com.weltelix.myapplication;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;

import java.util.ArrayList;

public class HelpActivity extends BaseActivity implements View.OnClickListener {

    private ImageButton returnBtn;
    private ViewPager helpViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        // Views must be bound first, because loadHelpFragment sets the adapter on helpViewPager.
        initView();

        loadHelpFragment();
    }

    private void initView(){
        helpViewPager = findViewById(R.id.helpViewpager);
        returnBtn = findViewById(R.id.returnBtn);
        returnBtn.setOnClickListener(this);
    }

    private void loadHelpFragment(){
        ArrayList<Fragment> fragmentList = new ArrayList<>();
        fragmentList.add(HelpItemFragment.newInstance("1"));
        fragmentList.add(HelpItemFragment.newInstance("2"));
        fragmentList.add(HelpItemFragment.newInstance("3"));
        fragmentList.add(HelpItemFragment.newInstance("4"));

        // Uses the support fragment manager because the pages are support-library Fragments; the
        // adapter receives the list after construction.
        HelpPagerAdapter pagerAdapter = new HelpPagerAdapter(getSupportFragmentManager());
        pagerAdapter.setFragments(fragmentList);
        helpViewPager.setAdapter(pagerAdapter);
    }

    /**
     * Only returnBtn registers this listener, so any click finishes the activity.
     */
    @Override
    public void onClick(View v) {
        this.finish();
    }
}
