/*
 * Shows a list of firmware package files, lets the user add more through a file picker, and
 * reflects the state of a socket server run by SocketPresenter. onCreate builds three fixed rows
 * and then starts the server, which reports back through the IView callbacks. Each callback posts
 * its view work to mH, the main-looper handler, so it runs on the UI thread whatever thread calls
 * it. The restart and "more" buttons stop the server; restart starts it again 2 s later, and
 * onDestroy cancels that pending start before stopping it.
 */
package com.example.gaugeupdater;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.Toolbar;

import com.teldezo.lib.dialog.FileSelectFragment;
import com.example.gaugeupdater.presenter.ISocketProcessor;
import com.example.gaugeupdater.presenter.SocketPresenter;
import com.example.gaugeupdater.presenter.UpdateType;
import com.example.gaugeupdater.utils.ReadZipFile;
import com.example.gaugeupdater.utils.VersionHelper;
import com.allatix.server.utils.SLog;

import java.util.ArrayList;
import java.util.Map;

public class MainActivity extends AppCompatActivity implements View.OnClickListener, FileSelectFragment.FileSelectCallbacks, AdapterView.OnItemClickListener, ISocketProcessor.IView {

    private static final String TAG = "MainActivity";
    /**
     * Rows given to FileInfoAdapter in initView; onItemClick writes checkbox state into it by list
     * position.
     */
    private ArrayList<FileInfo> data_list = new ArrayList<>();

    /**
     * These three arrays are parallel: index i gives a row's title, default path and icon.
     * updateDataList relies on maintitle holding its type labels in order to find the matching
     * icon.
     */
    String[] maintitle = {"MD5", "MCU", "OS"};
    String[] subtitle = {"MD5.txt", "XXX-MCU_v1.9.0.tar", "XXX-OS_v1.9.0.BIN"};
    Integer[] imgid = {R.drawable.ic_txt, R.drawable.ic_tar, R.drawable.ic_bin};
    ListView lv_packsInfo;

