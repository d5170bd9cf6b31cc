package com.jaltato.thinkwarecloud.network.entry;

/** The header item of a cloud reply (resultCd, resultMsg). */
public class HeaderEntry extends EntryBase {
}
