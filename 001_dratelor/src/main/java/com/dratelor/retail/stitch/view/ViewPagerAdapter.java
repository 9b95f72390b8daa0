/*
 * Pages images in a RecyclerView, one full-size ImageView per item, loaded with Glide. One
 * constructor takes drawable resource ids and the other takes strings, and both copy them into a
 * single Object list. onBindViewHolder tells the two kinds apart by type. Resources whose name
 * contains "/gif_" load as animations, other resources are scaled to the screen size, and both are
 * keyed by the current configuration. Strings load without memory or disk caching and show the
 * card background while loading or on failure.
 */
package com.dratelor.retail.stitch.view;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.ObjectKey;
import com.dratelor.retail.stitch.R;

import java.util.ArrayList;
import java.util.List;

public class ViewPagerAdapter extends RecyclerView.Adapter<ViewPagerAdapter.ViewHolder> {

    /**
     * Holds Integer resource ids or String sources; each constructor fills it with one kind only.
     */
    private final List<Object> items;
    private final Context context;
    /**
     * Screen pixel size taken at construction, used as the decode size for non-GIF resources.
     */
    private final int targetWidth;
    private final int targetHeight;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;

        public ViewHolder(@NonNull ImageView itemView) {
            super(itemView);
            imageView = itemView;
        }
    }

    public ViewPagerAdapter(int[] items, Context context) {
        this.items = new ArrayList<>();
        for (int item : items) {
            this.items.add(item);
        }
        this.context = context;
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        this.targetWidth = displayMetrics.widthPixels;
        this.targetHeight = displayMetrics.heightPixels;
    }

    public ViewPagerAdapter(List<String> items, Context context) {
        this.items = new ArrayList<>(items);
        this.context = context;
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        this.targetWidth = displayMetrics.widthPixels;
        this.targetHeight = displayMetrics.heightPixels;
    }

    private boolean isGifResource(int resourceId) {
        String name = context.getResources().getResourceName(resourceId);
        // A name such as "pkg:drawable/gif_scan" matches; an id with no resource makes
        // getResourceName throw Resources.NotFoundException.
        return name != null && name.contains("/gif_");
    }

    private boolean checkIfResourceById(Object item) {
        return item instanceof Integer;
    }

    @NonNull
    @Override
    public ViewPagerAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ImageView view = new ImageView(context);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        view.setBackgroundResource(R.drawable.bg_rectangle_corner);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Object item = items.get(position);
        if (checkIfResourceById(item)) {
            // Using the configuration text as the cache signature means an image cached under one
            // configuration is decoded again after a change such as rotation.
            String signature = context.getResources().getConfiguration().toString();
            if (isGifResource((Integer) item)) {
                Glide.with(context).asGif().load(item).signature(new ObjectKey(signature)).into(holder.imageView);
            } else {
                // Decoding at screen size with fitCenter keeps the bitmap no larger than needed
                // for a full-screen page.
                Glide.with(holder.imageView).load(item).override(targetWidth, targetHeight).fitCenter().signature(new ObjectKey(signature)).into(holder.imageView);
            }
        } else {
            // Skipping both caches makes every bind load the string source again; the placeholder
            // and the error image are the same background used for the page.
            Glide.with(holder.imageView).load((String) item).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).placeholder(R.drawable.bg_rectangle_corner).error(R.drawable.bg_rectangle_corner).into(holder.imageView);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

}