    private Handler mH = new Handler(Looper.getMainLooper());
    private TextView mTvIp;
    private ImageView mBttnReStart;
    private RotateAnimation rotate;
    /**
     * elapsedRealtime of the last accepted restart; starting at 0 lets the first press through
     * once the device has been up more than 5 s.
     */
    private long lastTime = 0L;
    private VersionHelper mVersionHelper;
    private ReadZipFile mReadZipFile;
    private TextView mBttnVersion;
    private SocketPresenter mSocketPresneter;
    private AppCompatSeekBar mSeekBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Views are found before initData starts the server, because status callbacks write to
        // mTvIp, mBttnReStart and mBttnVersion.
        initView();
        initData();
        SLog.setIsDebug(true);
    }


    private void initView() {
        findViewById(R.id.imgBttn_OpenFile).setOnClickListener(this);
        findViewById(R.id.imgBttn_download).setOnClickListener(this);
        findViewById(R.id.imgBttn_setting).setOnClickListener(this);
        findViewById(R.id.imgV_bttn_more).setOnClickListener(this);
        mTvIp = findViewById(R.id.tv_ip);
        mBttnReStart = findViewById(R.id.restart);
        mBttnVersion = findViewById(R.id.bt_version);
        Toolbar toolbar = findViewById(R.id.toolbar);
        mSeekBar = findViewById(R.id.seek_bar);
        setSupportActionBar(toolbar);

        // Builds the default rows; vd_flag is left null here.
        for (int i = 0; i < maintitle.length; ++i) {
            FileInfo info = new FileInfo();
            info.setFile_type(maintitle[i]);
            info.setFile_path(subtitle[i]);
            info.setImage_id(imgid[i]);
            info.setCk_flag(false);
            data_list.add(info);
        }
        FileInfoAdapter adapter_fileInfo = new FileInfoAdapter(this, data_list);
        lv_packsInfo = findViewById(R.id.lstV_DataFileInfo);
        lv_packsInfo.setAdapter(adapter_fileInfo);
        lv_packsInfo.setOnItemClickListener(this);
        mBttnReStart.setOnClickListener(this);
        mBttnVersion.setOnClickListener(this);
    }

    private void initData() {
        mVersionHelper = new VersionHelper();
        mReadZipFile = new ReadZipFile(this);
        mSocketPresneter = new SocketPresenter(this);
        // The presenter is created before startServer, and its status callbacks reach this
        // activity as the IView passed in.
        mSocketPresneter.startServer();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgBttn_OpenFile:
                // Extension filter for the picker; only txt, bin and tar files survive
                // updateDataList, so the others are dropped there.
                String[] audioExs = {"mp3", "wav", "mid", "ogg", "amr", "acc", "pcm", "txt", "bin", "tar"};
                FileSelectFragment.show(this, audioExs, null);
                break;
            case R.id.imgBttn_download:
                // The download button only shows a toast here.
                Toast.makeText(this, "开始下载固件，请勿退出", Toast.LENGTH_SHORT).show();
                break;
            case R.id.imgBttn_setting:
                Intent intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                break;
            case R.id.imgV_bttn_more:
                // MainActivity_plus listens on the same port.
                mSocketPresneter.stopServer();
                Intent intent1 = new Intent(this, MainActivity_plus.class);
                startActivity(intent1);
                break;
            case R.id.restart:
                // Throttled by doubleClick. The server is stopped and the icon spun now, and the
                // server is started again after 2000 ms with a second rotation.
                if (doubleClick()) {
                    mSocketPresneter.stopServer();
                    // Each call installs a fresh 2 s full rotation on the button.
                    onRefreshRotateAnimation(mBttnReStart, 0);
                    showToast("正在重启服务");
                    mTvIp.setText(getText(R.string.sever_restart_tip));
                    mH.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mSocketPresneter.startServer();
                            onRefreshRotateAnimation(mBttnReStart, 1);
                        }
                    }, 2000L);
                } else {
                    showToast("操作频繁，请稍后重试");
                }
                break;
            default:
                break;
        }
    }


    @Override
    public void onConfirmSelect(String absolutePath, String fileName, Map<String, Object> params) {
        Log.d(TAG, "onConfirmSelect absolutePath=" + absolutePath + ". fileName=" + fileName);
        // String concatenation does not throw on null, so building the path before the checks is
        // harmless; it is only used once both parts are non-empty.
        String file_path = absolutePath + "/" + fileName;
        if (fileName != null && absolutePath != null) {
            if (!fileName.isEmpty() && !absolutePath.isEmpty()) {//文件不为空
                updateDataList(file_path, fileName);
            }
        }

    }

    @Override
    public boolean isFileValid(String filePath, String fileName, Map<String, Object> params) {
        // Every file is accepted by the picker; filtering happens afterwards by suffix in
        // updateDataList.
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row's tag must be the adapter's ViewHolder for this cast. Toggling the checkbox and
        // then copying its state keeps data_list in step with what the row shows.
        FileInfoAdapter.ViewHolder viewHolder = (FileInfoAdapter.ViewHolder) view.getTag();
        viewHolder.cb.toggle();
        data_list.get(position).setCk_flag(viewHolder.cb.isChecked());//将CheckBox的选中状况记录到data_list中
    }


    public void updateDataList(String filePath, String filename) {
        // Takes the text after the last dot. With no dot, lastIndexOf returns -1, so the suffix is
        // the whole name: "README" maps to OWN and returns, while "a.b.TAR" gives "TAR" and
        // becomes MCU.
        String suffix = filename.substring(filename.lastIndexOf(".") + 1);
        String fileType = "OWN";
        // Only all-lowercase or all-uppercase suffixes match; "Tar" falls through to OWN and the
        // file is ignored.
        if (suffix.equals("txt") || suffix.equals("TXT")) {
            fileType = "MD5";
        } else if (suffix.equals("tar") || suffix.equals("TAR")) {
            fileType = "MCU";
        } else if (suffix.equals("bin") || suffix.equals("BIN")) {
            fileType = "OS";
        }
        if (fileType.equals("OWN")) return;
        // The lookup starts from imgid[0] and scans from index 1. "MD5" matches nothing from index
        // 1 on, so it keeps imgid[0]; "OS" stops at index 2 and takes imgid[2].
        Integer imageId = imgid[0];
        for (int i = 1; i < maintitle.length; ++i) {
            if (maintitle[i].equals(fileType)) {
                imageId = imgid[i];
                break;
            }
        }
        // New rows start unchecked, with vd_flag false.
        FileInfo fileInfo = new FileInfo(fileType, filePath, imageId, false,false);

        // The row is added through the adapter rather than data_list, and notifyDataSetChanged
        // redraws the list.
        FileInfoAdapter adpter = (FileInfoAdapter) lv_packsInfo.getAdapter();
        adpter.addItem(fileInfo);
        adpter.notifyDataSetChanged();
    }

    /**
     * Only GONE becomes VISIBLE; an INVISIBLE view is left unchanged.
     */
    private void viewGoneShow(final View view) {
        if (view.getVisibility() == View.GONE) {
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only VISIBLE becomes GONE; an INVISIBLE view is left unchanged.
     */
    private void viewShowGone(View view) {
        if (view.getVisibility() == View.VISIBLE) {
            view.setVisibility(View.GONE);
        }
    }


    /**
     * Returns true at most once per 5000 ms, and lastTime moves only when a press is accepted. For
     * example, presses at 10000, 13000 and 15001 ms give true, false, true.
     */
    private boolean doubleClick() {
        long curTime = SystemClock.elapsedRealtime();
        if (curTime - lastTime > 5000) {
            lastTime = curTime;
            return true;
        }
        return false;
    }

    private void onRefreshRotateAnimation(View v, int start) {
        // Rotates 0 to 360 degrees about the view's centre, at linear speed over 2000 ms after a
        // 10 ms offset; fillAfter keeps the final frame.
        rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        LinearInterpolator lin = new LinearInterpolator();
        rotate.setInterpolator(lin);
        rotate.setDuration(2000);//设置动画持续时长
        rotate.setFillAfter(true);
        rotate.setStartOffset(10);//执行前的等待时间
        v.setAnimation(rotate);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A restart posted in the last 2 s would start the server again after this stop.
        mH.removeCallbacksAndMessages(null);
        // Stopped after the pending restart is removed, so no start can follow this stop.
        mSocketPresneter.stopServer();
    }

    private void showToast(String msg) {
        Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Posts to mH so the toast can be requested from any thread.
     */
    private void showUIToast(final String msg) {
        mH.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onSocketServerStatus(@SocketStatus int status) {
        // CONNECTED, DIS_CONNECTED and SERVER_STOP fall to default and change nothing on screen.
        switch (status) {
            case SocketStatus.START:
                mH.post(new Runnable() {
                    @Override
                    public void run() {
                        mTvIp.setText(getText(R.string.sever_start));
                    }
                });
                break;
            // Re-enables the restart button and resets its icon.
            case SocketStatus.WORK_STOP:
                mH.post(new Runnable() {
                    @Override
                    public void run() {
                        mBttnReStart.setEnabled(true);
                        mBttnReStart.setImageResource(R.mipmap.refresh_icon);
                    }
                });
                break;
            // Reveals the version button if it was GONE.
            case SocketStatus.WORK_RUN:
                mH.post(new Runnable() {
                    @Override
                    public void run() {
                        viewGoneShow(mBttnVersion);
                    }
                });
                break;
            // Shows the error text and re-enables restart, so the user can try again.
            case SocketStatus.ERROR:
                mH.post(new Runnable() {
                    @Override
                    public void run() {
                        mTvIp.setText(getText(R.string.sever_error_tip));
                        mBttnReStart.setEnabled(true);
                        mBttnReStart.setImageResource(R.mipmap.refresh_icon);
                    }
                });
                break;
            default:
                break;
        }
    }


    @Override
    public void onConnectClientAddress(String socketAddress) {
    }

    @Override
    public void onIVIFileStatus(UpdateType updateType, int state) {
    }

    @Override
    public void onIviUpdateStatus(UpdateType updateType, int state) {
        //TODO 是否更新完成
    }

    @Override
    public void onUpdateProgress(UpdateType updateType, final int progress) {
        // progress is final so the runnable can capture it; the seek bar is then updated on the UI
        // thread.
        mH.post(new Runnable() {
            @Override
            public void run() {
                SLog.d("progress = " + progress);
                mSeekBar.setProgress(progress);
            }
        });
    }

    @Override
    public void onModuleVersion(UpdateType updateType, String version) {
        //TODO  模块版本
    }

    @Override
    public void onMd5File(UpdateType updateType, String md5FilePath) {
    }
}
