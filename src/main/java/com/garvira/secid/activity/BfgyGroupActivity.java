/*
 * Lists organizations for the user to pick and returns the chosen one's name and code to the
 * caller as RESULT_OK extras. The list comes from a Base64-encoded JSON file in app storage,
 * falling back to the bundled bfgy.conf asset when that file reads as empty. GsonGroup events from
 * the EventBus replace the shown list and are written back to that file, so later openings use the
 * newer list. Events are received only between registration in onCreate and unregistration in
 * onDestroy.
 */
package com.garvira.secid.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.ImageView;
import android.widget.TextView;

import com.pribevel.common.base.log;
import com.google.gson.Gson;
import com.garvira.comm.utils.SPFileUtil;
import com.garvira.secid.R;
import com.garvira.secid.model.GsonGroup;
import com.garvira.secid.utils.AdapterGroup;
import com.garvira.secid.utils.Tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BfgyGroupActivity extends Activity {
    private static final String GROUP_FILENAME = "/bfgy_group.conf";
    ImageView ivBack = null;
    TextView tvTitle = null;

    private RecyclerView recyclerView = null;

    private AdapterGroup adapterGroup = null;
    GsonGroup bfgyGroup = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        log.v("onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bfgy_group);
        Tools.registerEventBus(this);

        ivBack = (ImageView) findViewById(R.id.title_back);
        tvTitle = (TextView) findViewById(R.id.title_text);

        recyclerView = (RecyclerView) findViewById(R.id.rv_group);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        tvTitle.setText("选择组织");

        // Must run before the adapter is built, since the adapter takes bfgyGroup.organizations.
        loadBfgyConf();
        adapterGroup = new AdapterGroup(bfgyGroup.organizations,
                new AdapterGroup.ItemSelectedListener() {
            @Override
            public void onItemSelected(int position) {
                Intent retIntent = new Intent();
                // position indexes the array the adapter shows; after an event both fields point
                // to the same new array, so the index stays valid.
                retIntent.putExtra("groupName", bfgyGroup.organizations[position].name);
                retIntent.putExtra("groupID", bfgyGroup.organizations[position].code);
                setResult(RESULT_OK, retIntent);
                finish();
            }
        });
        recyclerView.setAdapter(adapterGroup);
    }

    @Override
    public void onDestroy() {
        log.v("onDestroy");
        super.onDestroy();
        Tools.unRegisterEventBus(this);
    }

    /**
     * Lines of the asset are joined without separators, which still yields valid JSON. If reading
     * fails partway, whatever was read so far is parsed.
     */
    private void loadBfgyConf() {
        StringBuffer buffer = new StringBuffer();
        String confJson = readGroup();

        if (TextUtils.isEmpty(confJson)) {
            try {
                InputStream inputStream = getAssets().open("bfgy.conf");
                InputStreamReader inputReader = new InputStreamReader(inputStream);
                BufferedReader bufReader = new BufferedReader(inputReader);

                String line = "";
                while((line = bufReader.readLine()) != null) {
                    buffer.append(line);
                }
                bufReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            confJson = buffer.toString();
        }

        log.v("bfgy group conf " + confJson);
        Gson gson = new Gson();
        bfgyGroup = gson.fromJson(confJson, GsonGroup.class);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGsonGroupEvent(GsonGroup group) {
        // An event without organizations is ignored, so the list is never emptied.
        if (group.organizations == null) {
            log.e("group configure is null");
            return;
        }

        bfgyGroup = group;
        adapterGroup.groups = bfgyGroup.organizations;
        adapterGroup.notifyDataSetChanged();

        Gson gson = new Gson();
        // The whole received group is re-serialized and saved, so the stored file matches what is
        // shown.
        String json = gson.toJson(bfgyGroup);
        saveGroup(json);
    }

    /**
     * Stores the JSON as one Base64 line with NO_WRAP; empty input writes nothing and keeps the
     * old file.
     */
    private void saveGroup(String group) {
        String groupDb = getFilesDir().getAbsolutePath() + GROUP_FILENAME;
        if (TextUtils.isEmpty(group)) {
            // do nothing
            return;
        } else {
            File f = new File(groupDb);
            if (!f.exists()) {
                try {
                    f.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            String combineEncode = Base64.encodeToString(group.getBytes(), Base64.NO_WRAP);
            SPFileUtil.writeFile(groupDb, combineEncode.getBytes());
        }
    }

    private String readGroup() {
        String groupJson = "";
        String groupDb = getFilesDir().getAbsolutePath() + GROUP_FILENAME;
        byte[] groupDbData = SPFileUtil.readFile(groupDb);
        // An empty read yields "", which makes loadBfgyConf fall back to the asset.
        if(groupDbData.length != 0) {
            groupJson = new String(Base64.decode(groupDbData, Base64.NO_WRAP));
        } else {
            log.d("read group db is empty");
        }
        return groupJson;
    }
}
