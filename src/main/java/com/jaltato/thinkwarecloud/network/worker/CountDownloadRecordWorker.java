package com.jaltato.thinkwarecloud.network.worker;

/** Reads the reply to record.countDownloadRecord, which carries only its header. */
public class CountDownloadRecordWorker extends AbstractContentListWorker {
}
