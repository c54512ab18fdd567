/*
 * Wraps the platform FingerprintManager so a screen can ask for a fingerprint and hear the outcome
 * through two optional listeners. Below API 23 the constructor stops early and
 * isFingerprintAvailable reports false, so startListening and stopListening do nothing. Otherwise
 * startListening passes the shared callback and a cancellation signal to authenticate, and the
 * callback forwards each success or failed match to its listener. stopListening cancels the signal
 * and drops it, so the next start creates a new one.
 */
package net.zalvodex.easyftp.utils;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;

public class FingerprintHelper
{
    private SuccessListener successListener;
    private FailureListener failureListener;

    /**
     * Stays null below API 23; isFingerprintAvailable checks it before any call on the manager.
     */
    private FingerprintManager fingerprintManager  = null;
    /**
     * One signal per authenticate call: created in the constructor, cleared by stopListening and
     * recreated by the next startListening.
     */
    private CancellationSignal cancellationSignal;
    private FingerprintManager.AuthenticationCallback authCallback;
    private Context context;

    public FingerprintHelper(Context context)
    {
        this.context = context;
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;

        this.fingerprintManager = context.getSystemService(FingerprintManager.class);
        this.cancellationSignal = new CancellationSignal();

        // Errors and help messages go only to the base class and reach neither listener.
        this.authCallback = new FingerprintManager.AuthenticationCallback()
        {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString)
            {
                super.onAuthenticationError(errorCode, errString);
            }

            @Override
            public void onAuthenticationHelp(int helpCode, CharSequence helpString)
            {
                super.onAuthenticationHelp(helpCode, helpString);
            }

            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result)
            {
                super.onAuthenticationSucceeded(result);

                if(successListener != null) successListener.onSuccess();
            }

            @Override
            public void onAuthenticationFailed()
            {
                super.onAuthenticationFailed();

                if(failureListener != null) failureListener.onFailure();
            }
        };
    }

    public void setSuccessListener(SuccessListener successListener)
    {
        this.successListener = successListener;
    }

    public void setFailureListener(FailureListener failureListener)
    {
        this.failureListener = failureListener;
    }

    /**
     * Does nothing without hardware or enrolled fingerprints. It passes no crypto object, no flags
     * and a null handler, and any exception from authenticate is printed and swallowed.
     */
    public void startListening()
    {
        if(this.isFingerprintAvailable())
        {
            try
            {
                // stopListening drops the cancelled signal, so a new start takes a fresh one.
                if(this.cancellationSignal == null) this.cancellationSignal = new CancellationSignal();
                this.fingerprintManager.authenticate(null, this.cancellationSignal, 0, this.authCallback, null);
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Cancelling ends the pending authenticate call, and a cancelled signal stays cancelled, so
     * the field is cleared for startListening to replace.
     */
    public void stopListening()
    {
        if(this.isFingerprintAvailable())
        {
            try
            {
                this.cancellationSignal.cancel();
                this.cancellationSignal = null;
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * All four checks must pass: API 23 or later, a manager, detected hardware, and at least one
     * enrolled fingerprint.
     */
    public boolean isFingerprintAvailable()
    {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)              return false;
        if(this.fingerprintManager == null)                            return false;
        if(!this.fingerprintManager.isHardwareDetected())              return false;
        if(!this.fingerprintManager.hasEnrolledFingerprints())         return false;

        return true;
    }

    public interface SuccessListener
    {
        public void onSuccess();
    }

    public interface FailureListener
    {
        public void onFailure();
    }
}
