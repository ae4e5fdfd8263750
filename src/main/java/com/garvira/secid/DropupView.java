/*
 * A compound view with a left icon, a text field and a toggle icon, which shows a scrollable popup
 * list of strings below itself. Clicking the field or the toggle flips the selected state. With no
 * click listener set, that state opens or closes the popup. The popup is built only after
 * setItemList posts its creation, so it can take this view's laid-out width; until then the toggle
 * only flips state. Choosing a row copies its text into the field and calls the select listener,
 * and the optional delete icon calls the delete listener without changing the list.
 */
package com.garvira.secid;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garvira.secid.utils.Tools;

import java.util.List;

public class DropupView extends LinearLayout {
    EditText etContent;
    ImageView imgLeft;
    ImageView imgPopup;
    private DropupClickListener dropupListener = null;
    private DropupItemSelectListener selectListener = null;
    private DropupItemDeleteListener deleteListener = null;
    private PopupWindow popupWindow = null;
    private List<String> itemList = null;
    Drawable leftDrawable;
    Drawable rightDrawable;
    String hint;
    /**
     * Boxed. It stays null when the one-argument constructor is used, because only the attribute
     * constructor reads it.
     */
    Boolean editable;
    Boolean deleteable = false;

    public DropupView(Context context) {
        super(context);
        initView(context);
    }

