// Stand-in for Google Play services' safe-parcel reader, for the layout zzb writes.
package com.google.android.gms.common.internal.safeparcel;

import android.os.Parcel;

import java.util.ArrayList;

public class zza {
    public static class ParseException extends RuntimeException {
        public ParseException(String message, Parcel parcel) {
            super(message + " pos=" + parcel.dataPosition() + " size=" + parcel.dataSize());
        }
    }

    /** Reads the field's size; the field's value starts at the position this leaves. */
    private static int size(Parcel parcel) {
        return parcel.readInt();
    }

    /** Reads an object's header and returns where the object ends. */
    public static int b(Parcel parcel) {
        int header = a(parcel);
        int size = size(parcel);
        int start = parcel.dataPosition();
        if (a(header) != zzb.OBJECT) {
            throw new ParseException("Expected object header. Got " + header, parcel);
        }
        int end = start + size;
        if (size < 0 || end > parcel.dataSize()) {
            throw new ParseException("Size read is invalid start=" + start + " end=" + end, parcel);
        }
        return end;
    }

    public static int a(Parcel parcel) {
        return parcel.readInt();
    }

    /**
     * Returns the header whole, whereas the Play services reader takes only its low 16 bits as the
     * field id.
     */
    public static int a(int header) {
        return header;
    }

    public static void b(Parcel parcel, int header) {
        int size = size(parcel);
        parcel.setDataPosition(parcel.dataPosition() + size);
    }

    public static int d(Parcel parcel, int header) {
        size(parcel);
        return parcel.readInt();
    }

    public static long f(Parcel parcel, int header) {
        size(parcel);
        return parcel.readLong();
    }

    public static float h(Parcel parcel, int header) {
        size(parcel);
        return parcel.readFloat();
    }

    public static String j(Parcel parcel, int header) {
        int size = size(parcel);
        return size == 0 ? null : parcel.readString();
    }

    public static ArrayList<String> o(Parcel parcel, int header) {
        int size = size(parcel);
        return size == 0 ? null : parcel.createStringArrayList();
    }
}
