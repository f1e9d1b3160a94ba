/*
 * Shows a news feed that supports pull-to-refresh and load-more. onCreateView reads the arguments
 * and calls initLoad. That starts a worker that checks connectivity, downloads the template clock
 * icon and fetches the first page with empty cursors, then sends message 2. The handler either
 * reports an error page and goes back, or makes that page the article list and calls showList.
 * showList records the newest and oldest recordIDs as cursors, binds a NewsAdapter and wires item
 * clicks. Its refresh and load-more listeners start RefreshTask, which puts fetched entries at the
 * front, and LoadMoreTask, which appends them.
 */
package com.jaltaTix;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.core.AppSession;
import com.costum.android.widget.PullAndLoadListView;
import com.costum.android.widget.PullToRefreshListView;
import com.paptap.pt151383.R;

import devTools.ActivityHelper;
import devTools.ApiClient;
import devTools.ImageLoader;
import devTools.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

public class News_Fragment extends extendBaseFragment {
    PullAndLoadListView listView;
    /**
     * Built on the thread that creates the fragment; the first-page worker reports to it through
     * messages 0 and 2.
     */
    private final NewsHandler handler = new NewsHandler(this);
    ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
    /**
     * Filled by the first-page worker; on success, articles is pointed at this same list object.
     */
    LinkedList<HashMap<String, String>> firstPage = new LinkedList<HashMap<String, String>>();
    /**
     * The list shown to the user. Index 0 supplies newerCursor and the last index supplies
     * olderCursor.
     */
    LinkedList<HashMap<String, String>> articles = new LinkedList<HashMap<String, String>>();
    /**
     * Holds the most recent page fetched by RefreshTask or LoadMoreTask before its entries are
     * copied into articles.
     */
    LinkedList<HashMap<String, String>> pageResults = new LinkedList<HashMap<String, String>>();
    NewsAdapter adapter = null;
    BizListAdapter cachedItem = null;
    /**
     * These stay empty until showList reads them from articles; the first page is fetched with
     * empty strings in both positions.
     */
    String olderCursor = "";
    String newerCursor = "";

    // Message codes: 0 error, 1 show list, 2 first page loaded
    private static class NewsHandler extends Handler{
        private final WeakReference<News_Fragment> fragmentRef;
        public NewsHandler(News_Fragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            final News_Fragment fragment = fragmentRef.get();
            if(fragment != null && fragment.getActivity() != null){
                if (msg.what == 0) {
                    Utils.showToast(
                            fragment.activity,
                            (ViewGroup) fragment.activity
                                    .findViewById(R.id.custom_toast_layout_id),
                            fragment.errorMessage, "error");
                    ((BaseActivity) fragment.getActivity()).dismissProgress();
                    ((BaseActivity) fragment.getActivity()).goBack(true);
                }
                if (msg.what == 1) {
                    fragment.showList();
                }
                if (msg.what == 2) {
                    // A first entry whose recordID is "error" marks a failed page. That path uses
                    // menu_label_84, looks up the toast layout through rootView, and dismisses
                    // progress before going back.
                    if (fragment.firstPage.get(0).get("recordID").equals("error")) {
                        fragment.errorMessage = Utils.getValue("menu_label_84",
                                fragment.activity);
                        Utils.showToast(
                                fragment.activity,
                                (ViewGroup) fragment.rootView
                                        .findViewById(R.id.custom_toast_layout_id),
                                fragment.errorMessage, "error");
                        ((BaseActivity) fragment.getActivity()).dismissProgress();
                        ((BaseActivity) fragment.getActivity()).goBack(true);
                    } else {
                        // From here on, articles and firstPage refer to the same list, so the
                        // tasks' changes show up through either field.
                        fragment.articles = fragment.firstPage;
                        fragment.showList();
                    }
                }
                super.handleMessage(msg);
            }
        }
    }

