package com.jaltato.thinkwarecloud.network.worker;

/** Reads the reply to record.deleterecordlist, which carries only its header. */
public class DeleteRecordListWorker extends AbstractContentListWorker {
}
