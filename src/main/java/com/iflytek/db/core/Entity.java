package com.iflytek.db.core;

/**
 * 可由BaseDao存取的实体。每行有一个自增的"_id"列，保存前为0。
 */
public abstract class Entity {

    /** 行号（"_id"列），由BaseDao维护 */
    long id;
}
