/*
 * Carries a download flag and a file size between Android components by writing them into a
 * Parcel. The private Parcel constructor, reached through CREATOR, reads them back in the same
 * order.
 */
package com.tormetor.applications.android.maps2go;

import android.os.Parcel;
import android.os.Parcelable;

class DownloadFileDetails implements Parcelable {
    private boolean isDownloadingMap;
    private int fileSize;

    public DownloadFileDetails(boolean isDownloadingMap, int fileSize) {
        super();
        setDownloadingMap(isDownloadingMap);
        setFileSize(fileSize);
    }

    // Parcel constructor
    private DownloadFileDetails(Parcel in) {
        // Reads must mirror writeToParcel: first a boolean array of length 1 for the flag, then
        // the int size. A different array length or order would misread the fields.
        boolean[] tmp = new boolean[1];
        in.readBooleanArray(tmp);
        setDownloadingMap(tmp[0]);
        setFileSize(in.readInt());
    }

    public void setDownloadingMap(boolean isDownloadingMap) {
        this.isDownloadingMap = isDownloadingMap;
    }

    public boolean isDownloadingMap() {
        return isDownloadingMap;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    public int getFileSize() {
        return fileSize;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBooleanArray(new boolean[]{isDownloadingMap});
        dest.writeInt(fileSize);
    }

    /**
     * Android looks up this static field by name to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<DownloadFileDetails> CREATOR = new Parcelable.Creator<DownloadFileDetails>() {
        @Override
        public DownloadFileDetails createFromParcel(Parcel in) {
            return new DownloadFileDetails(in);
        }

        public DownloadFileDetails[] newArray(int size) {
            return new DownloadFileDetails[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
