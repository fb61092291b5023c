/*
 * Reports a ViewGroup's layout mode through one helper that the static initializer picks by SDK
 * level and that all calls share. From API 18 it reads getLayoutMode; below that it returns 0.
 */
package android.support.v4.e;

import android.os.Build;
import android.view.ViewGroup;

public final class c {
    static c_2 a;

    static class c_2 {
        c_2() {
        }

        public int a(ViewGroup parent) {
            return 0;
        }
    }

    static class a extends c_2 {
        a() {
        }

        @Override
        public int a(ViewGroup parent) {
            return parent.getLayoutMode();
        }
    }

    static class b extends a {
        b() {
        }
    }

    static {
        if (Build.VERSION.SDK_INT >= 21) {
            // b adds nothing to a, so API 21 and later behave the same as API 18.
            a = new b();
        } else if (Build.VERSION.SDK_INT >= 18) {
            a = new a();
        } else {
            a = new c_2();
        }
    }

    public static int a(ViewGroup parent) {
        return a.a(parent);
    }
}
