/*
 * Lists the model names from the select_model_list string array. On a tap it parses the chosen
 * name into a model and asks that model's ModelFunction which guide applies. It then starts
 * GuideLineActivity with that call type and the model's name, and closes.
 */
package com.jaltato.thinkwarecloud.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jaltato.thinkwarecloud.R;
import com.jaltato.thinkwarecloud.amba.protocol.Enums;
import com.jaltato.thinkwarecloud.common.RuntimeEnv;
import com.jaltato.thinkwarecloud.common.Util;
import com.jaltato.thinkwarecloud.model.function.ModelFunction;

/**
 * Picks the model of the dashcam to connect (MainActivity's connect buttons open it) and opens
 * the connection guide for it: the other-Wi-Fi guide for communication-type models without
 * mobile-AP mode, the Wi-Fi guide for the rest, as MainActivity chooses for the saved model.
 */
public class SelectModelActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * The same array the adapter shows, so a tapped position indexes the displayed name.
     */
    private String[] models;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_list);
        ((TextView) findViewById(R.id.select_title)).setText(R.string.select_model_title);
        // The list always has the resource entries, so the empty text is hidden from the start.
        findViewById(R.id.select_empty).setVisibility(View.GONE);
        findViewById(R.id.btn_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(0, R.animator.slide_down_info);
            }
        });

        models = getResources().getStringArray(R.array.select_model_list);
        ListView listView = (ListView) findViewById(R.id.select_list);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, models));
        listView.setOnItemClickListener(this);
        Util.applyTypefaceRecursive((ViewGroup) getWindow().getDecorView().getRootView(), RuntimeEnv.getInstance(this).getTypeface());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The guide receives the parsed model's toString, not the displayed name.
        Enums.AmbaModel model = Enums.parseModel(models[position]);
        ModelFunction modelFunction = ModelFunction.getModelFunction(model);
        String callType = GuideLineActivity.INTENT_CALL_WIFI;
        // A null ModelFunction keeps the Wi-Fi guide. Both capability tests must hold, so a model
        // without mobile-AP mode and without communication-type support also gets the Wi-Fi guide.
        if (modelFunction != null && modelFunction.unsupportsMobileApMode() && modelFunction.supportsCommunicationtype()) {
            callType = GuideLineActivity.INTENT_CALL_OTHER_WIFI;
        }
        Intent intent = new Intent(this, GuideLineActivity.class);
        intent.putExtra(GuideLineActivity.INTENT_CALL_TYPE, callType);
        intent.putExtra(GuideLineActivity.INTENT_CALL_MODEL_NAME, model.toString());
        startActivity(intent);
        // The picker closes after starting the guide, so it is not left underneath it.
        finish();
    }
}
