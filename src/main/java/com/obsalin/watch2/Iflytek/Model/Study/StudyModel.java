/*
 * Loads study data for the current watch: the textbook list, per-book word grasping states, and
 * study progress over a time range. Only the first two are cached. Each fetch fills the caller's
 * ApiRequest, adds a completion callback and submits it. The book and grasping callbacks check
 * isSuccess and store their results through setters that signal the public subjects. The progress
 * callback maps the result code and returns its list only through request.extras.
 * getGraspingStateByBook reads the cached states, so it has data only after fetchGraspingStates
 * has stored some.
 */
package com.obsalin.watch2.Iflytek.Model.Study;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obsalin.watch2.Iflytek.Framework.ApiRequest;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Model.Common.ResultParser;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StudyModel extends ResultParser {
    //study
    private List<BookInfo> books; // 课本信息
    /**
     * Emits 0 whenever setBooks runs, and subscribers then re-read getBooks. graspingSubject does
     * the same for setGraspingStates.
     */
    public rx.subjects.PublishSubject<Integer> bookSubject = rx.subjects.PublishSubject.create();
    private List<WordGraspingStateInfo> graspingStates;
    public rx.subjects.PublishSubject<Integer> graspingSubject = rx.subjects.PublishSubject.create();

    public List<WordGraspingStateInfo> getGraspingStates() {
        return graspingStates;
    }

    public void setGraspingStates(List<WordGraspingStateInfo> graspingStates) {
        this.graspingStates = graspingStates;
        this.graspingSubject.onNext(0);
    }
    public void setBooks(List<BookInfo> books) {
        this.books = books;
        this.bookSubject.onNext(0);
    }

    public List<BookInfo> getBooks() {
        return books;
    }
    /**
     * A linear search that returns a copy of the first state whose book equals whichBook, so
     * callers can change it without touching the cache. Returns null if nothing is cached yet or
     * no entry matches.
     */
    public WordGraspingStateInfo getGraspingStateByBook(int whichBook){
        if(getGraspingStates() != null)
            for(WordGraspingStateInfo state : getGraspingStates()){
                if(whichBook == state.getBook())
                    return new WordGraspingStateInfo(state);
            }
        return null;
    }

    public void fetchBooks(ApiRequest request){
        request.url = "https://study-api.example/Speech/getbook";
        request.requestMethod = OurRequest.ResRequestMethod.Get;
        request.callbacks.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if(request.isSuccess()) {
                    JSONObject result;
                    JSONArray jsonArray;
                    // Any exception while parsing the body or reading "books" is caught here. Code
                    // 13 then replaces the result code, and the cached books stay as they were.
                    try {
                        result = JSON.parseObject(request.responseBody);
                        jsonArray = result.getJSONArray("books");
                    }
                    catch (Exception err) {
                        request.resultCode = 13;
                        return;
                    }
                    List<BookInfo> bookInfos = new ArrayList<BookInfo>();
                    if (jsonArray != null && !jsonArray.isEmpty()) {
                        for(int i = 0; i < jsonArray.size(); ++ i) {
                            BookInfo bookInfo = new BookInfo(jsonArray.getJSONObject(i));
                            bookInfos.add(bookInfo);
                        }
                        // Runs only for a non-empty array, so an empty or missing list keeps the
                        // previous books and emits nothing.
                        setBooks(bookInfos);
                    }
                }
            }
        });
        AppManager.getInstance().getRequestManager().submit(request);
    }

    public void fetchStudyProgress(ApiRequest request, int book, long from, long to, boolean desc){
        final Map<String, String> params = new HashMap<>();
        params.put("watchid", AppManager.getInstance().getWatchManager().getCurrentWatchId());
        params.put("book", String.valueOf(book));
        // from and to are sent unchanged, as the strings beginTime and endTime.
        params.put("beginTime", String.valueOf(from));
        params.put("endTime", String.valueOf(to));
        request.url = "https://study-api.example/Speech/getstudybybook";
        request.params = params;
        request.requestMethod = OurRequest.ResRequestMethod.Get;
        request.callbacks.add(new RequestCallback() {
            @Override
            public void onComplete() {
                mapResultCode(request);
                // After mapping, both 0 and 2 lead to parsing. Any other code leaves extras
                // untouched.
                if (request.resultCode == 0 || request.resultCode == 2) {
                    JSONObject result = JSON.parseObject(request.responseBody);
                    List<StudyProgressInfo> progressInfos = new ArrayList<StudyProgressInfo>();
                    JSONArray jsonArray = result.getJSONArray("list");
                    if (jsonArray != null && !jsonArray.isEmpty()) {
                        // Inserting each item at index 0 turns server order a, b, c into c, b, a.
                        // Each insert shifts the whole list.
                        for(int i = 0; i < jsonArray.size(); ++ i) {
                            StudyProgressInfo progressInfo = new StudyProgressInfo(jsonArray.getJSONObject(i));
                            progressInfos.add(0, progressInfo);          // add in reverse order
                        }
                    }
                    // A fresh map replaces any extras the caller set, and the list is not kept in
                    // the model.
                    request.extras = new HashMap<>();
                    request.extras.put("list", progressInfos);
                }
            }
        });
        AppManager.getInstance().getRequestManager().submit(request);
    }

    public void fetchGraspingStates(ApiRequest request){
        final Map<String, String> params = new HashMap<>();
        params.put("watchid", AppManager.getInstance().getWatchManager().getCurrentWatchId());
        request.url = "https://study-api.example/Speech/getgraspingstate";
        request.params = params;
        request.requestMethod = OurRequest.ResRequestMethod.Get;
        request.callbacks.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if(request.isSuccess()) {
                    JSONObject result;
                    JSONArray jsonArray;
                    try {
                        result = JSON.parseObject(request.responseBody);
                        jsonArray = result.getJSONArray("list");
                    }
                    catch (Exception err) {
                        // Same handling as fetchBooks: code 13 on any parse exception, with the
                        // cached states unchanged.
                        request.resultCode = 13;
                        return;
                    }
                    List<WordGraspingStateInfo> stateInfos = new ArrayList<WordGraspingStateInfo>();
                    if (jsonArray != null && !jsonArray.isEmpty()) {
                        for(int i = 0; i < jsonArray.size(); ++ i) {
                            WordGraspingStateInfo stateInfo = new WordGraspingStateInfo(jsonArray.getJSONObject(i));
                            stateInfos.add(stateInfo);
                        }
                        // As with setBooks, only a non-empty list replaces the cached states and
                        // notifies graspingSubject.
                        setGraspingStates(stateInfos);
                    }
                }
            }
        });
        AppManager.getInstance().getRequestManager().submit(request);
    }

}
