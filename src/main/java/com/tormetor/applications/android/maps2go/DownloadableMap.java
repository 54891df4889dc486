package com.tormetor.applications.android.maps2go;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of a map server listing: a map file or a folder, and whether the map is already
 * downloaded. Parcelable, so a listing survives in the saved instance state.
 */
public class DownloadableMap implements Parcelable {
	private String name;
	private String url;
	private String fileName;
	private boolean isDirectory;
	private boolean isDownloaded;

	public DownloadableMap() {
		super();
	}

	// Parcel constructor
	private DownloadableMap(Parcel in) {
		// Reads must follow the write order in writeToParcel.
		setName(in.readString());
		setUrl(in.readString());
		setFileName(in.readString());
		boolean[] tmp = new boolean[2];
		in.readBooleanArray(tmp);
		setDirectory(tmp[0]);
		setDownloaded(tmp[1]);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public boolean isDirectory() {
		return isDirectory;
	}

	public void setDirectory(boolean isDirectory) {
		this.isDirectory = isDirectory;
	}

	public boolean isDownloaded() {
		return isDownloaded;
	}

	public void setDownloaded(boolean isDownloaded) {
		this.isDownloaded = isDownloaded;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(url);
		dest.writeString(fileName);
		dest.writeBooleanArray(new boolean[]{isDirectory, isDownloaded});
	}

	public static final Parcelable.Creator<DownloadableMap> CREATOR = new Parcelable.Creator<DownloadableMap>() {
		@Override
		public DownloadableMap createFromParcel(Parcel in) {
			return new DownloadableMap(in);
		}

		public DownloadableMap[] newArray(int size) {
			return new DownloadableMap[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}
}
