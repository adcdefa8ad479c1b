/*
 * Lets the user edit a note and returns it to the caller as an activity result. The starting
 * intent may supply "initialNotes", which fills the text box. Save returns the trimmed text under
 * "notes" with RESULT_OK; the back button finishes without setting a result, so the caller gets
 * the default cancelled result.
 */
package com.lanlaren.wisecity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lanlaren.wisecity.utils.Constants;
import com.lanlaren.wisecity.utils.FastClickUtil;

/**
 * @ClassName: PayingBillEditNotesActivity
 * @Description: 收银台-编辑备注
 */
public class PayingBillEditNotesActivity extends Activity implements OnClickListener {
    private EditText etContent;

    private void getAllWidgets() {
        ImageButton btnBack = (ImageButton) findViewById(R.id.nav_title_imagebtn_back);
        btnBack.setOnClickListener(this);
        TextView tvTitle = (TextView) findViewById(R.id.nav_title_title_text);
        tvTitle.setText("添加备注");

        etContent = (EditText) findViewById(R.id.paying_bill_edit_notes_et_content);

        Button btnSave = (Button) findViewById(R.id.paying_bill_edit_notes_btn_save);
        btnSave.setOnClickListener(this);
    }

    @Override
    public void onClick(final View v) {
        if (FastClickUtil.isFastDoubleClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.nav_title_imagebtn_back:
                finish();
                break;
            case R.id.paying_bill_edit_notes_btn_save:
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                // Trimming means a note of only spaces comes back as an empty string.
                bundle.putString("notes", etContent.getText().toString().trim());
                intent.putExtras(bundle);
                setResult(RESULT_OK, intent);
                finish();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_paying_bill_edit_notes);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.nav_title_common);
        // Stays empty when the caller sends no "initialNotes" extra.
        String initialNotes = "";
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                if (bundle.containsKey("initialNotes")) {
                    initialNotes = bundle.getString("initialNotes");
                }
            }
        }
        getAllWidgets();
        // getAllWidgets must run first, because etContent is assigned there.
        etContent.setText(Constants.VALID_STRING(initialNotes));
    }

}
