/*
 * Displays a list of recommended widgets in a RecyclerView, preceded by a header row that links to
 * the main app's store page whenever that app is not installed. The constructor snapshots the
 * installed packages once, and setListData supplies the beans and refreshes the list. Because the
 * header takes adapter position 0, getItemCount, getItemViewType and onBindViewHolder all shift by
 * one based on the same installedMainApp flag. Binding a row loads its image and title, sets a hot
 * or new badge, wires clicks that log an event and open the download URL, and marks packages that
 * are already installed.
 */
package com.brinedor.weather.widget.views;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinedor.weather.api.model.NewWidgetBean;
import com.brinedor.weather.widget.R;
import com.brinedor.weather.widget.util.AppStoreLauncher;
import com.brinedor.weather.widget.util.EventLogger;
import com.squareup.picasso.Picasso;

import java.util.List;

public class WidgetAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public final static  int TYPE_HOLDER_HEAD = 0;
    public final static  int TYPE_HOLDER_ITEM = 1;
    /**
     * Stays null until setListData is called; getItemCount returns 0 meanwhile, so no row is bound
     * before data arrives.
     */
    List<NewWidgetBean> listData = null;
    /**
     * Read once in the constructor, so packages installed afterwards are not marked until a new
     * adapter is built.
     */
    List<PackageInfo> installedPackages =null;
    Context mContext;


    /**
     * Fixed at construction; it decides whether position 0 is the header and whether positions are
     * offset by one.
     */
    private boolean installedMainApp;

    public WidgetAdapter(Context context, boolean installedMainApp) {
        this.mContext = context;
        this.installedMainApp = installedMainApp;
        PackageManager packageManager = context.getPackageManager();
        // Flag 0 asks for no extra package details; only packageName is read later.
        installedPackages = packageManager.getInstalledPackages(0);
    }

    // The header row is only shown while the main app is not installed
    @Override
    public int getItemViewType(int position) {
        if (!installedMainApp && position == 0)
            return TYPE_HOLDER_HEAD;
        return TYPE_HOLDER_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HOLDER_HEAD) {
            View view = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.adapter_item_header, parent, false);
            return new HeaderHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.adapter_item, parent, false);
            return new ItemHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Header rows need no binding, because HeaderHolder sets its click listener when it is
        // created.
        switch (getItemViewType(position)) {
            case TYPE_HOLDER_ITEM:
                // Converts the adapter position to a list index: with the header shown, adapter
                // position 3 binds listData index 2.
                bindItemHolder((ItemHolder) holder, !installedMainApp ? position - 1 : position);
                break;

        }
    }

    private void bindItemHolder(ItemHolder holder, final int position) {
        // position here is already a listData index, not an adapter position.
        final NewWidgetBean bean = listData.get(position);

        // The placeholder is shown while Picasso is loading the image into the recycled ImageView.
        Picasso.with(mContext)
                .load(bean.getImage())
                .placeholder(R.mipmap.tanchuang_default)
                .into(holder.imageView);

        holder.textView.setText(bean.getTitle());
        // Listeners are set on every bind so that a recycled holder acts on its current bean, not
        // on an earlier one.
        holder.download.setOnClickListener((v) -> {
            EventLogger.logEvent("点击推荐widget" + bean.getTitle());
            if (bean.getDownload_url()!=null && bean.getDownload_url().startsWith("market://"))
            {
                AppStoreLauncher.openDownloadUrl(bean.getDownload_url(), mContext);
            }else {
                AppStoreLauncher.openDownloadUrl(bean.getDownload_url(), mContext);

            }



        });
        holder.imageView.setOnClickListener((v) -> {
            EventLogger.logEvent("点击推荐widget" + bean.getTitle());


            if (bean.getDownload_url()!=null && bean.getDownload_url().startsWith("market://"))
            {
                AppStoreLauncher.openDownloadUrl(bean.getDownload_url(), mContext);
            }else {
                AppStoreLauncher.openDownloadUrl(bean.getDownload_url(), mContext);

            }


        });

        // Hot takes priority over new; the null bitmap clears a badge left by a previously bound
        // row.
        if(bean.isHot())
            holder.imageLabel.setImageResource(R.mipmap.widget_hot);
        else if(bean.isNew())
            holder.imageLabel.setImageResource(R.mipmap.widget_new);
        else {
            holder.imageLabel.setImageBitmap(null);
        }

            // Mark widgets whose package is already installed. The download button shows again
            // first, so a recycled holder does not keep a previous row's installed marker.
            holder.download.setVisibility(View.VISIBLE);
            holder.imageViewdown.setVisibility(View.GONE);
            if (installedPackages!=null)
            {
                for (int i=0;i<installedPackages.size();i++) {
                    // Matching ignores case and does not stop at the first hit; any match hides
                    // the download button.
                    if (bean.getPackageX().equalsIgnoreCase(installedPackages.get(i).packageName)){

                        holder.download.setVisibility(View.GONE);
                        holder.imageViewdown.setVisibility(View.VISIBLE);

                    }
                }
            }
    }

    /**
     * Keeps the given list reference, and notifyDataSetChanged rebinds every visible row.
     */
    public void setListData(List<NewWidgetBean> listData) {
        this.listData = listData;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Adds one row for the header: 5 beans without the main app give 6 rows, and 5 with it
        // give 5.
        if (listData != null)
            return listData.size() + (!installedMainApp ? 1 : 0);
        return 0;
    }

    /**
     * Looks up the row's views by id once per inflated layout, so binding does not search the
     * hierarchy again.
     */
    public class ItemHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        ImageView imageViewdown;
        ImageView download,imageLabel;
        TextView textView;
        public ItemHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.fragment_item_img);
            download = itemView.findViewById(R.id.fragment_item_down);
            textView = itemView.findViewById(R.id.fragment_widget_title);
            imageViewdown = itemView.findViewById(R.id.fragment_item_already_down);
            imageLabel = itemView.findViewById(R.id.fragment_item_label);
        }
    }

    public class HeaderHolder extends RecyclerView.ViewHolder {
        public HeaderHolder(View view) {
            super(view);
            // Opens the main app's store listing; any exception is caught and ignored, so a failed
            // launch leaves the list as it is.
            view.setOnClickListener((v) -> {
                try {
                    EventLogger.logEvent("跳到googleplay");
                    AppStoreLauncher.openMarket(view.getContext(), "market://details?id=com.brinedor.temperature.weather&referrer=utm_source%3DWeatherClockWidgetBeach");
                } catch (Exception e) {

                }
            });
        }
    }
}
