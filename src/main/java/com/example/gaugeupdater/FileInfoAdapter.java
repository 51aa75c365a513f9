/*
 * Binds FileInfo rows to item_file_info views, recycling row views through a ViewHolder stored as
 * each view's tag. Changes go straight into the shared list, and the list redraws only when
 * notifyDataSetChanged is called.
 */
package com.example.gaugeupdater;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * Shows the activity's own row list, so rows the activity reads back by position are the ones
 * shown. Each row view keeps its ViewHolder as its tag.
 */
public class FileInfoAdapter extends BaseAdapter {

    private final LayoutInflater mInflater;
    /**
     * Held by reference and not copied, so the activity and the adapter change the same rows.
     */
    private final List<FileInfo> mDataList;

    public FileInfoAdapter(Context context, List<FileInfo> dataList) {
        this.mInflater = LayoutInflater.from(context);
        this.mDataList = dataList;
    }

    /**
     * Returns the row count after the append.
     */
    public int addItem(FileInfo fileInfo) {
        mDataList.add(fileInfo);
        // The new row sits at index size - 1. Adding to two rows returns 3, and the new row is at
        // position 2.
        return mDataList.size();
    }

    public void setItemValidatedFlag(String fileType, Boolean flag) {
        // Every row of that type changes, not just the first. fileType must not be null, since
        // equals is called on it.
        for (FileInfo info : mDataList) {
            if (fileType.equals(info.getFile_type())) {
                info.setVd_flag(flag);
            }
        }
    }

    @Override
    public int getCount() {
        return mDataList.size();
    }

    @Override
    public Object getItem(int position) {
        return mDataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an id names a different row once rows shift.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_file_info, parent, false);
            holder = new ViewHolder();
            holder.icon = convertView.findViewById(R.id.iv_icon);
            holder.type = convertView.findViewById(R.id.tv_type);
            holder.path = convertView.findViewById(R.id.tv_path);
            holder.validated = convertView.findViewById(R.id.tv_validated);
            holder.cb = convertView.findViewById(R.id.cb_select);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        FileInfo info = mDataList.get(position);
        holder.icon.setImageResource(info.getImage_id());
        holder.type.setText(info.getFile_type());
        holder.path.setText(info.getFile_path());
        // Boolean.TRUE.equals maps a null flag to false, so rows made without flags show unchecked
        // and without the validated mark.
        holder.cb.setChecked(Boolean.TRUE.equals(info.getCk_flag()));
        holder.validated.setVisibility(Boolean.TRUE.equals(info.getVd_flag()) ? View.VISIBLE : View.GONE);
        return convertView;
    }

    public static class ViewHolder {
        ImageView icon;
        TextView type;
        TextView path;
        TextView validated;
        public CheckBox cb;
    }
}
