/*
 * Lets the user choose a constant from a two-level list: children of the given constant id become
 * pinned section headers, and their own children become selectable rows. The id and an optional
 * title come from the launching intent; if there is no title, the constant itself is loaded so its
 * name can go into the action bar title. Choosing a row whose getMore() is 0 returns that row's id
 * and name as the result. Any other row is handed to TableConstant.select with request code 1, and
 * a successful result for that code is passed straight back to this activity's caller.
 */
package com.britevio.eccalc.ichat.ui.tool;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.bean.TableConstant;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.db.dao.TableConstantDao;
import com.britevio.eccalc.ichat.ui.base.ActionBackActivity;
import com.britevio.eccalc.ichat.view.PinnedSectionListView;

import java.util.ArrayList;
import java.util.List;

public class SelectConstantSectionActivity extends ActionBackActivity {
    private PinnedSectionListView listView;

    private String constantTitle;
	private int constantId;
    private TableConstant constant;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        if(getIntent()!=null){
            constantId = getIntent().getIntExtra("constant_id",0);
            constantTitle = getIntent().getStringExtra("constant_title");
        }

        // The constant is loaded only when no title was supplied, and buildTitle reads this field,
        // so this has to happen before setupList.
        if (TextUtils.isEmpty(constantTitle)){
            constant = TableConstantDao.getInstance().getConstant(constantId);
        }

		setContentView(R.layout.activity_simple_pinned_list);
		setupList();
	}

	private void setupList() {
        getSupportActionBar().setTitle(buildTitle());
		listView = (PinnedSectionListView) findViewById(R.id.list_view);
        List<ConstantItem> constantItems = loadConstantItems(constantId);
        // A null list means the constant has no children, so the list is left without an adapter
        // or click listener.
        if(constantItems == null){
            return;
        }
		listView.setShadowVisible(true);
		listView.setAdapter(new SectionAdapter(constantItems));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ConstantItem constantItem = (ConstantItem)parent.getItemAtPosition(position);
                // section headers are not selectable
                if(constantItem.getType() == 1) {
                    return;
                }
                TableConstant constant = constantItem.getConstant();
                // A getMore() of 0 ends the selection here; any other value hands the choice on
                // one level deeper, with this screen's title and request code 1.
                if (constant.getMore() == 0) {
                    finishWithResult(constant.getId(), constant.getName());
                }else {
                    TableConstant.select(SelectConstantSectionActivity.this, constant.getId(), buildTitle(), 1);
                }
            }
        });
	}

    private void finishWithResult(int constantId, String constantName) {
        Intent data = new Intent();
        data.putExtra("constant_id", constantId);
        data.putExtra("constant_name", constantName);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 matches the code passed to TableConstant.select, so a result that comes
        // back from the deeper level is relayed unchanged.
        if( requestCode == 1 && resultCode == RESULT_OK && data != null) {
            int constantId = data.getIntExtra("constant_id",0);
            String constantName = data.getStringExtra("constant_name");
            finishWithResult(constantId,constantName);
        }
    }

    /**
     * With a loaded constant, the result is the "JX_select" text followed by its name. With only a
     * supplied title, the title replaces that prefix entirely. With neither, only the prefix is
     * shown.
     */
    private String buildTitle(){
        String result = InternationalizationHelper.getString("JX_select");
        if(constant != null){
            result += constant.getName();
        }else if(constantTitle != null){
            result = constantTitle;
        }
        return result;
    }
    /**
     * Builds a flat list in header-then-entries order. For example, children A (with children A1
     * and A2) and B (with no children) give [header A, A1, A2]. B is dropped because a child with
     * nothing under it gets no header. The result can be an empty list, not null, when no child
     * has children of its own.
     */
    public List<ConstantItem> loadConstantItems(int constantId) {
        List<TableConstant> subConstants = TableConstantDao.getInstance().getSubConstants(this.constantId);
        if (subConstants != null && subConstants.size() > 0){
            List<ConstantItem> topConstantItems = new ArrayList<ConstantItem>();
            for(TableConstant item : subConstants){
                List<TableConstant> items = TableConstantDao.getInstance().getSubConstants(item.getId());
                if (items != null && items.size() > 0){
                    topConstantItems.add(new ConstantItem(1,item));
                    for(TableConstant secondItem : items){
                        topConstantItems.add(new ConstantItem(0,secondItem));
                    }
                }
            }
            return topConstantItems;
        }

        return null;
    }

    /**
     * The type value doubles as the adapter's view type, so it must stay 0 or 1.
     */
    private class ConstantItem {
        // 1 = section header, 0 = selectable entry
        public final int type;
        public final TableConstant constant;

        public ConstantItem(int type, TableConstant constant) {
            this.type = type;
            this.constant = constant;
        }

        public int getType() { return type; }
        public TableConstant getConstant() { return constant; }
    }

	private class SectionAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionAdapter {
		private List<ConstantItem> items;

        public SectionAdapter(List<ConstantItem> items) {
			this.items = items;
		}

		@Override public int getCount() {
			return items.size();
		}

		@Override public Object getItem(int position) {
			return items.get(position);
		}

		@Override public long getItemId(int position) {
			return position;
		}

		@Override public int getViewTypeCount() {
			return 2;
		}

		/**
		 * Item types 0 and 1 fall inside the two view types declared above, so ListView recycles
		 * header rows and entry rows separately.
		 */
		@Override public int getItemViewType(int position) {
			return items.get(position).getType() ;
		}

		@Override public boolean isItemViewTypePinned(int viewType) {
			return viewType == 1;
		}

		@Override public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(SelectConstantSectionActivity.this);
				convertView = inflater.inflate(R.layout.row_constant_select, parent, false);
			}
			TextView tv = (TextView) convertView;
            ConstantItem item = items.get(position);
			// Only headers get these colors. Because recycled views come from the same view type,
			// entry rows never reuse a header's colored view.
			if (item.getType() == 1) {
				tv.setTextColor(parent.getResources().getColor(R.color.dark_dark_grey));
				tv.setBackgroundColor(parent.getResources().getColor(R.color.light_grey));
			}
			tv.setText(item.getConstant().getName());
			return convertView;
		}
	}
}
