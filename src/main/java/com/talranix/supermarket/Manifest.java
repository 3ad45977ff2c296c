/*
 * Holds the permission name for the Baidu location service as a string constant under
 * Manifest.permission.
 */
package com.talranix.supermarket;

/**
 * 与AndroidManifest相关的常量。
 */
public final class Manifest {
    public static final class permission {
        /**
         * 百度定位服务权限
         * <p>Value: android.permission.BAIDU_LOCATION_SERVICE</p>
         */
        public static final String BAIDU_LOCATION_SERVICE="android.permission.BAIDU_LOCATION_SERVICE";
    }
}
