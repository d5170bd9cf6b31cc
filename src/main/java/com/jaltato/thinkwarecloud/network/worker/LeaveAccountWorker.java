package com.jaltato.thinkwarecloud.network.worker;

/** Reads the reply to account.leaveaccountexe, which carries only its header. */
public class LeaveAccountWorker extends AbstractContentListWorker {
}
