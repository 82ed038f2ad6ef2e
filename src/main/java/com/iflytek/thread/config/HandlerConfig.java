/*
 * Immutable id and name for a handler thread, both fixed at construction with no checks on either
 * value.
 */
package com.iflytek.thread.config;

/**
 * 描述一个HandlerThread：相同id的Handler共用同一个线程
 */
public class HandlerConfig {

    private final int id;
    private final String name;

    public HandlerConfig(int id, String name) {
        this.id = id;
        this.name = name;
    }

    /** 线程的唯一标识 */
    public int getId() {
        return id;
    }

    /** 线程名称 */
    public String getName() {
        return name;
    }
}
