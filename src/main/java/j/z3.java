package j$.util.stream;

import java.util.function.DoubleConsumer;

public final class z3 implements DoubleConsumer {
    public final int a;

    public z3(int kind) {
        a = kind;
    }

    @Override // java.util.function.DoubleConsumer
    public final void accept(double x) {
    }

    @Override // java.util.function.DoubleConsumer
    public final DoubleConsumer andThen(DoubleConsumer after) {
        switch (this.a) {
            case 0:
                return j$.sun.misc.a_2.e(this, after);
            default:
                return j$.sun.misc.a_2.e(this, after);
        }
    }
}
