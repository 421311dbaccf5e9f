/*
 * Checkable list row that turns white when checked and, when unchecked, shows one of two drawables
 * chosen by its type. setType stores the type and applies its drawable at once. setChecked applies
 * that drawable again on uncheck, so the row goes back to its normal look. Every setChecked call
 * notifies the optional listener with a null button and the new state, even when the state did not
 * change.
 */
package com.dalnoren.gdc.customviews;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.dalnoren.gdc.R;

public class ArticleItem extends LinearLayout implements Checkable {

	private CompoundButton.OnCheckedChangeListener onCheckedChangeListener;
	private int type;

    public ArticleItem(Context context) {
        super(context);
    }

    public ArticleItem(Context context, AttributeSet attrs) {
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
			// type starts at 0, so a row whose setType was never called uses the first drawable.
			// Any other value, such as 1 or -1, selects the second.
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
