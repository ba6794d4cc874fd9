/*
 * Reports the loader target for this build; getCurrentTarget answers the fixed string "forge".
 */
package architectury_inject_Dreamshift_common_08c9919f3ce1489fa5a8d70c59e2dc13_bd120ba5ffc902be624b28c2c7b503302d05117b63c2b9b8ef4fece3ce4ee87cdreamshift01431devjar;

public final class PlatformMethods {
    public static String getCurrentTarget() {
        return "forge";
    }
}
