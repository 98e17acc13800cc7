// Stand-in for Google Play services' safe-parcel writer. Each field is a header int (its number)
// and a size int, then the value; an object is one such field, number OBJECT, holding the rest.
package com.google.android.gms.common.internal.safeparcel;

import android.os.Parcel;

import java.util.List;

public class zzb {
    static final int OBJECT = 0x4f42;

    /**
     * Always writes the size as a separate int after the header. The Play services writer stores
     * the size in the header's upper 16 bits, and puts 0xFFFF there when a separate size int
     * follows.
     */
    private static int begin(Parcel parcel, int id) {
        parcel.writeInt(id);
        parcel.writeInt(0);
        return parcel.dataPosition();
    }

    private static void end(Parcel parcel, int start) {
        int end = parcel.dataPosition();
        parcel.setDataPosition(start - 4);
        parcel.writeInt(end - start);
        parcel.setDataPosition(end);
    }

    public static int a(Parcel parcel) {
        return begin(parcel, OBJECT);
    }

    public static void a(Parcel parcel, int start) {
        end(parcel, start);
    }

    public static void a(Parcel parcel, int id, int value) {
        int start = begin(parcel, id);
        parcel.writeInt(value);
        end(parcel, start);
    }

    public static void a(Parcel parcel, int id, long value) {
        int start = begin(parcel, id);
        parcel.writeLong(value);
        end(parcel, start);
    }

    public static void a(Parcel parcel, int id, float value) {
        int start = begin(parcel, id);
        parcel.writeFloat(value);
        end(parcel, start);
    }

    /** A null value is left out, or written as an empty field when writeNull is true. */
    public static void a(Parcel parcel, int id, String value, boolean writeNull) {
        if (value == null && !writeNull) {
            return;
        }
        int start = begin(parcel, id);
        if (value != null) {
            parcel.writeString(value);
        }
        end(parcel, start);
    }

    public static void a(Parcel parcel, int id, List<String> value, boolean writeNull) {
        if (value == null && !writeNull) {
            return;
        }
        int start = begin(parcel, id);
        if (value != null) {
            parcel.writeStringList(value);
        }
        end(parcel, start);
    }
}
