/*
 * Feeds a list view with one row per ReportParser record. getView reuses or inflates a row layout,
 * then fills it with four things: a thumbnail decoded from the record's file path (or a padded
 * camera placeholder), the description (or a fallback string), a sent or not-sent label and icon,
 * and the date. updateList swaps the backing list and makes the view redraw.
 */
package com.melsalor.verogram;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.List;

final class ReportListAdapter extends BaseAdapter{

    private Context mContext;
    /**
     * Held by reference and read directly by getCount and getItem, so it must not be null.
     */
    private List<ReportParser> mReportItemList;

    ReportListAdapter(Context c,List<ReportParser> list){
        mContext = c;
        mReportItemList = list;
    }

    /**
     * notifyDataSetChanged makes the attached view ask for the count and rows again, reading the
     * new list.
     */
    public void updateList(List<ReportParser> updatedList){
        mReportItemList = updatedList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount(){
        return this.mReportItemList.size();
    }

    @Override
    public Object getItem(int position){
        return mReportItemList.get(position);
    }

    @Override
    public long getItemId(int position){
        // The position doubles as the id, so an id follows the row's place, not the record.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){

        ReportParser reportParser = (ReportParser)getItem(position);

        // load view layout
        if(convertView == null){
            LayoutInflater inflater = LayoutInflater.from(mContext);
            // A recycled convertView skips inflation, so every widget below is set on each call to
            // clear values left from an earlier row.
            convertView = inflater.inflate(R.layout.report_list,null);
        }

        // load thumbnail image
        float scale = mContext.getResources().getDisplayMetrics().density;
        File imgFile = new File(reportParser.getPath());

        ImageView imageView = (ImageView) convertView.findViewById(R.id.imgAvatar);
        if(imgFile.exists()){
            Bitmap bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
            // Padding is reset to zero because a recycled row may still carry the placeholder's
            // padding.
            imageView.setPadding(0, 0, 0, 0);
            imageView.setImageBitmap(bitmap);
        }
        else{
            // Converts 20 dp to pixels, rounding by adding 0.5 before truncating; at density 1.5,
            // 20 * 1.5 + 0.5 = 30.5 gives 30 px.
            int padding = (int) (20 * scale + 0.5f);
            imageView.setPadding(padding, padding, padding, padding);
            imageView.setImageResource(R.drawable.camera);
        }

        // load description
        TextView description = (TextView)convertView.findViewById(R.id.description);
        // getDesc must return non-null here since isEmpty is called on it; an empty description
        // shows the no_description string.
        if(!reportParser.getDesc().isEmpty())
            description.setText(reportParser.getDesc());
        else
            description.setText(mContext.getResources().getString(R.string.no_description));

        // load sent indicator
        TextView sentText = (TextView)convertView.findViewById(R.id.sentText);
        ImageView sentImg = (ImageView)convertView.findViewById(R.id.sent);
        ViewGroup.MarginLayoutParams sentImgLayout;
        int sizePx;
        int imgSize = 25;

        // Only a value of 1 counts as sent; 0 or any other value takes the not-sent branch. Both
        // branches cap the icon at 25 dp and set a 15 dp right margin; at density 2.0 that is 50
        // px and 30 px.
        if(reportParser.getSent() == 1) {
            // sent
            sentImgLayout = (ViewGroup.MarginLayoutParams) sentImg.getLayoutParams();
            sentText.setText(mContext.getResources().getString(R.string.sent));
            sizePx = (int) (imgSize * scale + 0.5f);
            sentImg.setMaxWidth(sizePx);
            sentImg.setMaxHeight(sizePx);
            sentImgLayout.rightMargin = (int) (15 * scale + 0.5f);
            sentImg.setImageResource(R.drawable.confirm);
        }
        else{
            //not yet sent
            sentImgLayout = (ViewGroup.MarginLayoutParams) sentImg.getLayoutParams();
            sentText.setText(mContext.getResources().getString(R.string.not_sent));
            sizePx = (int) (imgSize * scale + 0.5f);
            sentImg.setMaxWidth(sizePx);
            sentImg.setMaxHeight(sizePx);
            sentImgLayout.rightMargin = (int)(15*scale+0.5f);
            sentImg.setImageResource(R.drawable.loading);
        }

        // load date
        TextView dateText = (TextView)convertView.findViewById(R.id.date);
        dateText.setText(reportParser.getDate());

        return convertView;
    }
}
