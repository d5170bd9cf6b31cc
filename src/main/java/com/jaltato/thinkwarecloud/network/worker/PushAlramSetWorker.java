package com.jaltato.thinkwarecloud.network.worker;

/** Reads the reply to push.set, which carries only its header. */
public class PushAlramSetWorker extends AbstractContentListWorker {
}
