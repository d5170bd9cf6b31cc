package com.jaltato.thinkwarecloud.data;

/**
 * One notification row: its type (0 zone entered, 1 zone left, 2 firmware update), the dashcam
 * model, a title, a sub title and the date text.
 */
public class NotificationItem {
    private int type;
    private String model;
    private String title;
    private String subTitle;
    private String date;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
