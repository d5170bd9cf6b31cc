package com.jaltato.thinkwarecloud.network.worker;

/** Reads the reply to location.registlocterms, which carries only its header. */
public class LocationTermsRegistWorker extends AbstractContentListWorker {
}
