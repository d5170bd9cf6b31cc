package com.jaltato.thinkwarecloud.network.worker;

/** Reads the reply to account.notification.set, which carries only its header. */
public class AccountNotificationModifyWorker extends AbstractContentListWorker {
}
