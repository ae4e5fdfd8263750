/*
 * Runs the push-history query_all off the UI thread and hands the resulting list to a
 * caller-supplied callback on the UI thread. The constructor wraps the app's SQLite helper.
 * execute then runs the query in doInBackground, and onPostExecute delivers the result.
 */
package com.garvira.secid.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.garvira.secid.model.PushHistory;
import com.garvira.secid.model.SQLitePushHistory;

import java.util.List;

public class PushHistoryATask extends AsyncTask<String, String, List<PushHistory>> {
    public interface ICallBack {
        void callback_push_datas(List<PushHistory> data);
    }
    private ICallBack callBack = null;
    private Context mContext = null;
    private SQLitePushHistory history_db = null;

    public PushHistoryATask(ICallBack cb, Context context) {
        callBack = cb;
        mContext = context;
        history_db = new SQLitePushHistory(Tools.getSQLite(context));
    }

    @Override
    protected List<PushHistory> doInBackground(String... s) {
        return history_db.query_all(mContext);
    }

    @Override
    protected void onPostExecute(List<PushHistory> push_datas) {
        // The callback may be null; the query still runs, but its result is dropped.
        if(null != callBack) {
            callBack.callback_push_datas(push_datas);
        }
    }

}
