/*
 * Carries two integer arrays, x and y, across Android Parcel boundaries. writeToParcel writes a
 * length prefix for x and then for y, and writes the array itself only when that length is
 * positive. createFromParcel reads in exactly that order, so the two methods must change together.
 * A null array and an empty array both travel as length 0, and both come back as null.
 */
package com.bw.help.appfun;

import android.os.Parcel;
import android.os.Parcelable;

public class Coordinate implements Parcelable {
    
    public int[] x;
    
    public int[] y;
    
    public int[] getCoordinateX() {
        return x;
    }
    
    public void setCoordinateX(int[] x) {
        this.x = x;
    }
    
    public int[] getCoordinateY() {
        return y;
    }
    
    public void setCoordinateY(int[] y) {
        this.y = y;
    }
    
    public Coordinate() {
        
    }
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        
        // The prefix is written even for null, so the reader always knows whether an array
        // follows. For x = {3, 7} the parcel holds 2, then the array as writeIntArray encodes it.
        if (x == null) {
            dest.writeInt(0);
        } else {
            dest.writeInt(x.length);
        }
        if (x != null && x.length > 0) {
            dest.writeIntArray(x);
        }
        
        if (y == null) {
            dest.writeInt(0);
        } else {
            dest.writeInt(y.length);
        }
        if (y != null && y.length > 0) {
            dest.writeIntArray(y);
        }
    }
    
    public static final Parcelable.Creator<Coordinate> CREATOR = new Parcelable.Creator<Coordinate>() {
        
        @Override
        public Coordinate[] newArray(int size) {
            
            return new Coordinate[size];
        }
        
        @Override
        public Coordinate createFromParcel(final Parcel source) {
            
            int[] xKeyList = null;
            int x_len = source.readInt();
            // Zero means no array was written, so reading one here would consume y's prefix
            // instead. readIntArray expects the length stored by writeIntArray to equal x_len.
            if (x_len > 0) {
                xKeyList = new int[x_len];
                source.readIntArray(xKeyList);
            }
            
            int[] yKeyList = null;
            int y_len = source.readInt();
            if (y_len > 0) {
                yKeyList = new int[y_len];
                source.readIntArray(yKeyList);
            }
            
            Coordinate out = new Coordinate();
            out.x = xKeyList;
            out.y = yKeyList;
            
            return out;
        }
    };
    
}
