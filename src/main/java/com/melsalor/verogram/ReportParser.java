/*
 * Holds one report record: its photo's file path, description, date, longitude and latitude as
 * strings, a sent flag and an id. The constructor sets every field except the id, which is set on
 * its own with setID. Each field can be changed through a setter, which stores the value without
 * checks.
 */
package com.melsalor.verogram;

final class ReportParser {
    /**
     * Stays 0 until setID is called.
     */
    private int mID;
    private String mPath,mDescription,mDate,mLongtitude,mLatitude;
    private int mSent;          // 1 if photo sent to server

    ReportParser(String path, String desc, String date, String longtitude, String latitude, int sent){
        mPath = path;
        mDescription = desc;
        mDate = date;
        mSent = sent;
        mLongtitude = longtitude;
        mLatitude = latitude;

    }

    // getters and setters
    void setID(int id){mID = id;}
    int getID(){return mID;}

    public void setPath(String path) {
        mPath = path;
    }
    public String getPath() {
        return mPath;
    }

    public void setDesc(String desc) {
        mDescription = desc;
    }
    public String getDesc() {
        return mDescription;
    }

    public void setDate(String date) {
        mDate = date;
    }
    public String getDate() {
        return mDate;
    }

    public void setLongtitude(String longtitude) {
        mLongtitude = longtitude;
    }
    public String getLongtitude() {
        return mLongtitude;
    }

    public void setLatitude(String latitude) {
        mLatitude = latitude;
    }
    public String getLatitude() {
        return mLatitude;
    }

    public void setSent(int sent) {mSent = sent;}
    public int getSent() {
        return mSent;
    }
}
