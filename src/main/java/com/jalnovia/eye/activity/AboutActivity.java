/*
 * Shows the app's About screen: a title bar with a back button, the installed version name with
 * the APK's build date, and a one-row list for version updates. The row's icon and version text
 * come from three parallel one-element arrays. showNeedVersionUpdate fills these arrays from
 * SpUtil before initView hands them to AboutFeatureAdapter. A tap on the row opens
 * VersionFeatureActivity only while SpUtil reports that an update is needed. getApkUpdateTime is
 * static, so it can be called with any Context.
 */
package com.jalnovia.eye.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnovia.eye.R;
import com.jalnovia.eye.adapter.AboutFeatureAdapter;
import com.jalnovia.eye.constants.Constants;
import com.jalnovia.eye.utils.SpUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class AboutActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private ImageView ivBack;
    private TextView tvVersion;
    private TextView tvTitle;
    private ImageView ivMenu;

    private ListView mListView;
    private AboutFeatureAdapter tfAdapter;
    private int[] icon;
    private String[] name;
    private String[] version;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Element 0 stays 0, meaning no icon resource, unless showNeedVersionUpdate finds an
        // update pending.
        icon = new int[1];
        name = new String[]{getString(R.string.version_update)};
        version = new String[]{getString(R.string.latest_version_now)};
        // Must run before initView, because the adapter is built from these arrays there.
        showNeedVersionUpdate();
        setContentView(R.layout.fragment_about);
        initView();
        setVersionName();
        setListener();
        // Set only once the screen is built, and never cleared in this class.
        Constants.aboutFrg = true;
    }

    private void showNeedVersionUpdate() {
        if (SpUtil.getInstance(this).getIsNeedVersionUpdate()) {
            // When an update is flagged, the row shows an arrow and the stored version name in
            // place of the "latest version" text.
            icon[0] = R.drawable.icon_arrowlistright_new;
            version[0] = SpUtil.getInstance(this).getVersionName();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View view, int position,
                            long id) {
        // The flag is read again at click time rather than taken from what the row showed, so with
        // no update pending every tap is ignored.
        if (SpUtil.getInstance(this).getIsNeedVersionUpdate()) {
            switch (position) {
                case 0:
                    Intent intent = new Intent(this, VersionFeatureActivity.class);
                    startActivity(intent);
                    break;
                default:
                    break;
            }
        }
    }

    private void setVersionName() {
        PackageManager pm = getPackageManager();
        PackageInfo pi;
        try {
            pi = pm.getPackageInfo(this.getPackageName(), 0);
            String version = pi.versionName;
            // show the version name together with the apk build date
            Date d = new Date(getApkUpdateTime(this));
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            String updateTime = sdf.format(d);

            tvVersion.setText(version + " " + "(" + updateTime + ")");// set version name and update time
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** get the apk time **/
    public static long getApkUpdateTime(Context context) {
        // Uses the time stored for the classes.dex entry inside the installed APK, in milliseconds
        // since the epoch; a package that holds no classes.dex gives the package file's own time. Returns 0
        // when the package or the APK cannot be read, and ZipEntry gives -1 when the entry holds no time.
        PackageInfo packageInfo;
        long time = 0;
        PackageManager packageManager = context.getPackageManager();
        ZipFile z = null;
        try {
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            z = new ZipFile(packageInfo.applicationInfo.sourceDir);
            ZipEntry zipEntry = z.getEntry("classes.dex");
            time = zipEntry == null ? new File(packageInfo.applicationInfo.sourceDir).lastModified() : zipEntry.getTime();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (z != null) {
                try {
                    z.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return time;
    }

    private void initView() {
        ivBack = (ImageView) findViewById(R.id.iv_back);
        ivMenu = (ImageView) findViewById(R.id.iv_menu);
        // The title bar is shared layout: this screen shows back and hides the menu icon.
        ivBack.setVisibility(View.VISIBLE);
        ivMenu.setVisibility(View.GONE);

        tvVersion = (TextView) findViewById(R.id.tv_version_about);
        tvTitle = (TextView) findViewById(R.id.tv_app_title_text);
        tvTitle.setText(getString(R.string.ABOUT));//About

        mListView = (ListView) findViewById(R.id.lv_aboutFeature);
        tfAdapter = new AboutFeatureAdapter(this, name, icon, version);
        mListView.setAdapter(tfAdapter);
        mListView.setOnItemClickListener(this);
    }

    private void setListener() {
        ivBack.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            default:
                break;
        }
    }

}
