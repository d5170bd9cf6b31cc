package com.jaltato.thinkwarecloud.network.worker;

/** Reads the reply to blackbox.create, which carries only its header. */
public class BlackboxCreateWorker extends AbstractContentListWorker {
}
