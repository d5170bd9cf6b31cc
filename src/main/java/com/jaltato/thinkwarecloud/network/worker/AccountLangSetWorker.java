package com.jaltato.thinkwarecloud.network.worker;

/** Reads the reply to account.lang.set, which carries only its header. */
public class AccountLangSetWorker extends AbstractContentListWorker {
}
