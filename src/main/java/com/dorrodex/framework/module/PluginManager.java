/*
 * Keeps a local registry of downloadable plugin modules and loads them on demand. init reads the
 * saved registry from an XML file on external storage, dropping it if another app version wrote
 * it. It then starts a thread that fetches the server's XML list, removes entries the server no
 * longer lists, and downloads each listed plugin whose version or file is missing.
 * installedPlugins holds what is on disk and loadable, while readyPlugins holds server entries
 * still needing install, which prepareAsync hands to InstallTask. Each list is guarded by locking
 * on the list object itself.
 */
package com.dorrodex.framework.module;

import android.content.Context;
import android.util.Xml;

import com.dorrodex.utils.HttpHelper;
import com.dorrodex.utils.ViewUtils;

import dalvik.system.DexClassLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

import org.xmlpull.v1.XmlPullParser;

public abstract class PluginManager {
    /**
     * One plugin entry, built either from the server list or from the saved registry. pid is the
     * key for every lookup, and time is compared for equality to decide whether the installed copy
     * is current.
     */
    protected static class PluginInfo {
        public int pid;
        public long time;
        public String path;
        /**
         * Download location. When it is null or empty, installPlugin registers the entry without
         * downloading, and loadPlugin then resolves className through the app's own class loader.
         */
        public String url;
        public String className;
        public boolean forceUpdate = false;
        /**
         * Set by installPlugin for the whole download, so InstallTask and fetchPluginList don't
         * start a second download of the same entry object.
         */
        public boolean downloading = false;
    }

    /**
     * Installed, loadable entries. addOrUpdate replaces an entry with the same pid instead of
     * adding a second one.
     */
    private ArrayList<PluginInfo> installedPlugins = new ArrayList<PluginInfo>();
    /**
     * Server entries from the latest successful check that were out of date at that time. The
     * whole list is replaced on each check.
     */
    private ArrayList<PluginInfo> readyPlugins = new ArrayList<PluginInfo>();
    private String serverUrl;
    private String appVersion;

    public PluginManager(String url) {
        serverUrl = url;
    }

    private void addOrUpdate(PluginInfo info) {
        synchronized (installedPlugins) {
            // Applies the same rule as isValid, so an entry with a pid or time of zero or less, or
            // an empty class name, never enters the registry.
            if(info.pid <= 0 || info.className == null || info.className.length() <= 0 || info.time <= 0) {
                return;
            }
            for(int i = 0; i < installedPlugins.size(); i++) {
                PluginInfo exist = installedPlugins.get(i);
                if (exist == null) {
                    continue;
                }
                // For the same pid, the stored entry takes the new time, path and class name but
                // keeps its own url and forceUpdate values.
                if(exist.pid == info.pid) {
                    exist.time = info.time;
                    exist.path = info.path;
                    exist.className = info.className;
                    return;
                }
            }
            installedPlugins.add(info);
        }
    }

