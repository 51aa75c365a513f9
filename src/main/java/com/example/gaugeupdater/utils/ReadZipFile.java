/*
 * Reads a file in 100 KiB chunks on a new thread and passes each chunk, with the total size first,
 * to an IZipDataListener. One entry point opens an app asset by name and another opens a path on
 * the file system; apart from that their loops are the same. Every callback runs on the worker
 * thread, not the caller's. An I/O failure ends the read with onError, and the stream is closed in
 * every case.
 */
package com.example.gaugeupdater.utils;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class ReadZipFile {
    /**
     * Chunk size of 102400 bytes. A 250 KiB file is delivered as chunks of 100, 100 and 50 KiB.
     */
    private static final int SIZE = 100 * 1024;
    private Context mContext;
    /**
     * Called in this order: onFileTotal once, then onReadDataCallback for each chunk. onError
     * replaces any further chunks when opening or reading fails.
     */
    public interface IZipDataListener{
        void onFileTotal(int total);
        void onReadDataCallback(byte[] buffer);
        void onReadDataProgress(long currentLength);
        void onError();
    }
    public ReadZipFile(Context context) {
        mContext = context;
    }
    /**
     * The synchronized lock only covers creating the thread. Reading happens after the method
     * returns, so two calls can run their reads at the same time.
     */
    public synchronized void fetchAssetZipFile(String zipName, final IZipDataListener zipDataListener) {
            new  Thread(new Runnable() {
                @Override
                public void run() {
                    // With no listener the thread exits before opening anything.
                    if(zipDataListener == null)
                        return;
                    int length;
                    int total = 0;
                    byte[] buffer = new byte[SIZE];
                    InputStream inputStream = null;
                    try {
                        inputStream = mContext.getAssets().open(zipName);
                        // available() gives an estimate of the bytes readable without blocking, as
                        // an int, and that estimate is what is reported as the total.
                        total = inputStream.available();
                        zipDataListener.onFileTotal(total);
                        //当数据有相应的进度返回时可使用此进度来进行显示
                        while ((length = inputStream.read(buffer)) != -1) {
                            try {
                                // Paces delivery at 100 ms per chunk, so a 1 MiB file (11 chunks)
                                // takes at least 1.1 s.
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            //回调的数据不足BUFFER的时候
                            if(length < SIZE){
                                byte[] tempByte = Arrays.copyOfRange(buffer,0,length);
                                zipDataListener.onReadDataCallback(tempByte);
                                continue;
                            }
                            // A full chunk passes the shared buffer itself, which the next read
                            // overwrites, so the listener must use or copy it before returning.
                            zipDataListener.onReadDataCallback(buffer);
                        }
                    } catch (FileNotFoundException e) {
                        zipDataListener.onError();
                    } catch (IOException e) {
                        zipDataListener.onError();
                    } finally {
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }).start();
    }

    /**
     * Same paced loop and callbacks as the asset variant, but zipName is opened as a file system
     * path with FileInputStream.
     */
    public synchronized void  fetchAssetZipFile_plus(final String zipName, final IZipDataListener zipDataListener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if(zipDataListener == null)
                    return;
                int length;
                int total = 0;
                byte[] buffer = new byte[SIZE];
                FileInputStream inputStream = null;
                try {
                    inputStream = new FileInputStream(zipName);
                    total = inputStream.available();
                    zipDataListener.onFileTotal(total);
                    //当数据有相应的进度返回时可使用此进度来进行显示
                    while ((length = inputStream.read(buffer)) != -1) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        //回调的数据不足BUFFER的时候
                        if(length < SIZE){
                            byte[] tempByte = Arrays.copyOfRange(buffer,0,length);
                            zipDataListener.onReadDataCallback(tempByte);
                            continue;
                        }
                        zipDataListener.onReadDataCallback(buffer);
                    }
                } catch (FileNotFoundException e) {
                    zipDataListener.onError();
                } catch (IOException e) {
                    zipDataListener.onError();
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Runs the same paced read loop on the calling thread with no listener, so it blocks the
     * caller about 100 ms per chunk and reports nothing.
     */
    public synchronized void  fetchAssetZipFile_test(final String zipName) {
                int length;
                int total = 0;
                byte[] buffer = new byte[SIZE];
                FileInputStream inputStream = null;
                try {
                    inputStream = new FileInputStream(zipName);
                    total = inputStream.available();
                    while ((length = inputStream.read(buffer)) != -1) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        //回调的数据不足BUFFER的时候
                        if(length < SIZE){
                            byte[] tempByte = Arrays.copyOfRange(buffer,0,length);
                            continue;
                        }
                    }
                } catch (FileNotFoundException e) {
                } catch (IOException e) {
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
    }

}
