package com.pelsavik.easystudy.auxiliary.backup;

public enum BackupStatus {
    /**
     * When sign-in failed.
     */
    SIGN_IN_FAILED,

    /**
     * When Google Authorization failed.
     */
    AUTHORIZATION_FAILED,

    /**
     * When the Drive request timed out.
     */
    NO_INTERNET,

    /**
     * When no wifi connection is present.
     */
    NO_WIFI,

    /**
     * All other failures.
     */
    FAILURE,

    /**
     * Backup has been completed successfully
     */
    SUCCESS
}
