/*
 * Runs doInBackground on a new thread while an optional progress dialog is shown, then hands the
 * result back through a Handler to onPostExecute. Configure the builder-style setters before
 * calling execute, since showProgress reads showDialog at that moment. The Handler is built with
 * its no-argument constructor, so it binds to the looper of the thread that creates the task;
 * create the task on the main thread so onPostExecute runs there. Subclasses that override
 * onPostExecute should call super, or the dialog stays up.
 */
package com.teltenex.compass.altitude;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;

import com.teltenex.compass.R;

public abstract class LoadingTask<Params, Progress, Result> {
    private ProgressDialog progressDialog;
    Params[] params;
    private Context context;
    private boolean showDialog = true;

    /**
     * what 1 carries the result to onPostExecute; what 2 carries a progress array to
     * onProgressUpdate. Both run on the Handler's looper thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    Result result = (Result) msg.obj;
                    LoadingTask.this.onPostExecute(result);
                    break;
                case 2:
                    Progress[] progress = (Progress[]) msg.obj;
                    LoadingTask.this.onProgressUpdate(progress);
                    break;
            }
        }
    };

    public LoadingTask(Context context) {
        progressDialog = new ProgressDialog(context, R.style.LoadingDialog);
        this.context = context;
    }

    public LoadingTask<Params, Progress, Result> setIndeterminate(boolean b) {
        progressDialog.setIndeterminate(b);
        return this;
    }

    /**
     * 是否显示弹窗
     */
    public LoadingTask<Params, Progress, Result> setShowDialog(boolean show) {
        this.showDialog = show;
        return this;
    }

    public LoadingTask<Params, Progress, Result> setCancelable(Boolean b) {
        progressDialog.setCancelable(b);
        progressDialog.setCanceledOnTouchOutside(b);
        return this;
    }

    protected abstract Result doInBackground(Params... params);

    /**
     * Each call starts a fresh thread and there is no cancellation. If doInBackground throws, no
     * message is sent, so onPostExecute never runs and the dialog stays shown.
     */
    public void execute(Params... params) {
        this.params = params;
        showProgress();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Result result = doInBackground(LoadingTask.this.params);

                Message message = new Message();
                message.obj = result;
                message.what = 1;
                handler.sendMessage(message);


            }
        }).start();
    }

    protected void showProgress(){
        if(showDialog){
            try {
                // A dialog needs an Activity window token, so other contexts skip showing it. A
                // BadTokenException, for example from a finishing activity, is caught.
                if (context instanceof Activity) {
                    progressDialog.show();
                }
            } catch (WindowManager.BadTokenException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A progress update also dismisses the dialog when it is showing.
     */
    protected void onProgressUpdate(Progress... values) {
        if(showDialog && progressDialog.isShowing()){
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    protected void onPostExecute(Result result) {
        if(showDialog && progressDialog.isShowing()){
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
