/*
 * Runs the update screen that pushes MCU and OS package files from the app's assets to a client
 * connected to a socket server, which is driven through a SocketPresenter. onCreate builds the
 * views, starts the server and fills the package list from the assets, recording the asset names
 * in VersionHelper. When a client connects, both module versions are requested, and
 * onModuleVersion marks each package row as validated, which also selects it. The download button
 * sends the MCU package first, then the OS package if both are selected. When the client reports
 * the MD5 of what it received and it matches the local file, the OS transfer follows; otherwise
 * updateAssert asks the client to install everything. The selection flags and the main-thread
 * Handler are shared by the click handlers and the presenter callbacks, and most callbacks post
 * their view work through that Handler.
 */
package com.example.gaugeupdater;

import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.example.gaugeupdater.utils.MD5Utils;
import com.example.gaugeupdater.utils.ReadZipFile;
import com.example.gaugeupdater.utils.VersionHelper;
import com.allatix.server.utils.SLog;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Screen that acts as the presenter's view, the click and list-item listener, and the receiver of
 * file-picker results.
 */
public class MainActivity_plus extends AppCompatActivity implements ISocketProcessor.IView, View.OnClickListener, AdapterView.OnItemClickListener, FileSelectFragment.FileSelectCallbacks,CompoundButton.OnCheckedChangeListener {

    private static final String TAG = "MainActivity";
    private final boolean RELEASEFlag= true;

    private final boolean QianJiangFlag = true;
    /**
     * Main-looper handler. Presenter callbacks use it to reach the UI thread, and reStartServer
     * uses it for the delayed restart; onDestroy clears it.
     */
    private Handler mH = new Handler(Looper.getMainLooper());


    private TextView mBtUpdate;
    private ImageView mBtStart;
    private TextView mCancelUpdate;
    private LinearLayout mLLUpdateProgress;
    private TextView mTvUpdate;
    private AppCompatSeekBar mSeekBar;
    private TextView mTvIp;
    private ReadZipFile mReadZipFile;
    SocketPresenter  mSocketPresneter;
    private VersionHelper mVersionHelper;

    /**
     * Keys for mFileItemMap, chosen in updateDataList from a picked file's extension.
     */
    private final int FILE_TYPE_MCU = 3001;
    private final int FILE_TYPE_OS = 3002;
    private final int FILE_TYPE_TXT = 3003;


    private ListView mlvPacksInfo;
    private ImageView mbtnOpenFile;

    private ImageView mBtnDownload;
    private ImageView mbtnSetting;
    private ImageView mBtnTest;
    private ImageView mBtnValidateVer;

    /**
     * Request code for SettingsActivity; onActivityResult reads the port only for results carrying
     * this code.
     */
    private final int CODE_ACTIVITY_SETTING=2001;
    private ArrayList<FileInfo> mDataList = new ArrayList<>();

    /**
     * Row titles. The indices line up with subtitle and imgid: 0 is MD5, 1 is MCU and 2 is OS.
     * onItemClick and setItemValidated compare against these entries, while readAssets and
     * updateDataList write the same words as literals, so both places have to agree.
     */
    String[] maintitle = { "MD5","MCU","OS" };
    String[] subtitle = { "MD5.txt","XXX-MCU_v1.9.0.tar","XXX-OS_v1.9.0.BIN" };
    Integer[] imgid={
            R.drawable.ic_txt,
            R.drawable.ic_tar,
            R.drawable.ic_bin,
    };

    /**
     * Latest picked file per type. put replaces any earlier entry, so choosing a second .tar file
     * keeps only the newer path and its row index.
     */
    private HashMap<Integer,FileItem>  mFileItemMap=new HashMap<>();
    private Toolbar mTittleBar;
    private RotateAnimation rotate;
    /**
     * Time of the last accepted restart press; it starts at 0, so the first press passes once the
     * device has been up for more than 5 s.
     */
    private long lastTime;

    /**
     * Paths chosen in the file picker; each stays empty until a file of that type is picked, and
     * readTxtFile_plus returns null while mPath_MD5 is empty.
     */
    private String mPath_MD5="";
    private String mPath_MCU="";
    private String mPath_OS="";

