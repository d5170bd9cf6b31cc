package com.jaltato.thinkwarecloud.util;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Carries an object that is not Parcelable (such as a list of record items) in an Intent between
 * screens of this process: the parcel holds a key, and the object stays in a table here until the
 * receiving side reads it back.
 */
public class ParcelableObject implements Parcelable {

    private static final Map<Integer, Object> objects = new HashMap<>();
    private static final AtomicInteger nextKey = new AtomicInteger();

    private final int key;
    private final Object object;

    public ParcelableObject(Object object) {
        this.key = nextKey.incrementAndGet();
        this.object = object;
        synchronized (objects) {
            objects.put(key, object);
        }
    }

    private ParcelableObject(int key) {
        this.key = key;
        synchronized (objects) {
            this.object = objects.remove(key);
        }
    }

    public Object getObject() {
        return object;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(key);
    }

    public static final Creator<ParcelableObject> CREATOR = new Creator<ParcelableObject>() {
        @Override
        public ParcelableObject createFromParcel(Parcel source) {
            return new ParcelableObject(source.readInt());
        }

        @Override
        public ParcelableObject[] newArray(int size) {
            return new ParcelableObject[size];
        }
    };
}
