package j2;

public final class f_2 extends l2.b_2 {
    @Override
    public final a_2 I() {
        return this;
    }

    @Override
    public final a_2 J(g_2 g) {
        return this;
    }

    @Override
    public final g_2 m() {
        return null;
    }

    @Override
    public final String toString() {
        return f_2.class.getName();
    }
}
