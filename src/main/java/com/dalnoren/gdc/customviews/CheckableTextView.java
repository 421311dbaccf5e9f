/*
 * TextView that shows its checked state through text color: black when checked, and a
 * ColorStateList loaded from a color resource when unchecked. Each constructor runs init, which
 * parses that resource once into textColors. setColors applies the loaded list without touching
 * the checked flag. A new view keeps the color from its layout until setChecked or setColors runs,
 * even though it already reports unchecked.
 */
package com.dalnoren.gdc.customviews;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.TextView;

import com.dalnoren.gdc.R;

public class CheckableTextView extends TextView implements Checkable {

    public CheckableTextView(Context context) {
        super(context);
        init();
    }

    public CheckableTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public CheckableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * If the color list fails to load, the error is ignored and textColors stays null; unchecking
     * then passes null to setTextColor.
     */
    private void init() {
        try {
            // Reads the resource as XML so that a state-dependent list is built rather than a
            // single color.
            XmlResourceParser parser = getResources().getXml(R.color.article_item_text_color);
            textColors = ColorStateList.createFromXml(getResources(), parser);
        } catch (Exception e) {
        }
    }

    /**
     * Starts false, so toggle on a new view checks it and turns the text black.
     */
    private boolean checked = false;
    private ColorStateList textColors = null;
    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        if (checked) {
            setTextColor(Color.BLACK);
        } else {
            setTextColor(textColors);
        }
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    /**
     * Applies the same colors as setChecked(false), but leaves checked and isChecked as they are.
     */
    public void setColors() {
        setTextColor(textColors);
    }
}
