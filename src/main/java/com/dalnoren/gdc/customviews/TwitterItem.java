/*
 * Checkable tweet row: white background while checked, and while unchecked one of two drawables
 * chosen by its type field. setType stores the type and shows that drawable immediately.
 * setChecked restores it when unchecking. After each setChecked call the optional listener gets a
 * null button and the new state, even if checked did not change.
 */
package com.dalnoren.gdc.customviews;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.dalnoren.gdc.R;

public class TwitterItem extends LinearLayout implements Checkable {

	private CompoundButton.OnCheckedChangeListener onCheckedChangeListener;
	private int type;
	
    public TwitterItem(Context context) {
        super(context);
    }

    public TwitterItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private boolean checked = false;

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public void setChecked(boolean checked) {
		this.checked = checked;
		if (checked) {
			setBackgroundColor(Color.WHITE);
		} else {
			// With no setType call, type stays 0 and the first drawable is used. Every other
			// value, for example 1 or 5, falls through to the second drawable.
			if(type==0) {
				setBackgroundResource(R.drawable.item_article_list_background1);				
			} else {
				setBackgroundResource(R.drawable.item_article_list_background2);				
			}
		}
        if (onCheckedChangeListener != null) {
            onCheckedChangeListener.onCheckedChanged(null, checked);
        }
	}

	@Override
	public void toggle() {
		setChecked(!checked);
	}
	
	public void setType(int type) {
		this.type = type;
		if(type==0) {
			setBackgroundResource(R.drawable.item_article_list_background1);				
		} else {
			setBackgroundResource(R.drawable.item_article_list_background2);				
		}
	}

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
        this.onCheckedChangeListener = onCheckedChangeListener;
    }
}