    /**
     * Which packages a download sends. They are set by list taps and by setItemValidated, and read
     * by the download button, onMd5File and onIVIFileStatus. Being boxed Booleans, the expression
     * mbSelF_MCU & mbSelF_OS unboxes them.
     */
    private Boolean mbSelF_MCU=false;
    private Boolean mbSelF_OS=false;

    /**
     * Outcome of the last OS and BIN MD5 comparison in onMd5File.
     */
    private boolean isSystemMd5 = false;
    private boolean isBinMd5 = false;
    /**
     * Pairs a picked file path with the list row added for it; the no-argument form uses idx -1 to
     * mean no row.
     */
    private class FileItem{
        private String file;
        private int idx;

        public FileItem(String file, int idx) {
            this.file = file;
            this.idx = idx;
        }

        public FileItem() {
            this.file ="";
            this.idx = -1;
        }

        public String getFile() {
            return file;
        }

        public int getIdx() {
            return idx;
        }

        public void setFile(String file) {
            this.file = file;
        }

        public void setIdx(int idx) {
            this.idx = idx;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_plus);
        SLog.setIsDebug(true);
        initView();
        // initView must come before initListener, because the listeners are attached to the views
        // it looks up.
        initListener();
        // initData must come before readAssets, because readAssets writes the asset names into
        // mVersionHelper, which is created here.
        initData();

        readAssets();
    }

