/*
 * Base activity that gives subclasses a shared toolbar setup. setupToolbar binds the layout's
 * my_toolbar as the action bar with a back arrow, and shows or hides the title text.
 */
package com.lormeRel.app;

import android.graphics.Color;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

/**
 * ParentActivity class is used to maintain the parent class which contains
 * properties or objects which are common for all children - which extends this
 * class.
 */
public class ParentActivity  extends AppCompatActivity
{
    /**
     * This overload runs only for activities declared with a persistable mode, and it just
     * forwards to the superclass.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState, @Nullable PersistableBundle persistentState){
        super.onCreate(savedInstanceState, persistentState);
    }

    /**
     * Call this after setContentView, since both views are looked up in the current layout. A null
     * or empty title hides the title view and makes the toolbar background transparent. The
     * toolbar is returned so callers can customise it further.
     */
    public Toolbar setupToolbar(String title){
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.drawable.ic_back_arrow);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        TextView toolbarTitleTextView = (TextView)findViewById(R.id.toolbar_title);
        if(!TextUtils.isEmpty(title)){
            toolbarTitleTextView.setText(title);
            toolbarTitleTextView.setVisibility(View.VISIBLE);}
        else{
            toolbar.setBackgroundColor(Color.TRANSPARENT);
            toolbarTitleTextView.setVisibility(View.GONE);
        }
        return toolbar;
    }
}
