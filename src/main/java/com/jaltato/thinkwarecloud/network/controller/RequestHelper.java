/*
 * Turns a cloud command into a queued request. createWorker picks the reply reader by exact
 * command string, and requestSgw wraps the URL, body, headers, handler and listener in a
 * ContentListRequest and enqueues it on one static Downloader shared by every call. The worker
 * later parses the reply and posts the outcome to the listener on the given handler. The cloud.url
 * system property redirects both the base URL and the reachability host.
 */
package com.jaltato.thinkwarecloud.network.controller;

import android.net.Uri;
import android.os.Handler;

import com.jaltato.thinkwarecloud.network.downloader.ContentListRequest;
import com.jaltato.thinkwarecloud.network.downloader.DownloadRequest;
import com.jaltato.thinkwarecloud.network.downloader.Downloader;
import com.jaltato.thinkwarecloud.network.listener.IContentListListener;
import com.jaltato.thinkwarecloud.network.worker.AbstractContentListWorker;
import com.jaltato.thinkwarecloud.network.worker.AccountLangSetWorker;
import com.jaltato.thinkwarecloud.network.worker.AccountNotificationModifyWorker;
import com.jaltato.thinkwarecloud.network.worker.BlackboxCreateWorker;
import com.jaltato.thinkwarecloud.network.worker.BlackboxListWorker;
import com.jaltato.thinkwarecloud.network.worker.BlackboxStreamCheckWorker;
import com.jaltato.thinkwarecloud.network.worker.BlackboxStreamReportingWorker;
import com.jaltato.thinkwarecloud.network.worker.BlackboxStreamWorker;
import com.jaltato.thinkwarecloud.network.worker.CheckRecordPlayWorker;
import com.jaltato.thinkwarecloud.network.worker.CountDownloadRecordWorker;
import com.jaltato.thinkwarecloud.network.worker.DeleteRecordListWorker;
import com.jaltato.thinkwarecloud.network.worker.DriveLogWorker;
import com.jaltato.thinkwarecloud.network.worker.InitWorker;
import com.jaltato.thinkwarecloud.network.worker.LeaveAccountWorker;
import com.jaltato.thinkwarecloud.network.worker.LocationTermsAgreeInfoWorker;
import com.jaltato.thinkwarecloud.network.worker.LocationTermsGetWorker;
import com.jaltato.thinkwarecloud.network.worker.LocationTermsRegistWorker;
import com.jaltato.thinkwarecloud.network.worker.PushAlramGetWorker;
import com.jaltato.thinkwarecloud.network.worker.PushAlramSetWorker;
import com.jaltato.thinkwarecloud.network.worker.RecordListWorker;
import com.jaltato.thinkwarecloud.network.worker.ServiceUsageInfoListWorker;
import com.jaltato.thinkwarecloud.network.worker.SignInWorker;
import com.jaltato.thinkwarecloud.network.worker.SignOutWorker;
import com.jaltato.thinkwarecloud.util.Logger;

import java.net.URL;
import java.util.HashMap;

/**
 * Sends cloud requests: each command gets its worker, and its request joins the one shared
 * Downloader queue. The cloud base URL is the system property "cloud.url" when set.
 */
public class RequestHelper {
    private static final String TAG = "RequestHelper";
    /**
     * Fallback base URL, returned only when cloud.url is unset.
     */
    private static final String SERVER_URL = "https://www.company.example";
    /**
     * Created once with the class, so every request from any caller goes through this one queue.
     */
    private static final Downloader downloader = new Downloader();

    public static String getServerUrl() {
        // A property that is set but empty is returned as it is; only an unset one falls back.
        return System.getProperty("cloud.url", SERVER_URL);
    }

    /** The host a reachability check resolves: the given one, or the host of "cloud.url" when that is set. */
    public static String getReachabilityHost(String host) {
        String url = System.getProperty("cloud.url");
        // The property's host replaces the argument even when none is found. A value with no
        // scheme, such as a bare host name, has no authority, so getHost gives null.
        return url == null ? host : Uri.parse(url).getHost();
    }

    /**
     * Matching is exact and case-sensitive: "blackbox.list" gets a BlackboxListWorker, while
     * "Blackbox.list" or any unlisted command falls to the default worker, which keeps the reply
     * header but drops every body item. Each call makes a new worker, so header lists never mix
     * between requests.
     */
    static AbstractContentListWorker createWorker(String command) {
        switch (command) {
            case "init": return new InitWorker();
            case "sign.in": return new SignInWorker();
            case "sign.out": return new SignOutWorker();
            case "account.lang.set": return new AccountLangSetWorker();
            case "account.notification.set": return new AccountNotificationModifyWorker();
            case "account.leaveaccountexe": return new LeaveAccountWorker();
            case "blackbox.list": return new BlackboxListWorker();
            case "blackbox.create": return new BlackboxCreateWorker();
            case "blackbox.stream.check": return new BlackboxStreamCheckWorker();
            case "blackbox.stream": return new BlackboxStreamWorker();
            case "blackbox.stream.reporting": return new BlackboxStreamReportingWorker();
            case "drivelog.list": return new DriveLogWorker();
            case "location.getlocagreeinfo": return new LocationTermsAgreeInfoWorker();
            case "location.getloctermslist": return new LocationTermsGetWorker();
            case "location.registlocterms": return new LocationTermsRegistWorker();
            case "push.get": return new PushAlramGetWorker();
            case "push.set": return new PushAlramSetWorker();
            case "record.recordlist": return new RecordListWorker();
            case "record.checkRecordPlay": return new CheckRecordPlayWorker();
            case "record.countDownloadRecord": return new CountDownloadRecordWorker();
            case "record.deleterecordlist": return new DeleteRecordListWorker();
            case "servicelimit.getUsageInfo": return new ServiceUsageInfoListWorker();
            // account.get: no screen reads its reply, so only the header is read
            default: return new AbstractContentListWorker() {
            };
        }
    }

    public static void requestSgw(String command, String url, String body, IContentListListener listener,
                                  HashMap<String, String> headerProperty, Handler handler) {
        try {
            // A URL that is not absolute makes new URL throw, and so does a null command in the
            // switch; either way nothing is enqueued and the listener is never called.
            ContentListRequest request = new ContentListRequest(new URL(url), createWorker(command), listener);
            request.setBody(body);
            request.setHeaderProperty(headerProperty);
            request.setHandler(handler);
            request.setProtocol("http");
            // Once the request is enqueued, success or failure reaches the listener only through
            // the worker's callbacks.
            downloader.enqueue(request, DownloadRequest.PRIORITY_NORMAL);
        } catch (Exception e) {
            Logger.e(TAG, command + " not sent: " + e);
        }
    }
}
