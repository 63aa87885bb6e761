/*
 * Supplies the app's pages by numeric page id, and prefers a downloaded plugin over the page class
 * built into the app. getPage uses a lazily created shared instance, whose init loads the saved
 * plugin registry and starts a background check of a server list whose URL contains the app
 * version. When a page id has a force-update entry but no installed plugin, the caller gets a
 * placeholder that offers retry, downloads the plugin, swaps the real page in and replays calls it
 * received in the meantime. Every returned page has its view id set to its page id, so getPageId
 * can map it back.
 */
package com.dorrodex.framework.module;

import android.content.Context;
import android.util.Pair;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.dorrodex.bluecarkey.HomePage;
import com.dorrodex.bluecarkey.MainLayout;
import com.dorrodex.ctrls.StatusTips;
import com.dorrodex.framework.BasePage;
import com.dorrodex.framework.Page;
import com.dorrodex.setting.SettingPage;
import com.dorrodex.utils.ViewUtils;

import java.lang.reflect.Constructor;
import java.util.ArrayList;

public class PageModuleManager extends PluginManager {

    public static final int PAGE_1 = 1;
    public static final int PAGE_2 = 2;
    public static final int PAGE_3 = 3;
    public static final int PAGE_4 = 4;
    public static final int PAGE_5 = 5;
    public static final int PAGE_6 = 6;
    public static final int PAGE_7 = 7;
    public static final int PAGE_8 = 8;
    public static final int PAGE_9 = 9;

    /**
     * Holds the built-in page classes keyed by page id. It is static, filled by the constructor
     * and searched by class in getPageId.
     */
    private static SparseArray<Class<?>> pageClasses = new SparseArray<Class<?>>();

    private static PageModuleManager instance = null;

    /**
     * Creates the single instance on the first call, so the context matters only then. Later calls
     * return the same instance whatever context is passed.
     */
    public static PageModuleManager getInstance(Context context) {
        if(instance == null) {
            String url = "http://203.0.113.10/iot/apk_" + ViewUtils.getVersionName(context) + "/update.xml";
            instance = new PageModuleManager(url);
            instance.init(context);
        }
        return instance;
    }

    /**
     * Returns the view id when one is set, which createPage always does. Otherwise it looks up the
     * page's class among the built-in classes: a SettingPage without an id gives 8, and a class
     * missing from the table gives -1.
     */
    public static int getPageId(Page page) {
        if(page != null) {
            int pId = ((View)page).getId();
            if(pId != View.NO_ID) return pId;
            Class<?> cls = page.getClass();
            int cIndex = pageClasses.indexOfValue(cls);
            if(cIndex >= 0) {
                return pageClasses.keyAt(cIndex);
            }
        }
        return -1;
    }

    /**
     * Tries three sources in order: the installed plugin for this id, then a PendingPage when the
     * server marks the id as force-update, then the built-in class. Returns null if all three
     * fail.
     */
    private Page createPage(int pageId, Context context) {
        Page result = (Page)loadModule(pageId, context);
        if(result == null) {
            PluginInfo info = findInfo(pageId);
            // findInfo only sees entries that the last check found out of date. Before that check
            // finishes, the built-in class is used even for force-update ids.
            if(info != null && info.forceUpdate) {
                PendingPage pendingPage = new PendingPage(context);
                result = pendingPage;
                pendingPage.loadPage(pageId);
            }
        }
        if(result == null) {
            Class<?> cls = pageClasses.get(pageId);
            if(cls != null) {
                try {
                    // If the constructor fails, the error is logged and the result stays null.
                    result = (Page)createModule(cls, context);
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Setting the id here is what lets getPageId, and view lookups by id, find the page,
        // PendingPage included.
        if(result != null) {
            ((View)result).setId(pageId);
        }
        return result;
    }

    public static Page getPage(int pageId, Context context) {
        PageModuleManager manager = getInstance(context);
        return manager.createPage(pageId, context);
    }

    /**
     * Only pages 1, 3 and 8 have built-in classes. Any other id yields a page only through an
     * installed plugin or a PendingPage.
     */
    private PageModuleManager(String url) {
        super(url);
        pageClasses.put(PAGE_1, MainLayout.class);
        pageClasses.put(PAGE_3, HomePage.class);

        // 页面8是设置页面
        pageClasses.put(PAGE_8, SettingPage.class);
    }

    /**
     * The class needs a public constructor that takes a Context and must implement PluginModule.
     * Otherwise getConstructor or the cast throws, and loadPlugin and createPage catch that.
     */
    @Override
    public PluginModule createModule(Class<?> cls, Context context) throws Exception{
        Constructor<?> ctor = cls.getConstructor(Context.class);
        if(ctor != null) {
            return (PluginModule)ctor.newInstance(context);
        }
        return null;
    }

    /**
     * Placeholder page that shows status tips while its plugin downloads, then hosts the loaded
     * page and forwards invoke calls to it.
     */
    private class PendingPage extends BasePage {

        private StatusTips statusTips;
        private Page page;
        /**
         * Calls made before the real page exists, kept in arrival order as a method name plus its
         * arguments.
         */
        private ArrayList<Pair<String, Object[]>> pendingCalls = new ArrayList<Pair<String, Object[]>>();
        private int pageId = -1;

        public PendingPage(Context context) {
            super(context);
            initView();
        }

        private void initView() {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            statusTips = new StatusTips(getContext());
            addView(statusTips, params);

            statusTips.showRetry();
            statusTips.setOnRetryListener(new StatusTips.OnRetryListener() {
                @Override
                public void onRetry() {
                    requestLoad();
                }
            });
        }

        /**
         * The callback arrives on the main thread by way of InstallTask, so showPage can change
         * views directly. If prepareAsync finds no ready entry for pageId, no callback ever comes
         * and the retry tips stay on screen.
         */
        private void requestLoad() {
            statusTips.showRetry();
            if(pageId != -1) {
                prepareAsync(pageId, getContext(), new LoadCallback() {
                    @Override
                    public void onResult(boolean result) {
                        Page loaded = null;
                        if (result) {
                            // After a successful install the page is loaded from the registry.
                            // loadModule can still return null, and that also leads to the
                            // no-network tips.
                            loaded = (Page) loadModule(pageId, getContext());
                        }
                        showPage(loaded);
                    }
                });
            }
        }

        private void showPage(Page loaded) {
            page = loaded;
            if(page != null) {
                removeAllViews();
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                addView((View)page, params);
                // Replays the queued calls in their original order and discards their return
                // values.
                for (int j = 0; j < pendingCalls.size(); j++) {
                    Pair<String, Object[]> pair = pendingCalls.get(j);
                    page.invoke(pair.first, pair.second);
                }
                pendingCalls.clear();
            } else {
                // page stays null here, so later invoke calls keep being queued until a retry
                // succeeds.
                statusTips.showNoNetwork();
            }
        }

        @Override
        public Object invoke(String method, Object... params) {
            if(page != null) {
                return page.invoke(method, params);
            } else {
                // A queued call returns null, so a caller can't tell it apart from a real null
                // result.
                pendingCalls.add(new Pair<String, Object[]>(method, params));
                return null;
            }
        }

        public void loadPage(int pageId) {
            this.pageId = pageId;
            requestLoad();
        }
    };
}
