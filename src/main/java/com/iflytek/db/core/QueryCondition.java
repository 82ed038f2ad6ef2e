/*
 * Condition object passed to BaseDao.query; its Builder creates an instance with no settings.
 */
package com.iflytek.db.core;

/**
 * 查询条件。空条件查询表中所有行，按插入顺序返回。
 */
public class QueryCondition {

    private QueryCondition() {
    }

    public static class Builder {

        public QueryCondition build() {
            return new QueryCondition();
        }
    }
}
