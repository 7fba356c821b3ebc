/*
 * Holds permission name strings as constants, grouped in a nested permission class, for use in
 * code.
 */
package hd.merp.mobiledhmapp;

/**
 * Manfest 声明定义
 */
public final class Manifest {
    public static final class permission {
        public static final String MIPUSH_RECEIVE = "com.xiaomi.mipushdemo.permission.MIPUSH_RECEIVE" ;
        public static final String PROCESS_PUSH_MSG = "hd.merp.mobiledhmapp.permission.PROCESS_PUSH_MSG";

    }
}