    private void initListener() {
        mCancelUpdate.setOnClickListener(this);
        mBtUpdate.setOnClickListener(this);
        mBtStart.setOnClickListener(this);
        mbtnSetting.setOnClickListener(this);

        mlvPacksInfo.setOnItemClickListener(this);
        mbtnOpenFile.setOnClickListener(this);
        mBtnTest.setOnClickListener(this);
        mBtnValidateVer.setOnClickListener(this);
        mBtnDownload.setOnClickListener(this);
    }
    /**
     * Makes the status and navigation bars translucent on KitKat and later; earlier versions are
     * left unchanged.
     */
    private void statusbar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
            );
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /**
     * The presenter receives this activity as its view, and the server is started right away, so a
     * client can connect before any package has been selected.
     */
    private void initData() {
        mVersionHelper = new VersionHelper();
        mReadZipFile = new ReadZipFile(this);
        mSocketPresneter = new SocketPresenter(this);
        mSocketPresneter.startServer();
    }


    private void initView() {
        mTvIp = findViewById(R.id.tv_ip);
        mCancelUpdate = findViewById(R.id.bt_cancel_update);
        mLLUpdateProgress = findViewById(R.id.ll_update_progress);
        mTvUpdate = findViewById(R.id.tv_update);
        mSeekBar = findViewById(R.id.seek_bar);
        mBtUpdate = findViewById(R.id.bt_update);
        mBtStart = findViewById(R.id.restart);
        mTittleBar = findViewById(R.id.toolbar_plus);

        mlvPacksInfo=findViewById(R.id.lstV_DataInfo_plus);
        mbtnSetting=findViewById(R.id.imgBttn_setting_plus);
        mbtnOpenFile=findViewById(R.id.imgBttn_OpenFile_plus);
        mBtnTest=findViewById(R.id.imgV_bttn_test);
        mBtnValidateVer=findViewById(R.id.imgBttn_version_validate);
        mBtnDownload=findViewById(R.id.imgBttn_download_plus);

        for (int i=0;i < maintitle.length; i++){
            FileInfo  fileInfo = new FileInfo();
            fileInfo.setFile_type(maintitle[i]);
            fileInfo.setFile_path(subtitle[i]);
            fileInfo.setImage_id(imgid[i]);
            fileInfo.setCk_flag(false);
            fileInfo.setVd_flag(false);
        }
        // The adapter wraps mDataList. Rows come later from readAssets and updateDataList through
        // addItem.
        FileInfoAdapter adapter_fileInfo = new FileInfoAdapter(this, mDataList);
        mlvPacksInfo.setAdapter(adapter_fileInfo);

        setSupportActionBar(mTittleBar);
        mBtStart.setImageResource(R.mipmap.ic_restart);
    }


    @Override
    public boolean isFileValid(String curPath, String fileName, Map<String, Object> paramMap) {
        return true;
    }

    @Override
    public void onConfirmSelect(String curPath, String fileName, Map<String, Object> paramMap) {
        Log.d(TAG,"onConfirmSelect absolutePath="+curPath+". fileName="+fileName);
        // Concatenation accepts null parts; the check below returns before this path is used if
        // either part is null or empty.
        String file_path = curPath+"/"+fileName;
        if ((null == fileName)||(null == curPath)||(fileName.isEmpty())||(curPath.isEmpty())) {
            return;
        }
        updateDataList(file_path,fileName);

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A tap anywhere on the row toggles its checkbox, and the new state is copied into the row
        // data. For MCU and OS rows it also becomes the selection flag. For example, tapping an
        // unchecked OS row sets mbSelF_OS to true, while MD5 rows change only their data.
        FileInfoAdapter.ViewHolder holder = (FileInfoAdapter.ViewHolder) view.getTag();
        holder.cb.toggle();
        mDataList.get(position).setCk_flag(holder.cb.isChecked());
        if(mDataList.get(position).getFile_type().equals(maintitle[1])){
            mbSelF_MCU = mDataList.get(position).getCk_flag();
        }else if(mDataList.get(position).getFile_type().equals(maintitle[2])){
            mbSelF_OS = mDataList.get(position).getCk_flag();
        }
    }


    @Override
    public void onSocketServerStatus(final int status) {
        // Codes other than START, ERROR, WORK_RUN and WORK_STOP are ignored. Each change is posted
        // so views are touched on the main thread only.
        switch (status) {
            case SocketStatus.START:
                mH.post(new Runnable() {
                    @Override
                    public void run() {
                        mTvIp.setText(getText(R.string.sever_start));
                    }
                });
                break;
            case SocketStatus.WORK_RUN:
                mH.post(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
                break;
            case SocketStatus.ERROR:
                mH.post(new Runnable() {
                    @Override
                    public void run() {
                        viewShowGone(mLLUpdateProgress);
                        mTvIp.setText(getText(R.string.sever_error_tip));
                        mBtStart.setEnabled(true);
                        mBtStart.setImageResource(R.mipmap.ic_restart);
                    }
                });
                break;
            case SocketStatus.WORK_STOP:
                mH.post(new Runnable() {
                    @Override
                    public void run() {
                        mBtStart.setEnabled(true);
                        mBtStart.setImageResource(R.mipmap.ic_restart);
                    }
                });
                break;
        }
    }



    @Override
    public void onModuleVersion(UpdateType updateType, String iviVersion) {
        SLog.d("onModuleVersion " + updateType + ", iviVersion = " + iviVersion);
        // A null version from the client is ignored, with no toast and no row change.
        if (iviVersion == null) return;
        String currentVersion = getCurrentVersion(updateType);
        // Update is allowed when the versions differ without regard to case. "V1.9.0" against
        // "v1.9.0" counts as equal and shows the refusal toast, while a null currentVersion always
        // allows it, since equalsIgnoreCase(null) is false.
        boolean allowUpdate = checkAllowUpdate(iviVersion, currentVersion);
        if (allowUpdate) {
            if (updateType == UpdateType.MCU) {
                mH.post(new Runnable() {
                    @Override
                    public void run() {
                        SLog.d("onModuleVersion mcu");
                        if (mVersionHelper.getMcuName() != null) {
                            // Marks the MCU row validated, which also sets mbSelF_MCU, so a
                            // passing version check selects the package for download.
                            setItemValidated(UpdateType.MCU,true);

                        }
                    }
                });
            } else {
                if (!TextUtils.equals(currentVersion, iviVersion)) {
                    mH.post(new Runnable() {
                        @Override
                        public void run() {
                            SLog.d("onModuleVersion system");
                            if (mVersionHelper.getSystemName() != null) {
                                setItemValidated(UpdateType.SYSTEM,true);
                            }
                        }
                    });
                }
            }
        } else {
            // showUIToast posts to the main thread, because this branch runs on the caller's
            // thread and not inside a posted Runnable.
            showUIToast("固件版本不满足要求");
        }
    }

    /**
     * Returns true when iviVersion differs from currentVersion, ignoring case.
     */
    private boolean checkAllowUpdate(String iviVersion, String currentVersion) {
        return !iviVersion.equalsIgnoreCase(currentVersion);
    }

    @Override
    public void onUpdateProgress(final UpdateType updateType, final int progress) {
        mH.post(new Runnable() {
            @Override
            public void run() {
                viewGoneShow(mLLUpdateProgress);
                SLog.d("progress = " + progress);
                if (mLLUpdateProgress.getVisibility() != View.GONE) {
                    mSeekBar.setProgress(progress);
                }
            }
        });
    }

    @Override
    public void onMd5File(final UpdateType updateType, final String md5) {
        mH.post(new Runnable() {
            @Override
            public void run() {
                if (updateType == UpdateType.MCU) {
                    String mcuMd5 = MD5Utils.getMD5(MainActivity_plus.this, mVersionHelper.getMcuName());
                    SLog.d(updateType + "icm mcu md5 " + md5 + ", update mcu md5 " + mcuMd5);
                    if (TextUtils.equals(mcuMd5, md5)) {
                         // Status 1 is sent after a match and 2 after a mismatch. The same two
                         // codes are used for every type below. It is queued before the OS
                         // transfer starts, so it can't land among the package's raw bytes.
                         mSocketPresneter.sendModuleMd5Status(UpdateType.MCU, 1);
                        // When the OS package is also selected, the install request waits until
                        // the OS transfer is verified too. Otherwise the install starts now, after
                        // the MCU check alone.
                        if (mbSelF_OS){
                            doUpdate(UpdateType.SYSTEM);}
                        else{
                            mTvUpdate.setText(getString(R.string.update_assert));
                            updateAssert();
                            mBtUpdate.setBackgroundResource(R.mipmap.bt_pre);
                        }
                    } else {
                        showToast("MCU 升级文件 MD5 校验错误");
                        viewShowGone(mLLUpdateProgress);
                        mSocketPresneter.sendModuleMd5Status(UpdateType.MCU, 2);
                    }
                } else if (updateType == UpdateType.SYSTEM) {
                    String systemMd5 = MD5Utils.getMD5(MainActivity_plus.this, mVersionHelper.getSystemName());
                    SLog.d(updateType + "icm system md5 " + md5 + ", update system md5 " + systemMd5);
                    if (TextUtils.equals(systemMd5, md5)) {
                        isSystemMd5 = true;
                        mTvUpdate.setText(getString(R.string.update_assert));
                        updateAssert();
                        mBtUpdate.setBackgroundResource(R.mipmap.bt_pre);
                        mSocketPresneter.sendModuleMd5Status(UpdateType.SYSTEM, 1);
                    } else {
                        isSystemMd5 = false;
                        showToast("OS 升级文件 MD5 校验错误");
                        viewShowGone(mLLUpdateProgress);
                        mSocketPresneter.sendModuleMd5Status(UpdateType.SYSTEM, 2);
                    }
                }
                // This is a separate if and not part of the chain above. A BIN result reports its
                // status under the SYSTEM type.
                if (updateType == UpdateType.BIN) {
                    String mOsMD5 = readTxtFile();
                    SLog.d(updateType + "  icm system md5 " + md5 + ", update system md5 " + mOsMD5);
                    if (TextUtils.equals(mOsMD5, md5)) {
                        isBinMd5 = true;
                        mTvUpdate.setText(getString(R.string.update_assert));
                        updateAssert();
                        mBtUpdate.setBackgroundResource(R.mipmap.bt_pre);
                        mSocketPresneter.sendModuleMd5Status(UpdateType.SYSTEM, 1);
                    } else {
                        isBinMd5 = false;
                        showToast("OS BIN 升级文件 MD5 校验错误");
                        viewShowGone(mLLUpdateProgress);
                        mSocketPresneter.sendModuleMd5Status(UpdateType.SYSTEM, 2);
                    }
                }

            }
        });
    }


    @Override
    public void onIviUpdateStatus(UpdateType updateType, int status) {

    }

    @Override
    public void onIVIFileStatus(final UpdateType updateType, final int status) {
        mH.post(new Runnable() {
            @Override
            public void run() {
                if (status == 1) {
                    mTvUpdate.setText(updateType == UpdateType.MCU ? getString(R.string.updating_mcu) : getString(R.string.updating_system));
                } else if (status == 2) {
                    mTvUpdate.setText((updateType == UpdateType.MCU ? "MCU" : "OS") + getString(R.string.file_rec_success));
                    SLog.d("mcu check "+String.valueOf(mbSelF_MCU)+" , system check "+String.valueOf(mbSelF_OS));
                    if (updateType == UpdateType.MCU){
                        if(mbSelF_MCU & mbSelF_OS){
                            return;
                        }else{
                            if(mbSelF_MCU){
                                SLog.d("mcu setEnabled");
                                showUIToast("请确认仪表升级");
                            }
                        }
                    }else if (updateType == UpdateType.SYSTEM) {
                        if (mbSelF_OS) {
                            SLog.d("system setEnabled");
                            showUIToast("请确认仪表升级");
                        }
                    }

                } else if (status == 3) {
                    showUIToast((updateType == UpdateType.MCU ? "MCU" : "系统") + getString(R.string.file_rec_fail));
                    viewShowGone(mLLUpdateProgress);
                }
            }
        });
    }

    @Override
    public void onConnectClientAddress(final String ip) {
        mH.post(new Runnable() {
            @Override
            public void run() {
                mTvIp.setText(String.format("IP %s  已连上", ip));
                mBtStart.setEnabled(false);
                mBtStart.setBackgroundResource(0);
                mBtStart.setImageResource(R.mipmap.ic_connected);
                mSocketPresneter.requestModuleVersion(UpdateType.MCU);
                mSocketPresneter.requestModuleVersion(UpdateType.SYSTEM);
            }
        });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A restart posted in the last 2 s would start the server again after this stop.
        mH.removeCallbacksAndMessages(null);
        mSocketPresneter.stopServer();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only logs the new state; the getId result below is discarded.
        Log.d(TAG,"onCheckedChanged "+isChecked);
        buttonView.getId();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The default port of 18191 is used only when the result has no IP_PORT extra. With null
        // data, setPORT is not called at all, and the result code is not checked.
        int nPort=18191;

        if ((requestCode == CODE_ACTIVITY_SETTING) && data != null) {


             nPort = data.getIntExtra("IP_PORT", nPort);
            mSocketPresneter.setPORT(nPort);
        }
    }

    @Override
    public void onClick( View v) {
        switch (v.getId()) {
          case R.id.imgBttn_OpenFile_plus:
              // Offered extensions include mp3, but updateDataList ignores anything that is not
              // txt, tar or bin.
              String[] vidExs = new String[] {"mp3", "txt","bin","tar"};
              FileSelectFragment.show(this, vidExs, null);
                break;
            case R.id.restart:
                // A press within 5 s of the last accepted one only shows a toast.
                if (doubleClick()) reStartServer();
                else showToast("操作频繁，请稍后重试");
                break;
            case R.id.imgBttn_setting_plus:
                Intent intent = new Intent(this, SettingsActivity.class);

                // Passes the current port so the settings screen can return it under the same key.
                int port=mSocketPresneter.getPORT();
                intent.putExtra("IP_PORT", port);

                startActivityForResult( intent,CODE_ACTIVITY_SETTING);
                break;
            case R.id.imgBttn_download_plus:
                // When both packages are selected, MCU goes first; the OS transfer is started from
                // onMd5File once the MCU MD5 matches.
                if (mSocketPresneter.isClientBinder()){
                    if (mbSelF_MCU) {
                        mTvUpdate.setText(getText(R.string.update_start_mcu));
                        viewGoneShow(mLLUpdateProgress);
                        doUpdate(UpdateType.MCU);
                    } else if (mbSelF_OS) {
                        mTvUpdate.setText(getText(R.string.update_start_system));
                        viewGoneShow(mLLUpdateProgress);
                        doUpdate(UpdateType.SYSTEM);
                    } else {
                        showUIToast("没有选择升级任务");
                    }
                }else {
                    showUIToast("没有设备连接");
                }
                break;
            case R.id.imgBttn_version_validate:
                if (mSocketPresneter.isClientBinder()){
                    // Asks for both versions again; the rows are re-marked through
                    // onModuleVersion.
                    mSocketPresneter.requestModuleVersion(UpdateType.MCU);
                    mSocketPresneter.requestModuleVersion(UpdateType.SYSTEM);
                }else {
                    showToast("没有设备连接");
                }
                break;
            case R.id.imgV_bttn_test:
                // Resets the screen without touching the server. The progress panel is hidden, the
                // seek bar goes back to 0, both rows are unmarked, and through setItemValidated
                // both selection flags are cleared.
                viewShowGone(mLLUpdateProgress);
                mSeekBar.setProgress(0);
                mBtUpdate.setEnabled(false);
                mBtUpdate.setBackgroundResource(R.mipmap.bt_up);
                mBtStart.setEnabled(true);
                mBtStart.setImageResource(R.mipmap.ic_restart);
                mTvIp.setText("操作已复位，请刷新重启服务!");
                setItemValidated(UpdateType.MCU,false);
                setItemValidated(UpdateType.SYSTEM,false);
                break;
            default:
                break;
        }
    }


    /**
     * Switches only from GONE to VISIBLE; an INVISIBLE view is left as it is.
     */
    private void viewGoneShow(View view) {
        if (view.getVisibility() == View.GONE) view.setVisibility(View.VISIBLE);
    }

    /**
     * Switches only from VISIBLE to GONE; an INVISIBLE view is left as it is.
     */
    private void viewShowGone(View view) {
        if (view.getVisibility() == View.VISIBLE) view.setVisibility(View.GONE);
    }

    private String getCurrentVersion(UpdateType updateType) {
        // The version comes from the package named in VersionHelper. The toast below fires when
        // readAssets found neither a tar nor a bin asset, but the version is returned either way.
        String currentVersion = mVersionHelper.getUpdatePackageVersion(this, updateType);
        if (mVersionHelper.getMcuName() == null && mVersionHelper.getSystemName() == null) {
            showUIToast("No OS and MCU file is found!");
        }
        return currentVersion;
    }
    /**
     * Maps MCU and SYSTEM to their row titles and selection flags. Any other type falls back to
     * the MD5 title and leaves both flags unchanged.
     */
    private void setItemValidated(UpdateType type, Boolean CvldFlag){

    String titleType = maintitle[0];
    if(type==UpdateType.MCU){
        titleType = maintitle[1];
        mbSelF_MCU = CvldFlag;
    }else if(type==UpdateType.SYSTEM){
        titleType = maintitle[2];
        mbSelF_OS = CvldFlag;
    }

        FileInfoAdapter adapter = (FileInfoAdapter) mlvPacksInfo.getAdapter();
        adapter.setItemValidatedFlag(titleType,CvldFlag);
        adapter.notifyDataSetChanged();
   }
    /**
     * Opens the asset MD5.txt twice, because getCode consumes and closes the first stream. Returns
     * the text before the first space of the first line; for example, "abc123 XXX-OS_v1.9.0.BIN"
     * gives "abc123". It returns null when an IOException occurs.
     */
    public String readTxtFile() {
        AssetManager am = getAssets();
        String result = null;
        try {
            InputStream is = am.open("MD5.txt");
            String code = getCode(is);
            SLog.d("code ReadTxtFile  = " + code);

            InputStream textStream = am.open("MD5.txt");
            BufferedReader br = new BufferedReader(new InputStreamReader(textStream, code));
            String line = br.readLine();
            br.close();
            // A byte order mark decodes to U+FEFF, which is not part of the MD5.
            if (line.startsWith("\uFEFF")) line = line.substring(1);
            result = line.substring(0, line.indexOf(" "));
            SLog.d("line ReadTxtFile  = " + line);
            SLog.d("result ReadTxtFile  = " + result);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }
    /**
     * Same parsing as readTxtFile, but from the picked MD5 file. It returns null while no txt file
     * has been picked.
     */
    public String readTxtFile_plus() {
        String result = null;
        if(mPath_MD5.isEmpty()){
            return result;
        }
        try {
            FileInputStream is = new FileInputStream(mPath_MD5);

            String code = getCode(is);
            SLog.d("code ReadTxtFile  = " + code);


            is  = new FileInputStream(mPath_MD5);
            BufferedReader br = new BufferedReader(new InputStreamReader(is, code));
            String line = br.readLine();
            br.close();
            if (line.startsWith("\uFEFF")) line = line.substring(1);
            result = line.substring(0, line.indexOf(" "));
            SLog.d("line ReadTxtFile  = " + line);
            SLog.d("result ReadTxtFile  = " + result);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }
    // Guesses the text encoding from the first two bytes (byte order mark) and closes the stream.
    public String getCode(InputStream is) {
        try {
            String code;
            BufferedInputStream bin = new BufferedInputStream(is);
            // Two bytes are packed into one int. For example, EF then BB gives 0xEFBB, which means
            // UTF-8. With fewer than two bytes, read returns -1 and p becomes (-1 << 8) + -1 =
            // -257, which falls to GBK.
            int p = (bin.read() << 8) + bin.read();
            switch (p) {
                case 0xefbb:
                    code = "UTF-8";
                    break;
                case 0xfffe:
                    code = "Unicode";
                    break;
                case 0xfeff:
                    code = "UTF-16BE";
                    break;
                default:
                    code = "GBK";
            }
            // Closing the underlying stream is enough, since the BufferedInputStream only wraps
            // it; on an IOException null is returned instead.
            is.close();
            return code;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }


    // Allows at most one action per 5 seconds.
    private boolean doubleClick() {
        long currentTime = SystemClock.elapsedRealtime();
        // With accepted presses at 10000 ms and 13000 ms, the second is rejected. lastTime moves
        // only on success, so rejected presses do not extend the wait.
        if (currentTime - lastTime > 5000) {
            lastTime = currentTime;
            return true;
        }
        return false;
    }

    private void reStartServer() {
        // The server is stopped and the button spins now; startServer runs 2 s later through mH.
        mSocketPresneter.stopServer();
        refreshRotateAnimation(mBtStart,0);
        mTvIp.setText(getText(R.string.sever_restart_tip));
        viewShowGone(mLLUpdateProgress);
        mH.postDelayed(new Runnable() {
            @Override
            public void run() {
                mSocketPresneter.startServer();
            }
        }, 2000);
    }

    /**
     * Blocks the calling thread; onFileTotal uses it to pause 2 s after announcing the package
     * size.
     */
    final void sleep(long time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the toast directly, so callers are already on the main thread.
     */
    private void showToast(String msg) {
        Toast.makeText(MainActivity_plus.this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Posts the toast, so it can be called from presenter callbacks on other threads; it uses the
     * long duration.
     */
    private void showUIToast(final String msg) {
        mH.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity_plus.this, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void doUpdate(UpdateType type) {
        doUpdate_QJ(type);
    }
    /**
     * Picks the asset name for the type, and any type other than MCU uses the system name.
     * ReadZipFile then reports the total size first, which starts the module transfer, and each
     * data chunk is then handed to startUpdateFile.
     */
    private void doUpdate_QJ(final UpdateType type) {
        String updateName ;
        if (type == UpdateType.MCU) {
            updateName = mVersionHelper.getMcuName();
        } else {
            updateName = mVersionHelper.getSystemName();
        }
        // No asset of this type was listed by readAssets, so nothing is sent.
        if (updateName == null) {
            String info = "No " + type + "file is found!";
            showToast(info);
            return ;
        }
        mReadZipFile.fetchAssetZipFile(updateName, new ReadZipFile.IZipDataListener() {
            private boolean isStart;

            @Override
            public void onFileTotal(int total) {
                Log.d(TAG,"onFileTotal "+total);
                isStart = true;
                mSocketPresneter.startReadingUpdateModule(type, total);
                sleep(2000);

            }

            @Override
            public void onReadDataCallback(byte[] sendBytes) {
                mSocketPresneter.startUpdateFile(sendBytes);
                isStart = false;
            }

            @Override
            public void onError() {
            }

            @Override
            public void onReadDataProgress(long total) {
            }
        });
    }


    private void refreshRotateAnimation(View view, int action) {
        // A 2 s linear full turn about the view's centre that holds its last frame.
        rotate = new RotateAnimation(0f, 360f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        LinearInterpolator lin = new LinearInterpolator();
        rotate.setInterpolator(lin);
        rotate.setDuration(2000);
        rotate.setFillAfter(true);
        rotate.setStartOffset(10);
        view.setAnimation(rotate);
    }
  /**
   * Classifies a picked file by the text after its last dot, matching only all-lowercase or
   * all-uppercase forms: "pkg.BIN" becomes OS, but "pkg.Bin" is ignored. The path is stored, a row
   * is added, and the path and row index are recorded in mFileItemMap.
   */
  public void  updateDataList(String filePath,String filename){

      String suffix = filename.substring(filename.lastIndexOf(".") + 1);
      String fileType = "OWN";
      int nFileType=0;
      if (suffix.equals("txt")||suffix.equals("TXT")) {
          fileType = "MD5";
          mPath_MD5=filePath;
          nFileType=FILE_TYPE_TXT;
      } else if (suffix.equals("tar")||suffix.equals("TAR")) {
          fileType = "MCU";
          mPath_MCU=filePath;
           nFileType=FILE_TYPE_MCU;
      } else if (suffix.equals("bin")||suffix.equals("BIN")) {
          fileType = "OS";
          mPath_OS=filePath;
          nFileType=FILE_TYPE_OS;
      }
      if(fileType.equals("OWN")) return;
      Integer imgId = imgid[0];
      // Looks for the icon from index 1 onward; MD5 has no later match and keeps imgid[0].
      for(int i=1;i<maintitle.length;i++){
          if( maintitle[i].equals(fileType)) {
              imgId = imgid[i];
              break;
          }
      }
      FileInfo  fileInfo = new FileInfo(fileType,filePath,imgId,false,false);
      FileInfoAdapter adapter = (FileInfoAdapter) mlvPacksInfo.getAdapter();
      // addItem's return value minus one is stored as the new row's index.
      int nIdx= adapter.addItem(fileInfo)-1;
      adapter.notifyDataSetChanged();
      FileItem fItem=new FileItem(filePath,nIdx);
      mFileItemMap.put(nFileType,fItem);

      return;
  }
    /**
     * Sends one install request covering all modules, and only while a client is bound.
     */
    private void updateAssert() {
        if (mSocketPresneter.isClientBinder()) {
            mSocketPresneter.startIVIUpdate(UpdateType.ALL);
            showToast(getString(R.string.start_update_tip));
            viewShowGone(mLLUpdateProgress);
        } else {
            showToast("没有设备连接");
        }
    }

    /**
     * Adds a row for every asset whose name contains txt, bin or tar, in that priority order. A
     * name containing "txt" is treated as MD5 even if it also contains "bin". When several bin or
     * tar assets exist, the last one listed stays in VersionHelper. Returns true if any row was
     * added; an exception is logged and leaves the rows added before it.
     */
    private boolean readAssets() {
        boolean outF=false;
        try {
            String[] files = getAssets().list("");
            if (files != null) {
                String fileType = "OWN";
                Integer imgId = imgid[0];
                for (String fileName : files) {
                    boolean candiFileExistedF=false;
                    if (fileName.contains("txt")||fileName.contains("TXT")) {
                        candiFileExistedF=true;
                        fileType = "MD5";
                        imgId = imgid[0];
                    } else if (fileName.contains("bin")||fileName.contains("BIN")) {
                        candiFileExistedF=true;
                        fileType = "OS";
                        imgId = imgid[2];
                        mVersionHelper.setSYSTEM_NAME(fileName);
                    } else if (fileName.contains("tar")||fileName.contains("TAR")) {
                        candiFileExistedF=true;
                        fileType = "MCU";
                        imgId = imgid[1];
                        mVersionHelper.setMCU_NAME(fileName);
                    }
                    if(!candiFileExistedF) continue;
                    outF=true;
                    FileInfo fileInfo = new FileInfo(fileType,fileName,imgId,false,false);
                    FileInfoAdapter adapter = (FileInfoAdapter) mlvPacksInfo.getAdapter();
                    adapter.addItem(fileInfo);
                    adapter.notifyDataSetChanged();
                }
            }
        } catch (Exception ex) {
            Log.i(TAG, " findFileVersion Exception: " + ex.getMessage());
        }

        return outF;
    }
}
