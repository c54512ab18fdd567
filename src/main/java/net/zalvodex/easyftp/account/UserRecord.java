/*
 * Holds one user entry as read from and written to Firebase Realtime Database: the byte allowance,
 * the rated and unlimited flags, and device details.
 */
package net.zalvodex.easyftp.account;

import android.os.Build;

import com.google.firebase.database.IgnoreExtraProperties;

@IgnoreExtraProperties
public class UserRecord {
    public Long AvailableBytes;
    public String DeviceId;
    public String DeviceVersion;
    public int DeviceSdk;
    public String DeviceBrand;
    public String DeviceModel;
    public boolean Rated;
    public boolean Unlimited;
    /**
     * Firebase uses this no-argument constructor to build instances when reading data; the other
     * constructor fills the device fields from the running device's Build values.
     */
    public UserRecord() {}
    public UserRecord(Long availableBytes, String deviceId, boolean rated, boolean unlim) {
        AvailableBytes = availableBytes;
        DeviceId = deviceId;
        DeviceVersion = Build.VERSION.RELEASE;
        DeviceSdk = Build.VERSION.SDK_INT;
        DeviceBrand = Build.BRAND;
        DeviceModel = Build.MODEL;
        Rated = rated;
        Unlimited = unlim;
    }
}