    public DropupView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DropupView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // initView must run first, because the lines below set drawables, hint and focus on the
        // children it inflates.
        initView(context);
        // editable and deleteable are read from attributes only in this constructor; otherwise
        // deleteable stays false.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.styleDropup);
        leftDrawable = ta.getDrawable(R.styleable.styleDropup_dropup_left_icon);
        rightDrawable = ta.getDrawable(R.styleable.styleDropup_dropup_right_icon);
        hint = ta.getString(R.styleable.styleDropup_dropup_hint);
        editable = ta.getBoolean(R.styleable.styleDropup_dropup_editable, false);
        deleteable = ta.getBoolean(R.styleable.styleDropup_dropup_deleteable, false);
        ta.recycle();
        imgLeft.setImageDrawable(leftDrawable);
        imgPopup.setBackground(rightDrawable);
        etContent.setHint(hint);
        // When not editable, the field cannot take focus, so it acts mainly as a click target for
        // the popup.
        etContent.setFocusable(editable);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (this.popupWindow != null) {
            this.popupWindow.dismiss();
        }
        // With the reference cleared, dropUpItem returns early until setItemList builds a new
        // popup.
        this.popupWindow = null;
    }

    public void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_dropup, this, true);
        this.imgLeft = (ImageView) findViewById(R.id.img_left);
        this.etContent = (EditText) findViewById(R.id.et_content);
        this.imgPopup = (ImageView) findViewById(R.id.img_dropup);
        setGravity(Gravity.CENTER);
        this.etContent.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // setSelected on this layout also sets each child's selected state, so v mirrors
                // this view. Each click therefore alternates: false becomes true and opens the
                // popup, then the next click closes it.
                setSelected(!v.isSelected());
                if (dropupListener != null) {
                    dropupListener.onClick(v);
                } else {
                    // Runs only when no click listener is set; a set listener fully replaces the
                    // popup handling.
                    dropUpItem(isSelected());
                }
            }
        });
        this.imgPopup.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Same toggle as the field's click, so both children share one selected state.
                setSelected(!v.isSelected());
                if (dropupListener != null) {
                    dropupListener.onClick(v);
                    return;
                }
                dropUpItem(isSelected());
            }
        });
    }

    public void setText(String text) {
        this.etContent.setText(text);
    }

    public String getText() {
        // Surrounding whitespace is dropped, so input of only spaces returns an empty string.
        return this.etContent.getText().toString().trim();
    }

    public void setDropupListener(DropupClickListener dropupListener) {
        this.dropupListener = dropupListener;
    }

    public void setSelectListener(DropupItemSelectListener selectListener) {
        this.selectListener = selectListener;
    }

    public void setDeleteListener(DropupItemDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Posting delays the build until queued layout work has run, so getWidth() in createDropupView
     * sees a measured width. Each call rebuilds the popup content from the given list.
     */
    public void setItemList(List<String> items, Activity activity) {
        this.itemList = items;
        this.etContent.post(new Runnable() {
            public void run() {
                DropupView.this.createDropupView(activity);
            }
        });
    }

    /**
     * popupWindow is null before the first non-empty list is built and after detaching, so clicks
     * then only change the selected state.
     */
    private void dropUpItem(boolean show) {
        if (this.popupWindow == null) {
            return;
        }
        if (show) {
            // Anchors the popup directly under this view, with zero x and y offsets.
            this.popupWindow.showAsDropDown(this, 0, 0);
        } else {
            this.popupWindow.dismiss();
        }
    }

    private void createDropupView(Activity activity) {
        // A null or empty list leaves any existing popup and its old rows in place.
        if (this.itemList != null && this.itemList.size() >= 1) {
            LayoutParams params = new LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            LinearLayout layout_base = new LinearLayout(activity);
            layout_base.setLayoutParams(params);
            layout_base.setOrientation(LinearLayout.VERTICAL);
            layout_base.setGravity(Gravity.CENTER);
            layout_base.setBackgroundColor(Color.parseColor("#ffffff"));
            for (String text : this.itemList) {
                createDropupItem(text, layout_base, activity);
            }
            ScrollView sv = new ScrollView(activity.getApplicationContext());
            sv.addView(layout_base);
            // The existing window is reused, so a rebuild only swaps its content view.
            if (this.popupWindow == null) {
                this.popupWindow = new PopupWindow(activity);
            }
            this.popupWindow.setContentView(sv);
            // Width is read when this runs, so later size changes of this view are not reflected
            // until setItemList is called again.
            this.popupWindow.setWidth(getWidth());
            this.popupWindow.setHeight(LayoutParams.WRAP_CONTENT);
            this.popupWindow.setBackgroundDrawable(new BitmapDrawable());
        }
    }

    private void createDropupItem(String text, final LinearLayout layout, Context context) {
        // Each row's height comes from the popup_item_size dimension, and rows fill the popup's
        // width.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.popup_item_size));
        FrameLayout.LayoutParams param_text = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        FrameLayout.LayoutParams param_icon = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout layout_base = new LinearLayout(context);
        layout_base.setLayoutParams(params);
        layout_base.setOrientation(LinearLayout.HORIZONTAL);
        layout_base.setGravity(Gravity.CENTER);
        layout_base.setBackgroundResource(R.drawable.bg_dropup);
        final TextView item_text = new TextView(context);
        item_text.setLayoutParams(param_text);
        item_text.setGravity(Gravity.CENTER);
        item_text.setSingleLine(true);
        item_text.setEllipsize(TextUtils.TruncateAt.END);
        item_text.setPadding(Tools.dpToPx(context.getApplicationContext(), 18.0f), 0, 0, 0);
        item_text.setText(text);
        View separate = new View(context);
        // A zero-width spacer with weight 1 takes the leftover width, pushing the delete icon to
        // the row's right end.
        separate.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f));
        ImageView item_icon = new ImageView(context);
        item_icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        item_icon.setLayoutParams(param_icon);
        item_icon.setPadding(0, Tools.dpToPx(context.getApplicationContext(), 8.0f), Tools.dpToPx(context.getApplicationContext(), -14.0f), Tools.dpToPx(context.getApplicationContext(), 8.0f));
        item_icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_del));
        // The text is read from the row's TextView at click time. The selected state is cleared
        // before dismissing, so the next toggle click opens the popup again.
        layout_base.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                DropupView.this.etContent.setText(item_text.getText().toString());
                DropupView.this.setSelected(false);
                DropupView.this.popupWindow.dismiss();
                if (DropupView.this.selectListener != null) {
                    DropupView.this.selectListener.onSelectedItem(item_text.getText().toString());
                }
            }
        });
        // Only notifies the listener. The row stays in the popup until setItemList is called with
        // a new list.
        item_icon.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                DropupView.this.setSelected(false);
                DropupView.this.popupWindow.dismiss();
                if (DropupView.this.deleteListener != null) {
                    DropupView.this.deleteListener.onDeleteItem(item_text.getText().toString());
                }
            }
        });
        layout_base.addView(item_text);
        layout_base.addView(separate);
        // The icon is always built but attached only when deleteable, which only the attribute
        // constructor can make true.
        if (deleteable) {
            layout_base.addView(item_icon);
        }
        layout.addView(layout_base);
    }

    /**
     * When set, it receives whichever child was clicked, after the selected state has flipped.
     */
    public interface DropupClickListener {
        void onClick(View view);
    }

    /**
     * Receives the text of the row whose delete icon was pressed.
     */
    public interface DropupItemDeleteListener {
        void onDeleteItem(String str);
    }

    /**
     * Receives the chosen row's text after it has been copied into the field.
     */
    public interface DropupItemSelectListener {
        void onSelectedItem(String str);
    }
}
