package j2;

import java.util.Locale;

public abstract class c_2 {
    public abstract long a(int value, long instant);

    public abstract int b(long instant);

    public abstract String d(int value, Locale locale);

    public abstract String e(long instant, Locale locale);

    public abstract String f(int value, Locale locale);

    public abstract String g(long instant, Locale locale);

    public abstract h_2 h();

    public abstract h_2 i();

    public abstract int j(Locale locale);

    public abstract int k();

    public int l(long instant) {
        return k();
    }

    public abstract int m();

    public abstract String n();

    public abstract h_2 o();

    public abstract d_2 p();

    public abstract boolean q(long instant);

    public abstract boolean r();

    public abstract long s(long instant);

    public abstract long t(long instant);

    public abstract long u(int value, long instant);

    public abstract long v(long instant, String text, Locale locale);
}
