/*
 * Adapts a list of GestureBean entries into item_help rows. getView reuses recycled rows through a
 * ViewHolder kept as the row's tag and fills image, name and description from the entry at that
 * position. The style string given at construction only changes text colours, set once when a row
 * is inflated.
 */
package com.pelviza.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelviza.bean.GestureBean;
import com.pelviza.vegarena.R;

import java.util.List;

/**
 * The gesture help grid: an image, a name and a description per entry. The "set" style is the
 * settings panel's, with light text on its dark background.
 */
public class HelpAdapter extends BaseAdapter {

    private final List<GestureBean> list;
    private final Context context;
    private final String style;

    public HelpAdapter(List<GestureBean> list, Context context, String style) {
        this.list = list;
        this.context = context;
        this.style = style;
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows, so getItem and getView are never asked for a position.
        return list == null ? 0 : list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id; entries carry no id of their own.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Only new rows are inflated and coloured; a recycled row keeps the colours it got then,
        // which match because one adapter has one style.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_help, parent, false);
            holder = new ViewHolder();
            holder.img = convertView.findViewById(R.id.iv_help_img);
            holder.name = convertView.findViewById(R.id.tv_help_name);
            holder.document = convertView.findViewById(R.id.tv_help_document);
            if ("set".equals(style)) {
                holder.name.setTextColor(context.getResources().getColor(R.color.white_tex));
                holder.document.setTextColor(context.getResources().getColor(R.color.color_CCCCCC));
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        GestureBean bean = list.get(position);
        // Every field is set on each bind so a recycled row shows nothing of its previous entry.
        holder.img.setImageResource(bean.getImg());
        holder.name.setText(bean.getName());
        holder.document.setText(bean.getDocument());
        return convertView;
    }

    static class ViewHolder {
        ImageView img;
        TextView name, document;
    }
}
