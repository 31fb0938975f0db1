/*
 * Modal dialog that shows a message and reports which of its two controls was tapped. onCreate
 * inflates and wires the layout, so the content appears on first show. The close icon calls
 * onCancel and the confirm button calls onConfirm, each followed by dismiss.
 */
package com.teltenex.compass.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.teltenex.compass.R;

public class MessageDialog extends Dialog implements View.OnClickListener {

	private Context context;
	private MessageDialogListener listener;
	private String message;

	public MessageDialog(Context context, int themeResId, String message, MessageDialogListener listener) {
		super(context, themeResId);
		this.context = context;
		this.listener = listener;
		this.message = message;
	}
	
	private void initView(){
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_result, null);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(view);
		
		Window window  = getWindow();
		if(window !=null){
			WindowManager.LayoutParams params = window.getAttributes();
			// The dialog is 85% of the screen width, e.g. 1080 px gives 918 px.
			params.width = (int)(context.getResources().getDisplayMetrics().widthPixels * 0.85);
			window.setAttributes(params);
		}
		// Back presses and outside taps are ignored, so only the two controls close the dialog.
		setCancelable(false);
		setCanceledOnTouchOutside(false);
		view.findViewById(R.id.iv_dialog_result_close).setOnClickListener(this);
		view.findViewById(R.id.btn_addplan_confirm).setOnClickListener(this);
		TextView tvMessage = (TextView) view.findViewById(R.id.tv_dialog_result_tips);
		// A plus sign marks a line break, so "a+b" shows as two lines.
		tvMessage.setText(message.replace("+", "\n"));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_dialog_result_close:
			listener.onCancel();
			dismiss();
			break;
		case R.id.btn_addplan_confirm:
			listener.onConfirm();
			dismiss();
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		initView();
	}
	
	public interface MessageDialogListener{
		void onConfirm();
		void onCancel();
	}

}
