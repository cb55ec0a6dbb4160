/*
 * Shows the flag list from InternationalizationHelper in a ListView and lets the user pick one
 * entry, which is returned to the calling activity. onCreate builds the list and adapter and sets
 * the title texts. A row tap only moves the adapter's selection. The confirm text in the title bar
 * reads that selection back to build the result.
 */
package com.britevio.eccalc.ichat.ui.tool;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.adapter.LanguageAdapter;
import com.britevio.eccalc.ichat.bean.LangBean;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;

import java.util.ArrayList;
import java.util.List;

public class SelectFlagActivity extends TranslateBasicActivity implements View.OnClickListener {

    private LanguageAdapter flagAdapter;

    private List<LangBean> allFlags;
    private List<LangBean> tempFlags;
    private List<LangBean> displayFlags;
    private String supportType;
    @BindView(R.id.flag_list_view)
    ListView flagListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate so the title views can already be found during
        // the base setup. titleCenter and titleRight, used below, are assigned in
        // TranslateBasicActivity.configView.
        setContentView(R.layout.activity_select_flag);
        super.onCreate(savedInstanceState);
        ButterKnife.bind(this);

        allFlags=InternationalizationHelper.getFlagList();
        supportType = getIntent().getStringExtra("showSupportType");
        displayFlags=new ArrayList<>();
        tempFlags=new ArrayList<>();
        // The adapter gets displayFlags, the same list that onClick reads. An adapter position
        // therefore indexes the matching LangBean.
        displayFlags.addAll(allFlags);
        flagAdapter=new LanguageAdapter(this,displayFlags,2);

        titleCenter.setText(InternationalizationHelper.getString("JX_SelectLanguage"));
        titleRight.setText(InternationalizationHelper.getString("JX_Confirm"));
        titleRight.setTextColor(ContextCompat.getColor(this,R.color.res_title_text));
        titleRight.setOnClickListener(this);

        flagListView.setAdapter(flagAdapter);
        flagListView.setOnItemClickListener(itemClickListener);
    }



    /**
     * A tap stores the position in the adapter and redraws the rows so the mark moves; nothing is
     * returned until confirm.
     */
    AdapterView.OnItemClickListener itemClickListener=new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            flagAdapter.setSelectedPosition(position);
            flagAdapter.notifyDataSetChanged();
        }
    };

    @Override
    public void onClick(View v) {

        // Minus one means no row was tapped. In that case no result is set, and the caller
        // receives Android's default RESULT_CANCELED when finish runs.
        if(flagAdapter.getSelectedPosition()!=-1){
            LangBean bean=displayFlags.get(flagAdapter.getSelectedPosition());
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putSerializable("flag",bean);
            intent.putExtras(bundle);
            setResult(RESULT_OK, intent);
        }
        finish();
    }
}
