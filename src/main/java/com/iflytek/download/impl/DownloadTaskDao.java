/*
 * Wraps inherited BaseDao calls for DownloadTask records, keying single-record deletes on the url
 * column.
 */
package com.iflytek.download.impl;

import com.iflytek.db.core.BaseDao;
import com.iflytek.db.core.QueryCondition;

import java.util.List;

public class DownloadTaskDao extends BaseDao<DownloadTask> {

    /**
     * 删除任务
     */
    public int deleteTask(DownloadTask task){
        // String.valueOf turns a null url into the text null, so such a task is matched against
        // that literal.
        return delete(task, "url = ?", String.valueOf(task.getUrl()));
    }

    public int deleteByUrl(String url){
        return deleteWhere(DownloadTask.class, "url = ?", url);
    }

    public List<DownloadTask> queryAll(){
        return query(DownloadTask.class, new QueryCondition.Builder().build());
    }

    public int countAll(){
        return count(DownloadTask.class, (String[]) null);
    }

    public boolean saveTask(DownloadTask task){
        return save(task);
    }
}
