package com.jaltato.thinkwarecloud.network.listener;

/** The listener type a downloader Request holds; Request calls nothing on it. */
public interface IRequestListener {
}
