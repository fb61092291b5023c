/*
 * Builds a styled confirmation dialog whose buttons all report through one
 * DialogInterface.OnClickListener. The Builder collects text, a content view, flags and the
 * listener. create then inflates the confirm_dialog layout, fills or hides each button, tags it
 * with an id and attaches the listener to the new dialog. A button click or the Back key passes
 * the dialog and that id to the listener and then dismisses the dialog. getDialogId returns the
 * type given to create, so one listener can tell dialogs apart.
 */
package com.melmetro.android.game.yopuzzle;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmetro.android.game.yopuzzlePenguins.R;

public class ConfirmDialog extends Dialog {
    /**
     * Read at click time, so a listener set after create still receives button and Back events;
     * when null, clicks only dismiss.
     */
    private DialogInterface.OnClickListener clickListener;
    /**
     * Caller-chosen type stored by create; the dialog itself never branches on it.
     */
    private int dialogType;

    /**
     * Text and views are applied only when create runs. Later setter calls do not change a
     * dialog that has already been built.
     */
    public static class Builder {
        private boolean cancelable = false;
        /**
         * create uses this only to decide whether the close button is shown; it is not passed to
         * the dialog.
         */
        private boolean canceledOnTouchOutside = false;
        private View contentView;
        private Context context;
        private String message;
        private String negativeText;
        private Button moreGamesButton = null;
        private String positiveText;
        private String title;
        private DialogInterface.OnClickListener buttonListener;
        /**
         * Shows the confirm_dlg_checkbox view; create only toggles its visibility and reads
         * nothing from it.
         */
        private boolean checkBoxVisible = false;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setView(View v) {
            this.contentView = v;
            return this;
        }

        public Builder setPositiveButton(int positiveButtonText) {
            this.positiveText = (String) this.context.getText(positiveButtonText);
            return this;
        }

        public Builder setPositiveButtonText(String positiveButtonText) {
            this.positiveText = positiveButtonText;
            return this;
        }

        public Builder setNegativeButton(int negativeButtonText) {
            this.negativeText = (String) this.context.getText(negativeButtonText);
            return this;
        }

        public Builder setNegativeButtonText(String negativeButtonText) {
            this.negativeText = negativeButtonText;
            return this;
        }

        public Builder setCheckBoxVisible(boolean visible) {
            this.checkBoxVisible = visible;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public void setOnClickListener(DialogInterface.OnClickListener buttonListener) {
            this.buttonListener = buttonListener;
        }

        public void setCanceledOnTouchOutside(boolean flag) {
            this.canceledOnTouchOutside = flag;
        }

        /**
         * Same as create(dlgType, false), so the more-games button stays hidden.
         */
        public ConfirmDialog create(int dlgType) {
            return create(dlgType, false);
        }

        public ConfirmDialog create(int dlgType, boolean extraButton) {
            // Inflated without a parent. The views looked up below, other than btn_close, are used
            // without a null check, so the layout must provide them.
            View layout = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.confirm_dialog, null);
            ConfirmDialog dialog = new ConfirmDialog(this.context, R.style.CustomDialog);
            dialog.dialogType = dlgType;
            dialog.addContentView(layout, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            ((TextView) layout.findViewById(R.id.tv_title)).setText(this.title);
            View.OnClickListener clickListener = new View.OnClickListener() {
                public void onClick(View v) {
                    // Every view given this listener must carry an Integer tag: 1 close, 2
                    // positive, 3 negative, 4 more games.
                    int id = ((Integer) v.getTag()).intValue();
                    if (dialog.clickListener != null) {
                        dialog.clickListener.onClick(dialog, id);
                    }
                    // Dismissal follows the callback for every button.
                    dialog.dismiss();
                }
            };
            ImageButton btnClose = (ImageButton) layout.findViewById(R.id.btn_close);
            if (btnClose != null) {
                // Without this flag the close button is gone, and Back is then the only way to
                // report id 1.
                if (this.canceledOnTouchOutside) {
                    btnClose.setTag(Integer.valueOf(1));
                    btnClose.setOnClickListener(clickListener);
                    btnClose.setVisibility(View.VISIBLE);
                } else {
                    btnClose.setVisibility(View.GONE);
                }
            }
            Button positiveButton = (Button) layout.findViewById(R.id.positiveButton);
            // A button with no text is hidden and is never tagged or wired.
            if (this.positiveText != null) {
                positiveButton.setText(this.positiveText);
                positiveButton.setTag(Integer.valueOf(2));
                positiveButton.setOnClickListener(clickListener);
            } else {
                positiveButton.setVisibility(View.GONE);
            }
            Button negativeButton = (Button) layout.findViewById(R.id.negativeButton);
            if (this.negativeText != null) {
                negativeButton.setText(this.negativeText);
                negativeButton.setTag(Integer.valueOf(3));
                negativeButton.setOnClickListener(clickListener);
            } else {
                negativeButton.setVisibility(View.GONE);
            }
            // Always tagged and wired; extraButton only decides whether it is visible.
            this.moreGamesButton = (Button) layout.findViewById(R.id.moreGamesButton);
            this.moreGamesButton.setTag(Integer.valueOf(4));
            this.moreGamesButton.setOnClickListener(clickListener);
            this.moreGamesButton.setVisibility(extraButton ? View.VISIBLE : View.GONE);
            layout.findViewById(R.id.confirm_dlg_checkbox).setVisibility(this.checkBoxVisible ? View.VISIBLE : View.GONE);
            // A message wins over a content view; the content view is placed only when no message
            // was set.
            if (this.message != null) {
                ((TextView) layout.findViewById(R.id.confirm_dlg_message)).setText(this.message);
            } else if (this.contentView != null) {
                // A view that an earlier create already placed leaves that layout first.
                if (this.contentView.getParent() != null)
                    ((ViewGroup) this.contentView.getParent()).removeView(this.contentView);
                ((LinearLayout) layout.findViewById(R.id.content)).removeAllViews();
                ((LinearLayout) layout.findViewById(R.id.content)).addView(this.contentView);
            }
            dialog.setContentView(layout);
            dialog.setCancelable(this.cancelable);
            // Attached last. Because the click handler reads the dialog's field when clicked, this
            // order does not affect delivery.
            dialog.setClickListener(this.buttonListener);
            return dialog;
        }
    }

    public ConfirmDialog(Context context, int theme) {
        super(context, theme);
    }

    public void setClickListener(DialogInterface.OnClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * Returns the dlgType passed to create, or 0 for a dialog built with the public constructor.
     */
    public int getDialogId() {
        return this.dialogType;
    }

    /**
     * Back is reported as id 1, the same as the close button. Returning true
     * consumes every key, so keys never reach the default Dialog handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The listener is called before dismiss, matching the button path.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (this.clickListener != null) {
                this.clickListener.onClick(this, 1);
            }
            dismiss();
        }
        return true;
    }
}
