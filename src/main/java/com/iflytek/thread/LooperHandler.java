/*
 * Handler whose messages run on a HandlerThread looked up by the config's id, so handlers built
 * with the same id share one live thread; each message reaches subclasses through onMessage.
 */
package com.iflytek.thread;

import android.os.Handler;
import android.os.Message;
import android.os.Process;

import com.iflytek.thread.config.HandlerConfig;

public abstract class LooperHandler extends Handler {

    /**
     * 拥有一个{@link android.os.Looper}的Handler
     * @param config 从{@link HandlerConfig}读取线程标识和名称
     */
    public LooperHandler(HandlerConfig config) {
        super(ThreadHelper.obtainHandlerThread(config.getId(), config.getName(), Process.THREAD_PRIORITY_BACKGROUND).getLooper());
    }

    /**
     * The given priority applies only when a new thread is started for that id.
     */
    public LooperHandler(HandlerConfig config, int priority){
           super(ThreadHelper.obtainHandlerThread(config.getId(), config.getName(), priority).getLooper());
    }

    /**
     * handler消息处理事件
     */
    protected abstract void onMessage(Message msg);

    @Override
    public void handleMessage(Message msg) {
        onMessage(msg);
    }
}
