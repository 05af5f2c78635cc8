package j2;

public final class b_2 extends k2.d_2 {
    public b_2(long instant) {
        super(instant, l2.l_2.P());
    }

    public b_2(long instant, a_2 source) {
        super(instant, source);
    }

    public b_2() {
    }
}
