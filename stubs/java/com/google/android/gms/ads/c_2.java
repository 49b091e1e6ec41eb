// Stand-in for Google Mobile Ads' AdRequest (and its Builder a_2).
package com.google.android.gms.ads;

import java.util.HashSet;
import java.util.Set;

public class c_2 {

    public static final int ERROR_CODE_NO_FILL = 3;

    private final Set<String> testDevices;

    private c_2(Set<String> testDevices) {
        this.testDevices = testDevices;
    }

    public static class a_2 {

        private final Set<String> testDevices = new HashSet<>();

        public a_2 b(String testDevice) {
            testDevices.add(testDevice);
            return this;
        }

        public c_2 a() {
            return new c_2(testDevices);
        }
    }
}
