/*
 * Maps the device's ABIs to the name of the ffmpeg build to fetch: "x86" for any x86 ABI, "arm"
 * for arm64 or armeabi-v7a, and null when neither appears.
 */
package huu.phong.karaokeonline.tools;

import android.os.Build;

/*
 * This is a helper class to retrieve the CPU architecture.
 *
 */
public class CpuArchHelper {
    private static final String ARM_V7_CPU = "armeabi-v7a", ARM_64_CPU = "arm64-v8a", X86_CPU = "x86", X86_64_CPU = "x86_64";
    private static final String ARM_CPU = "arm";

    public static String getCpuArch() {
        // From Lollipop on, every supported ABI is checked; older devices give a single CPU_ABI.
        final String[] architecture = ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? Build.SUPPORTED_ABIS : new String[]{Build.CPU_ABI});
        // x86 is tested first, so a device listing both x86 and ARM ABIs gets "x86".
        if (has(architecture, X86_CPU, X86_64_CPU)) return X86_CPU;
        if (has(architecture, ARM_64_CPU, ARM_V7_CPU)) return ARM_CPU;
        return null;
    }

    /**
     * True when any entry of source equals any lookup value.
     */
    private static boolean has(String[] source, String... lookup) {
        for (String value : source) {
            for (String check : lookup) {
                if (value.equals(check)) return true;
            }
        }
        return false;
    }
}