    /**
     * Runs the check on a new thread so that init returns without waiting for network requests or
     * downloads.
     */
    private void startUpdateCheck() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                fetchPluginList();
            }
        }).start();
    }

    private void fetchPluginList() {
        ArrayList<PluginInfo> newInfos = new ArrayList<PluginInfo>();
        HttpHelper client = new HttpHelper();
        String requrl = serverUrl;
        // Appends a random number as a query parameter, joined with & or ? depending on whether
        // the URL already has a query, so every request URL differs.
        if(requrl.contains("?")) {
            requrl += "&random=";
        } else {
            requrl += "?random=";
        }
        requrl += Math.random();
        String response = client.request(requrl, "GET", null, null, null);

        // A null response counts as a failed request. The method then returns without touching
        // either list or the files.
        boolean ret = (response != null);
        boolean complete = true;

        if(ret) {
            XmlPullParser xmlPullParser = null;
            int evtType = XmlPullParser.END_DOCUMENT;
            try {
                StringReader reader = new StringReader(response);
                xmlPullParser = Xml.newPullParser();
                xmlPullParser.setInput(reader);
                evtType = xmlPullParser.getEventType();
            } catch (Exception e) {
                ret = false;
            }
            if(ret) {
                PluginInfo info = null;
                try {
                    while(evtType != XmlPullParser.END_DOCUMENT) {
                        String tag = xmlPullParser.getName();

                        switch (evtType) {
                            case XmlPullParser.START_TAG: {
                                // Child tags fill the entry opened by the latest jar tag. A child
                                // tag that appears before any jar tag finds info null, and the
                                // resulting exception marks the parse incomplete.
                                if(tag.equals("jar")) {
                                    info = new PluginInfo();
                                } else if(tag.equals("pid")) {
                                    info.pid = Integer.parseInt(xmlPullParser.nextText());
                                } else if(tag.equals("url")) {
                                    info.url = xmlPullParser.nextText();
                                } else if(tag.equals("time")) {
                                    info.time = Long.parseLong(xmlPullParser.nextText());
                                } else if(tag.equals("cname")) {
                                    info.className = xmlPullParser.nextText();
                                } else if(tag.equals("can_force_update")) {
                                    String flag = xmlPullParser.nextText();
                                    if(flag != null) {
                                        info.forceUpdate = flag.equals("1");
                                    }
                                }
                            } break;
                            case XmlPullParser.END_TAG: {
                                // Only entries that pass isValid at their closing jar tag are
                                // kept. A missing or non-positive pid or time, or an empty cname,
                                // drops that entry alone.
                                if(tag.equals("jar") && isValid(info)) {
                                    newInfos.add(info);
                                }
                            } break;
                            default: {
                            }
                        }
                        evtType = xmlPullParser.next();
                    }
                } catch (Exception e) {
                    // 解析出错时保留已读取的插件，也不删除未读到的已安装插件
                    complete = false;
                }
            }
        }

        if(!ret) {
            return;
        }

        if(complete) {
            removeStale(newInfos);
        }

        // Keeps only the listed entries that don't match an installed copy with the same pid and
        // time and an existing file. Example: installed pid 3 with time 100 and listed pid 3 with
        // time 200 makes pid 3 an update.
        ArrayList<PluginInfo> updates = newInfos;
        if(newInfos.size() > 0) {
            updates = new ArrayList<PluginInfo>();
            for( int i = 0; i < newInfos.size(); i++) {
                PluginInfo info = newInfos.get(i);
                if(!isUpToDate(info)) {
                    updates.add(info);
                }
            }
        }
        // readyPlugins is replaced before installing starts. prepareAsync can therefore already
        // find these entries, and because they are the same objects, InstallTask sees their
        // downloading flag.
        synchronized (readyPlugins) {
            readyPlugins.clear();
            readyPlugins.addAll(updates);
        }

        // Downloads run one after another on this thread, and an entry whose download InstallTask
        // already started is skipped. Entries stay in readyPlugins after they are installed.
        for(int i = 0; i < updates.size(); i++) {
            PluginInfo info = updates.get(i);
            if(!info.downloading) {
                installPlugin(info);
            }
        }
    }

    /**
     * Returns true on success. If localpath exists and its size equals the server's
     * Content-Length, nothing is read. Otherwise the body is written to a .tmp sibling, which is
     * renamed onto localpath only when the byte count matches Content-Length or the length is
     * unknown (-1).
     */
    private boolean downloadFile(String urlStr, String localpath) {
        if(urlStr == null || localpath == null) {
            return false;
        }
        boolean success = false;
        long filesize = 0;
        File localFile = new File(localpath);
        boolean exist = localFile.exists();
        if(exist) {
            filesize = localFile.length();
        }

        HttpURLConnection urlConn =  null;
        String temppath = null;
        try {
            URL url = new URL(urlStr);
            System.out.println(urlStr);
            urlConn = (HttpURLConnection) url.openConnection();
            urlConn.setRequestMethod("GET");
            urlConn.setConnectTimeout(20000);
            urlConn.setReadTimeout(30000);
            urlConn.setInstanceFollowRedirects(true);
            urlConn.setDoInput(true);

            int code = urlConn.getResponseCode();
            if(code == HttpURLConnection.HTTP_OK) {
                int contentLength = urlConn.getContentLength();
                if(exist && filesize == contentLength) {
                    // 本地文件大小一致，无需重新下载
                    success = true;
                } else {
                    InputStream in = urlConn.getInputStream();
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    byte[] data = new byte[2048];
                    int byteReaded = 0;
                    int totalReaded = 0;
                    // Everything from the first dot onward is replaced: /sd/app/plugin/abc.jar
                    // gives /sd/app/plugin/abc.tmp.
                    temppath = localpath.substring(0, localpath.indexOf('.')) + ".tmp";
                    FileOutputStream fos = new FileOutputStream(temppath);
                    while (( byteReaded = in.read(data, 0, data.length)) != -1) {
                        totalReaded += byteReaded;
                        fos.write(data, 0, byteReaded);
                    }
                    fos.close();
                    // A short body, such as 1500 of 2048 announced bytes, leaves success false.
                    // The temp file is then deleted below, and any existing localpath file stays
                    // as it was.
                    if(totalReaded == contentLength || contentLength <= 0) {
                        File file = new File(temppath);
                        file.renameTo(new File(localpath));
                        success = true;
                        try {
                            System.out.println("ok");
                        } catch(Exception e) {
                            System.out.println("" + e.getMessage());
                            success = true;
                        }
                    }
                    bos.close();
                    in.close();
                }
            } else {
                System.out.println("" + urlConn.getResponseMessage());
            }
        } catch (Exception e) {
            System.out.println("" + e.getMessage());
        }

        // 下载失败时删除临时文件，保留已安装的插件
        if(!success && temppath != null) {
            File file = new File(temppath);
            file.delete();
        }
        if(urlConn != null) {
            urlConn.disconnect();
        }
        return success;
    }

    /**
     * Blocks the calling thread for the whole download; it is called from the update thread and
     * from InstallTask. A url without a slash leaves the entry uninstalled and its downloading
     * flag untouched.
     */
    final void installPlugin(PluginInfo info) {
        if(info.url != null && info.url.length() > 0) {
            int findex = info.url.lastIndexOf("/");
            if(findex != -1) {
                info.downloading = true;
                // The file name keeps the url's last slash: .../files/abc.jar gives /abc.jar,
                // which is appended to the plugin folder path.
                String filename = info.url.substring(findex);
                String path = ViewUtils.getExternalStoragePath() + "/GreenULink/appdata/plugin";
                File f = new File(path);
                if(!f.exists()) {
                    f.mkdirs();
                }
                path = path + filename;
                // The registry and plugins.xml change only on success. A failed download leaves
                // the previously installed entry and its file as they were.
                if(downloadFile(info.url, path)) {
                    info.path = path;
                    addOrUpdate(info);
                    saveInstalledList();
                }
                // Cleared after both success and failure, which ends InstallTask's wait loop.
                info.downloading = false;
            }
        } else {
            // With no url, the entry is registered with whatever path it has, which is null for
            // server entries, so loadPlugin resolves the class from the app itself.
            addOrUpdate(info);
            saveInstalledList();
        }
    }

    /**
     * Acceptance rule used at each closing jar tag, both for the server list and for the saved
     * list.
     */
    private boolean isValid(PluginInfo info) {
        if(info.pid <= 0 || info.className == null || info.className.length() <= 0 || info.time <= 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * True only if some installed entry has the same pid and time and a path to a file that
     * exists. Entries without a path therefore never count as up to date, and InstallTask reports
     * false for them.
     */
    final boolean isUpToDate(PluginInfo info) {
        synchronized (installedPlugins) {
            for(int j = 0; j < installedPlugins.size(); j++) {
                PluginInfo exist =  installedPlugins.get(j);
                if(exist == null) {
                    continue;
                }
                if(info.pid == exist.pid && info.time == exist.time && exist.path != null && new File(exist.path).exists()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns null when the file is missing or when loading or createModule throws.
     */
    private PluginModule loadPlugin(PluginInfo info, Context context) {
        try {
            Class<?> cls;
            if(info.path == null || info.path.length() <= 0) {
                cls = context.getClassLoader().loadClass(info.className);
            } else {
                File f = new File(info.path);
                if(!f.exists()) {
                    return null;
                }
                // Each call builds a new DexClassLoader. The app-private jar directory is its
                // optimized output directory, and this class's loader is its parent, so plugin
                // code can resolve app classes such as PluginModule.
                DexClassLoader classLoader = new DexClassLoader(info.path, context.getDir("jar", Context.MODE_PRIVATE).getAbsolutePath(), null, getClass().getClassLoader());
                cls = classLoader.loadClass(info.className);
            }
            if(cls != null) {
                return createModule(cls, context);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Fills installedPlugins from plugins.xml in the layout saveInstalledList writes. A missing
     * file leaves the list empty.
     */
    private void loadInstalledList() {
        String path = ViewUtils.getExternalStoragePath() + "/GreenULink/appdata/plugin";
        File f = new File(path, "plugins.xml");
        if(!f.exists()) {
            return;
        }

        InputStreamReader reader = null;
        FileInputStream input = null;
        String savedVersion = null;
        try {
            input = new FileInputStream(f);
            reader = new InputStreamReader(input);
            XmlPullParser xmlPullParser = Xml.newPullParser();
            xmlPullParser.setInput(reader);
            int evtType = xmlPullParser.getEventType();
            PluginInfo info = null;

            while(evtType != XmlPullParser.END_DOCUMENT) {
                String tag = xmlPullParser.getName();
                switch(evtType) {
                    case XmlPullParser.START_TAG: {
                        if(tag.equals("appver")) {
                            savedVersion = xmlPullParser.nextText();
                        } else if(tag.equals("jar")) {
                            info = new PluginInfo();
                        } else if(tag.equals("pid")) {
                            info.pid = Integer.parseInt(xmlPullParser.nextText());
                        } else if(tag.equals("path")) {
                            info.path = xmlPullParser.nextText();
                        } else if(tag.equals("time")) {
                            info.time = Long.parseLong(xmlPullParser.nextText());
                        } else if(tag.equals("cname")) {
                            info.className = xmlPullParser.nextText();
                        }
                    } break;
                    case XmlPullParser.END_TAG: {
                        if(tag.equals("jar") && isValid(info)) {
                            synchronized (installedPlugins) {
                                // Added directly rather than through addOrUpdate, so entries are
                                // taken exactly as they appear in the file.
                                installedPlugins.add(info);
                            }
                        }
                    } break;
                    default: {
                    }
                }
                evtType = xmlPullParser.next();
            }
        } catch (Exception e) {
            synchronized (installedPlugins) {
                installedPlugins.clear();
            }
        }
        // A list saved by another app version, or one with no appver tag, is discarded. appVersion
        // must be set before this runs, which init does.
        if(savedVersion == null || !savedVersion.equals(appVersion)) {
            synchronized (installedPlugins) {
                installedPlugins.clear();
            }
        }

        try {
            if(reader != null) {
                reader.close();
            }
            if(input != null) {
                input.close();
            }
        } catch(Exception e) {
        }
    }

    /**
     * Rewrites the whole registry as one XML string. Path and class name sit in CDATA sections so
     * characters such as & or < need no escaping. url, forceUpdate and downloading are not stored.
     */
    private boolean saveInstalledList() {
        StringBuffer sb = new StringBuffer();
        sb.append("<config>");
        sb.append("<appver>" + appVersion + "</appver>");
        synchronized (installedPlugins) {
            for(int i = 0; i < installedPlugins.size(); i++) {
                PluginInfo info = installedPlugins.get(i);
                if(info == null) {
                    continue;
                }
                sb.append("<jar>");
                sb.append("<pid>" + info.pid + "</pid>");
                if(info.path != null) {
                    sb.append("<path><![CDATA[" + info.path + "]]></path>");
                }
                sb.append("<cname><![CDATA[" + info.className + "]]></cname>");
                sb.append("<time>" + info.time + "</time>");
                sb.append("</jar>");
            }
        }
        sb.append("</config>");
        byte[] conf =  sb.toString().getBytes();

        String path = ViewUtils.getExternalStoragePath() + "/GreenULink/appdata/plugin";
        File f = new File(path);
        if(!f.exists()) {
            f.mkdirs();
        }

        path = path + "/plugins.xml";
        try {
            FileOutputStream fw = new FileOutputStream(path);
            fw.write(conf);
            fw.flush();
            fw.close();
        } catch(Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Removes installed entries whose pid the server no longer lists. Example: with installed pids
     * 1 and 2 and listed pid 2, pid 1 is removed and i steps back so the entry that moved into its
     * slot is checked next. Its file is deleted unless a remaining entry uses the same path.
     */
    private void removeStale(ArrayList<PluginInfo> newInfos) {
        boolean delete = false;
        synchronized (installedPlugins) {
            for(int i = 0; i < installedPlugins.size(); i++) {
                PluginInfo info = installedPlugins.get(i);
                boolean exist = false;
                for(int j = 0; j < newInfos.size(); j++) {
                    PluginInfo newInfo = newInfos.get(j);
                    if(newInfo == null) {
                        continue;
                    }
                    if(info.pid == newInfo.pid) {
                        exist = true;
                        break;
                    }
                }
                if(!exist) {
                    installedPlugins.remove(i);
                    i--;
                    delete = true;
                    if(info.path != null && info.path.length() > 0) {
                        boolean del = true;
                        for(int m = 0; m < installedPlugins.size(); m++) {
                            PluginInfo other = installedPlugins.get(m);
                            if(other == null) {
                                continue;
                            }
                            if(info.path.equals(other.path)) {
                                del = false;
                                break;
                            }
                        }
                        if(del) {
                            new File(info.path).delete();
                        }
                    }
                }
            }
        }
        // plugins.xml is rewritten only when at least one entry was removed.
        if(delete) {
            saveInstalledList();
        }
    }

    /**
     * Starts work only for a pid in readyPlugins. For any other pid, including any pid before the
     * first check completes, listener is never called.
     */
    protected void prepareAsync(int pluginId, Context context, LoadCallback listener) {
        PluginInfo readyPlugin = null;
        synchronized (readyPlugins) {
            for(PluginInfo info: readyPlugins) {
                if(info.pid == pluginId) {
                    readyPlugin = info;
                    break;
                }
            }
        }
        if(readyPlugin != null) {
            // 开始异步下载
            new Thread(new InstallTask(this, readyPlugin, listener)).start();
        }
    }

    /**
     * Loads the first installed entry with this pid and keeps the installedPlugins lock during
     * class loading. Returns null when no entry matches or loading fails.
     */
    protected PluginModule loadModule(int pluginId, Context context) {
        synchronized (installedPlugins) {
            for(PluginInfo info: installedPlugins) {
                if(info.pid == pluginId) {
                    return loadPlugin(info, context);
                }
            }
        }
        return null;
    }

    /**
     * Looks only at readyPlugins, so it returns null for plugins that are already up to date and
     * for any pid before the first successful check.
     */
    protected PluginInfo findInfo(int pluginId) {
        synchronized (readyPlugins) {
            for(PluginInfo info: readyPlugins) {
                if(info.pid == pluginId) {
                    return info;
                }
            }
        }
        return null;
    }

    /**
     * The order matters. appVersion is read before the saved list is compared with it, and the
     * saved list is loaded before the background check compares server entries against it.
     */
    public void init(Context context) {
        appVersion = ViewUtils.getVersionName(context);
        loadInstalledList();
        startUpdateCheck();
    }

    /**
     * Turns a class loaded by loadPlugin into a module. Any exception is caught by loadPlugin,
     * which then returns null.
     */
    public abstract PluginModule createModule(Class<?> cls, Context context) throws Exception;

    /**
     * Receives isUpToDate for the requested entry after InstallTask finishes, always on the main
     * thread.
     */
    public interface LoadCallback {
        public void onResult(boolean result);
    }
}
