/*
 * Shows a modal dialog built from an inflated layout with a confirm button and a cancel button,
 * and reports the user's choice to a DialogListener before closing. The views are built in
 * onCreate, so they exist once the dialog is created or first shown.
 */
package com.teltenex.compass;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class ConfirmDialog extends Dialog implements View.OnClickListener {

    private Context context;

    private DialogListener listener;

    public interface DialogListener {
        void onConfirm();

        void onCancel();
    }

    public ConfirmDialog(Context context, int themeResId, DialogListener listener) {
        super(context, themeResId);
        this.context = context;
        this.listener = listener;
    }

    private void setupViews() {
        View contentView = LayoutInflater.from(context).inflate(R.layout.layout_dialog_content, null);
        setContentView(contentView);
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            // The width is 80% of the screen width, truncated to whole pixels; for example, 1080
            // px gives 864 px.
            params.width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.8);
            window.setAttributes(params);
        }
        // Because the dialog cannot be cancelled, the back key or an outside touch cannot close it
        // without one of the listener callbacks.
        setCancelable(false);
        View confirmView = contentView.findViewById(R.id.confirm_button);
        View cancelView = contentView.findViewById(R.id.cancel_button);
        confirmView.setOnClickListener(this);

        cancelView.setOnClickListener(this);
    }

    @Override
    public void create() {
        super.create();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setupViews();
    }

    @Override
    public void onClick(View v) {
        // The listener is notified before dismiss(). It must not be null, or the click throws.
        switch (v.getId()) {
            case R.id.cancel_button:
                listener.onCancel();
                dismiss();
                break;
            case R.id.confirm_button:
                listener.onConfirm();
                dismiss();
                break;
        }
    }
}
