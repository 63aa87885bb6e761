// A stand-in for Bugly's crash-report service, not the real thing: the app keeps calling the real
// library's CrashReport.initCrashReport, and under Robolectric this shadow takes the call, so no run
// or test reaches the crash-report servers. It only records that the app started crash reporting.
package standin;

import android.content.Context;

import com.tencent.bugly.crashreport.CrashReport;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Ignores context and debug, and installs no crash handler, unlike Bugly's initCrashReport.
 */
@Implements(value = CrashReport.class, isInAndroidSdk = false)
public class CrashReportService {
    public static String appId;

    @Implementation
    protected static void initCrashReport(Context context, String id, boolean debug) {
        appId = id;
    }
}
