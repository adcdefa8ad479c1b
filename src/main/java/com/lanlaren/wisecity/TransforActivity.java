/*
 * Activity whose only work is to run the base onCreate and log a debug message; it sets no content
 * view.
 */
package com.lanlaren.wisecity;

import android.app.Activity;
import android.os.Bundle;

import com.lanlaren.wisecity.utils.GLog;

public class TransforActivity extends Activity
{
    private final String TAG = "TransforActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        GLog.d(TAG, "onCreate");
    }

}