    private void initLoad() {
        // The loader must exist before fetchFirstPage's worker uses it to download the clock icon.
        imageLoader = new ImageLoader(activity);
        setHeader(bizModName);
        fetchFirstPage();
    }

    private void fetchFirstPage() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Connectivity is checked inside the worker. When offline, menu_label_230 is
                    // shown through message 0, and nothing is fetched.
                    if (!Utils.isOnline(activity)) {
                        errorMessage = Utils.getValue("menu_label_230", activity);
                        handler.sendEmptyMessage(0);
                    } else {
                        String templateName = AppSession.AppConfig.getThemeName();
                        // The clock icon is saved under "theme/<template>" before the news
                        // request; if this download throws, the catch below ends the whole load
                        // with the generic error.
                        imageLoader.downloadSvg(String.format(
                                "%s/templates/%s/clock.svg",
                                Utils.getValue("paptapUrl", activity), templateName),
                                String.format("theme/%s", templateName));
                        firstPage = ApiClient.getNews(
                                bizId, "", "", activity);
                        handler.sendEmptyMessage(2);
                    }
                } catch (Exception e) {
                    errorMessage = Utils.getValue("menu_label_85", activity);
                    handler.sendEmptyMessage(0);
                }

            }
        }).start();
    }

    private void showList() {
        if (articles != null) {
            // Cursors are set only when the list is not an error page. For recordIDs 50, 49, 48,
            // newerCursor becomes "50" and olderCursor becomes "48".
            if (!articles.get(0).get("recordID").equals("error")) {
                newerCursor = articles.get(0).get("recordID");
                olderCursor = articles.get(articles.size() - 1).get("recordID");
            }
        }

        adapter = new NewsAdapter(activity, articles,
                null);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Click positions are shifted down by one before indexing articles, so position 1
                // opens articles[0]. For position 0 the index becomes -1, and the resulting
                // exception is only printed.
                position = position - 1;
                try {
                    Bundle bundle = new Bundle();
                    bundle.putString("biz_id", bizId);
                    bundle.putString("biz_num_mod", bizNumMod);
                    // Every article opens with modID "3" and level "2", using its recordID as
                    // md_parent and its own ms_view_type.
                    bundle.putString("modID", "3");
                    bundle.putString("biz_mod_mod_name",
                            articles.get(position).get(
                                    "headLine").trim()
                                    .replaceAll("\\\\'", "'")
                                    .replaceAll("\\\\\"", "\""));
                    bundle.putString("ms_level_no", "2");
                    bundle.putString("md_parent",
                            articles.get(position).get("recordID"));
                    bundle.putString("ms_view_type",
                            articles.get(position).get("ms_view_type"));
                    bundle.putString("fromMenu", "0");
                    ((BaseActivity) getActivity())
                            .changeFragment(bundle);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Each pull starts a new task instance, since an AsyncTask can execute only once.
                new RefreshTask().execute();
            }
        });
        listView.setOnLoadMoreListener(new PullAndLoadListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Each load-more request likewise starts a new task instance.
                new LoadMoreTask().execute();
            }
        });
        ((BaseActivity) getActivity()).dismissProgress();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frame_news, container, false);
        activity = (Activity) rootView.getContext();
        this.inflater = inflater;
        dbHelper = new ActivityHelper(activity);
        listView = rootView.findViewById(R.id.listNews);
        if (getConnectionState() != 0) {
            // call readArguments
            readArguments();
            // call init load
            initLoad();
        } else {
            ((BaseActivity) getActivity()).goBack(true);
        }
        return rootView;
    }

    // Pauses the web views through reflection
    @Override
    public void onPause() {
        // webView and secondWebView are inherited fields, each paused by reflection in its own try
        // block, so one failure does not skip the other.
        if (webView != null) {
            try {
                Class
                        .forName("android.webkit.WebView")
                        .getMethod("onPause", (Class[]) null)
                        .invoke(webView, (Object[]) null);

            } catch (Exception e) {
                if (e.getMessage() != null) {
                    Log.e("error", e.getMessage());
                }
            }

        }
        if (secondWebView != null) {
            try {
                Class
                        .forName("android.webkit.WebView")
                        .getMethod("onPause", (Class[]) null)
                        .invoke(secondWebView, (Object[]) null);

            } catch (Exception e) {
                if (e.getMessage() != null) {
                    Log.e("error", e.getMessage());
                }
            }

        }

        // Runs after both pause attempts, whatever their outcome.
        super.onPause();
    }

    private class RefreshTask extends AsyncTask<Void, Void, Void> {
        protected Void doInBackground(Void... params) {
            // A fetch failure returns right away and leaves articles unchanged, but onPostExecute
            // still runs and refreshes the list.
            if (!isCancelled()) {
                try {
                    pageResults = ApiClient
                            .getNews(bizId, newerCursor, "", activity);
                } catch (Exception e) {
                    return null;
                }
                // The entries join the list that the adapter reads on the main thread, ahead of onPostExecute.
                final LinkedList<HashMap<String, String>> page = pageResults;
                activity.runOnUiThread(new Runnable() {
                public void run() {
                if (page != null) {
                    if (!page.get(0).get("recordID").equals("error")) {
                        // Entries are pushed onto the front one at a time. For example, a page of
                        // [60, 59] placed ahead of 50 gives 59, 60, 50.
                        for (int i = 0; i < page.size(); i++) {
                            articles.addFirst(page.get(i));
                        }
                    }
                }
                if (articles != null) {
                    if (articles.size() > 0) {
                        // newerCursor is re-read from whatever now sits at index 0, whether or not
                        // anything was added.
                        newerCursor = articles.get(0).get("recordID");
                    }
                }
                }
                });
            }

            return null;
        }

        /**
         * Runs on the main thread after the background step and refreshes the adapter against the
         * updated articles.
         */
        protected void onPostExecute(Void result) {
            onRefreshDone(result);
            super.onPostExecute(result);
        }

        protected void onCancelled() {
            listView.onLoadMoreComplete();
        }

        protected void onRefreshDone(Void result) {
            adapter.notifyDataSetChanged();
            listView.onRefreshComplete();
        }

    }

    private class LoadMoreTask extends AsyncTask<Void, Void, Void> {
        /**
         * Passes olderCursor as the third argument, where RefreshTask passes newerCursor as the
         * second; an exception leaves the list unchanged.
         */
        protected Void doInBackground(Void... params) {
            if (!isCancelled()) {
                try {
                    pageResults = ApiClient
                            .getNews(bizId, "", olderCursor, activity);
                } catch (Exception e) {
                    return null;
                }
                // The entries join the list that the adapter reads on the main thread, ahead of onPostExecute.
                final LinkedList<HashMap<String, String>> page = pageResults;
                activity.runOnUiThread(new Runnable() {
                public void run() {
                if (page != null) {
                    if (!page.get(0).get("recordID").equals("error")) {
                        for (int i = 0; i < page.size(); i++) {
                            // Appended in page order. With a list ending in 48 and a page of [47,
                            // 46], the list ends 48, 47, 46, and olderCursor becomes "46".
                            articles.add(page.get(i));
                        }
                    }
                }
                if (articles != null) {
                    if (articles.size() > 0) {
                        olderCursor = articles.get(articles.size() - 1).get(
                                "recordID");
                    }
                }
                }
                });
            }

            return null;
        }

        /**
         * Refreshes the adapter on the main thread once the appended entries are in place.
         */
        protected void onPostExecute(Void result) {
            onLoadMoreDone(result);
            super.onPostExecute(result);
        }

        protected void onCancelled() {
            listView.onLoadMoreComplete();
        }

        protected void onLoadMoreDone(Void result) {
            adapter.notifyDataSetChanged();
            listView.onLoadMoreComplete();
        }
    }
}
