/*
 * Carries the result of exporting a project: a status code, the Project, its DataSources, the
 * export folder path and the hprx string, passed between components as a Parcelable. status starts
 * at STATUS_UNKNOWN; 200 means success and the 4xx codes mark failures.
 */
package com.seldavik.atlastimobile.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ExportedProject implements Parcelable {
	
	public static final int STATUS_UNKNOWN = 100;
	public static final int STATUS_OK = 200;
	public static final int STATUS_FAILED_UNKNOWN = 400;
	public static final int STATUS_FAILED_TO_CREATE_EXP_FOLDER = 401;
	
	public int status = STATUS_UNKNOWN;
	public Project project;
	public ArrayList<DataSource> dataSources;	
	public String exportProjectFolder;
	public String hprx;
	
	public ExportedProject() {
		
	}
	
	public static final Parcelable.Creator<ExportedProject> CREATOR =
	        new Parcelable.Creator<ExportedProject>() {
	            @Override
	            public ExportedProject createFromParcel(Parcel in) {
	                return new ExportedProject(in);
	            }

	            @Override
				public ExportedProject[] newArray(int size) {
	                return new ExportedProject[size];
	            }
	        };
    
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The private constructor reads these back in this same order: status, project, folder, data
	 * sources, hprx.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(status);
		out.writeParcelable(project, 0);
		out.writeString(exportProjectFolder);
		out.writeTypedList(dataSources);
		out.writeString(hprx);
	}
	
	private ExportedProject(Parcel in) {
		this.status = in.readInt();
		this.project = in.readParcelable(Project.class.getClassLoader());
		this.exportProjectFolder = in.readString();
		// dataSources is always null on entry, so a list is made for readTypedList to fill.
		if (dataSources == null) {
			dataSources = new ArrayList<DataSource>();
		}
		in.readTypedList(dataSources, DataSource.CREATOR);
		this.hprx = in.readString();
	}
	
	public String toString() {
		return "[exported]: Status: " + status;
	}

}
