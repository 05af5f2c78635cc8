package j$.util.stream;

final class z_2 extends C {
    public final int t;

    public z_2(c_2 upstream, int opFlags, int mode) {
        super(upstream, opFlags);
        this.t = mode;
    }

    @Override
    final t2 W0(int i, t2 sink) {
        switch (this.t) {
            case 0:
                return sink;
            case 1:
                return new X(this, sink, 3);
            default:
                return new k0_2(this, sink, 1);
        }
    }
}
