/*
 * Holds one process-wide Volley request queue and the first Context given to init, and uses them
 * to fetch app icons. init must run before start or either fetch method, because both static
 * fields stay null until then. imageViewGetIcon puts a downloaded bitmap straight into an
 * ImageView. adapterGetIcon saves the app record for the active user and refreshes the account
 * list, optionally even when the download fails.
 */
package com.garvira.secid.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.garvira.secid.activity.HomeActivity;
import com.garvira.secid.fragment.SecBoxFragment;
import com.garvira.secid.model.AccountList;
import com.garvira.secid.model.SQLiteAccount;
import com.garvira.sportal.secid.SPSecIDAppInfo;

public class VolleyUtils{
    private static final String LOG = "VolleyUtils";
    private static RequestQueue mQueue = null;
    private static Context mContext = null;

    /**
     * Repeated calls keep the first queue and the first Context; Volley.newRequestQueue already
     * starts the queue it returns.
     */
    public static void init(Context context) {
        Log.d(LOG, "init");
        if(null == mQueue)
            mQueue = Volley.newRequestQueue(context);
        if(null == mContext)
            mContext = context;
    }

    public static void start() {
        Log.d(LOG, "start");
        mQueue.start();
    }

    /**
     * Volley delivers both callbacks on the main thread, so the ImageView can be set directly. Max
     * width and height of 0 decode the image at full size, and the bitmap is also stored on
     * info.app_bitmap.
     */
    public static void imageViewGetIcon(final SPSecIDAppInfo info, final ImageView image, String icon_path, int icon_flag) {
        String url = HomeActivity.getImageUrl(info.icon, icon_path, icon_flag);
        Log.d(LOG, "imageViewGetIcon url => " + url);
        ImageRequest imageRequest = new ImageRequest(
                url,
                new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap app_bitmap) {
                        Log.d(LOG, "get icon " + info.icon + " success");
                        info.app_bitmap = app_bitmap;
                        image.setImageBitmap(app_bitmap);
                    }
                }, 0, 0, Bitmap.Config.ARGB_8888,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        volleyError.printStackTrace();
                        Log.e(LOG, "appid:" + info.appid + ", imageViewGetIcon error, icon name " + info.icon);
                    }
                });
        mQueue.add(imageRequest);
    }

    public static void adapterGetIcon(final SPSecIDAppInfo info, final SecBoxFragment.SwipeAdapter adapter, final SQLiteAccount db,
                                      final boolean addWhenErr, String icon_path, int icon_flag) {
        // With addWhenErr true, a request is made even for an empty icon name, and its failure
        // path still saves the record.
        if(!addWhenErr && info.icon.isEmpty()) {
            Log.e(LOG, "get icon failed, icon name is null.");
            return;
        }
        String url = HomeActivity.getImageUrl(info.icon, icon_path, icon_flag);
        Log.d(LOG, "getIconAdapter url => " + url);
        ImageRequest imageRequest = new ImageRequest(
                url,
                new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap app_bitmap) {
                        Log.d(LOG, "get icon " + info.icon + " success");
                        info.app_bitmap = app_bitmap;
                        // The record is inserted only after the download finishes, so it carries
                        // the bitmap; the active user is looked up through the Context stored by
                        // init.
                        db.insert(info, Tools.getActiveUser(mContext).username);
                        AccountList.updateListView(info);
                    }
                }, 0, 0, Bitmap.Config.ARGB_8888,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        volleyError.printStackTrace();
                        Log.e(LOG, "appid:" + info.appid + ", getIconAdapter error, icon name " + info.icon + ", addWhenErr " + addWhenErr);

                        // Saves the record without a bitmap, so the account still reaches the list
                        // when its icon cannot be fetched.
                        if(addWhenErr) {
                            db.insert(info, Tools.getActiveUser(mContext).username);
                            AccountList.updateListView(info);
                        }
                    }
                });
        mQueue.add(imageRequest);
    }
}
