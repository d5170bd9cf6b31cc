package com.jaltato.thinkwarecloud.common;

import android.content.Context;

import com.jaltato.thinkwarecloud.amba.core.AmbaConnection;
import com.jaltato.thinkwarecloud.amba.core.AmbaRemoteStatus;

import java.util.Locale;

/**
 * The languages the connected dashcam speaks, as its system status lists them (codes such as
 * "en"); a language's setting value is its place in that list. Without a status only English is
 * offered.
 */
public class LanguageSettings {

    public static class LanguageItem {
        public final String title;
        public final int value;
        public final String code;

        public LanguageItem(String title, int value, String code) {
            this.title = title;
            this.value = value;
            this.code = code;
        }

        @Override
        public String toString() {
            return value + ":" + code + " (" + title + ")";
        }
    }

    public static LanguageItem[] loadSystemLanguages(Context context) {
        AmbaRemoteStatus.System status = AmbaConnection.getInstance().getCachedSystemStatus();
        String[] codes = status != null && status.languages != null && status.languages.length > 0
                ? status.languages : new String[]{"en"};
        LanguageItem[] items = new LanguageItem[codes.length];
        for (int i = 0; i < codes.length; i++) {
            Locale locale = Locale.forLanguageTag(codes[i]);
            String title = locale.getDisplayLanguage(locale);
            items[i] = new LanguageItem(title.isEmpty() ? codes[i] : title, i, codes[i]);
        }
        return items;
    }
}
