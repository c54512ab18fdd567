/*
 * Keeps the device's entry under "Users/<Android ID>" in Firebase Realtime Database in step with
 * local values in SettingsStore. syncUser reads the entry once. If it exists, missing fields are
 * filled with defaults and the stored allowance, rated and unlimited values are copied into local
 * settings; if it does not, a whole new record is written. In both cases the listener passed in
 * hears when the read finishes or is cancelled. updateAvailableBytes writes the full record back
 * with a new allowance and stores that allowance locally too.
 */
package net.zalvodex.easyftp.account;

import android.content.Context;
import android.os.Build;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import net.zalvodex.easyftp.utils.AppUtils;
import net.zalvodex.easyftp.utils.SettingsStore;

public class UserSync {
    private Context context;
    public UserSync(Context ctx){
        context = ctx;
    }
    /**
     * Default listener with empty callbacks; syncUser replaces it with its argument before
     * registering the read, so the callbacks reach the caller's listener.
     */
    public SyncListener listener = new SyncListener(){
        @Override
        public void onComplete(Context context) {

        }
        @Override
        public void onError() {

        }
    };
    /**
     * The result arrives asynchronously; onComplete runs once the write calls have been issued,
     * not once the server has confirmed them.
     */
    public void syncUser(SyncListener listener) {
        this.listener = listener;
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        final String deviceId = AppUtils.getAndroidId(context);
        final DatabaseReference userRef = database.getReference("Users").child(deviceId);

        // The local limit becomes the allowance for a new entry or for an entry that lacks one.
        final long defaultAvailableSize = SettingsStore.getStorageLimit(context);
        userRef.addListenerForSingleValueEvent(new ValueEventListener(){
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Each missing child is written on its own, so values already on the server are
                // never overwritten here.
                if(dataSnapshot.exists()){
                    if(!dataSnapshot.hasChild("AvailableBytes")){
                        userRef.child("AvailableBytes").setValue(defaultAvailableSize);
                    }
                    if(!dataSnapshot.hasChild("Rated")){
                        userRef.child("Rated").setValue(false);
                    }
                    if(!dataSnapshot.hasChild("Unlimited")){
                        userRef.child("Unlimited").setValue(false);
                    }
                    if(!dataSnapshot.hasChild("DeviceId")){
                        userRef.child("DeviceId").setValue(deviceId);
                    }
                    if(!dataSnapshot.hasChild("DeviceVersion")){
                        userRef.child("DeviceVersion").setValue(Build.VERSION.RELEASE);
                    }
                    if(!dataSnapshot.hasChild("DeviceSdk")){
                        userRef.child("DeviceSdk").setValue(Build.VERSION.SDK_INT);
                    }
                    if(!dataSnapshot.hasChild("DeviceBrand")){
                        userRef.child("DeviceBrand").setValue(Build.BRAND);
                    }
                    if(!dataSnapshot.hasChild("DeviceModel")){
                        userRef.child("DeviceModel").setValue(Build.MODEL);
                    }
                    // Values come from the snapshot as it was read, so fields that were just
                    // filled in above are not copied locally in this pass. Firebase returns whole
                    // numbers as Long, which the AvailableBytes cast expects.
                    for(DataSnapshot dataSnap : dataSnapshot.getChildren()){
                        if(dataSnap.getKey().equals("AvailableBytes")){
                            SettingsStore.setStorageLimit((Long) dataSnap.getValue(), context);
                        }
                        if(dataSnap.getKey().equals("Rated")){
                            SettingsStore.setRetainState((boolean) dataSnap.getValue(), context);
                        }
                        if(dataSnap.getKey().equals("Unlimited")){
                            SettingsStore.setUnlockEnabled( (boolean) dataSnap.getValue(), context);
                        }
                    }
                } else {
                    // A new entry gets the default allowance, is neither rated nor unlimited, and
                    // carries device details from Build.
                    userRef.setValue(new UserRecord(defaultAvailableSize, deviceId, false, false));
                }
                UserSync.this.listener.onComplete(context);
            }

            @Override
            public void onCancelled(DatabaseError databaseError){
                UserSync.this.listener.onError();
            }
        });
    }
    /**
     * setValue replaces the whole remote entry; the rated and unlimited values are taken from
     * local settings, so the record sent matches what this device holds.
     */
    public void updateAvailableBytes(long size) {
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        String deviceId = AppUtils.getAndroidId(context);
        UserRecord user = new UserRecord(size, deviceId, SettingsStore.isRetainState(context), SettingsStore.isUnlockEnabled(context));
        DatabaseReference userRef = database.getReference("Users").child(deviceId);
        userRef.setValue(user);
        SettingsStore.setStorageLimit(size, context);
    }
    public interface SyncListener {
        void onComplete(Context context);
        void onError();
    }
}
