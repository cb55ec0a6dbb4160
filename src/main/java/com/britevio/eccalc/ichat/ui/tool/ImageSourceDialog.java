/*
 * Shows a full-screen dialog with a grid of image addresses, loads each one with Glide, and passes
 * the tapped address to a listener supplied by the caller. The public constructor stores the
 * context, listener and list before it builds the views, because the adapter and the click handler
 * read those fields. The back icon dismisses the dialog. Picking an image does not close the
 * dialog itself.
 */
package com.britevio.eccalc.ichat.ui.tool;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.util.ViewHolderUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 创建自定义Dialog
 */
public class ImageSourceDialog extends Dialog {
    //定义接口
    public interface ImageSelectListener {
        /**
         * Receives the string at the tapped grid position, exactly as it appeared in the list
         * given to the constructor.
         */
        void onImageSelected(String image);
    }

    private GridView gridView;
    private List<String> items;  //传进来的值
    private LayoutInflater inflater;
    private View rootView;
    private ImageSelectListener listener; //定义接口变量
    private TextView titleText;
    private Context context;

    /**
     * A null list is replaced by an empty one, so the grid shows no cells instead of failing in
     * getCount. A non-null list is kept by reference.
     */
    public ImageSourceDialog(Context context, List<String> types, ImageSelectListener listener) {
        this(context, 0, LayoutInflater.from(context));
        this.context = context;
        this.listener = listener;
        if (types == null) {
            this.items = new ArrayList<String>();
        } else {
            this.items = types;
        }
        // Must run after the fields above are set, because initViews inflates with context and the
        // grid's click handler calls listener.
        initViews();
    }

    private ImageSourceDialog(Context context, int themeResId, LayoutInflater inflater) {
        // Every instance uses full_dialog_style as its theme.
        super(context, R.style.full_dialog_style);
    }

    class ImageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            if (convertView == null) {
                // A recycled cell is reused, so item_image is inflated only when the grid has no
                // view to recycle.
                convertView = LayoutInflater.from(context).inflate(R.layout.item_image, null, false);
            }

            ImageView imageView = (ImageView) ViewHolderUtils.findViewCached(convertView, R.id.iv);

            // The image is loaded again on every bind. dialog_loading shows while the image loads,
            // and defaultpic shows if the address fails to load.
            Glide.with(context).load(items.get(position)).apply(new RequestOptions().placeholder(R.drawable.dialog_loading).error(R.drawable.defaultpic)).into(imageView);
            return convertView;
        }
    }

    private void initViews() {
        //实例化布局文件
        inflater = LayoutInflater.from(context);
        rootView = inflater.inflate(R.layout.dialog_select_image, null);
        //将布局设置给 Dialog
        setContentView(rootView);
        //初始化控件
        gridView = (GridView) rootView.findViewById(R.id.dialog_select_gv);
        titleText = rootView.findViewById(R.id.title_tv_content);
        // 点击返回关闭对话框
        rootView.findViewById(R.id.title_iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        titleText.setText("选择一张图片");
        //设置控件的监听器

        gridView.setAdapter(new ImageAdapter());
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Hands the address to the listener and leaves the dialog open.
                listener.onImageSelected(items.get(position));
            }
        });
    }
}
