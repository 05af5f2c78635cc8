package j2;

public final class e_2 {
    static {
        new b_2();
    }

    public static final j2.a_2 a(j2.a_2 value) {
        return value == null ? l2.l_2.P() : value;
    }

    public static final class b_2 extends a_2 {
    }

    public abstract static class a_2 {
    }
}
