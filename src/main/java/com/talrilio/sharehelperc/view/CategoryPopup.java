/*
 * Wraps a full-width popup list of category names that drops below an anchor view and reports
 * either the chosen position or a cancel. The picked flag separates the two: showAsDropDown clears
 * it, and a selection sets it before dismissing. The dismiss listener reports a cancel only while
 * it is still clear. The setters return this for chaining.
 */
package com.talrilio.sharehelperc.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.talrilio.sharehelperc.R;
import com.talrilio.sharehelperc.http.ArtIndexResult;

import java.util.ArrayList;
import java.util.List;

/**
 * 分类选择弹出窗口
 */
public class CategoryPopup {
    private final Context context;
    private final PopupWindow popupWindow;
    private final ListView listView;
    private OnItemClickListener onItemClickListener;
    /**
     * True from a selection until the next show, so the dismiss caused by a selection doesn't also
     * report onCancel.
     */
    private boolean picked;

    public CategoryPopup(Context context) {
        this.context = context;
        View view = LayoutInflater.from(context).inflate(R.layout.popup_category, null);
        listView = (ListView) view.findViewById(R.id.category_list);
        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The background together with outside-touchable lets a touch outside the popup dismiss
        // it, which ends in onCancel.
        popupWindow.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(context, R.color.white)));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (!picked && onItemClickListener != null) {
                    onItemClickListener.onCancel();
                }
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Must be set before dismiss, because the dismiss listener runs then and checks
                // it. The selection is reported after the popup has closed.
                picked = true;
                popupWindow.dismiss();
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(position);
                }
            }
        });
    }

    /**
     * Row i shows data.get(i)'s name, so the position passed to onItemClick indexes the same list.
     * A null list throws.
     */
    public CategoryPopup setData(List<ArtIndexResult.DataBean> data) {
        List<String> names = new ArrayList<>();
        for (ArtIndexResult.DataBean bean : data) {
            names.add(bean.getName());
        }
        listView.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, names));
        return this;
    }

    public CategoryPopup setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
        return this;
    }

    /**
     * A change made while the popup is showing takes effect only on the next show or update.
     */
    public CategoryPopup setFocusable(boolean focusable) {
        popupWindow.setFocusable(focusable);
        return this;
    }

    public void showAsDropDown(View anchor, int xoff, int yoff) {
        picked = false;
        popupWindow.showAsDropDown(anchor, xoff, yoff);
    }

    public interface OnItemClickListener {
        void onItemClick(int position);

        void onCancel();
    }
}
