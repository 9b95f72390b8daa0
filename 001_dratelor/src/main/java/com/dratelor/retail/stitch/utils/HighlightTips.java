/*
 * Turns tip text into styled text for a TextView: each occurrence of the localized go-back or
 * switch-mode phrase is colored yellow, the go-back phrase gets an inline icon after it, and all
 * other text is white. setText first checks a cache keyed by resource id or raw text, and
 * otherwise calls buildSpan, which splits the text around pattern matches and builds a
 * SpannableStringBuilder. When neither phrase occurs, the plain String is cached and shown
 * instead.
 */
package com.dratelor.retail.stitch.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dratelor.retail.stitch.R;

import java.util.ArrayList;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HighlightTips {
    /**
     * Created on the first getInstance call; later calls ignore their activity, so the phrases
     * always come from the first activity's resources.
     */
    private static HighlightTips sInstance;
    /**
     * Maps a resource id or raw text to the String or SpannableStringBuilder last shown for it;
     * keys are held weakly.
     */
    WeakHashMap tipMap = new WeakHashMap();
    Pattern pattern;
    ForegroundColorSpan highLight = new ForegroundColorSpan(Color.parseColor("#FFF73F"));
    ForegroundColorSpan norm = new ForegroundColorSpan(Color.WHITE);
    final String goBack;
    final String switchMode;
    WeakHashMap<Integer, Drawable> imgMap = new WeakHashMap();

    public HighlightTips(AppCompatActivity activity) {
        goBack = activity.getString(com.dratelor.retail.stitch.R.string.go_back);
        switchMode = activity.getString(com.dratelor.retail.stitch.R.string.switch_mode);
        // Alternation of the two phrases, matched ignoring case; buildSpan uses the match bounds
        // to cut the text into pieces.
        pattern = Pattern.compile("(" + goBack + "|" + switchMode + ")", Pattern.CASE_INSENSITIVE);
    }

    public static HighlightTips getInstance(AppCompatActivity activity) {
        if(sInstance == null) sInstance = new HighlightTips(activity);
        return sInstance;
    }

    /**
     * Any other object type is ignored, so the view keeps its current text.
     */
    public void setObject(TextView view, Object object) {
        if(object instanceof String) view.setText((String)object);
        else if(object instanceof SpannableStringBuilder) view.setText((SpannableStringBuilder) object);
    }

    public void setText(AppCompatActivity activity, TextView textView, int resId) {
        // A hit skips both the resource lookup and span building.
        Object cached = tipMap.get(resId);
        if (cached != null) {
            setObject(textView, cached);
            return;
        }
        String text = activity.getString(resId);
        SpannableStringBuilder builder = buildSpan(activity, text);
        if (builder == null) {
            tipMap.put(resId, text);
            setObject(textView, text);
        } else {
            tipMap.put(resId, builder);
            setObject(textView, builder);
        }
    }

    /**
     * Returns true when the text contained a phrase and is shown styled, false when it is shown as
     * plain text.
     */
    public boolean setText(AppCompatActivity activity, TextView textView, String text) {
        Object cached = tipMap.get(text);
        if (cached != null) {
            setObject(textView, cached);
            return cached instanceof SpannableStringBuilder;
        }
        SpannableStringBuilder builder = buildSpan(activity, text);
        if (builder == null) {
            tipMap.put(text, text);
            setObject(textView, text);
        } else {
            tipMap.put(text, builder);
            setObject(textView, builder);
        }
        return builder instanceof SpannableStringBuilder;
    }

    public Drawable getIcon(AppCompatActivity activity, int mipmap) {
        Drawable icon = imgMap.get(mipmap);
        if (icon == null) {
            icon = activity.getResources().getDrawable(com.dratelor.retail.stitch.R.mipmap.icon_rollback);
            // An ImageSpan draws its drawable within its bounds, so these are set to the intrinsic
            // size to show the image unscaled.
            icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
        }
        imgMap.put(mipmap, icon);
        return icon;
    }

    public SpannableStringBuilder buildSpan(AppCompatActivity activity, String text) {
        int start = 0;
        ArrayList<String> list = new ArrayList<>();
        Matcher matcher = pattern.matcher(text);
        // Each match adds two pieces, the text before it (possibly empty) and the phrase, so for
        // "A" + goBack + "B" the list becomes "A", goBack, and then "B" after the loop.
        while (matcher.find()) {
            list.add(text.substring(start, matcher.start()));
            list.add(text.substring(matcher.start(), matcher.end()));
            start = matcher.end();
        }
        // No match means nothing to style; callers then cache and show the plain String.
        if(list.isEmpty()) return null;
        if(start < text.length()) list.add(text.substring(start));
        SpannableStringBuilder builder = new SpannableStringBuilder();
        // offset marks the end of the current piece inside builder and is bumped by one after each
        // icon so later spans stay aligned: for pieces "ab" and a 4-character goBack, offset
        // reaches 6, the icon sits at index 6, and the next piece starts at 7.
        int offset = 0;
        for (String value : list) {
            offset += value.length();
            if(goBack.equals(value)) {
                builder.append(value);
                // wrap gives each range its own span object, since one CharacterStyle instance can
                // style only a single region of a text.
                builder.setSpan(CharacterStyle.wrap(highLight), offset - value.length(), builder.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                Drawable icon = getIcon(activity, com.dratelor.retail.stitch.R.mipmap.icon_rollback);
                // One placeholder character is appended for the ImageSpan to replace with the
                // icon.
                builder.append("图");
                builder.setSpan(new ImageSpan(icon), offset, builder.length(), Spanned.SPAN_INTERMEDIATE);
                ++offset;
            } else if(switchMode.equals(value)) {
                builder.append(value);
                builder.setSpan(CharacterStyle.wrap(highLight), offset - value.length(), builder.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            } else {
                builder.append(value);
                builder.setSpan(CharacterStyle.wrap(norm), offset - value.length(), builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return builder;
    }
}
