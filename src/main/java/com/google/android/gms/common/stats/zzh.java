/*
 * Writes WakeLockEvent values into a Parcel as numbered fields and reads them back, acting as the
 * Parcelable.Creator for that type. The static writer emits thirteen values under ids 1, 2, 4, 5,
 * 6, 8 and 10 to 16, and the reader walks the parcel up to an end position, storing each value in
 * a local typed by its id. Fields missing from the parcel keep their defaults of 0 or null. The
 * reader then passes all thirteen locals to the WakeLockEvent constructor. createFromParcel and
 * newArray just delegate to the two a overloads.
 */
package com.google.android.gms.common.stats;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.zza;
import com.google.android.gms.common.internal.safeparcel.zzb;

import java.util.ArrayList;

public class zzh implements Parcelable.Creator {
    static void a(WakeLockEvent event, Parcel parcel, int flags) {
        // The value kept here is handed back in the last call, so every field write sits between
        // this pair of calls.
        int start = zzb.a(parcel);
        zzb.a(parcel, 1, event.a);
        // Ids 3, 7 and 9 are never written, and the reader has no case for them either.
        zzb.a(parcel, 2, event.a());
        zzb.a(parcel, 4, event.c(), false);
        zzb.a(parcel, 5, event.e());
        zzb.a(parcel, 6, event.f(), false);
        zzb.a(parcel, 8, event.h());
        zzb.a(parcel, 10, event.d(), false);
        zzb.a(parcel, 11, event.b());
        zzb.a(parcel, 12, event.g(), false);
        zzb.a(parcel, 13, event.k(), false);
        zzb.a(parcel, 14, event.j());
        zzb.a(parcel, 15, event.m());
        zzb.a(parcel, 16, event.n());
        zzb.a(parcel, start);
    }

    public WakeLockEvent a(Parcel parcel) {
        float floatField15 = 0;
        int intField14 = 0;
        long longField2 = 0;
        long longField16 = 0;
        String stringField4 = null;
        int intField11 = 0;
        String stringField12 = null;
        int intField5 = 0;
        ArrayList<String> listField6 = null;
        String stringField10 = null;
        String stringField13 = null;
        long longField8 = 0;
        int intField1 = 0;
        // The loop below reads headers until the parcel position reaches this value.
        int end = zza.b(parcel);
        while (parcel.dataPosition() < end) {
            int header = zza.a(parcel);
            // Each case must read the type the writer used for that id: id 6 is the string list,
            // id 15 the float, and ids 2, 8 and 16 the longs.
            switch (zza.a(header)) {
                case 1: {
                    intField1 = zza.d(parcel, header);
                    break;
                }
                case 2: {
                    longField2 = zza.f(parcel, header);
                    break;
                }
                case 4: {
                    stringField4 = zza.j(parcel, header);
                    break;
                }
                case 5: {
                    intField5 = zza.d(parcel, header);
                    break;
                }
                case 6: {
                    listField6 = zza.o(parcel, header);
                    break;
                }
                case 8: {
                    longField8 = zza.f(parcel, header);
                    break;
                }
                case 10: {
                    stringField10 = zza.j(parcel, header);
                    break;
                }
                case 11: {
                    intField11 = zza.d(parcel, header);
                    break;
                }
                case 12: {
                    stringField12 = zza.j(parcel, header);
                    break;
                }
                case 13: {
                    stringField13 = zza.j(parcel, header);
                    break;
                }
                case 14: {
                    intField14 = zza.d(parcel, header);
                    break;
                }
                case 15: {
                    floatField15 = zza.h(parcel, header);
                    break;
                }
                case 16: {
                    longField16 = zza.f(parcel, header);
                    break;
                }
                // Any id without a case above, such as 3, 7 or 9, lands here and does not change
                // any of the locals.
                default: {
                    zza.b(parcel, header);
                    break;
                }
            }
        }

        // Stopping anywhere but exactly at end raises ParseException, so a parcel read past its
        // end never yields a partial event.
        if (parcel.dataPosition() != end) {
            throw new zza.ParseException("Overread allowed size end=" + end, parcel);
        }

        // Arguments follow the constructor's order, not id order: the value read under id 11 goes
        // third, before the id 4 string.
        return new WakeLockEvent(intField1, longField2, intField11, stringField4, intField5, listField6, stringField12, longField8, intField14, stringField10, stringField13, floatField15, longField16);
    }

    /**
     * The returned array holds only nulls; a negative size throws NegativeArraySizeException.
     */
    public WakeLockEvent[] a(int size) {
        return new WakeLockEvent[size];
    }

    public Object createFromParcel(Parcel parcel) {
        return this.a(parcel);
    }

    public Object[] newArray(int size) {
        return this.a(size);
    }
}
