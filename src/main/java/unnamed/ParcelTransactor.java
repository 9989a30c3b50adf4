/*
 * Static handleTransact ignores every argument and always returns false.
 */
package unnamed;

import android.os.Parcel;

public class ParcelTransactor {
    public static boolean handleTransact(int code, Parcel data, Parcel reply, int flags) {
        return false;
    }
}
