package com.jaltato.thinkwarecloud.network.worker;

/** Reads the reply to sign.out, which carries only its header. */
public class SignOutWorker extends AbstractContentListWorker {
}
